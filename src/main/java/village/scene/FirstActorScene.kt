/*
 * Pairs a ThinkingSpine as A with a SittingSpine as B, each queuing four commands (ids 23 to 26
 * and 3 to 6) separated by control 21 and ending with control 20.
 */
package village.scene

import grandma.SittingSpine
import grandpa.scene.ThinkingSpine
import yo.nativeland.village.ScriptSpineBase

class FirstActorScene(
  a: ScriptSpineBase,
  b: ScriptSpineBase,
  startNow: DualScene.StartMode
) : DualScene(a, b, startNow) {

  init {
    // A_FIRST makes enforceOrder keep A's world Z at least 0.01 below B's.
    setPriority(Priority.A_FIRST)
  }

  override fun thinkingA(s: ScriptSpineBase) {
    require(s is ThinkingSpine)
    s.addCommand(2002, 23)
    s.addControl(21)
    s.addCommand(2002, 24)
    s.addControl(21)
    s.addCommand(2002, 25)
    s.addControl(21)
    s.addCommand(2002, 26)
    s.addControl(20)
  }

  override fun thinkingB(s: ScriptSpineBase) {
    require(s is SittingSpine)
    s.addCommand(2000, 3)
    s.addControl(21)
    s.addCommand(2000, 4)
    s.addControl(21)
    s.addCommand(2000, 5)
    s.addControl(21)
    s.addCommand(2000, 6)
    s.addControl(20)
  }
}
