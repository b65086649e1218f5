// Stand-in for the engine's 3D vector.
package math

class Vector3(x: Float, y: Float, z: Float) {
  constructor(f: Float) : this(f, f, f)
  constructor(v: Vector2, z: Float) : this(v.values[0], v.values[1], z)

  val values = floatArrayOf(x, y, z)

  override fun toString() = "(%.1f, %.1f, %.1f)".format(values[0], values[1], values[2])
}
