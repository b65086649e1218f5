/*
 * Plays two-actor scenes for a simulated minute and checks the steps each spine runs, the order in
 * which they end, and that the scene unlinks them afterwards. steps builds a scene with newScene
 * and adds a listener that prints ===end on the first spine's script events. It then updates both
 * spines and the scene's ordering in lockstep. trace collects the === lines, and of splits them by
 * spine name. The last two tests build spines directly: one checks that a scene refuses the wrong
 * spine type, the other that control 21 holds a partner back.
 */
package village

import grandma.SittingSpine
import math.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineClip
import rs.lib.mp.spine.SpineData
import rs.lib.mp.spine.SpineObject
import village.scene.DualScene
import village.scene.FirstActorScene
import world.Actor
import yo.nativeland.village.HumanKind
import yo.nativeland.village.ScriptSpineBase

class SceneTest {
    // Runs the scene for a minute; returns each spine's steps, with "end" where its script event fired.
    private fun steps(name: String, human: HumanKind = HumanKind.GRANDPA, start: DualScene.StartMode = DualScene.StartMode.BOTH):
        Pair<Triple<DualScene, ScriptSpineBase, ScriptSpineBase>, List<String>> {
        lateinit var scene: Triple<DualScene, ScriptSpineBase, ScriptSpineBase>
        val lines = trace {
            scene = newScene(name, human, start)
            scene.second.onScriptEvent.add { println("===end") }
            // 1200 rounds of 0.05 s make 60 s. Each round updates the first spine, then the
            // second, then calls enforceOrder.
            repeat(1200) {
                scene.second.update(0.05f)
                scene.third.update(0.05f)
                scene.first.enforceOrder()
            }
        }
        // Only lines starting with === are kept, with that prefix removed; for example, ===end
        // becomes end.
        return scene to lines.filter { it.startsWith("===") }.map { it.removePrefix("===") }
    }

    /**
     * Keeps the lines that begin with the spine's name and a dot, and cuts each at its first dot.
     * For example, "<name>.runAction(2002, 23)" gives "runAction(2002, 23)".
     */
    private fun List<String>.of(spine: ScriptSpineBase) = filter { it.startsWith(spine.name + ".") }.map { it.substringAfter(".") }

    private fun assertUnlinked(a: ScriptSpineBase, b: ScriptSpineBase) {
        assertTrue(a.getPartners().isEmpty() && b.getPartners().isEmpty())
        // The scene's listeners are gone; a keeps only the one these tests add.
        assertEquals(listOf(1, 0), listOf(a, b).map { it.onScriptEvent.size })
    }

    @Test
    fun firstSceneRunsInStepAndEndsTogetherWithAUnderB() {
        val (scene, lines) = steps("first")
        val (_, a, b) = scene
        // The first spine must run 2002 with params 23 to 26, and the second 2000 with params 3 to
        // 6, each in order. Exactly one end event may fire.
        assertEquals(listOf(23, 24, 25, 26).map { "runAction(2002, $it)" }, lines.of(a).filter { it.startsWith("run") })
        assertEquals(listOf(3, 4, 5, 6).map { "runAction(2000, $it)" }, lines.of(b).filter { it.startsWith("run") })
        assertEquals(1, lines.count { it == "end" })
        assertUnlinked(a, b)
        // The second spine's worldZ must exceed the first's by at least 0.0099.
        assertTrue(b.container.worldZ - a.container.worldZ >= 0.0099f)
    }

    @Test
    fun secondSceneRepeatsAUntilBsSecondPass() {
        val (scene, lines) = steps("second")
        val (_, a, b) = scene
        val bSteps = lines.of(b).filter { it.startsWith("run") }
        assertEquals("runAction(2000, 10)", bSteps.first())
        // Between its 10 and its 12, the second spine runs step 11 six or seven times.
        assertTrue(bSteps.count { it == "runAction(2000, 11)" } in 6..7)
        assertEquals("runAction(2000, 12)", bSteps.last())
        val aSteps = lines.of(a)
        assertEquals(listOf("runAction(2002, 7)", "control(20)"), aSteps.takeLast(2))
        // Every earlier line of the first spine must be runAction(2002, 8): it repeats that step
        // until it closes with 7 and control(20).
        assertTrue(aSteps.dropLast(2).all { it == "runAction(2002, 8)" })
        assertUnlinked(a, b)
        // Here the first spine's worldZ is the larger one, the reverse of the first scene.
        assertTrue(a.container.worldZ - b.container.worldZ >= 0.0099f)
    }

    @Test
    fun benchSceneRunsItsStepsAndWalksToTheBench() {
        val (scene, lines) = steps("bench")
        val (_, a, b) = scene
        // Each line is cut to what lies between the first ", " and the next ")". runAction(2002,
        // 36) gives 36. control(21) has no ", ", so substringAfter keeps it whole and
        // substringBefore then cuts it to control(21.
        val aSteps = lines.of(a).map { it.substringAfter(", ").substringBefore(")") }
        assertEquals("36", aSteps.first())
        assertEquals((23..28).toList(), aSteps.mapNotNull { it.toIntOrNull() }.filter { it in 23..28 })
        // substringAfter("(") turns control(21 into 21 and leaves a bare 9 as it is, so the last
        // four entries mix control codes with step params.
        assertEquals(listOf("21", "22", "9", "20"), aSteps.takeLast(4).map { it.substringAfter("(") })
        assertEquals(listOf("runAction(2000, 7)", "runAction(2000, 8)", "control(21)", "runAction(4, 3000)", "runAction(2000, 9)", "control(20)"), lines.of(b))
        // The first spine must end exactly on point 9's x.
        assertEquals(POINTS[9].values[0], a.container.worldX)
        assertUnlinked(a, b)
    }

    @Test
    fun grandparentSceneFollowsTheHumanKindAndBEndsFirst() {
        // For each human kind, the first spine's first 1039 param and the second spine's single
        // step differ.
        for ((human, aStep, bStep) in listOf(Triple(HumanKind.GRANDPA, 16, "2002, 27"), Triple(HumanKind.GRANDMA, 17, "2000, 13"))) {
            val (scene, lines) = steps("grandparent", human)
            val (_, a, b) = scene
            assertEquals(listOf("control(21)", "runAction(1032, 0)", "runAction(1039, $aStep)", "runAction(1039, 18)", "runAction(4, 1000)", "control(20)"), lines.of(a))
            assertEquals(listOf("control(21)", "runAction($bStep)", "control(20)"), lines.of(b))
            // The second spine's control(20) must be printed before the first spine's.
            assertTrue(lines.indexOf("${b.name}.control(20)") < lines.indexOf("${a.name}.control(20)"))
            assertUnlinked(a, b)
        }
    }

    @Test
    fun startModeStartsOnlyTheSpinesItNames() {
        // Each mode maps to whether the first and the second spine print any line at all.
        for ((mode, starts) in mapOf(DualScene.StartMode.A to listOf(true, false), DualScene.StartMode.B to listOf(false, true), DualScene.StartMode.NONE to listOf(false, false))) {
            val (scene, lines) = steps("first", start = mode)
            assertEquals(starts, listOf(scene.second, scene.third).map { lines.of(it).isNotEmpty() })
        }
    }

    @Test
    fun aSpineOfTheWrongKindIsRefused() {
        val path = Path(POINTS)
        // A scene given two SittingSpine objects must throw IllegalArgumentException when started.
        val scene = FirstActorScene(SittingSpine(Actor("a"), path), SittingSpine(Actor("b"), path), DualScene.StartMode.BOTH)
        assertThrows(IllegalArgumentException::class.java) { scene.start() }
    }

    @Test
    fun control21WaitsForTheSlowerPartner() {
        val path = Path(POINTS)
        // Only slow's data defines clip/1, lasting 3 s. fast's Actor is built without any
        // SpineObject.
        val slow = ScriptSpineBase(Actor("slow", SpineObject(SpineData(mapOf("clip/1" to SpineClip(3f))))), path)
        val fast = ScriptSpineBase(Actor("fast"), path)
        // The two spines are linked as partners both ways by hand.
        slow.getPartners().add(fast)
        fast.getPartners().add(slow)
        // Both get the same script: step 2000 with 1, then control 21, then step 2000 with 2.
        listOf(slow, fast).forEach {
            it.addCommand(2000, 1)
            it.addControl(21)
            it.addCommand(2000, 2)
        }
        var t = 0f
        val lines = trace {
            slow.runAction(3, 0)
            fast.runAction(3, 0)
            // 80 rounds of 0.05 s cover 4 s. An "at t" line follows each round, so whatever a
            // round prints comes before its own "at".
            repeat(80) {
                t += 0.05f
                slow.update(0.05f)
                fast.update(0.05f)
                println("at $t")
            }
        }
        val started = lines.indexOf("===fast.runAction(2000, 2)")
        // The last "at" before fast's second step is the time at the end of the round before it
        // started. A value of at least 2.9 therefore means fast was held back until about the 3 s
        // that slow's clip lasts.
        assertTrue(lines.subList(0, started).last { it.startsWith("at") }.removePrefix("at ").toFloat() >= 2.9f)
    }
}
