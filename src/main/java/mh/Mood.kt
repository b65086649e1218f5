/*
 * Holds one fixed mood level and tells whether it counts as negative.
 */
package mh

/** A character's mood, from 0 (worst) to 1 (best); below one half it is negative. */
class Mood(private val level: Float) {
    fun getLevel() = level

    fun isNegative() = level < 0.5f
}
