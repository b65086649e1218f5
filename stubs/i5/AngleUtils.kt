// Stand-in: the grandpa side's name for the engine's direction helpers.
package i5

typealias AngleUtils = angle.AngleUtils
