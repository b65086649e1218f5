// Stand-in for the Spine runtime's skeleton: it plays placeholder clips, poses the bones the
// clips move, holds other skeletons in its slots and draws nothing.
package rs.lib.mp.spine

import angle.AngleUtils
import math.Vector2

class SpineObject(private val data: SpineData = SpineData()) {
  val state = SpineAnimationState(data)
  val onUpdate = mutableListOf<(SpineObject) -> Unit>()
  val slots = mutableMapOf<String, SpineObject>()
  var direction = 2
  var scale = 1f
  private var alpha = 1f
  private val pose = mutableMapOf<String, Vector2>()

  fun update(dt: Float) {
    state.update(dt)
    pose.clear()
    // A replaced entry stops posing at once here, whereas Spine keeps applying the old entry,
    // fading it out, over mixDuration.
    for (entry in state.entries()) {
      for ((bone, end) in entry.clip.bones) {
        pose[bone] = getBoneLocalPosition(bone).add(end.scaled(entry.progress()))
      }
    }
    onUpdate.toList().forEach { it(this) }
  }

  fun setAnimation(track: Int, name: String, loop: Boolean) = state.setAnimation(track, name, loop)

  fun setDefaultMix(mix: Float) {
    state.defaultMix = mix
  }

  fun getAlpha() = alpha

  fun setAlpha(value: Float) {
    alpha = value.coerceIn(0f, 1f)
  }

  fun getBoneLocalPosition(name: String) = (pose[name] ?: data.bones[name] ?: Vector2()).copy()

  fun getBonePosition(name: String) = getBoneLocalPosition(name)

  fun setBonePosition(name: String, position: Vector2) {
    pose[name] = position.copy()
  }

  // The bone's offset from the root at this skeleton's scale, not mirrored.
  fun getBoneWorldPosition(name: String) = getBoneLocalPosition(name).mul(scale)

  // The bone's place in the world: the root stands at the origin, x mirrored by direction.
  fun getBoneGlobalPosition(name: String) = getBoneWorldPosition(name).also { it.values[0] *= AngleUtils.sign(direction) }

  fun attachSkeletonToSlot(
    slot: String, bone: String, rotation: Float, scaleX: Float, scaleY: Float, shearX: Float, shearY: Float,
    x: Float, y: Float, z: Float, inheritDirection: Boolean, skeleton: SpineObject
  ) {
    slots[slot] = skeleton
  }

  fun removeSkeletonFromSlot(slot: String) {
    slots.remove(slot)
  }
}
