// Stand-in for the engine's math helpers on the cat's side.
package math

object MathUtils {
  // Where t stands between a and b, from 0 to 1.
  fun progress(t: Float, a: Float, b: Float) = ((t - a) / (b - a)).coerceIn(0f, 1f)
}
