/*
 * Drives one character view frame by frame from a queue of steps. setState starts a step and
 * onUpdate, fed milliseconds, advances the skeleton, moves the view by velocity and lets the
 * current state finish. Finishing means calling setState(3), which pulls the next pair from the
 * queue. A walk picks an angled walk or run clip from the direction to its target, and when that
 * angle changes mid-walk it asks the subclass hooks for clips to play in between. bonePath must be
 * set before onInit, since walk steps read it.
 */
package actor

import angle.AngleUtils
import math.Path
import math.Vector2
import math.Vector3
import rs.lib.mp.spine.SpineTrackEntry
import world.Actor
import world.ActorModel
import world.Projector
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Base of a walking character: it runs a queue of (state, subState) steps on its view. State 3
 * starts the next step, 4 waits subState milliseconds, 1 walks to path point subState. States a
 * subclass handles end when it calls setState(3).
 */
abstract class ActorUtils(val name: String, val view: Actor) {
    companion object {
        var isDebugEnabled = false
    }

    enum class Mode {
        BY_ANIMATION
    }

    var animSpeed = 1f
    var walkSpeed = 0f
    var runSpeed = 0f
    var movementMode = Mode.BY_ANIMATION
    var accelerate = 1f
    /**
     * Used twice: a target within this x distance keeps the current facing, and a walker this
     * close to its target counts as arrived.
     */
    var stopDistance = 0f
    var walkDirectionScale = 1f
    var idleTime = 0f
    var animDelay = 0f
    var maxIdleTime = 0f
    var walkDuration = 1f

    /**
     * Starts at 3, so frames before onInit only damp velocity; onInit then pulls the first step.
     */
    var currentState = 3
    var subState = 0
    var currentSubState: Int
        get() = subState
        set(value) {
            subState = value
        }
    /**
     * Facing codes as setState uses them: 2 when the target lies at larger x, 1 at smaller x.
     * refresh copies animIndex here and into the skeleton.
     */
    var facing = 2
    var animIndex = 2
    var velocity = Vector3(0f)
    private var running = false
    val speed get() = if (running) runSpeed else walkSpeed
    val speedValue get() = animSpeed
    val walkSpeedFactor get() = walkSpeed

    val spine get() = view.spine
    val skeleton get() = view.spine
    lateinit var actorModel: ActorModel
    lateinit var bonePath: Path
    val projector = Projector()
    /**
     * Holds only the last entry set on each track, since added clips are not stored, so
     * scheduleAction watches the clip that was set and not one queued behind it.
     */
    val trackEntries = mutableMapOf<Int, SpineTrackEntry>()

    // Where the pointer is on the ground; off the path until the owner moves it.
    var pointer = Vector2(-1e6f, -1e6f)
    private val queue = ArrayDeque<Pair<Int, Int>>()
    private var waitLeft = 0f
    private var walkTarget = Vector2()
    private val walkAngles = listOf("0", "45", "90", "from_45", "from_90")

    fun enqueue(state: Int, subState: Int = 0) {
        queue.add(state to subState)
    }

    /**
     * Records the state and then starts it. For 3 it pulls the next pair and recurses into it, so
     * an empty queue leaves the actor in 3. States other than 1, 3 and 4 only set currentState,
     * and a subclass has to end them.
     */
    open fun setState(state: Int, subState: Int = 0) {
        currentState = state
        currentSubState = subState
        when (state) {
            3 -> queue.removeFirstOrNull()?.let { setState(it.first, it.second) }
            4 -> waitLeft = subState / 1000f
            1 -> {
                walkTarget = bonePath.getPoint(subState).copy()
                val dx = walkTarget.values[0] - view.worldX
                // A walk straight along z keeps the old facing.
                if (abs(dx) > stopDistance) {
                    animIndex = if (dx > 0) 2 else 1
                    refresh()
                }
                playAnimation(0, getWalkClip(), false, loop = true)
            }
        }
    }

    open fun getStateName(state: Int) = when (state) {
        1 -> "WALK"
        3 -> "NEXT"
        4 -> "WAIT"
        else -> state.toString()
    }

    open fun onInit() {
        refresh()
        setState(3)
    }

    open fun onUpdate(dt: Long) {
        val dtS = dt * 0.001f
        spine.update(dtS)
        // While track 0 plays a clip named by getSkipAnims, velocity keeps its value but does not
        // move the view; with no clip at all the view moves.
        if (spine.state.getCurrent(0)?.animationName !in getSkipAnims()) {
            view.worldX += velocity.values[0] * dtS
            view.worldY += velocity.values[1] * dtS
            view.worldZ += velocity.values[2] * dtS
        }
        when (currentState) {
            4 -> {
                waitLeft -= dtS
                if (waitLeft <= 0f) setState(3)
            }
            1 -> updateWalk(dtS)
            // With nothing left to do, velocity decays toward zero: at accelerate 1 and 50 ms
            // frames it keeps about 82% of itself each frame.
            3 -> approachVelocity(Vector3(0f), 4f, dtS)
        }
    }

    // Disposes the view; a subclass then lets go of what it holds.
    open fun onDispose() {
        view.dispose()
    }

    open fun getSkipAnims(): Set<String> = emptySet()

    open fun resolveWalkAnim(walkAnim: String, nextAnimCCW: Boolean): String? = null

    open fun getIdleWeight() = 0f

    open fun resolveTurnAnims(cur: String, next: String): Array<String>? = null

    open fun getTransitionTime(cur: String, next: String) = 0.2f

    // The angled walk clips blend into each other.
    fun getBlendAnims() = listOf("walk", "run").flatMap { prefix -> walkAngles.drop(1).map { "$prefix/$it" } }

    // The angle of a walk clip toward the back, negative toward the front: "walk/from_45" is -45.
    fun getAngleDiff(anim: String): Int {
        val angle = anim.substringAfter('/')
        return if (angle.startsWith("from_")) -(angle.removePrefix("from_").toIntOrNull() ?: 0) else angle.toIntOrNull() ?: 0
    }

    fun playAnimation(track: Int, name: String, add: Boolean, loop: Boolean = false): SpineTrackEntry? {
        val cur = spine.state.getCurrent(track)
        val entry = if (add) spine.state.addAnimation(track, name, loop) else spine.state.setAnimation(track, name, loop)
        entry.timeScale = animSpeed
        if (cur != null) entry.mixDuration = getTransitionTime(cur.animationName, name)
        if (!add) trackEntries[track] = entry
        return entry
    }

    /**
     * Speed changes at once, but a walk already playing a walk clip keeps it, because updateWalk
     * only swaps clips whose prefix matches the current one; run clips start with the next walk
     * step.
     */
    fun startRun() {
        running = true
    }

    fun stopRun() {
        running = false
    }

    fun getAnimPrefix() = if (running) "run" else "walk"

    fun refresh() {
        facing = animIndex
        skeleton.direction = facing
    }

    fun getMousePosition() = pointer.copy()

    // The projection turns path-local x/z into world x/z and back.
    fun toVector2Local(v: Vector2) = v.copy()

    // The world place of a local ground point: x, its depth, then z.
    fun toVector3World(v: Vector2, z: Float) = Vector3(projector.current.projectX(v.values[0], z), projector.current.projectZ(v.values[1]), z)

    // A bone's rise in a clip is a step back on the ground, at the view's scale.
    fun toWorldFromBone(v: Vector3) = Vector3(v.values[0], 0f, v.values[2] + v.values[1] * view.scale)

    fun toVector3Local(v: Vector3) = Vector3(v.values[0], v.values[1], v.values[2])

    // Velocity goes toward the target at the given rate per second.
    fun approachVelocity(target: Vector3, rate: Float, dt: Float) {
        // k does not depend on frame length: two 25 ms frames give the same result as one 50 ms
        // frame. Example: rate 8, accelerate 1 and dt 0.05 give k = 1 - e^-0.4 ≈ 0.33, closing a
        // third of the gap.
        val k = 1f - exp(-rate * accelerate * dt)
        velocity = Vector3(
                velocity.values[0] + (target.values[0] - velocity.values[0]) * k,
                velocity.values[1] + (target.values[1] - velocity.values[1]) * k,
                velocity.values[2] + (target.values[2] - velocity.values[2]) * k)
    }

    // Moves along the ground: x, and z from the vector's second value.
    fun moveAlong(v: Vector2, rate: Float, dt: Float) = approachVelocity(Vector3(v.values[0], 0f, v.values[1]), rate, dt)

    // When the clip on the track has ended, runs the action and goes on to the next step.
    fun scheduleAction(track: Int, dt: Float, action: () -> Unit) {
        val entry = trackEntries[track]
        if (entry == null || entry.isComplete) {
            action()
            setState(3)
        }
    }

    /**
     * Rounds the direction to the target to the nearest 45 degrees, ignoring its sign in x.
     * Example: dx 100, dz -60 is about 31 degrees, which rounds to 45, and dz < 0 makes it
     * walk/from_45. dx 100, dz 20 is 11 degrees, giving walk/0 and never from_0.
     */
    private fun getWalkClip(): String {
        val dx = walkTarget.values[0] - view.worldX
        val dz = walkTarget.values[1] - view.worldZ
        val angle = (Math.toDegrees(atan2(abs(dz), abs(dx)).toDouble()) / 45).roundToInt() * 45
        return getAnimPrefix() + "/" + (if (dz < 0 && angle > 0) "from_" else "") + angle
    }

    private fun updateWalk(dt: Float) {
        val dx = walkTarget.values[0] - view.worldX
        val dz = walkTarget.values[1] - view.worldZ
        val distance = hypot(dx, dz)
        // Arrival means being within stopDistance, or close enough that one frame at speed reaches
        // the target (speed 40 at 0.05 s is 2 units). The view snaps to the target and velocity
        // drops to zero at once instead of decaying.
        if (distance <= stopDistance || distance <= speed * dt) {
            view.worldX = walkTarget.values[0]
            view.worldZ = walkTarget.values[1]
            velocity = Vector3(0f)
            setState(3)
            return
        }
        moveAlong(Vector2(dx / distance * speed * speedValue, dz / distance * speed * speedValue * walkDirectionScale), 8f, dt)
        val cur = spine.state.getCurrent(0)?.animationName ?: return
        val next = getWalkClip()
        // No switch happens when the angle is unchanged, or while track 0 plays anything but a
        // plain walk clip of the current prefix, so in-between clips are never cut short here.
        // Example: walk/0 to walk/45 asks resolveWalkAnim with nextAnimCCW true, since 45 > 0.
        if (cur == next || !walkAngles.any { cur == getAnimPrefix() + "/" + it }) return
        val between = resolveTurnAnims(cur, next)
                ?: resolveWalkAnim(cur, getAngleDiff(next) > getAngleDiff(cur))?.let { arrayOf(it) }
                ?: emptyArray()
        // The first in-between clip replaces the playing one, and the others and the new walk clip
        // queue behind it. With no in-between clips the new walk clip replaces the old one at
        // once.
        between.forEachIndexed { i, anim -> playAnimation(0, anim, i > 0) }
        playAnimation(0, next, between.isNotEmpty(), loop = true)
    }
}
