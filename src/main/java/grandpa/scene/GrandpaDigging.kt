/*
 * Runs a digging routine as a state machine on top of the base actor. States from 2000 up are
 * handled here and lower ones go to the superclass. init picks a path point and queues an opening
 * sequence, chooseNextAction queues further states, setState starts each state's animation, and
 * update advances it, moving the body along X while the dig loop plays. Shovel and chest props and
 * an effect actor are attached once in setupAttachments and toggled through guarded flags. A rain
 * event, or getStateTime() above 180, switches the routine to its ending sequence.
 */
package grandpa.scene

import i5.AngleUtils
import i5.DebugFlags
import ih.EventTypes
import mh.Mood
import q7.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import zc.Actor

class GrandpaDigging constructor(controller: ActorController, actor: Actor, mood: Mood, ploId: Int = 0) : GrandpaBaseActor("grandpa_digging", controller, actor, ploId), EventTypes.EventListener<EventTypes.Event> {
    /**
     * Read in init, queueIntro and chooseNextAction: a negative mood adds state 1009, and a lower
     * level raises the chance of an extra action.
     */
    private val mood: Mood
    /**
     * Set by the rain event. Once true, chooseNextAction only queues the ending sequence, and a
     * running DIG_ANIM stops on its next update.
     */
    private var rainStarted: Boolean = false
    /**
     * Becomes true in onFadeComplete and is never reset here. From then on, update lowers the
     * effect's alpha on every call.
     */
    private var fadingOut: Boolean = false
    /**
     * Path point index, 36 or 20, picked in init and passed again with state 1 in the ending
     * sequences.
     */
    private var variant: Int = 0
    /**
     * Created in setupAttachments. DIG_DEEP shows it at the body's position and drives its spine.
     */
    private var effectActor: Actor? = null
    /**
     * These three flags mirror what is attached, so the setters ignore a repeated value instead of
     * attaching or detaching twice.
     */
    private var leftShovelShown: Boolean = false
    private var rightShovelShown: Boolean = false
    private var chestShown: Boolean = false

    /**
     * Same attachment as setLeftShovel except for the first attachProp argument, 1 here and 0
     * there. Hiding detaches by the shared name "shovel".
     */
    private fun setRightShovel(value: Boolean) {
        if (value == rightShovelShown) return
        rightShovelShown = value
        if (rightShovelShown) {
            attachProp(1, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 0f, 130f)
        } else {
            detachProp("shovel")
        }
    }

    private fun setLeftShovel(value: Boolean) {
        if (value == leftShovelShown) return
        leftShovelShown = value
        if (leftShovelShown) {
            attachProp(0, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 0f, 130f)
        } else {
            detachProp("shovel")
        }
    }

    private fun setChestShown(value: Boolean) {
        if (value == chestShown) return
        chestShown = value
        if (chestShown) {
            attachProp(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else {
            detachProp("chest")
        }
    }

    protected override fun getAnimationSpeed(track: Int, name: String): Float {
        // dig_hole and throw_out_oil play at 1 / getTimeScale() as read now. Every other name in
        // the table uses inverseTimeScale, which is fixed when the instance is built.
        if (name == animations[6] || name == animations[7]) {
            return 1 / getTimeScale()
        } else if (animations.contains(name)) {
            return inverseTimeScale
        }
        return super.getAnimationSpeed(track, name)
    }

    /**
     * Chest and shovel use scale 1. The effect follows the base actor's scale and starts on
     * oil_jet, and its handle is kept for DIG_DEEP and dispose.
     */
    override fun setupAttachments() {
        super.setupAttachments()
        addAttachedActor("chest", "animation", 1f)
        addAttachedActor("shovel", "animation", 1f)
        effectActor = addAttachedActor("diging_add", effectAnimations[2], baseActor.scale)
    }

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.verbose && isLogEnabled()) {
            p("===" + baseActor.name + ".setState(" + getStateName(state) + ", " + param + ")")
        }
        // Custom states store state and param first, so getCurrentStateParam() in the branches
        // below and later in update reads the new values.
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        setCurrentState(state)
        setCurrentStateParam(param)
        when (state) {
            DIG_ANIM -> {
                // The start position becomes the reference for update's distance check, so the
                // param is how far along X this run may go. DIG_ANIM with 10 ends once the body is
                // 10 units from where it started.
                targetPoint = getWorldPosition()
                val entry = playAnimation(0, animations[state - 2000], true)
                // state - 2000 is always 0 here, so the dig loop always gets the sound listener.
                if ((state - 2000) == 0) {
                    setSoundListener(entry)
                }
            }

            // 2002 - 2000 = 2 selects dig_treasure, played once. update reveals the chest through
            // its callback.
            TREASURE -> playAnimation(0, animations[state - 2000], false)

            // the state parameter is the index of the animation to play
            ACTION -> playAnimation(0, animations[getCurrentStateParam()], false)

            BEGIN_LINE -> {
                // Records where the line starts. chooseNextAction compares worldX against it to
                // decide whether to queue state 502. Control then passes to base state 3.
                anchorPoint = getWorldPosition()
                setState(3)
            }

            DIG_DEEP -> {
                val entry = playAnimation(0, animations[6], false)
                setSoundListener(entry)
                effectActor?.direction = baseActor.direction
                val spine = getEffectSpine()
                // A mix of 0 makes the effect switch to dig_hole without blending from its
                // previous animation.
                spine?.setDefaultMix(0f)
                spine?.setAnimation(0, effectAnimations[0], false)
                // The param, 0 to 3 from chooseNextAction, picks which follow-up chain runs when
                // dig_hole completes. Any other value attaches none.
                when (getCurrentStateParam()) {
                    0 -> entry?.runOnComplete { onClimbOutComplete(this@GrandpaDigging) }
                    1 -> entry?.runOnComplete { onClimbOutShovelComplete(this@GrandpaDigging) }
                    2 -> entry?.runOnComplete { onThrowTreasureComplete(this@GrandpaDigging) }
                    3 -> entry?.runOnComplete { onThrowShovelComplete(this@GrandpaDigging) }
                }
            }

            SHOW_SPADE -> {
                // Param 1 shows the left shovel; any other value hides it.
                setLeftShovel(getCurrentStateParam() == 1)
                setState(3)
            }
        }
    }

    /**
     * Chained from dig_hole's completion: plays throw_out_shovel, then passes true as the fourth
     * argument for climb_out_shovel and hole_shovel. Sound events are handled on the first and
     * last.
     */
    private fun onThrowShovelComplete(digging: GrandpaDigging) {
        var entry: SpineTrackEntry? = digging.playAnimation(0, animations[8], false)
        setSoundListener(entry)
        digging.playAnimation(0, animations[11], false, true)
        entry = digging.playAnimation(0, animations[13], false, true)
        setSoundListener(entry)
    }

    /**
     * Plays throw_out_treasure with sound, then climb_out_treasure and hole_treasure with the
     * fourth argument true, and hides the left shovel.
     */
    private fun onThrowTreasureComplete(digging: GrandpaDigging) {
        var entry: SpineTrackEntry? = digging.playAnimation(0, animations[9], false)
        setSoundListener(entry)
        digging.playAnimation(0, animations[12], false, true)
        digging.playAnimation(0, animations[14], false, true)
        digging.setLeftShovel(false)
    }

    /**
     * Plays throw_out_oil and then scratch_head, and switches the effect spine to oil_jet.
     */
    private fun onClimbOutShovelComplete(digging: GrandpaDigging) {
        digging.playAnimation(0, digging.animations[7], false)
        digging.playAnimation(0, digging.animations[15], false, true)

        val spine = digging.getEffectSpine()
        spine?.setAnimation(0, digging.effectAnimations[2], false)
        setLeftShovel(false)
    }

    private fun onClimbOutComplete(digging: GrandpaDigging) {
        digging.playAnimation(0, digging.animations[10], false)
        setLeftShovel(false)
    }

    /**
     * Runs from the DIG_DEEP update callback. It starts the effect fade and, by the DIG_DEEP
     * param, reveals the chest (2) or both shovels (3). Params 0 and 1 change no props.
     */
    private fun onFadeComplete(digging: GrandpaDigging) {
        digging.fadingOut = true
        when (digging.getCurrentStateParam()) {
            2 -> {
                digging.setChestShown(true)
            }
            3 -> {
                digging.setLeftShovel(true)
                digging.setRightShovel(true)
            }
        }
    }

    private fun showChest(digging: GrandpaDigging) {
        digging.setChestShown(true)
    }

    /**
     * Null until setupAttachments has stored the effect actor.
     */
    private fun getEffectSpine(): SpineObject? {
        return this.effectActor?.getSpine()
    }

    // plays the sounds requested by "snd_" events of the entry
    private fun setSoundListener(entry: SpineTrackEntry?) {
        if (entry == null) return
        entry.setListener { state, type, trackEntry, eventName -> handleSoundEvent(this, state, type, trackEntry, eventName) }
    }

    /**
     * Only type 5 events are handled. The name after the four-character prefix becomes the file,
     * so snd_dig plays dig.ogg.
     */
    private fun handleSoundEvent(digging: GrandpaDigging, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, eventName: String) {
        if (type == 5 && eventName.startsWith("snd_")) {
            val sound = eventName.substring(4)
            digging.playSound(sound + ".ogg")
        }
    }

    /**
     * Order matters: setState indexes this table by state - 2000 and by ACTION's param, and the
     * callbacks and overrides use fixed indices.
     */
    private val animations = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    /**
     * Index 0 is used by DIG_DEEP. Index 2 is used at attach time and after climbing out with the
     * shovel.
     */
    private val effectAnimations = arrayOf(
        "dig_hole",
        "idle",
        "oil_jet"
    )

    private var targetPoint: Vector2 = Vector2(0f, 0f)
    private var anchorPoint: Vector2 = Vector2(0f, 0f)

    private val inverseTimeScale = 1 / getTimeScale()

    /**
     * Chosen once per instance, 0 or 1. chooseNextAction uses it to pick between surface digging
     * and the DIG_DEEP routine.
     */
    private val phase = getRandom().nextInt(2)

    init {
        this.mood = mood
        setPersistent(true)
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            DIG_ANIM -> "DIGS"
            ACTION -> "ACTION"
            DIG_DEEP -> "DIG_DEEP"
            BEGIN_LINE -> "BEGIN_LINE"
            TREASURE -> "TREASURE"
            SHOW_SPADE -> "SHOW_SPADE"
            else -> super.getStateName(state)
        }
    }

    /**
     * Returns a step only while the dig loop plays, and only in a window of each cycle. pos is the
     * fraction of the current loop: trackTime 3.4 with duration 2 gives 1.7 % 1 = 0.7, which lies
     * inside 0.674..0.815, so the result is half the walk speed. At 0.5 the result is 0. Other
     * animations defer to the superclass.
     */
    protected override fun getDigProgress(): Float {
        val state = getBodySpine().state
        val entry: SpineTrackEntry? = state.getCurrent(0)
        if (entry == null) return 0f
        val animName: String = entry.animationName ?: return 0f
        var result: Float = 0f
        val trackTime = entry.trackTime
        val duration = entry.trackDuration
        val pos = (trackTime / duration) % 1f
        if (animName == animations[0]) {
            if (0.67391306f <= pos && pos <= 0.8152174f) result = getWalkSpeed() * 0.5f
        } else {
            return super.getDigProgress()
        }

        return result
    }

    protected override fun init() {
        var target: Vector2 = Vector2(0f)
        // Either path point 36 or 20, equally likely.
        variant = listOf(36, 20).random()

        if (variant == 20) {
            // For point 20, target is built from the positions of points 20 and 3, scaled by 0.99.
            // Its components are later passed as the params of states 12 and 13.
            target = getPath().getPoint(variant).getPosition().sub(getPath().getPoint(3).getPosition()).scale(0.99f)
            targetPoint = getPath().getPoint(variant).getPosition().add(target)
        } else {
            targetPoint = getPath().getPoint(variant).getPosition()
        }
        enqueue(1001, 0)
        enqueue(1002, 0)
        // With flag 1, the actor is placed at targetPoint directly, using its first component as X
        // and its second as Z, and no walk-in sequence is queued.
        if (this.hasFlag(1)) {
            baseActor.worldX = targetPoint.getValues()[0]
            baseActor.worldZ = targetPoint.getValues()[1]
            if (variant == 20) setPose(2)
        } else {
            // One time in five, an intro sequence is queued first.
            if (getRandom().nextInt(5) == 0) {
                queueIntro(variant)
            }
            enqueue(SHOW_SPADE, 1)
            enqueue(18)
            enqueue(501)
            if (mood.isNegative() && !isBusy()) {
                enqueue(1009)
            }

            if (variant == 20) {
                enqueue(14, 3)
                // Only the integer parts of the offset's components are passed; fractions are
                // dropped.
                enqueue(12, target.getValues()[0].toInt())
                enqueue(13, target.getValues()[1].toInt())
                enqueue(11, variant)
            } else {
                enqueue(14, variant)
            }
            enqueue(7)
        }

        super.init()

        // Registered last; dispose removes it.
        getEventDispatcher().addListener("rain", this)
    }

    /**
     * Queues a preliminary sequence that includes forgot_something (ACTION 16). State 14 gets 3
     * for variant 20 and 34 otherwise.
     */
    private fun queueIntro(variant: Int) {
        enqueue(501)
        if (mood.isNegative() && !isBusy()) {
            enqueue(1009)
        }
        if (variant == 20) {
            enqueue(14, 3)
        } else {
            enqueue(14, 34)
        }
        enqueue(7)
        enqueue(ACTION, 16)
        enqueue(14, 2)
        enqueue(18)
        enqueue(500, 0)
        enqueue(4, 1000)
    }

    override fun chooseNextAction() {

        var digLoopPlaying = false
        // digLoopPlaying is true only while track 0 plays the dig loop.
        if (arrayOf(animations[0]).contains(getCurrentAnimations()[0])) {
            digLoopPlaying = true
        }

        // Ending sequence: ACTION 3 plays dig_finish2, and the left shovel is shown before the
        // base states run.
        if (rainStarted || getStateTime() > 180) {
            enqueue(ACTION, 3)
            enqueue(SHOW_SPADE, 1)
            enqueue(1, variant)
            enqueue(14, 2)
            enqueue(18)
            enqueue(500, 0)
            enqueue(5, 0)
            return
        }
        when (phase) {
            0 -> {
                if (digLoopPlaying) {
                    // One in five decisions made during the dig loop ends with the treasure
                    // sequence.
                    if (getRandom().nextInt(5) == 0) {
                        enqueue(TREASURE, 0)
                        enqueue(1, variant)
                        enqueue(14, 2)
                        enqueue(18)
                        enqueue(500, 0)
                        enqueue(5, 0)
                    } else {
                        var playAnim = false
                        // r = sqrt(1 - level). A level of 0.75 gives sqrt(0.25) = 0.5, so half the
                        // runs add ACTION 5 (dig_sweat); a level of 1 gives 0.
                        val r = Math.sqrt((1f - mood.getLevel()).toDouble()).toFloat()
                        if (getRandom().nextFloat() < r) {
                            playAnim = true
                        }
                        // Beyond 125 units right or left of the line's anchor, state 502 is queued
                        // with 0 or 1 by side and a new line starts. Within 125 units, digging
                        // continues for 140 units, split 75 + 65 around the action when one plays.
                        val deltaX = baseActor.worldX - anchorPoint.getValues()[0]
                        if (deltaX > 0 && Math.abs(deltaX) > 125) {
                            if (playAnim) enqueue(ACTION, 5)
                            enqueue(502, 0)
                            enqueue(BEGIN_LINE)
                            enqueue(DIG_ANIM, 10)
                        } else if (deltaX < 0 && Math.abs(deltaX) > 125) {
                            if (playAnim) enqueue(ACTION, 5)
                            enqueue(502, 1)
                            enqueue(BEGIN_LINE)
                            enqueue(DIG_ANIM, 10)

                        } else {
                            if (playAnim) {
                                enqueue(DIG_ANIM, 75)
                                enqueue(ACTION, 5)
                                enqueue(DIG_ANIM, 65)
                            } else {
                                enqueue(DIG_ANIM, 140)
                            }
                        }
                    }
                } else {
                    // Not in the dig loop: hide the left shovel, play dig_start2 (ACTION 1) and
                    // start a line.
                    enqueue(SHOW_SPADE, 0)
                    enqueue(ACTION, 1)
                    enqueue(BEGIN_LINE)
                    enqueue(DIG_ANIM, 10)
                }
            }

            1 -> {
                enqueue(SHOW_SPADE, 0)
                enqueue(ACTION, 1)
                enqueue(BEGIN_LINE)
                enqueue(DIG_ANIM, 10)
                // A random param from 0 to 3 chooses the follow-up chain in setState.
                enqueue(DIG_DEEP, getRandom().nextInt(4))
                enqueue(1, variant)
                enqueue(14, 2)
                enqueue(18)
                enqueue(500, 0)
                enqueue(5, 0)
            }
        }
    }

    override fun onEvent(event: EventTypes.Event) {
        if (event.type == "rain") {
            // Base state 9 with param 0 is also queued right away.
            rainStarted = true
            enqueue(9, 0)
        }
    }

    /**
     * Returns null when changesZ is false for any table animation, so no walk animation replaces
     * it.
     */
    protected override fun getWalkAnimation(walkAnim: String, changesZ: Boolean): String? {
        // dig and dig_sweat turn with the rotation animation, other table animations with
        // "rotation/0", and names outside the table go to the superclass.
        if (walkAnim == animations[0] || walkAnim == animations[5]) {
            if (changesZ) {
                return animations[4]
            }
        } else if (animations.contains(walkAnim)) {
            if (changesZ) {
                return "rotation/0"
            }
        } else {
            return super.getWalkAnimation(walkAnim, changesZ)
        }

        return null
    }

    protected override fun getTransitionDelay(cur: String, next: String): Float {
        // Zero delay when leaving hole_shovel or entering dig_start2, dig_finish2,
        // throw_out_shovel or throw_out_treasure. Other pairs use the superclass delay.
        if (cur == animations[13]) return 0f
        else if (listOf(animations[1], animations[3], animations[8], animations[9]).contains(next)) {
            return 0f
        } else {
            return super.getTransitionDelay(cur, next)
        }
    }

    protected override fun dispose() {
        // Releases what setupAttachments and init added before the superclass disposes.
        effectActor?.dispose()
        detachProp("chest")
        detachProp("shovel")
        getEventDispatcher().removeListener(this)
        super.dispose()
    }

    protected override fun update(deltaMs: Long) {
        super.update(deltaMs)
        val dt: Float = deltaMs.toFloat() / 1000

        val state = getCurrentState()
        when (state) {
            DIG_ANIM -> {
                // progress is a magnitude, and the sign of the walk direction decides whether X
                // grows or shrinks. Speed is 6 between dig strokes and the step speed during one.
                val dMul = AngleUtils.sign(getWalkDirection())
                var speed = 6f
                val progress = getDigProgress()
                if (progress > 0) {
                    speed = getStepSpeed()
                }
                move(Vector2(progress * dMul, 0f), speed, dt)
                val remaining = Math.abs(baseActor.worldX - targetPoint.getValues()[0])
                // remaining is measured from the point recorded when DIG_ANIM began, so the state
                // ends once it reaches the param. Rain or a state time above 180 also ends it,
                // handing over to state 3.
                if (rainStarted || getStateTime() > 180 || remaining >= getCurrentStateParam()) {
                    setState(3)
                }
            }

            ACTION -> updateAnimation(0, dt)

            // The chest appears through the animation callback.
            TREASURE -> updateAnimation(0, dt) { showChest(this) }

            DIG_DEEP -> {
                // The effect is shown and kept on the body every update, 4 units above it in Y.
                effectActor?.setVisible(true)
                effectActor?.worldX = baseActor.worldX
                effectActor?.worldY = baseActor.worldY + 4
                effectActor?.worldZ = baseActor.worldZ
                updateAnimation(0, dt) { onFadeComplete(this) }
            }
        }

        val spine = getEffectSpine() ?: return
        // Alpha falls by dt / 9 per update, so one full unit takes 9 seconds.
        if (fadingOut) spine.setAlpha(spine.getAlpha() - dt / 9)
    }

    companion object {
        /**
         * IDs start at 2000 so setState routes them here. DIG_ANIM and TREASURE also index
         * animations by state - 2000.
         */
        private const val DIG_ANIM: Int = 2000
        private const val TREASURE: Int = 2002
        private const val ACTION: Int = 2004
        private const val BEGIN_LINE: Int = 2005
        private const val DIG_DEEP: Int = 2006
        private const val SHOW_SPADE: Int = 2007
    }
}
