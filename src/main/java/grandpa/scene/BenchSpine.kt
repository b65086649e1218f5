/*
 * ScriptSpineBase as it stands, the first character of bench scenes.
 */
package grandpa.scene

import math.Path
import world.Actor
import yo.nativeland.village.ScriptSpineBase

class BenchSpine(container: Actor, path: Path) : ScriptSpineBase(container, path)
