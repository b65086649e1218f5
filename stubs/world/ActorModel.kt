// Stand-in for a landscape model: a display node whose skeleton (spineObject, armature) holds
// slots and bones that actors attach to.
package world

import rs.lib.mp.spine.SpineObject

class ActorModel(val container: Actor) {
  val spineObject: SpineObject? get() = container.spine
  val armature get() = container.spine
}
