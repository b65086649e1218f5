/*
 * Runs digging and single-animation grandpa actors under a seeded controller, frame by frame, and
 * checks their states, positions, props, sounds and clip settings. Each test builds a controller
 * and grandpa with digger, adds the grandpa, then advances the controller with tick through
 * tickUntil or runGrandpa. With logEnabled the grandpa prints its state changes, and trace with
 * states turns that output into "NAME, param" strings to compare. spots holds the x positions a
 * digging grandpa may be placed at.
 */
package village

import grandpa.scene.ActorController
import grandpa.scene.GrandpaDigging
import grandpa.scene.GrandpaSingleAnimation
import ih.EventTypes
import mh.Mood
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GrandpaTest {
    /**
     * The second spot lies beyond point 20, on the far side from point 3, at 99% of the distance
     * between them. For example, with point 3 at x 100 and point 20 at 300, it is 300 + 0.99 × 200
     * = 498.
     */
    private val spots = listOf(POINTS[36].values[0], POINTS[20].values[0] + 0.99f * (POINTS[20].values[0] - POINTS[3].values[0]))

    // A digging grandpa with flag 1 (at the spot at once), the seeded random source and its sounds.
    private fun digger(seed: Int, flag: Boolean = true, mood: Float = 0.2f, timeScale: Float = 1f): Pair<ActorController, GrandpaDigging> {
        val controller = newController(seed).also { it.timeScale = timeScale }
        val grandpa = GrandpaDigging(controller, newGrandpaActor("grandpa_digging"), Mood(mood))
        if (flag) grandpa.flags.add(1)
        // logEnabled makes the grandpa print his states, which trace and states read back.
        grandpa.logEnabled = true
        return controller to grandpa
    }

    // The states the trace shows, as "NAME, param".
    private fun states(lines: List<String>) = lines.filter { it.startsWith("===") }.map { it.substringAfter("(").removeSuffix(")") }.filterNot { it.startsWith("NEXT") }

    private fun ActorController.tickUntil(done: () -> Boolean) {
        // done is checked after each tick, so at least one frame always runs. After 20 000 frames
        // the loop returns without failing, leaving any unmet condition to the caller's
        // assertions.
        repeat(20_000) {
            tick(FRAME_MS)
            if (done()) return
        }
    }

    @Test
    fun standsAtTheSpotAtOnceWithFlag1ElseWalksThereGrumbling() {
        val (controller, grandpa) = digger(1)
        controller.add(grandpa)
        // No tick has run yet: with flag 1, adding him alone must put him within 0.01 of a spot.
        assertTrue(spots.any { Math.abs(it - grandpa.baseActor.worldX) < 0.01f })
        val (walking, walker) = digger(1, flag = false)
        val lines = trace {
            walking.add(walker)
            // The loop returns at the first frame in state 2000, so the trace covers only the walk
            // and what comes before it.
            walking.tickUntil { walker.getCurrentState() == 2000 }
        }
        // containsAll ignores order and repeats.
        assertTrue(states(lines).containsAll(listOf("SHOW_SPADE, 1", "1009, 0", "WALK_TO_TARGET, 0")))
        // The walk's offset from point 20 goes as whole units.
        assertTrue(spots.any { Math.abs(it - walker.baseActor.worldX) < 0.5f })
        // The shovel attach shows up only in the debug output that trace captures.
        assertTrue(lines.any { it.contains("attach shovel to hand 0") })
    }

    @Test
    fun digsLinesTurningBackThenFindsTheTreasureAndLeaves() {
        val (controller, grandpa) = digger(12)
        val lines = trace { runGrandpa(controller, grandpa, 600, null) }
        val states = states(lines)
        assertTrue(states.containsAll(listOf("DIGS, 75", "ACTION, 5", "DIGS, 65", "TURN, 0", "TURN, 1", "TREASURE, 0", "LEAVE, 0")))
        // indexOf finds the first "TURN, 0", and the state two places after it must be "DIGS, 10".
        assertEquals("DIGS, 10", states[states.indexOf("TURN, 0") + 2])
        assertTrue(lines.any { it.contains("attach chest") })
        // At the end he has left: the controller holds no actors and his base actor is disposed.
        assertTrue(controller.actors.isEmpty())
        assertTrue(grandpa.baseActor.disposed)
    }

    @Test
    fun digMovesOnlyInTheStrokeWindowAndTurnsPast125() {
        val (controller, grandpa) = digger(12)
        controller.add(grandpa)
        controller.tickUntil { grandpa.getCurrentState() == 2000 }
        val x = grandpa.baseActor.worldX
        // The track-0 entry is taken once. The ratios below measure this entry's trackTime against
        // its length, so 0.6 means 60% of the way through it.
        val dig = grandpa.getBodySpine().state.getCurrent(0)!!
        controller.tickUntil { dig.trackTime / dig.trackDuration >= 0.6f }
        // Up to 60% of the clip he has not moved at all; by 85% he must have.
        assertEquals(x, grandpa.baseActor.worldX)
        controller.tickUntil { dig.trackTime / dig.trackDuration >= 0.85f }
        assertTrue(grandpa.baseActor.worldX > x)
        // Then the test waits for param 140 or 65 and for direction 1. By then he must be more
        // than 125 units past where the dig began.
        controller.tickUntil { grandpa.getCurrentStateParam() == 140 || grandpa.getCurrentStateParam() == 65 }
        controller.tickUntil { grandpa.baseActor.direction == 1 }
        assertTrue(grandpa.baseActor.worldX - x > 125f)
    }

    @Test
    fun deepHoleExitsShowWhatTheyBringAndTheEffectFades() {
        // Each seed is paired with the props he must carry once state 2006 ends: a chest, two
        // shovels, or none.
        for ((seed, props) in listOf(3 to listOf(0 to "chest"), 5 to listOf(0 to "shovel", 1 to "shovel"), 7 to emptyList())) {
            val (controller, grandpa) = digger(seed)
            controller.add(grandpa)
            controller.tickUntil { grandpa.getCurrentState() == 2006 }
            // getValue throws if nothing is attached under that name, which fails the test early.
            val effect = grandpa.attachedActors.getValue("diging_add")
            // The assertion sits inside the done check, so the effect's y is compared with his y +
            // 4 on every frame of state 2006, not only at the end.
            controller.tickUntil {
                assertEquals(grandpa.baseActor.worldY + 4, effect.worldY)
                grandpa.getCurrentState() != 2006
            }
            assertEquals(props, grandpa.props)
            // The effect must drop below half alpha while the controller still has actors, then
            // reach 0. SpineObject.setAlpha clamps to 0..1, so a fade that overshoots still reads
            // exactly 0.
            controller.tickUntil { controller.actors.isEmpty() || effect.getSpine().getAlpha() < 0.5f }
            assertFalse(controller.actors.isEmpty())
            controller.tickUntil { controller.actors.isEmpty() || effect.getSpine().getAlpha() == 0f }
            assertEquals(0f, effect.getSpine().getAlpha())
        }
    }

    @Test
    fun rainSendsHimAwayAndHisListenerGoesWithHim() {
        val (controller, grandpa) = digger(1)
        val lines = trace { runGrandpa(controller, grandpa, 600, 12f) }
        val states = states(lines)
        // From the first "9, 0" onward, the next two states must be "ACTION, 3" and then
        // "SHOW_SPADE, 1", in that order.
        assertEquals(listOf("9, 0", "ACTION, 3", "SHOW_SPADE, 1"), states.drop(states.indexOf("9, 0")).take(3))
        assertTrue(controller.actors.isEmpty())
        // After he has gone, dispatching rain must print no state line, which shows his listener
        // went with him.
        assertTrue(trace { controller.dispatcher.dispatch(EventTypes.Event("rain")) }.none { it.startsWith("===") })
    }

    @Test
    fun moreThan180SecondsInAStateSendsHimAway() {
        val (controller, grandpa) = digger(1)
        controller.add(grandpa)
        // A state-4 step with param 200 000 is queued. The test waits for him to enter state 4 and
        // then to leave it, and he must leave into 2004 with param 3.
        grandpa.enqueue(4, 200_000)
        controller.tickUntil { grandpa.getCurrentState() == 4 }
        controller.tickUntil { grandpa.getCurrentState() != 4 }
        assertEquals(2004 to 3, grandpa.getCurrentState() to grandpa.getCurrentStateParam())
    }

    @Test
    fun digClipEventsPlayTheirSounds() {
        val (controller, grandpa) = digger(1)
        val sounds = mutableListOf<String>()
        controller.soundOutput = { sounds.add(it) }
        controller.add(grandpa)
        // The loop stops at the first frame that produced any sound, so by then dig.ogg must be
        // the only sound.
        controller.tickUntil { sounds.isNotEmpty() }
        assertEquals(listOf("dig.ogg"), sounds)
    }

    @Test
    fun diggingSpeedWalkAndMixOverridesAreUsed() {
        val (controller, grandpa) = digger(1, timeScale = 2f)
        controller.add(grandpa)
        controller.tickUntil { grandpa.getCurrentState() == 2000 }
        val dig = grandpa.getBodySpine().state.getCurrent(0)!!
        // With the controller's timeScale at 2, the dig entry must run at 0.5 and start with a 0.2
        // mix. After rain, the finishing clip must start with no mix.
        assertEquals(0.5f, dig.timeScale)
        assertEquals(0.2f, dig.mixDuration)
        controller.dispatcher.dispatch(EventTypes.Event("rain"))
        controller.tickUntil { grandpa.getCurrentState() == 1 }
        assertEquals(0f, grandpa.getBodySpine().state.getCurrent(0)!!.mixDuration)
        assertEquals("diging/dig_finish2", grandpa.getCurrentAnimations()[0])
    }

    @Test
    fun singleAnimationLoopsAndSleighMovesWithFastHead() {
        for (animation in listOf("sleigh/idle", "sit/idle")) {
            val controller = newController(1)
            val grandpa = GrandpaSingleAnimation(controller, newGrandpaActor("grandpa_single"), animation, 0)
            controller.add(grandpa)
            val x = grandpa.baseActor.worldX
            repeat(200) {
                controller.tick(FRAME_MS)
                val head = grandpa.getBodySpine().state.getCurrent(1)!!
                // Only the sleigh's head and head/blink clips on track 1 run fast, between 7 and
                // 14. Every other head clip, including all of sit/idle's, stays at 1.
                val fast = animation == "sleigh/idle" && head.animationName in listOf("head", "head/blink")
                assertTrue(if (fast) head.timeScale in 7f..14f else head.timeScale == 1f)
            }
            assertEquals(2000, grandpa.getCurrentState())
            assertEquals(animation, grandpa.getCurrentAnimations()[0])
            // After 200 frames the base actor must have moved for the sleigh only.
            assertEquals(animation == "sleigh/idle", grandpa.baseActor.worldX > x)
        }
    }
}
