/*
 * Turns the command-line arguments into one job and runs it on a fixed 50 ms frame clock. parse
 * checks every argument and builds the characters before any frame runs, then hands back a
 * closure. If parsing fails, main prints the usage and exits with 2. Each run loop ticks its
 * characters and prints their state at whole seconds. It stops at a time cap, or when the
 * character finishes or leaves.
 */
package village

import actor.ActorUtils
import cat.CatActor
import grandma.SittingSpine
import grandpa.GrandpaSpine
import grandpa.scene.ActorController
import grandpa.scene.ActorPath
import grandpa.scene.BenchSpine
import grandpa.scene.GrandpaBaseActor
import grandpa.scene.GrandpaDigging
import grandpa.scene.GrandpaSingleAnimation
import grandpa.scene.ThinkingSpine
import i5.DebugFlags
import ih.EventTypes
import math.Path
import math.Vector2
import mh.Mood
import rs.lib.mp.spine.SpineClip
import rs.lib.mp.spine.SpineData
import rs.lib.mp.spine.SpineObject
import village.scene.BenchScene
import village.scene.DualScene
import village.scene.FirstActorScene
import village.scene.GrandparentScene
import village.scene.SecondActorScene
import world.Actor
import world.ActorModel
import yo.nativeland.village.HumanKind
import yo.nativeland.village.ScriptSpineBase
import kotlin.random.Random
import kotlin.system.exitProcess

// The start: it does the host's part. It lays out the landscape (the path, the model whose
// skeleton holds the cat, placeholder skeleton data), creates the characters, starts them, ticks
// frames and prints the trace.
const val FRAME_MS = 50L

/**
 * Printed to standard error for any RuntimeException thrown while parsing.
 */
const val USAGE = """usage:
  cat STEP... [pointer=X,Z]     queue steps "state" or "state:sub" on the cat
  dig [seed=N] [rain=SECONDS] [flag=1] [mood=LEVEL]
  single ANIMATION
  scene bench|first|second|grandparent [human=GRANDPA|GRANDMA] [start=BOTH|A|B|NONE]"""

// Path points on the ground (x, z): 8 the tree, with 5 the ground before it and 9 the bench on
// its right, 11 the backyard further back; 2 is where the grandpa comes and goes, 3, 20, 34 and 36
// where he digs.
val POINTS = List(37) { i ->
    mapOf(5 to Vector2(700f, 100f), 8 to Vector2(300f, 140f), 9 to Vector2(500f, 120f), 11 to Vector2(700f, 300f))[i]
        ?: Vector2(if (i <= 12) i * 100f else 1200f + (i - 12) * 20f, 100f)
}

// The cat's placeholder clips: lengths, and the "character" bone's moves between bench and backyard.
fun catData() = SpineData(
    mapOf(
        "idle/new/tree/tree_up" to SpineClip(2f),
        "idle/new/tree/tree_idle" to SpineClip(3f),
        "idle/new/tree/tree_dwn" to SpineClip(4f),
        "walk/turn" to SpineClip(0.5f),
        "run/turn" to SpineClip(0.5f),
        "walk/transition/0_bench-to-0_backyard" to SpineClip(4f, bones = mapOf("character" to POINTS[11].copy().sub(POINTS[9].copy().add(Vector2(90f, 0f))))),
        "walk/transition/0_backyard-to-0_bench" to SpineClip(4f, bones = mapOf("character" to POINTS[9].copy().sub(POINTS[11])))
    ) + listOf("0-to-0_tree", "0_tree-to-0", "0_tree_to_0_bench", "0_bench_to_0_tree").map { "walk/transition/$it" to SpineClip(8f) },
    mapOf("bone38" to Vector2(10f, 20f)))

/**
 * Each grandpa clip has a length and names tied to times within it, such as snd_dig at 1.4 of the
 * dig's 2.
 */
fun grandpaData() = SpineData(
    mapOf(
        "diging/dig" to SpineClip(2f, mapOf(1.4f to "snd_dig")),
        "diging/dig_hole" to SpineClip(3f, mapOf(1f to "snd_dig", 2f to "snd_dig")),
        "diging/throw_out_shovel" to SpineClip(1f, mapOf(0.5f to "snd_throw")),
        "diging/throw_out_treasure" to SpineClip(1f, mapOf(0.5f to "snd_throw"))
    ))

/**
 * Adds no members to CatActor.
 */
class Cat(actor: Actor) : CatActor(actor)

// The cat on the path, its tree model holding the "cat" bone and slot, started with its steps.
fun newCat(steps: List<Pair<Int, Int>>, pointer: Vector2? = null): Cat {
    // The tree's cat bone sits at x 300, which is the tree point's x, with 120 as its second
    // value.
    val model = Actor("tree", SpineObject(SpineData(bones = mapOf("cat" to Vector2(POINTS[8].values[0], 120f)))))
    val cat = Cat(Actor("cat", SpineObject(catData())))
    // The cat starts at point 4, which is (400, 100).
    cat.view.worldX = POINTS[4].values[0]
    cat.view.worldZ = POINTS[4].values[1]
    cat.actorModel = ActorModel(model)
    // Step subStates index these points, so step 1:9 walks to (500, 120) and step 1:13 to (1220,
    // 100).
    cat.bonePath = Path(POINTS)
    if (pointer != null) cat.pointer = pointer
    // Steps are queued before onInit, whose setState(3) starts the first one; steps queued after
    // it would sit in the queue while the cat waits in NEXT.
    steps.forEach { cat.enqueue(it.first, it.second) }
    cat.onInit()
    return cat
}

/**
 * The grandpa side uses its own vector type, so the same points are rebuilt. A seed makes the
 * random choices repeat from run to run.
 */
fun newController(seed: Int?) = ActorController(ActorPath(POINTS.map { q7.Vector2(it.values[0], it.values[1]) }), seed?.let { Random(it) } ?: Random.Default)

/**
 * Each grandpa starts at point 2, which is (200, 100).
 */
fun newGrandpaActor(name: String) = zc.Actor(name, SpineObject(grandpaData())).also { it.worldX = POINTS[2].values[0]; it.worldZ = POINTS[2].values[1] }

// The two spines a scene needs, at points 6 and 7, linked by the scene and started.
fun newScene(name: String, human: HumanKind, start: DualScene.StartMode): Triple<DualScene, ScriptSpineBase, ScriptSpineBase> {
    val path = Path(POINTS)
    fun container(id: String, point: Int) = Actor(id).also { it.worldX = POINTS[point].values[0]; it.worldZ = POINTS[point].values[1] }
    // A stands at point 6, (600, 100); first and second scenes both use a ThinkingSpine.
    val a = when (name) {
        "bench" -> BenchSpine(container("grandpa", 6), path)
        "grandparent" -> GrandpaSpine(container("grandpa", 6), path)
        else -> ThinkingSpine(container("grandpa", 6), path)
    }
    // B is a second GrandpaSpine only for a grandparent scene with GRANDPA; otherwise it is a
    // SittingSpine. Either way it stands at point 7, (700, 100).
    val b = if (name == "grandparent" && human == HumanKind.GRANDPA) GrandpaSpine(container("grandpa_2", 7), path) else SittingSpine(container("grandma", 7), path)
    // The grandparent scene gets the human kind instead of the start mode.
    val scene = when (name) {
        "bench" -> BenchScene(a, b, start)
        "first" -> FirstActorScene(a, b, start)
        "second" -> SecondActorScene(a, b, start)
        else -> GrandparentScene(a, b, human)
    }
    scene.start()
    return Triple(scene, a, b)
}

fun runCat(steps: List<Pair<Int, Int>>, pointer: Vector2?) {
    val cat = newCat(steps, pointer)
    var t = 0L
    // Stops after 120 s, or once the cat is back in NEXT with its queue used up. The t == 0 test
    // lets the first frame run even if onInit left the cat in NEXT.
    while (t < 120_000 && (cat.currentState != 3 || t == 0L)) {
        cat.onUpdate(FRAME_MS)
        t += FRAME_MS
        // Prints every 20th frame, at each whole second, and on the frame the cat reaches NEXT,
        // which is its last.
        if (t % 1000 == 0L || cat.currentState == 3) {
            println("t=${t / 1000f}s cat at ${cat.view.worldPosition} facing ${cat.facing} velocity ${cat.velocity} visible ${cat.view.isVisible} " +
                "clip ${cat.spine.state.getCurrent(0)?.animationName} in slot ${cat.actorModel.armature.slots["cat"] === cat.spine}")
        }
    }
    cat.onDispose()
    println("disposed: bone callbacks ${cat.spine.onUpdate.size}, in slot ${cat.actorModel.armature.slots.containsKey("cat")}")
}

fun runGrandpa(controller: ActorController, grandpa: GrandpaBaseActor, seconds: Int, rain: Float?) {
    grandpa.logEnabled = true
    controller.add(grandpa)
    var t = 0L
    // Stops early once the grandpa has left and removed itself from the controller.
    while (t < seconds * 1000L && controller.actors.isNotEmpty()) {
        // The rain event fires only on the frame whose t equals the given time exactly. rain=2.5
        // fires at 2500 ms, while a time between frames, such as 2.52, never fires.
        if (rain != null && t == (rain * 1000).toLong()) {
            println("t=${t / 1000f}s rain")
            controller.dispatcher.dispatch(EventTypes.Event("rain"))
        }
        controller.tick(FRAME_MS)
        t += FRAME_MS
        if (t % 1000 == 0L) {
            println("t=${t / 1000f}s ${grandpa.name} at ${grandpa.getWorldPosition()} facing ${grandpa.baseActor.direction} " +
                "clips ${grandpa.getCurrentAnimations()} head speed ${grandpa.getBodySpine().state.getCurrent(1)?.timeScale} props ${grandpa.props} " +
                "effects ${grandpa.attachedActors.values.filter { it.isVisible() && grandpa.props.none { p -> p.second == it.name } }.map { "${it.name} at (${it.worldX}, ${it.worldY}) alpha ${it.getSpine().getAlpha()}" }}")
        }
    }
    println(if (controller.actors.isEmpty()) "${grandpa.name} has left" else "${grandpa.name} stays")
}

fun runScene(name: String, human: HumanKind, start: DualScene.StartMode) {
    val (scene, a, b) = newScene(name, human, start)
    // 1200 frames of 50 ms make one minute; both characters step before enforceOrder runs.
    for (frame in 1..60_000 / FRAME_MS) {
        a.update(FRAME_MS / 1000f)
        b.update(FRAME_MS / 1000f)
        scene.enforceOrder()
    }
    println("${a.name} z=${a.container.worldZ} at x=${a.container.worldX} partners ${a.getPartners().map { it.name }}")
    println("${b.name} z=${b.container.worldZ} at x=${b.container.worldX} partners ${b.getPartners().map { it.name }}")
}

// key=value arguments, each key one of those given.
fun options(args: List<String>, vararg keys: String) = args.associate { it.substringBefore("=") to it.substringAfter("=") }.also { o -> require(o.keys.all { it in keys }) }

// The job the arguments ask for; a wrong subcommand or argument throws.
fun parse(args: List<String>): () -> Unit {
    val rest = args.drop(1)
    when (args.firstOrNull()) {
        "cat" -> {
            // Only pointer= arguments reach options here. "pointer=300,140" gives [300, 140], and
            // a single number makes it[1] below throw, which main turns into the usage.
            val pointer = options(rest.filter { it.startsWith("pointer=") }, "pointer")["pointer"]?.split(",")?.map { it.toFloat() }
            // Example: "1:9" becomes (1, 9) and "3" becomes (3, 0); any part that isn't a whole
            // number throws.
            val steps = rest.filterNot { it.startsWith("pointer=") }.map { s -> s.split(":").map { it.toInt() }.let { it[0] to it.getOrElse(1) { 0 } } }
            require(steps.isNotEmpty())
            val at = pointer?.let { Vector2(it[0], it[1]) }
            return { runCat(steps, at) }
        }
        "dig" -> {
            // An argument without = becomes a key equal to itself and fails the key check.
            val o = options(rest, "seed", "rain", "flag", "mood")
            val controller = newController(o["seed"]?.toInt())
            // mood defaults to 1, the top of the range.
            val grandpa = GrandpaDigging(controller, newGrandpaActor("grandpa_digging"), Mood(o["mood"]?.toFloat() ?: 1f))
            o["flag"]?.let { grandpa.flags.add(it.toInt()) }
            val rain = o["rain"]?.toFloat()
            // The run lasts ten minutes at most.
            return { runGrandpa(controller, grandpa, 600, rain) }
        }
        "single" -> {
            // Takes exactly one argument, the clip name; the run lasts 10 s.
            require(rest.size == 1)
            val controller = newController(null)
            val grandpa = GrandpaSingleAnimation(controller, newGrandpaActor("grandpa_single"), rest[0], 0)
            return { runGrandpa(controller, grandpa, 10, null) }
        }
        "scene" -> {
            require(rest.firstOrNull() in listOf("bench", "first", "second", "grandparent"))
            val o = options(rest.drop(1), "human", "start")
            // valueOf throws on an unknown name, which also ends in the usage.
            val human = HumanKind.valueOf(o["human"] ?: "GRANDPA")
            val start = DualScene.StartMode.valueOf(o["start"] ?: "BOTH")
            return { runScene(rest[0], human, start) }
        }
        else -> throw IllegalArgumentException()
    }
}

fun main(args: Array<String>) {
    DebugFlags.verbose = true
    ActorUtils.isDebugEnabled = true
    // Only parsing is guarded: an exception thrown once the job runs is not turned into the usage.
    val job = try {
        parse(args.toList())
    } catch (e: RuntimeException) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    job()
}
