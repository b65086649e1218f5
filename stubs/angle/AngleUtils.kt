// Stand-in for the engine's direction helpers: direction 1 faces left, 2 faces right.
package angle

object AngleUtils {
  fun sign(direction: Int) = if (direction == 1) -1 else 1

  fun opposite(direction: Int) = if (direction == 1) 2 else 1
}
