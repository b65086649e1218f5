// Stand-in for the engine's display node on the cat's side: a place in the world and a skeleton.
package world

import math.Vector2
import math.Vector3
import rs.lib.mp.spine.SpineObject

class Actor(val name: String, val spine: SpineObject = SpineObject()) {
  var worldX = 0f
  var worldY = 0f
  var worldZ = 0f
  var scale = 1f
  var isVisible = true
  var isDisposed = false
    private set

  var worldPosition: Vector3
    get() = Vector3(worldX, worldY, worldZ)
    set(v) {
      worldX = v.values[0]
      worldY = v.values[1]
      worldZ = v.values[2]
    }

  var worldPositionXY: Vector2
    get() = Vector2(worldX, worldY)
    set(v) {
      worldX = v.values[0]
      worldY = v.values[1]
    }

  val worldPositionXZ get() = Vector2(worldX, worldZ)

  fun dispose() {
    isDisposed = true
  }
}
