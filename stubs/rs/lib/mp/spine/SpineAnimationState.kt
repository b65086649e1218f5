// Stand-in for the Spine runtime's animation state: a current entry and a queue on each track.
package rs.lib.mp.spine

class SpineAnimationState(private val data: SpineData) {
  var defaultMix = 0f
  private val current = sortedMapOf<Int, SpineTrackEntry>()
  private val queued = mutableMapOf<Int, ArrayDeque<SpineTrackEntry>>()

  fun getCurrent(track: Int) = current[track]

  fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
    queued.remove(track)
    return start(track, SpineTrackEntry(name, loop, data.clip(name)))
  }

  // Plays the clip once the one before it in the track's queue has ended.
  fun addAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
    if (current[track] == null) return setAnimation(track, name, loop)
    return SpineTrackEntry(name, loop, data.clip(name)).also { queued.getOrPut(track) { ArrayDeque() }.add(it) }
  }

  private fun start(track: Int, entry: SpineTrackEntry): SpineTrackEntry {
    entry.mixDuration = if (current[track] == null) 0f else defaultMix
    current[track] = entry
    return entry
  }

  internal fun update(dt: Float) {
    for ((track, entry) in current.entries.toList()) {
      entry.advance(this, dt)
      // Only non-looping entries hand over to the queue; Spine also moves on from a looping entry
      // when a loop ends.
      if (current[track] === entry && !entry.loop && entry.isComplete) queued[track]?.removeFirstOrNull()?.let { start(track, it) }
    }
  }

  internal fun entries() = current.values.toList()
}
