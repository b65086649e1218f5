/*
 * Names the kinds of movement startMove can set an actor on.
 */
package ch

object ActorMoves {
    enum class MoveType {
        // The actor keeps moving the way it faces, at a speed picked once.
        RANDOM_FORWARD
    }
}
