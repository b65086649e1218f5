/*
 * Holds what the grandpa actors share and fans each frame out to them, with the time scale
 * stretching every actor's delta.
 */
package grandpa.scene

import ih.EventTypes
import q7.Vector2
import rs.core.p
import kotlin.random.Random

/**
 * The landscape part that owns the grandpa actors: their path, events, random source, time scale
 * and sound output. It starts each actor it is given, ticks them every frame and drops one that
 * has left.
 */
class ActorController(val path: ActorPath, val random: Random = Random.Default) {
    val dispatcher = EventTypes.EventDispatcher()
    var timeScale = 1f
    var soundOutput: (String) -> Unit = { p("sound $it") }
    val actors = mutableListOf<GrandpaBaseActor>()

    fun add(actor: GrandpaBaseActor) {
        actors.add(actor)
        actor.start()
    }

    fun remove(actor: GrandpaBaseActor) {
        actors.remove(actor)
    }

    fun tick(deltaMs: Long) {
        // Runs over a copy, so an actor that disposes itself mid-tick doesn't disturb the loop.
        // Scale 0.5 turns 50 ms into 25, and fractions of a millisecond are truncated.
        actors.toList().forEach { it.tick((deltaMs * timeScale).toLong()) }
    }
}

class ActorPath(private val points: List<Vector2>) {
    fun getPoint(i: Int) = PathPoint(points[i])
}

class PathPoint(private val position: Vector2) {
    fun getPosition() = position
}
