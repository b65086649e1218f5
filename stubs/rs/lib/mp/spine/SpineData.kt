// Stand-in for the Spine runtime's skeleton data. There is no art: a clip is a placeholder with a
// length, named events at given times, and bone offsets reached at its end (moving linearly from
// the bone's rest position). A clip the data does not name lasts one second.
package rs.lib.mp.spine

import math.Vector2

class SpineClip(
  val duration: Float = 1f,
  val events: Map<Float, String> = emptyMap(),
  val bones: Map<String, Vector2> = emptyMap()
)

class SpineData(val clips: Map<String, SpineClip> = emptyMap(), val bones: Map<String, Vector2> = emptyMap()) {
  /**
   * Unknown animation names play here; Spine's setAnimation throws instead.
   */
  fun clip(name: String) = clips[name] ?: SpineClip()
}
