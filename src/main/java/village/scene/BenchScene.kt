/*
 * Queues the bench sequences for a BenchSpine as A and a SittingSpine as B, with each thinking
 * call ending in control 20.
 */
package village.scene

import grandma.SittingSpine
import grandpa.scene.BenchSpine
import kotlin.random.Random
import yo.nativeland.village.ScriptSpineBase

class BenchScene(
  a: ScriptSpineBase,
  b: ScriptSpineBase,
  startNow: DualScene.StartMode
) : DualScene(a, b, startNow) {
  override fun thinkingA(s: ScriptSpineBase) {
    require(s is BenchSpine)
    s.addCommand(2000, 36)
    (0 until 6).forEach {
      // A one-in-three roll may insert command it + 29 before it + 23, so the loop queues six to
      // twelve commands.
      if(Random.nextInt(3) == 0) s.addCommand(2000, it + 29)
      s.addCommand(2000, it + 23)
    }
    s.addControl(21)
    s.addCommand(2000, 22)
    s.addCommand(1, 9)
    s.addControl(20)
  }

  override fun thinkingB(s: ScriptSpineBase) {
    require(s is SittingSpine) { "grandma on bench expected" }
    s.addCommand(2000, 7)
    s.addCommand(2000, 8)
    s.addControl(21)
    s.addCommand(4, 3000)
    s.addCommand(2000, 9)
    s.addControl(20)
  }
}
