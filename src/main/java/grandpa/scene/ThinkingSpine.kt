/*
 * ScriptSpineBase as it stands, the first character of first and second scenes.
 */
package grandpa.scene

import math.Path
import world.Actor
import yo.nativeland.village.ScriptSpineBase

class ThinkingSpine(container: Actor, path: Path) : ScriptSpineBase(container, path)
