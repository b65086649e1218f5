/*
 * Steps one scripted character each frame. update advances its skeleton and, depending on the
 * state, counts down a wait, walks, or waits for the clip to end. Each of these then calls
 * runAction(3) to take the next step. Partners share control codes so they can meet at sync
 * points.
 */
package yo.nativeland.village

import i5.DebugFlags
import math.Path
import math.Vector2
import rs.core.p
import world.Actor
import kotlin.math.hypot

/**
 * A character that runs a script of steps in order. A command (state, param) is an action: 4 waits
 * param milliseconds, 1 walks to path point param, any other plays clip number param to its end.
 * Control 21 waits until every partner stands at a 21 too; control 20 ends the script, and once
 * every partner stands at its 20 each fires onScriptEvent. When the script runs out, the thinking
 * callbacks add steps.
 */
open class ScriptSpineBase(val container: Actor, private val path: Path) {
  val name = container.name
  private class Step(val control: Boolean, val state: Int, val param: Int)

  val onScriptEvent = mutableListOf<() -> Unit>()
  var isActive = true
  private val steps = ArrayDeque<Step>()
  private val thinking = mutableListOf<(ScriptSpineBase) -> Unit>()
  private val partners = mutableListOf<ScriptSpineBase>()
  /**
   * 0 means idle: update does nothing in 0 or 3 until runAction is called from outside or by a
   * partner.
   */
  private var state = 0
  private var param = 0
  private var waitLeft = 0f
  private var control = 0

  fun addCommand(state: Int, param: Int) {
    steps.add(Step(false, state, param))
  }

  fun addControl(code: Int) {
    steps.add(Step(true, 0, code))
  }

  fun addThinking(fn: (ScriptSpineBase) -> Unit) {
    thinking.add(fn)
  }

  fun removeThinking(fn: (ScriptSpineBase) -> Unit) = thinking.remove(fn)

  fun getPartners() = partners

  /**
   * Stops the character in state 0 and clears any control it was waiting on; thinking callbacks
   * and partners stay.
   */
  fun resetScript() {
    steps.clear()
    control = 0
    state = 0
  }

  fun runAction(state: Int, param: Int) {
    if (DebugFlags.verbose && state != 3) p("===$name.runAction($state, $param)")
    this.state = state
    this.param = param
    when (state) {
      3 -> next()
      4 -> waitLeft = param / 1000f
      1 -> {}
      else -> container.spine.setAnimation(0, "clip/$param", false)
    }
  }

  fun update(dt: Float) {
    container.spine.update(dt)
    when (state) {
      0, 3 -> {}
      4 -> {
        waitLeft -= dt
        if (waitLeft <= 0f) runAction(3, 0)
      }
      1 -> walk(dt)
      else -> if (container.spine.state.getCurrent(0)?.isComplete != false) runAction(3, 0)
    }
  }

  private fun next() {
    // Callbacks run on a copy, so one may remove itself. If none adds a step, the character stays
    // in 3.
    if (steps.isEmpty()) thinking.toList().forEach { it(this) }
    val step = steps.removeFirstOrNull() ?: return
    if (!step.control) return runAction(step.state, step.param)
    if (DebugFlags.verbose) p("===$name.control(${step.param})")
    val code = step.param
    control = code
    val group = listOf(this) + partners
    // Not every group member is at this code yet, so this character waits in 3, and the last to
    // arrive releases the whole group. Only this character's own partner list is checked.
    if (group.any { it.control != code }) return
    group.forEach { it.control = 0 }
    if (code == 21) group.forEach { it.runAction(3, 0) }
    else group.forEach { s -> s.onScriptEvent.toList().forEach { it() } }
  }

  private fun walk(dt: Float) {
    val to = path.getPoint(param)
    val dx = to.values[0] - container.worldX
    val dz = to.values[1] - container.worldZ
    val distance = hypot(dx, dz)
    // At 50 units per second and 0.05 s frames that is 2.5 units per step; within that distance
    // the character snaps to the point.
    val step = WALK_SPEED * dt
    if (distance > step) {
      container.worldX += dx / distance * step
      container.worldZ += dz / distance * step
    } else {
      container.worldX = to.values[0]
      container.worldZ = to.values[1]
      runAction(3, 0)
    }
  }

  private companion object {
    const val WALK_SPEED = 50f
  }
}
