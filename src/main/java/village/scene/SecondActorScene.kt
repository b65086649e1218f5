/*
 * B's first thinking call queues command 10 plus a random run of 11s. Its second call queues 12
 * and control 20 and sets ready, which makes A stop repeating command 8.
 */
package village.scene

import grandma.SittingSpine
import grandpa.scene.ThinkingSpine
import kotlin.random.Random
import yo.nativeland.village.ScriptSpineBase

class SecondActorScene(
  a: ScriptSpineBase,
  b: ScriptSpineBase,
  startNow: DualScene.StartMode
) : DualScene(a, b, startNow) {

  init {
    setPriority(Priority.B_FIRST)
  }

  private var started: Boolean = false
  private var ready: Boolean = false

  override fun thinkingA(s: ScriptSpineBase) {
    require(s is ThinkingSpine)
    if(ready) {
      s.addCommand(2002, 7)
      s.addControl(20)
    } else s.addCommand(2002, 8)
  }

  override fun thinkingB(s: ScriptSpineBase) {
    require(s is SittingSpine)
    if (started) {
      s.addCommand(2000, 12)
      s.addControl(20)
      ready = true
    } else {
      s.addCommand(2000, 10)
      // nextInt(5, 7) yields 5 or 6, and 0..lastIndex is inclusive, so 6 or 7 copies follow.
      val lastIndex = Random.nextInt(5, 7)
      (0..lastIndex).forEach { s.addCommand(2000, 11) }
      started = true
    }
  }
}
