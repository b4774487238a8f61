// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat.parameter

data class Resolution(@JvmField val width: Int, @JvmField val height: Int) {
    val area: Int get() = width * height

    companion object {
        /** The photo sizes the camera offers: one 16:9, one 4:3. */
        internal val AVAILABLE: List<Resolution> = listOf(Resolution(1280, 720), Resolution(640, 480))
    }
}
