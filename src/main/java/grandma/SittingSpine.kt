/*
 * ScriptSpineBase unchanged, under a type of its own for scenes.
 */
package grandma

import math.Path
import world.Actor
import yo.nativeland.village.ScriptSpineBase

class SittingSpine(container: Actor, path: Path) : ScriptSpineBase(container, path)
