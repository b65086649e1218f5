// Stand-in for the landscape's camera: its projection maps path-local x/z to world x/z. This one
// looks at the ground straight on, so both stay as they are.
package world

class Projector {
  val current = Projection()
}

class Projection {
  fun projectZ(z: Float) = z

  fun projectX(x: Float, z: Float) = x
}
