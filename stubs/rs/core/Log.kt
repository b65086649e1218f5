// Stand-in for the engine's log: both names print a line.
package rs.core

fun p(text: String) = println(text)

fun log(text: String) = p(text)
