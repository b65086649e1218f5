// Stand-in for the engine's display node on the grandpa's side, read through Java-style calls.
package zc

import rs.lib.mp.spine.SpineObject

class Actor(val name: String, private val spine: SpineObject = SpineObject()) {
  var worldX = 0f
  var worldY = 0f
  var worldZ = 0f
  var scale = 1f
  var direction = 2
  private var visible = true
  var disposed = false
    private set

  fun getSpine() = spine

  fun isVisible() = visible

  fun setVisible(value: Boolean) {
    visible = value
  }

  fun dispose() {
    disposed = true
  }
}
