/*
 * Links two script spines for a joint scene whose per-actor sequences come from the subclasses'
 * thinkingA and thinkingB. start makes the two spines each other's only partners. It registers the
 * thinking callbacks, adds unlinkDone as a script-event listener on both, and then resets and runs
 * action 3 on the spines that StartMode names. unlinkDone reverses that wiring for each spine, and
 * enforceOrder spaces the two containers in world Z according to the priority that subclasses set.
 */
package village.scene

import yo.nativeland.village.ScriptSpineBase

abstract class DualScene(private val a: ScriptSpineBase, private val b: ScriptSpineBase, private val startNow: StartMode) {
  enum class StartMode {
    BOTH,
    A,
    B,
    NONE
  }

  enum class Priority {
    DEFAULT,
    A_FIRST,
    B_FIRST
  }

  private var priority: Priority = Priority.DEFAULT

  fun unlinkDone() {
    // Teardown for a spine happens only when removeThinking returns true, and a spine that is
    // still active is run with action 3 again after its script reset.
    if (a.removeThinking(::thinkingA)) {
      a.onScriptEvent.remove(::unlinkDone)
      a.getPartners().remove(b)
      a.resetScript()
      if (a.isActive) a.runAction(3, 0)
    }
    if (b.removeThinking(::thinkingB)) {
      b.onScriptEvent.remove(::unlinkDone)
      b.getPartners().remove(a)
      b.resetScript()
      if (b.isActive) b.runAction(3, 0)
    }
  }

  abstract fun thinkingA(s: ScriptSpineBase)
  abstract fun thinkingB(s: ScriptSpineBase)

  fun setPriority(p: Priority) {
    priority = p
  }

  fun start() {
    a.getPartners().clear()
    b.getPartners().clear()
    a.getPartners().add(b)
    b.getPartners().add(a)
    a.addThinking(::thinkingA)
    b.addThinking(::thinkingB)
    // A script event on either spine unlinks both and drops these listeners.
    a.onScriptEvent.add(::unlinkDone)
    b.onScriptEvent.add(::unlinkDone)
    when (startNow) {
      StartMode.BOTH -> {
        a.resetScript()
        b.resetScript()
        a.runAction(3, 0)
        b.runAction(3, 0)
      }
      StartMode.A -> {
        a.resetScript()
        a.runAction(3, 0)
      }
      StartMode.B -> {
        b.resetScript()
        b.runAction(3, 0)
      }
      StartMode.NONE -> {
      }
    }
  }

  // Keeps the actors at least 0.01 apart in world Z, in the order the priority asks for.
  fun enforceOrder() {
    when (priority) {
      Priority.A_FIRST -> {
        if (b.container.worldZ - a.container.worldZ < 0.01f) {
          // For example, with A_FIRST, a at 1.0 and b at 1.004, the gap of 0.004 is under 0.01, so
          // mid is 1.002 and a and b become 0.997 and 1.007.
          val mid = (a.container.worldZ + b.container.worldZ) / 2
          a.container.worldZ = mid - 0.005f
          b.container.worldZ = mid + 0.005f
        }
      }
      Priority.B_FIRST -> {
        if (a.container.worldZ - b.container.worldZ < 0.01f) {
          val mid = (a.container.worldZ + b.container.worldZ) / 2
          a.container.worldZ = mid + 0.005f
          b.container.worldZ = mid - 0.005f
        }
      }
      else -> {}
    }
  }
}
