/*
 * Drives a cat actor frame by frame through queued steps and checks where it ends up, which clips
 * it plays and which way it faces. Each test builds a cat with newCat, queues steps with enqueue,
 * calls setState(3) and then advances the cat with onUpdate(FRAME_MS). The run helper wraps that
 * sequence. assertAt compares the cat's worldX and worldZ with entries of POINTS.
 */
package village

import math.Vector2
import math.Vector3
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatTest {
    // Queues the steps, if any, and ticks the cat until its steps have run out.
    private fun Cat.run(vararg steps: Pair<Int, Int>): Cat {
        // Each pair goes to enqueue as its two arguments, in the order given.
        steps.forEach { enqueue(it.first, it.second) }
        // With no steps the state is left alone, so run() only keeps ticking whatever the cat is
        // already doing.
        if (steps.isNotEmpty()) setState(3)
        var t = 0L
        // Because this is a do-while, one frame always runs, even when the cat is already in state
        // 3. The loop ends at the first frame after which currentState is 3, or after 60 000 ms of
        // frames, so a cat that never gets there cannot hang the test.
        do {
            onUpdate(FRAME_MS)
            t += FRAME_MS
        } while (currentState != 3 && t < 60_000)
        return this
    }

    /**
     * x may be off by 6 units either way, but z only by 1.
     */
    private fun assertAt(x: Float, z: Float, cat: Cat) {
        assertEquals(x, cat.view.worldX, 6f)
        assertEquals(z, cat.view.worldZ, 1f)
    }

    private fun catAt(point: Int) = newCat(emptyList()).also {
        // A point's values[0] goes to worldX and its values[1] to worldZ, so POINTS holds ground
        // (x, z) pairs.
        it.view.worldX = POINTS[point].values[0]
        it.view.worldZ = POINTS[point].values[1]
    }

    @Test
    fun turnGoesOnWhenAlreadyFacingThatSideElseTurnsAndMovesOff() {
        // The cat is built with a queued 1000 step of param 1. Right after construction it is in
        // state 3 and faces 2, the side the rest of the test turns it away from.
        val cat = newCat(listOf(1000 to 1))
        assertEquals(3, cat.currentState)
        assertEquals(2, cat.facing)
        cat.enqueue(1000, 0)
        cat.setState(3)
        // setState(3) starts the turn clip at once, before any frame has run.
        assertEquals("walk/turn", cat.spine.state.getCurrent(0)?.animationName)
        cat.run()
        assertEquals(1, cat.facing)
        // AngleUtils.sign(1) is -1, so direction 1 and the negative x velocity both mean the cat
        // now moves toward lower x.
        assertEquals(1, cat.skeleton.direction)
        assertTrue(cat.velocity.values[0] < 0f)
    }

    @Test
    fun runStartsAndStopsMovingTheWayTheCatFaces() {
        val cat = newCat(emptyList())
        val x = cat.view.worldX
        // Step 1002 must carry the cat more than 20 units in +x from its start. Step 1001
        // afterwards must switch the clip prefix back to walk.
        cat.run(1002 to 0)
        assertEquals("run", cat.getAnimPrefix())
        assertTrue(cat.view.worldX > x + 20f)
        cat.run(1001 to 0)
        assertEquals("walk", cat.getAnimPrefix())
    }

    @Test
    fun idleClipsPlayToTheirEndAndDriftByTheirWeight() {
        val cat = newCat(emptyList())
        val x = cat.view.worldX
        cat.run(1003 to 0)
        assertEquals("idle/seat", cat.spine.state.getCurrent(0)?.animationName)
        // The seat clip must not shift the cat by even 0.01. A 1007 step afterwards must move it
        // by more than 1 unit.
        assertEquals(x, cat.view.worldX, 0.01f)
        cat.run(1007 to 0)
        assertTrue(cat.view.worldX > x + 1f)
    }

    @Test
    fun idleWeightFollowsTheClipAndItsProgress() {
        val cat = newCat(emptyList())
        fun weight(clip: String, t: Float): Float {
            // trackTime is set as a share of the clip's own length, so t is the clip's progress
            // whatever its duration. For example, 0.9 on a 2-second clip puts trackTime at 1.8.
            cat.playAnimation(0, clip, false).let { it!!.trackTime = t * it.trackDuration }
            return cat.getIdleWeight()
        }
        assertEquals(60f, weight("idle/turn_back_and_back", 0.9f))
        assertEquals(0f, weight("idle/turn_back_and_back", 0.7f))
        assertEquals(0f, weight("idle/shakes_off", 0.7f))
        assertEquals(60f, weight("walk/stop", 0.5f))
        assertEquals(0f, weight("walk/stop", 0.8f))
        assertEquals(60f, weight("run/end", 0f))
        // At 0.75 the rubs clip gives 30, between the 0 and 60 seen in the other cases, so its
        // weight changes gradually rather than jumping.
        assertEquals(30f, weight("idle/rubs", 0.75f), 0.01f)
        assertEquals(0f, weight("idle/seat", 0.9f))
    }

    @Test
    fun climbsSitsInTheTreeComesDownAndGoesBack() {
        // Step 1 with param 5, then 1013, must leave the cat 160 units below point 8's x, at point
        // 8's z.
        val cat = newCat(emptyList()).run(1 to 5, 1013 to 0)
        assertAt(POINTS[8].values[0] - 160f, POINTS[8].values[1], cat)
        cat.run(1012 to 0, 1012 to 1)
        // While the cat is in the tree, its own spine sits in the armature slot "cat" and its view
        // is hidden. After 1012 with param 2 the slot is empty and the view shows again.
        assertSame(cat.spine, cat.actorModel.armature.slots["cat"])
        assertFalse(cat.view.isVisible)
        cat.run(1012 to 2)
        assertNull(cat.actorModel.armature.slots["cat"])
        assertTrue(cat.view.isVisible)
        assertEquals(2, cat.facing)
        assertEquals(POINTS[8].values[0], cat.view.worldX, 10f)
        // Step 1014 must end the cat 130 units past point 5's x, at point 5's z.
        cat.run(1014 to 0)
        assertAt(POINTS[5].values[0] + 130f, POINTS[5].values[1], cat)
    }

    @Test
    fun goesFromTreeToBenchToBackyardAndBack() {
        // catAt(8) places the cat on point 8 directly, with no walk.
        val cat = catAt(8).run(1015 to 0)
        assertAt(POINTS[9].values[0] + 90f, POINTS[9].values[1], cat)
        cat.run(1016 to 0)
        assertAt(POINTS[8].values[0], POINTS[8].values[1], cat)
        // From point 8, 1015 and then 1017 must end the cat exactly on point 11, within assertAt's
        // margins.
        cat.run(1015 to 0, 1017 to 0)
        assertAt(POINTS[11].values[0], POINTS[11].values[1], cat)
        // Once the cat is at point 11, no bone-update callbacks may remain on its spine.
        assertTrue(cat.spine.onUpdate.isEmpty())
        cat.run(1018 to 0)
        assertAt(POINTS[9].values[0], POINTS[9].values[1], cat)
    }

    @Test
    fun walksToAPointByAngleClips() {
        val cat = newCat(listOf(1 to 11))
        val clips = mutableSetOf<String>()
        // Loops for as long as the cat stays in state 1, recording the track-0 clip after each
        // frame. The loop has no frame cap.
        while (cat.currentState == 1) {
            cat.onUpdate(FRAME_MS)
            // The !! fails the test if track 0 is ever empty during the walk.
            clips.add(cat.spine.state.getCurrent(0)!!.animationName)
        }
        assertTrue("walk/45" in clips, clips.toString())
        assertAt(POINTS[11].values[0], POINTS[11].values[1], cat)
    }

    @Test
    fun clipChangesResolveTurnsAndMixTimes() {
        val cat = newCat(emptyList())
        // resolveTurnAnims gives a single turn clip for these two angle changes and null for 45 to
        // 90. resolveWalkAnim covers 45 to 90 with walk/45_to_90, but only when its flag is true.
        assertArrayEquals(arrayOf("walk/turn"), cat.resolveTurnAnims("walk/45", "walk/from_45"))
        assertArrayEquals(arrayOf("walk/turn"), cat.resolveTurnAnims("walk/0", "walk/45"))
        assertNull(cat.resolveTurnAnims("walk/45", "walk/90"))
        assertEquals("walk/45_to_90", cat.resolveWalkAnim("walk/45", true))
        assertNull(cat.resolveWalkAnim("walk/45", false))
        assertEquals(0.1f, cat.getTransitionTime("idle/rubs", "walk/0"))
        assertEquals(0.25f, cat.getTransitionTime("idle/seat", "walk/0"))
        assertEquals(0.1f, cat.getTransitionTime("walk/0", "walk/turn"))
        assertEquals(0f, cat.getTransitionTime("walk/turn", "walk/45"))
        assertEquals(0.4f, cat.getTransitionTime("walk/0", "walk/45"))
        assertEquals(0f, cat.getTransitionTime("walk/transition/0-to-0_tree", "idle/seat"))
        assertEquals(0.2f, cat.getTransitionTime("idle/seat", "idle/rubs"))
        // SpineAnimationState.start gives an entry mixDuration 0 whenever its track has no current
        // entry. This first play therefore makes the next one a real change from idle/rubs, and
        // that entry must carry the 0.1 listed above.
        cat.playAnimation(0, "idle/rubs", false)
        assertEquals(0.1f, cat.playAnimation(0, "walk/0", false)!!.mixDuration)
    }

    @Test
    fun skipClipsKeepTheBaseFromMovingTheCat() {
        val cat = newCat(emptyList())
        val x = cat.view.worldX
        cat.playAnimation(0, "idle/new/tree/tree_up", false)
        // velocity is set by hand. With the tree clip playing, one frame must leave worldX exactly
        // unchanged, while after idle/seat the cat must move.
        cat.velocity = Vector3(100f, 0f, 0f)
        cat.onUpdate(FRAME_MS)
        assertEquals(x, cat.view.worldX)
        cat.playAnimation(0, "idle/seat", false)
        cat.onUpdate(FRAME_MS)
        assertTrue(cat.view.worldX > x)
    }

    @Test
    fun pointerOnThePathClampsWorldZ() {
        // Only the pointer's x differs between the two cases. At x 600 the final worldZ is exactly
        // 150, while at x -50 it ends near 300.
        val cat = newCat(listOf(1 to 11), Vector2(600f, 150f)).run()
        assertEquals(150f, cat.view.worldZ)
        assertEquals(300f, newCat(listOf(1 to 11), Vector2(-50f, 150f)).run().view.worldZ, 1f)
    }

    @Test
    fun disposingClearsBoneCallbacksAndTheSlot() {
        // Step 1017 leaves callbacks on the spine, as the next assertion checks. onDispose must
        // remove them, empty the "cat" slot and dispose the view, all without moving the cat.
        val cat = newCat(emptyList()).run(1012 to 1)
        cat.enqueue(1017, 0)
        cat.setState(3)
        assertFalse(cat.spine.onUpdate.isEmpty())
        val x = cat.view.worldX
        cat.onDispose()
        assertTrue(cat.spine.onUpdate.isEmpty())
        assertNull(cat.actorModel.armature.slots["cat"])
        assertTrue(cat.view.isDisposed)
        assertEquals(x, cat.view.worldX)
    }
}
