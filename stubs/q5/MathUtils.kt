// Stand-in for the engine's math helpers on the grandpa's side.
package q5

import kotlin.random.Random

object MathUtils {
  fun randomRange(a: Float, b: Float) = a + Random.nextFloat() * (b - a)
}
