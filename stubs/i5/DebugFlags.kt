// Stand-in for the engine's debug switches.
package i5

object DebugFlags {
  var verbose = false
}
