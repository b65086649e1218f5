// Stand-in for the Spine runtime's track entry: one clip playing on one track.
package rs.lib.mp.spine

import kotlin.math.floor

class SpineTrackEntry(val animationName: String, val loop: Boolean, internal val clip: SpineClip) {
  var trackTime = 0f
  var timeScale = 1f
  var mixDuration = 0f
  val trackDuration get() = clip.duration
  val animationEnd get() = clip.duration
  val isComplete get() = trackTime >= animationEnd
  private val onComplete = mutableListOf<() -> Unit>()
  private var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null

  fun runOnComplete(action: () -> Unit) {
    onComplete.add(action)
  }

  fun setListener(listener: (state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) -> Unit) {
    this.listener = listener
  }

  // Where the clip stands, 0 to 1; a looping clip starts over each time round.
  internal fun progress(): Float {
    val t = trackTime / trackDuration
    return if (loop) t - floor(t) else t.coerceAtMost(1f)
  }

  // Moves the track time on, firing each event (type 5) and the completion that it passes.
  internal fun advance(state: SpineAnimationState, dt: Float) {
    val before = trackTime
    trackTime += dt * timeScale
    val laps = if (loop) floor(before / trackDuration).toInt()..floor(trackTime / trackDuration).toInt() else 0..0
    for (lap in laps) {
      for ((time, name) in clip.events.toSortedMap()) {
        val at = lap * trackDuration + time
        if (before < at && at <= trackTime) listener?.invoke(state, 5, this, name)
      }
    }
    val done = if (loop) laps.last > laps.first else before < animationEnd && isComplete
    if (done) onComplete.toList().forEach { it() }
  }
}
