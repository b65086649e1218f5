// Stand-in for the engine's hit test.
package hit

import math.Path
import math.Vector2

object HitTest {
  // 2 when the point lies inside the path's outline, else 0.
  fun hit(path: Path, point: Vector2) = if (path.contains(point)) 2 else 0
}
