// Stand-in for the engine's 2D vector: add, sub and mul change this vector, flipped and scaled
// return new ones.
package math

class Vector2(x: Float = 0f, y: Float = 0f) {
  val values = floatArrayOf(x, y)

  fun copy() = Vector2(values[0], values[1])

  fun add(v: Vector2): Vector2 {
    values[0] += v.values[0]
    values[1] += v.values[1]
    return this
  }

  fun sub(v: Vector2): Vector2 {
    values[0] -= v.values[0]
    values[1] -= v.values[1]
    return this
  }

  fun mul(f: Float): Vector2 {
    values[0] *= f
    values[1] *= f
    return this
  }

  // Bone space has y up, the ground's y runs the other way.
  fun flipped() = Vector2(values[0], -values[1])

  fun scaled(f: Float) = Vector2(values[0] * f, values[1] * f)

  override fun toString() = "(%.1f, %.1f)".format(values[0], values[1])
}
