/*
 * Runs a scene started on both spines. On its first call, B's thinking queues one line chosen by
 * human, and on its next call it queues control 20 and sets finished. After that, A's thinking
 * only queues control 20.
 */
package village.scene

import grandpa.GrandpaSpine
import yo.nativeland.village.HumanKind
import yo.nativeland.village.ScriptSpineBase

class GrandparentScene(
  a: ScriptSpineBase,
  b: ScriptSpineBase,
  private val human: HumanKind
) : DualScene(a, b, DualScene.StartMode.BOTH) {

  private var finished = false
  private var remaining = 1

  override fun thinkingA(s: ScriptSpineBase) {
    require(s is GrandpaSpine)
    if(finished) {
      s.addControl(20)
      return
    }
    s.addControl(21)
    s.addCommand(1032, 0)
    s.addCommand(1039, if (human == HumanKind.GRANDPA) 16 else 17)
    s.addCommand(1039, 18)
    s.addCommand(4, 1000)
  }

  override fun thinkingB(s: ScriptSpineBase) {
    if(remaining == 0) {
      s.addControl(20)
      finished = true
      return
    }
    // Because remaining starts at 1, only the first call reaches this line, and a HumanKind other
    // than GRANDPA or GRANDMA queues control 21 alone.
    remaining--
    s.addControl(21)

    if (human == HumanKind.GRANDPA) s.addCommand(2002, 27)
    else if (human == HumanKind.GRANDMA) s.addCommand(2000, 13)
  }
}
