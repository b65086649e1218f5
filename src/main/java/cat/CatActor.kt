/*
 * Drives a cat character on top of ActorUtils by adding its own states, numbered from 1000, that
 * play Spine animations and move the view through the scene. setState picks the animation for a
 * state and, for the z-move states, records an origin, an offset and easing curves or a bone
 * scale. onUpdate then moves the view each frame from the current track time. Every cat state
 * except 1012 returns to state 3 once its track completes. Attaching to a slot hides the view and
 * parents the skeleton to the parent model's skeleton, and detaching puts the view back at a
 * computed world position. Detaching reads idleBone38Pos, so onInit must run before any attach or
 * detach.
 */
package cat

import actor.ActorUtils
import angle.AngleUtils
import hit.HitTest
import math.Curve
import math.MathUtils
import math.Vector2
import math.Vector3
import rs.core.log
import rs.lib.mp.spine.SpineObject
import world.Actor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

abstract class CatActor(actor: Actor) : ActorUtils("cat", actor) {
    init {
        animSpeed = 1f
        walkSpeed = 60f
        runSpeed = 200f
        movementMode = ActorUtils.Mode.BY_ANIMATION
        accelerate = 1f
        stopDistance = 0.55f
        walkDirectionScale = 0.4f
        // Random.nextFloat() is in [0, 1), so each instance gets an idle time from 0.9 up to, but
        // not including, 1.1.
        idleTime = 0.9f + 0.2f * Random.nextFloat()
        animDelay = 2f
        maxIdleTime = 10f
    }

    /**
     * Countdown in seconds. While it is positive, onUpdate pulls worldZ toward zFadeTarget.
     */
    private var zFadeTime = 0f
    private var zFadeTarget = 0f
    /**
     * Both curves are assigned only by states 1013–1016, and onUpdate reads them only in those
     * same states.
     */
    private lateinit var zMoveTransformX: Curve
    private lateinit var zMoveTransformZ: Curve
    /**
     * Multiplier applied to the animated character bone offset in states 1017 and 1018.
     */
    private var zMoveScale = 0f
    /**
     * World position of bone38 in the tree_idle pose, captured in onInit and mirrored later by
     * getAttachedWorldPosition.
     */
    private lateinit var idleBone38Pos: Vector2
    /**
     * Tracks whether the skeleton is currently parented, so setAttachedToSlot ignores repeated
     * requests.
     */
    private var attachedToSlot = false
    private var zMoveStart = Vector2()
    private var zMoveEnd = Vector2()
    private var zMoveOrigin = Vector2()
    private var zMoveOffset = Vector2()
    /**
     * Last local position of the "character" bone, refreshed by the spine update callback during
     * states 1017 and 1018.
     */
    private var characterBone = Vector2()

    override fun getSkipAnims(): Set<String> {
        // Adds tree_up, tree_dwn and tree_dwn_turn (indices 0, 2 and 3) to the parent's skip set.
        return super.getSkipAnims() + setOf(animNames[0], animNames[2], animNames[3])
    }

    /**
     * Index order matters. State 1012 plays animNames[subState], the z-move states use indices 4,
     * 5, 7, 8, 9 and 10, onInit poses index 1, and getTransitionTime checks index 2.
     */
    private val animNames = arrayOf(
            "idle/new/tree/tree_up",
            "idle/new/tree/tree_idle",
            "idle/new/tree/tree_dwn",
            "idle/tree/tree_dwn_turn",
            "walk/transition/0-to-0_tree",
            "walk/transition/0_tree-to-0",
            "idle/new/tree/tree_up_bird_1a",
            "walk/transition/0_tree_to_0_bench",
            "walk/transition/0_bench_to_0_tree",
            "walk/transition/0_bench-to-0_backyard",
            "walk/transition/0_backyard-to-0_bench")

    override fun setState(state: Int, subState: Int) {
        if (isDebugEnabled) {
            log("===" + view.name + ".setState(" + getStateName(state) + ", " + subState + ")")
        }
        // States below 1000 belong to ActorUtils and are handed over whole, with no cat-specific
        // setup.
        if (state < 1000) {
            super.setState(state, subState)
            return
        }

        // currentState is stored before the switch because onUpdate dispatches on it from the next
        // frame.
        currentState = state
        currentSubState = subState
        // States from 1000 up belong to the cat, their names are listed in getStateName()
        when (currentState) {
            // With a sign of -1 or 1, the integer division maps it to 0 or 1. When subState equals
            // that value, the turn animation is skipped and the actor goes straight to state 3.
            1000 -> if (subState == (AngleUtils.sign(facing) + 1) / 2) {
                setState(3)
            } else {
                view.isVisible = true
                playAnimation(0, getAnimPrefix() + "/turn", false)
            }
            1001 -> {
                playAnimation(0, "run/stop", false, loop = true)
                stopRun()
            }
            1002 -> {
                view.isVisible = true
                startRun()
                playAnimation(0, "run/start", false, loop = false)
            }
            1003 -> {
                playAnimation(0, "idle/seat", false, loop = true)
            }
            1004 -> {
                playAnimation(0, "idle/jumping_butterfly", false, loop = true)
            }
            1005 -> {
                playAnimation(0, "idle/lies_down", false, loop = true)
            }
            1006 -> {
                playAnimation(0, "idle/rises", false, loop = true)
                // Starts getting up from rest, so no leftover drift carries into the animation.
                velocity.values[0] = 0f
                velocity.values[1] = 0f
                velocity.values[2] = 0f
            }
            1007 -> {
                playAnimation(0, "idle/rubs", false, loop = true)
            }
            1008 -> {
                playAnimation(0, "idle/shakes_off", false, loop = true)
            }
            1009 -> {
                playAnimation(0, "idle/stretching", false, loop = true)
            }
            1010 -> {
                playAnimation(0, "idle/turn_back_and_back", false, loop = true)
            }
            1011 -> {
                playAnimation(0, "idle/yawns_in_profile", false, loop = true)
            }
            1012 -> {
                view.isVisible = true
                // subState must be a valid index into animNames (0 to 10). Substates 1 and 2 also
                // attach or detach the skeleton.
                playAnimation(0, animNames[this.subState], false)
                when (this.subState) {
                    0 -> view.isVisible = true
                    1 -> setAttachedToSlot(true)
                    2 -> setAttachedToSlot(false)
                }
            }
            1013 -> {
                view.isVisible = true
                animIndex = 1
                refresh()
                val trackEntry = checkNotNull(playAnimation(0, animNames[4], false))
                val duration = trackEntry.trackDuration

                zMoveOrigin = toVector2Local(view.worldPositionXZ)

                // The offset runs from path point 5, shifted by 160 along x, to path point 8, in
                // local space. Its x is mirrored by the facing sign so the move goes the right way
                // for either side.
                zMoveOffset = toVector2Local(bonePath.getPoint(8).copy()).sub(toVector2Local(bonePath.getPoint(5).copy().add(Vector2(160f, 0f))))
                zMoveOffset.values[0] *= -AngleUtils.sign(facing)

                // Frame numbers are divided by 30 and by the track duration to become fractions of
                // the track, matching t in onUpdate. With a 10 s track, frame 52 lands at 52/30/10
                // ≈ 0.173.
                zMoveTransformX = Curve(arrayOf(
                        Vector2(52 / 30f / duration, 0.35f),
                        Vector2(201 / 30f / duration, 0.9f)))

                zMoveTransformZ = Curve(arrayOf(
                        Vector2(52 / 30f / duration, 0f),
                        Vector2(211 / 30f / duration, 1f)))
            }
            1014 -> {
                view.isVisible = true
                animIndex = 2
                refresh()
                val trackEntry = checkNotNull(playAnimation(0, animNames[5], false))
                val duration = trackEntry.trackDuration

                zMoveOrigin = toVector2Local(view.worldPositionXZ)

                // This is the reverse of 1013: the offset runs from path point 8 to path point 5
                // shifted by 130, and x is mirrored by the positive facing sign.
                zMoveOffset = toVector2Local(bonePath.getPoint(5).copy().add(Vector2(130f, 0f))).sub(toVector2Local(bonePath.getPoint(8).copy()))
                zMoveOffset.values[0] *= AngleUtils.sign(facing)

                zMoveTransformX = Curve(arrayOf(
                        Vector2(52 / 30f / duration, 0.3f),
                        Vector2(201 / 30f / duration, 0.9f)))

                zMoveTransformZ = Curve(arrayOf(
                        Vector2(52 / 30f / duration, 0f),
                        Vector2(211 / 30f / duration, 1f)))

            }
            1015 -> {
                view.isVisible = true
                animIndex = 2
                refresh()
                val trackEntry = checkNotNull(playAnimation(0, animNames[7], false))
                val duration = trackEntry.trackDuration

                zMoveOrigin = toVector2Local(view.worldPositionXZ)

                // Same pattern as 1014, but the target is path point 9 shifted by 90, with keys at
                // frames 49, 196 and 206.
                zMoveOffset = toVector2Local(bonePath.getPoint(9).copy().add(Vector2(90f, 0f))).sub(toVector2Local(bonePath.getPoint(8).copy()))
                zMoveOffset.values[0] *= AngleUtils.sign(facing)

                zMoveTransformX = Curve(arrayOf(
                        Vector2(49 / 30f / duration, 0.35f),
                        Vector2(196 / 30f / duration, 0.9f)))

                zMoveTransformZ = Curve(arrayOf(
                        Vector2(49 / 30f / duration, 0f),
                        Vector2(206 / 30f / duration, 1f)))

            }
            1016 -> {
                view.isVisible = true
                animIndex = 1
                refresh()
                val trackEntry = checkNotNull(playAnimation(0, animNames[8], false))
                val duration = trackEntry.trackDuration

                zMoveOrigin = toVector2Local(view.worldPositionXZ)

                // The reverse of 1015, going from path point 9 (shifted by 90) back to path point
                // 8.
                zMoveOffset = toVector2Local(bonePath.getPoint(8).copy()).sub(toVector2Local(bonePath.getPoint(9).copy().add(Vector2(90f, 0f))))
                zMoveOffset.values[0] *= -AngleUtils.sign(facing)

                zMoveTransformX = Curve(arrayOf(
                        Vector2(49 / 30f / duration, 0.35f),
                        Vector2(196 / 30f / duration, 0.9f)))

                zMoveTransformZ = Curve(arrayOf(
                        Vector2(49 / 30f / duration, 0f),
                        Vector2(206 / 30f / duration, 1f)))


            }
            1017 -> {
                view.isVisible = true
                val trackEntry = checkNotNull(playAnimation(0, animNames[9], false))
                zMoveStart = view.worldPositionXZ
                zMoveEnd = bonePath.getPoint(11).copy()
                zMoveOrigin = toVector2Local(zMoveStart)
                val endL = toVector2Local(zMoveEnd)

                // Seeks to the animation end and updates with zero time to read the character
                // bone's final pose. It then rewinds to 0 so playback still starts from the
                // beginning.
                trackEntry.trackTime = trackEntry.animationEnd
                spine.update(0f)
                val p1 = spine.getBonePosition("character")
                trackEntry.trackTime = 0f
                spine.update(0f)

                val startW = toVector3World(zMoveOrigin, view.worldZ)
                val endW = toVector3World(endL, view.worldZ)

                // Scales the bone's final vertical offset so it spans the world-Y gap divided by
                // view.scale. For a gap of 100, a scale of 0.5 and an end bone Y of 50, the result
                // is 100 / 25 = 4, and 50 × 4 = 200 = 100 / 0.5. The end bone Y and view.scale
                // must be nonzero for a finite value.
                zMoveScale = (endW.values[1] - startW.values[1]) / (view.scale * p1.values[1])
                // On each spine update the callback copies the animated bone offset and zeroes the
                // bone. The displacement is then applied to the view in onUpdate instead of being
                // drawn by the skeleton.
                spine.onUpdate.add(::initCharacterBone)
            }
            1018 -> {
                view.isVisible = true
                val trackEntry = checkNotNull(playAnimation(0, animNames[10], false))
                zMoveStart = view.worldPositionXZ
                // Same sampling as 1017, but toward path point 9 with the backyard-to-bench
                // animation.
                zMoveEnd = bonePath.getPoint(9).copy()
                zMoveOrigin = toVector2Local(zMoveStart)
                val endL = toVector2Local(zMoveEnd)

                trackEntry.trackTime = trackEntry.animationEnd
                spine.update(0f)
                val p1 = spine.getBonePosition("character")
                trackEntry.trackTime = 0f
                spine.update(0f)

                val startW = toVector3World(zMoveOrigin, view.worldZ)
                val endW = toVector3World(endL, view.worldZ)

                zMoveScale = (endW.values[1] - startW.values[1]) / (view.scale * p1.values[1])
                spine.onUpdate.add(::resetCharacterBone)
            }
        }
    }

    override fun resolveWalkAnim(walkAnim: String, nextAnimCCW: Boolean): String? {
        // Overrides only two cases, depending on the turn direction. A null return leaves the
        // choice to the caller.
        when (walkAnim) {
            "walk/45" -> if (nextAnimCCW) return getAnimPrefix() + "/45_to_90"
            "walk/from_45" -> if (!nextAnimCCW) return getAnimPrefix() + "/from_45_to_from_90"
        }
        return null
    }

    override fun getIdleWeight(): Float {
        // Returns 0 when track 0 is empty or has no animation name.
        val trackEntry = spine.state.getCurrent(0) ?: return 0f
        val animName = trackEntry.animationName ?: return 0f
        // t is the fraction of the track played. The weight lets the cat keep drifting during
        // chosen parts of each animation, for example after 80% of turn_back_and_back or before
        // 75% of walk/stop.
        val t = trackEntry.trackTime / trackEntry.trackDuration
        val weight = walkSpeedFactor * speedValue
        when (animName) {
            "idle/turn_back_and_back" -> return if (t > 0.8f) weight else 0f
            "idle/shakes_off" -> return if (t > 0.75f) weight else 0f
            "walk/stop" -> return if (t < 0.75f) weight else 0f
            "run/end" -> return weight
            "idle/rubs" -> return if (t > 0.5f) MathUtils.progress(t, 0.5f, 1f) * weight else 0f
        }
        return super.getIdleWeight()
    }

    override fun resolveTurnAnims(cur: String, next: String): Array<String>? {
        val curAngle = getAngleDiff(cur)
        val nextAngle = getAngleDiff(next)

        // No turn animation is needed when both angles are nonzero and within 90 of each other.
        // For example, 45 and 90 differ by 45 and return null, while 45 and -90 differ by 135 and
        // get a turn.
        if (curAngle != 0 && nextAngle != 0 && abs(curAngle - nextAngle) < 90) {
            return null
        }
        return arrayOf(getAnimPrefix() + "/turn")
    }
    override fun getTransitionTime(cur: String, next: String): Float {
        // Checks run in order and the first match wins. For example, a cur ending in "/turn" gets
        // 0 before the blend-anim rule is reached, and idle/rubs to walk/0 gets 0.1 because that
        // rule comes before the general idle-to-walk/0 rule of 0.25.
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.endsWith("/turn")) {
            return 0f
        }
        if (getBlendAnims().contains(next)) {
            return 0.4f
        }
        if (cur.startsWith("walk/transition/")) {
            return 0f
        }
        if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
        if (cur == "idle/rubs" && next == "walk/0") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        // Returns 0 whenever the next animation is tree_dwn, after all the earlier rules have been
        // checked.
        if (next == animNames[2]) return 0f

        return super.getTransitionTime(cur, next)
    }

    private fun setAttachedToSlot(v: Boolean) {
        // Returns early when already in the requested state, so attach and detach each run at most
        // once per change.
        if (v == attachedToSlot) return
        attachedToSlot = v
        // Throws if the parent model has no spine object.
        val parentSpine = requireNotNull(actorModel.spineObject)
        if (v) {
            val pos = getBone38Position()

            parentSpine.attachSkeletonToSlot("cat", "cat", 0f, -view.scale / actorModel.container.scale, 0f, 0f, 0f, pos.values[0], pos.values[1], 0f, true, spine)
            // While attached, the parent skeleton draws the cat, so the cat's own view is hidden.
            view.isVisible = false
        } else {
            // A disposed view is not repositioned, but the skeleton is still removed from the
            // parent slot.
            if (!view.isDisposed) {
                val pos = getAttachedWorldPosition()
                view.worldPositionXY = pos
                view.isVisible = true
            }
            parentSpine.removeSkeletonFromSlot("cat")
        }
    }


    private fun getBone38Position(): Vector2 {
        val offset = Vector2(5f, -8f)
        // Takes bone38's local position, flips it, adds a fixed offset and converts the result
        // into the parent armature's scale.
        return skeleton.getBoneLocalPosition("bone38").flipped().add(offset).mul(actorModel.armature.scale)
    }

    private fun getAttachedWorldPosition(): Vector2 {
        val offset = Vector2(4f, -14f)
        // Starts from the parent's "cat" bone. It subtracts the idle bone38 position, with x
        // mirrored by the skeleton direction, then adds a fixed offset.
        return actorModel.armature.getBoneGlobalPosition("cat").sub(idleBone38Pos.copy().also { it.values[0] *= AngleUtils.sign(skeleton.direction) }).add(offset)
    }

    override fun onDispose() {
        super.onDispose()
        // Clears every onUpdate callback, including those added by states 1017 and 1018, before
        // detaching.
        spine.onUpdate.clear()
        setAttachedToSlot(false)
    }

    protected fun setZFadeTarget(v: Float) {
        zFadeTarget = v
    }

    protected fun setZFadeTime(v: Float) {
        zFadeTime = v
    }

    override fun onInit() {
        // The view stays hidden until a state makes it visible.
        view.isVisible = false
        spine.state.setAnimation(0, animNames[1], true)
        // The zero-time update applies the tree_idle pose, so the bone38 position read next
        // matches that pose.
        spine.update(0f)
        idleBone38Pos = skeleton.getBoneWorldPosition("bone38")

        super.onInit()

    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)

        // dt is in milliseconds. For example, 16 ms becomes 0.016 s.
        val dtS = dt * 0.001f

        when (currentState) {
            1000 -> {
                approachVelocity(Vector3(0f), 4f, dtS)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    // Once the turn completes, the animation set flips to the opposite facing.
                    // Velocity restarts along x at speed × sign / walkDuration, scaled by
                    // speedValue only for the walk prefix.
                    animIndex = AngleUtils.opposite(facing)
                    refresh()
                    velocity.values[0] = 0f
                    velocity.values[1] = 0f
                    velocity.values[2] = 0f
                    velocity.values[0] = speed * AngleUtils.sign(facing) / walkDuration
                    if (getAnimPrefix() == "walk") {
                        velocity.values[0] *= speedValue
                    }
                    setState(3)
                }
            }
            1001 -> {
                // Direction is +1 when facing is 2 and -1 otherwise. Stopping uses rate 4 and
                // starting uses rate 2.
                moveAlong(Vector2((if (facing == 2) 1f else -1f) * speed, 0f), 4f, dtS)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    setState(3)
                }
            }
            1002 -> {
                moveAlong(Vector2((if (facing == 2) 1f else -1f) * speed, 0f), 2f, dtS)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    setState(3)
                }
            }
            1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011 -> {
                val dir = (if (facing == 2) 1f else -1f)
                val idle = getIdleWeight()
                // While getIdleWeight reports drift, the cat moves at walk pacing. Otherwise it
                // slows toward zero at rate 4.
                val rate = if (idle > 0f) walkDuration else 4f
                moveAlong(Vector2(idle * dir, 0f), rate, dtS)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    setState(3)
                }
            }
            1012 -> {
                when (subState) {
                    0 -> {
                        val trackEntry = checkNotNull(trackEntries[0])
                        // t wraps with % 1 for looping tracks. c = t⁴ pulls the view gently at
                        // first and strongly near the end: at t = 0.5, c = 0.0625 of the remaining
                        // gap per frame.
                        val t = trackEntry.trackTime / trackEntry.trackDuration % 1f
                        val c = t * (t * t * t)
                        val target = Vector3(getAttachedWorldPosition(), bonePath.getPoint(8).copy().values[1])
                        val worldPosition = view.worldPosition
                        view.worldPosition = Vector3(
                                worldPosition.values[0] + (target.values[0] - worldPosition.values[0]) * c,
                                worldPosition.values[1] + (target.values[1] - worldPosition.values[1]) * c,
                                worldPosition.values[2] + (target.values[2] - worldPosition.values[2]) * c)
                        val oldVelocity = velocity
                        // Damps velocity by 30% each frame while the cat is pulled toward the
                        // slot.
                        velocity = Vector3(oldVelocity.values[0] * 0.7f, oldVelocity.values[1] * 0.7f, oldVelocity.values[2] * 0.7f)
                    }
                    2 -> {
                        val target = bonePath.getPoint(8).copy()
                        // This is an exponential approach toward path point 8 at rate 1 per
                        // second. At dt = 0.016 about 98.4% of the gap remains each frame, and Y
                        // decays toward 0 the same way.
                        view.worldX = target.values[0] + (view.worldX - target.values[0]) * exp(-dtS * 1f)
                        view.worldY = (view.worldY - 0f) * exp(-dtS * 1f) + 0f
                        view.worldZ = target.values[1] + (view.worldZ - target.values[1]) * exp(-dtS * 1f)
                    }
                }
                scheduleAction(0, dtS, ::onActionDone)
            }
            1013, 1014, 1015, 1016 -> {
                val trackEntry = checkNotNull(trackEntries[0])
                if (trackEntry.isComplete) {
                    setState(3)
                } else {
                    val pos = projector.current

                    val t = trackEntry.trackTime / trackEntry.trackDuration % 1f
                    // The curves map track progress onto the fraction of the depth and the x
                    // offset already covered.
                    val tc = zMoveTransformZ.valueAt(t)
                    val z1 = pos.projectZ(zMoveOrigin.values[1])
                    val z2 = pos.projectZ(zMoveOrigin.values[1] + zMoveOffset.values[1])

                    // Z is interpolated between the projected depths of the origin and the origin
                    // plus the offset.
                    view.worldZ = z1 + tc * (z2 - z1)
                    val tx = zMoveTransformX.valueAt(t)

                    val x = zMoveOrigin.values[0] + zMoveOffset.values[0] * tx
                    // worldZ is set first because the x projection depends on the new depth.
                    view.worldX = pos.projectX(x, view.worldZ)

                }
            }
            1017, 1018 -> {
                val thisTrack = checkNotNull(trackEntries[0])
                if (thisTrack.isComplete) {
                    // Clears the bone callback so the character bone is no longer zeroed after the
                    // move.
                    spine.onUpdate.clear()
                    animIndex = AngleUtils.opposite(facing)
                    refresh()
                    velocity.values[0] = 0f
                    velocity.values[1] = 0f
                    velocity.values[2] = 0f
                    velocity.values[0] = speed * AngleUtils.sign(facing) / walkDuration
                    setState(3)
                } else {
                    // The view follows the start position plus the bone displacement captured by
                    // the callback, scaled to span the start-to-end gap.
                    val offsetW = characterBone.scaled(zMoveScale)
                    val endL = toWorldFromBone(Vector3(zMoveStart.values[0] + offsetW.values[0], offsetW.values[1], zMoveStart.values[1]))
                    view.worldPosition = toVector3Local(endL)
                }
            }

        }

        if (zFadeTime > 0f) {
            zFadeTime -= dtS
            // Exponential approach to zFadeTarget at rate 2 per second, for as long as zFadeTime
            // stays positive.
            view.worldZ = zFadeTarget + (view.worldZ - zFadeTarget) * exp(-dtS * 2f)
        }

        // Runs after every state update, so it can cap the depth set above.
        clampWorldZ()


    }

    private fun clampWorldZ() {
        // Only acts when the pointer hits bonePath with result 2 and the transformed point's Y is
        // at least 0.1. It then caps worldZ at that Y.
        val p = getMousePosition(); if (HitTest.hit(bonePath, p) != 2) return
        val lp = bonePath.transform(p)
        if (lp.values[1] < 0.1f) return
        view.worldZ = kotlin.math.min(view.worldZ, lp.values[1])
    }

    private fun onActionDone() {
        // Flips the animation set to the opposite facing for subStates 2 and 6.
        when (subState) {
            2, 6 -> {
                animIndex = AngleUtils.opposite(facing)
                refresh()
            }
        }
    }

    private fun initCharacterBone(o: SpineObject) {
        // Stores the character bone's animated local offset, then resets the bone to zero so the
        // skeleton itself does not move.
        characterBone = skeleton.getBoneLocalPosition("character")
        spine.setBonePosition("character", Vector2())
    }

    private fun resetCharacterBone(o: SpineObject) {
        characterBone = skeleton.getBoneLocalPosition("character")
        spine.setBonePosition("character", Vector2())
    }

    override fun getStateName(state: Int): String {
        // Names for the cat states, used by the debug log in setState. Other values fall through
        // to the parent.
        return when (state) {
            1000 -> "TURN"
            1001 -> "STOP_RUN"
            1002 -> "START_RUN"
            1003 -> "SIT"
            1004 -> "BUTTERFLY"
            1005 -> "LIE"
            1006 -> "GETUP"
            1007 -> "RUBS"
            1008 -> "SHAKE"
            1009 -> "STRETCH"
            1010 -> "LOOK_BACK"
            1011 -> "YAWN"
            1012 -> "ACTION"
            1013 -> "ZMOVE_TO_1"
            1014 -> "ZMOVE_FROM_1"
            1015 -> "ZMOVE_TO_BENCH"
            1016 -> "ZMOVE_FROM_BENCH"
            1017 -> "ZMOVE_TO_BACKYARD"
            1018 -> "ZMOVE_FROM_BACKYARD"
            else -> super.getStateName(state)
        }
    }
}
