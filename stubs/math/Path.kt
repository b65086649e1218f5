// Stand-in for the landscape's walking path: numbered points on the ground (x, z). Its plane is
// the ground itself, so transform keeps a point as it is.
package math

class Path(private val points: List<Vector2>) {
  fun getPoint(i: Int) = points[i]

  fun transform(p: Vector2) = p.copy()

  // The outline is the box round the points.
  fun contains(p: Vector2) = (0..1).all { i -> p.values[i] in points.minOf { it.values[i] }..points.maxOf { it.values[i] } }
}
