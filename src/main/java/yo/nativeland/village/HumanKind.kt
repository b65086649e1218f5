/*
 * Chooses who the second character of a grandparent scene is.
 */
package yo.nativeland.village

enum class HumanKind {
  GRANDPA,
  GRANDMA
}
