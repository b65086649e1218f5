// Stand-in for the engine's curve: the shape of a move from 0 at time 0 to 1 at time 1, piecewise
// linear through the (time, value) keys given between.
package math

class Curve(keys: Array<Vector2>) {
  private val points = listOf(Vector2(0f, 0f)) + keys.sortedBy { it.values[0] } + Vector2(1f, 1f)

  fun valueAt(t: Float): Float {
    val i = points.indexOfFirst { it.values[0] >= t }
    if (i <= 0) return points[if (i == 0) 0 else points.size - 1].values[1]
    val a = points[i - 1].values
    val b = points[i].values
    return a[1] + (b[1] - a[1]) * (t - a[0]) / (b[0] - a[0])
  }
}
