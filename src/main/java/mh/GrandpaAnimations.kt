/*
 * Supplies the head clips grandpa actors pick from at random.
 */
package mh

object GrandpaAnimations {
    // Head clips play on a track of their own, over the body's.
    fun getHeadAnimations() = arrayOf("head", "head/blink", "head/look_around")
}
