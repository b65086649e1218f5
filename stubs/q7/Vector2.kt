// Stand-in for the engine's 2D vector on the grandpa's side: every operation returns a new vector.
package q7

import kotlin.math.cos
import kotlin.math.sin

class Vector2(private val x: Float, private val y: Float) {
  constructor(f: Float) : this(f, f)

  fun getValues() = floatArrayOf(x, y)

  fun add(v: Vector2) = Vector2(x + v.x, y + v.y)

  fun sub(v: Vector2) = Vector2(x - v.x, y - v.y)

  fun scale(f: Float) = Vector2(x * f, y * f)

  fun rotate(degrees: Float): Vector2 {
    val r = Math.toRadians(degrees.toDouble())
    return Vector2((x * cos(r) - y * sin(r)).toFloat(), (x * sin(r) + y * cos(r)).toFloat())
  }

  override fun toString() = "(%.1f, %.1f)".format(x, y)
}
