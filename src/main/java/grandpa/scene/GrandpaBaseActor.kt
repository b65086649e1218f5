/*
 * Runs one grandpa actor for the controller that owns it. The controller calls start once and then
 * tick every frame with scaled milliseconds. update advances the body and attached skeletons,
 * keeps a random head clip on track 1, drifts along x by moveSpeed and lets walks and waits
 * finish. A step ends with setState(3), which asks chooseNextAction to refill an empty queue. The
 * path, random source, time scale, events and sound all come from the shared controller.
 */
package grandpa.scene

import ch.ActorMoves
import i5.AngleUtils
import i5.DebugFlags
import ih.EventTypes
import mh.GrandpaAnimations
import q7.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import zc.Actor
import kotlin.math.exp
import kotlin.math.hypot

/**
 * Base of a grandpa actor: it runs a queue of (state, param) steps. State 3 starts the next step,
 * asking chooseNextAction() when none is queued; 4 waits param milliseconds; 1 walks to path point
 * param; 7 walks to the target that 14 (path point), 12 and 13 (offset x and z) and 11 (point plus
 * offset) set; 502 turns (0 to face left, 1 right); 5 walks to the target and leaves for good.
 * Other states below 2000 pass on; a subclass's own states end when it calls setState(3).
 */
abstract class GrandpaBaseActor(val name: String, private val controller: ActorController, val baseActor: Actor, val ploId: Int) {
    val flags = mutableSetOf<Int>()
    var busy = false
    var logEnabled = false
    // (hand, prop) pairs now held.
    val props = mutableListOf<Pair<Int, String>>()
    val attachedActors = mutableMapOf<String, Actor>()
    private val queue = ArrayDeque<Pair<Int, Int>>()
    private var currentState = 3
    private var currentStateParam = 0
    /**
     * Seconds spent in the current state, grown in update; wait steps read it, and so can
     * chooseNextAction.
     */
    private var stateTime = 0f
    private var target = Vector2(0f)
    private var offset = Vector2(0f)
    private var walkTarget = Vector2(0f)
    private var velocity = Vector2(0f)
    /**
     * Zero until startMove sets it; after that it is added to x every frame in every state, walks
     * included.
     */
    private var moveSpeed = 0f
    private var persistent = false
    private var pose = 0

    fun start() {
        // Attachments come first, so the attached actors exist before init's first step, and any
        // chooseNextAction it triggers, looks them up.
        setupAttachments()
        init()
    }

    fun tick(deltaMs: Long) = update(deltaMs)

    fun enqueue(state: Int, param: Int = 0) {
        queue.add(state to param)
    }

    open fun setState(state: Int, param: Int = 0) {
        setCurrentState(state)
        setCurrentStateParam(param)
        when (state) {
            1 -> startWalk(getPath().getPoint(param).getPosition())
            3 -> {
                // If chooseNextAction queues nothing, the actor stays in NEXT. update has no case
                // for 3, so the actor idles with stateTime still growing until something calls
                // setState.
                if (queue.isEmpty()) chooseNextAction()
                queue.removeFirstOrNull()?.let { setState(it.first, it.second) }
            }
            4 -> {}
            5, 7 -> startWalk(target)
            else -> {
                // In this base every other state ends at once by going to NEXT, so a subclass that
                // keeps a state of its own must catch it in its override first. Each instant step
                // recurses into the next one.
                when (state) {
                    // Uses the offset already set, so 12 and 13 must run before 11. Example: point
                    // (500, 120) with offset (30, -10) gives target (530, 110).
                    11 -> target = getPath().getPoint(param).getPosition().add(offset)
                    12 -> offset = Vector2(param.toFloat(), offset.getValues()[1])
                    13 -> offset = Vector2(offset.getValues()[0], param.toFloat())
                    14 -> target = getPath().getPoint(param).getPosition()
                    502 -> baseActor.direction = if (param == 0) 1 else 2
                }
                setState(3)
            }
        }
    }

    open fun getStateName(state: Int) = when (state) {
        1 -> "WALK"
        3 -> "NEXT"
        4 -> "WAIT"
        5 -> "LEAVE"
        7 -> "WALK_TO_TARGET"
        11 -> "TARGET_AT_OFFSET"
        12 -> "OFFSET_X"
        13 -> "OFFSET_Z"
        14 -> "TARGET"
        502 -> "TURN"
        else -> state.toString()
    }

    // NEXT keeps the time of the state that just ended, so chooseNextAction() can read it.
    fun setCurrentState(state: Int) {
        if (state != 3) stateTime = 0f
        currentState = state
    }

    fun setCurrentStateParam(param: Int) {
        currentStateParam = param
    }

    fun getCurrentState() = currentState

    fun getCurrentStateParam() = currentStateParam

    fun getStateTime() = stateTime

    fun isLogEnabled() = logEnabled

    fun getWorldPosition() = Vector2(baseActor.worldX, baseActor.worldZ)

    fun getBodySpine(): SpineObject = baseActor.getSpine()

    fun getCurrentAnimations() = listOf(0, 1).map { getBodySpine().state.getCurrent(it)?.animationName }

    /**
     * Unlike the head clips on track 1, clips started here get getAnimationSpeed as their time
     * scale and a getTransitionDelay mix from the clip playing now. With add the clip queues
     * behind the current one instead of replacing it.
     */
    fun playAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false): SpineTrackEntry? {
        val state = getBodySpine().state
        val cur = state.getCurrent(track)
        val entry = if (add) state.addAnimation(track, name, loop) else state.setAnimation(track, name, loop)
        entry.timeScale = getAnimationSpeed(track, name)
        if (cur != null) entry.mixDuration = getTransitionDelay(cur.animationName, name)
        return entry
    }

    // When the clip on the track has ended, calls onComplete and goes on to the next step.
    fun updateAnimation(track: Int, dt: Float, onComplete: (() -> Unit)? = null) {
        // Polled each frame by a subclass state. An empty track counts as ended, so the step moves
        // on at once.
        val entry = getBodySpine().state.getCurrent(track)
        if (entry == null || entry.isComplete) {
            onComplete?.invoke()
            setState(3)
        }
    }

    // A prop actor that follows this one; hidden until a prop of its name is attached.
    fun addAttachedActor(name: String, animation: String, scale: Float): Actor {
        val actor = Actor(name)
        actor.scale = scale
        actor.setVisible(false)
        actor.getSpine().setAnimation(0, animation, true)
        // A second actor of the same name replaces the first in the map. update advances each
        // actor's skeleton, and dispose disposes it.
        attachedActors[name] = actor
        return actor
    }

    fun attachProp(hand: Int, layer: Int, name: String, skin: String?, rotation: Float, alpha: Float, offset: Vector2,
                   pivot: Vector2 = Vector2(0f), pivotRotation: Float = 0f, angle: Float = 0f) {
        // Only the pair is recorded and the actor shown. A name attached twice is recorded twice,
        // and detachProp then removes both.
        props.add(hand to name)
        attachedActors[name]?.setVisible(true)
        log("attach $name to hand $hand at $offset")
    }

    fun detachProp(name: String) {
        // Nothing happens for a name that is not held, so hiding and logging only follow a real
        // detach.
        if (!props.removeAll { it.second == name }) return
        attachedActors[name]?.setVisible(false)
        log("detach $name")
    }

    fun playSound(name: String) = controller.soundOutput(name)

    fun getTimeScale() = controller.timeScale

    fun getRandom() = controller.random

    fun getPath() = controller.path

    fun getEventDispatcher(): EventTypes.EventDispatcher = controller.dispatcher

    fun setPersistent(value: Boolean) {
        persistent = value
    }

    fun hasFlag(flag: Int) = flag in flags

    fun setPose(value: Int) {
        pose = value
    }

    fun isBusy() = busy

    fun getWalkSpeed() = 40f

    fun getStepSpeed() = 12f

    fun getWalkDirection() = baseActor.direction

    // Velocity goes toward the given one at the rate per second; the actor moves by it on the ground.
    fun move(velocity: Vector2, rate: Float, dt: Float) {
        // Example: at rate 8 and 0.05 s, 1 - e^-0.4 ≈ 0.33 of the gap closes. x moves by the first
        // value and z by the second.
        this.velocity = this.velocity.add(velocity.sub(this.velocity).scale(1f - exp(-rate * dt)))
        baseActor.worldX += this.velocity.getValues()[0] * dt
        baseActor.worldZ += this.velocity.getValues()[1] * dt
    }

    fun startMove(type: ActorMoves.MoveType) {
        when (type) {
            // A speed from 5 up to, but not including, 20 units per second, kept until changed.
            ActorMoves.MoveType.RANDOM_FORWARD -> moveSpeed = 5f + getRandom().nextFloat() * 15f
        }
    }

    protected open fun setupAttachments() {}

    protected open fun init() {
        setState(3)
    }

    abstract fun chooseNextAction()

    protected open fun update(deltaMs: Long) {
        val dt = deltaMs / 1000f
        stateTime += dt
        getBodySpine().update(dt)
        attachedActors.values.forEach { it.getSpine().update(dt) }
        // Track 1 is refilled with a random head clip whenever it is empty or done. The clip is
        // set straight on the skeleton without a mix and timed by getSpeedFactor.
        val head = getBodySpine().state.getCurrent(1)
        if (head == null || head.isComplete) {
            val heads = GrandpaAnimations.getHeadAnimations()
            val anim = heads[getRandom().nextInt(heads.size)]
            getBodySpine().setAnimation(1, anim, false).timeScale = getSpeedFactor(anim)
        }
        baseActor.worldX += AngleUtils.sign(baseActor.direction) * moveSpeed * dt
        when (currentState) {
            1, 5, 7 -> updateWalk(dt)
            // Example: param 1500 ends the wait on the first frame at which stateTime reaches 1.5
            // s.
            4 -> if (stateTime * 1000 >= currentStateParam) setState(3)
        }
    }

    protected open fun dispose() {
        attachedActors.values.forEach { it.dispose() }
        baseActor.dispose()
        // Removing itself does not disturb the controller's tick, which runs over a copy of its
        // list; after this the actor gets no more ticks.
        controller.remove(this)
        log("left")
    }

    protected open fun getAnimationSpeed(track: Int, name: String) = 1f

    // How far a walk goes each second.
    protected open fun getDigProgress() = getWalkSpeed()

    // The clip a walk plays, given the clip playing when it starts; null keeps that clip.
    protected open fun getWalkAnimation(walkAnim: String, changesZ: Boolean): String? = if (changesZ) "walk/45" else "walk/0"

    protected open fun getTransitionDelay(cur: String, next: String) = 0.2f

    protected open fun getSpeedFactor(headAnim: String) = 1f

    private fun startWalk(to: Vector2) {
        walkTarget = to
        val dx = to.getValues()[0] - baseActor.worldX
        // A target that differs only in z keeps the facing; dx > 0 faces 2, otherwise 1.
        if (dx != 0f) baseActor.direction = if (dx > 0) 2 else 1
        // The walk clip queues behind the current track-0 clip, and changesZ is true whenever the
        // target's z differs. Example: going from (200, 100) to (500, 120) faces 2 and queues
        // walk/45.
        getWalkAnimation(getCurrentAnimations()[0] ?: "", to.getValues()[1] != baseActor.worldZ)?.let { playAnimation(0, it, true) }
    }

    private fun updateWalk(dt: Float) {
        val d = walkTarget.sub(getWorldPosition())
        val distance = hypot(d.getValues()[0], d.getValues()[1])
        // A straight-line walk at a fixed step, with no easing: 40 per second is 2 units per 50 ms
        // frame.
        val step = getDigProgress() * dt
        if (distance > step) {
            baseActor.worldX += d.getValues()[0] / distance * step
            baseActor.worldZ += d.getValues()[1] / distance * step
            return
        }
        baseActor.worldX = walkTarget.getValues()[0]
        baseActor.worldZ = walkTarget.getValues()[1]
        // Arriving in LEAVE disposes the actor and removes it from the controller; the other walk
        // states go to NEXT.
        if (currentState == 5) dispose() else setState(3)
    }

    private fun log(text: String) {
        // Needs both DebugFlags.verbose and this actor's logEnabled.
        if (DebugFlags.verbose && isLogEnabled()) p("${baseActor.name}: $text")
    }
}
