/*
 * Keeps the actor in one looped animation named at construction. init queues base states 1001 and
 * 1002 and then RUN_ANIM, and chooseNextAction adds nothing afterwards. For "sleigh/idle" it also
 * starts a random forward move and changes the head speed factor.
 */
package grandpa.scene

import ch.ActorMoves
import i5.DebugFlags
import mh.GrandpaAnimations
import q5.MathUtils
import rs.core.p
import zc.Actor

class GrandpaSingleAnimation : GrandpaBaseActor {
    /**
     * name of the animation that is played in the RUN_ANIM state
     */
    private val animationName: String
    private val animations = arrayOf("sleigh/idle")

    constructor(controller: ActorController, actor: Actor, animation: String, ploId: Int) : super("grandpa_single_animation", controller, actor, ploId) {
        this.animationName = animation
    }

    protected override fun getSpeedFactor(headAnim: String): Float {
        // Only for sleigh/idle: head animation index 1 and "head" get a random factor between 7
        // and 14, and every other head animation gets 1.
        if (animationName == animations[0]) {
            if (headAnim != GrandpaAnimations.getHeadAnimations()[1] && headAnim != "head") {
                return 1f
            } else {
                return MathUtils.randomRange(7f, 14f)
            }
        }
        return super.getSpeedFactor(headAnim)
    }

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.verbose && isLogEnabled()) p("===" + baseActor.name + ".setState(" + getStateName(state) + ", " + param + ")")
        // States below 2000 go to the superclass. RUN_ANIM loops animationName on track 0.
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        setCurrentState(state)
        setCurrentStateParam(param)
        when(state) {
            RUN_ANIM -> playAnimation(0, animationName, true)
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            RUN_ANIM -> "RUN_ANIM"
            else -> super.getStateName(state)
        }
    }

    protected override fun init() {
        enqueue(1001)
        enqueue(1002)
        enqueue(RUN_ANIM)

        if (animationName == animations[0]) {
            startMove(ActorMoves.MoveType.RANDOM_FORWARD)
        }

        super.init()
    }

    override fun chooseNextAction() {
    }

    companion object {
        private const val RUN_ANIM: Int = 2000
    }
}
