/*
 * Redirects System.out into a buffer while a block runs, so tests can search the debug lines it
 * prints.
 */
package village

import java.io.ByteArrayOutputStream
import java.io.PrintStream

// Runs the block with the trace on and returns the lines it printed.
fun trace(block: () -> Unit): List<String> {
    i5.DebugFlags.verbose = true
    actor.ActorUtils.isDebugEnabled = true
    val out = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        // finally gives the console back even when block throws.
        System.setOut(out)
    }
    return buffer.toString().lines()
}
