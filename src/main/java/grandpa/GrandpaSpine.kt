/*
 * ScriptSpineBase with nothing added, used for grandpa characters in scenes.
 */
package grandpa

import math.Path
import world.Actor
import yo.nativeland.village.ScriptSpineBase

class GrandpaSpine(container: Actor, path: Path) : ScriptSpineBase(container, path)
