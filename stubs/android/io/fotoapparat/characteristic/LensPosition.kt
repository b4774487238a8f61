// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat.characteristic

import android.graphics.Color

/** A lens of the camera, with the plain colour its pictures have. */
enum class LensPosition(internal val colour: Int) {
    Front(Color.rgb(0xB0, 0xBE, 0xC5)),
    Back(Color.rgb(0x79, 0x55, 0x48));

    companion object {
        internal val AVAILABLE: List<LensPosition> = listOf(Back, Front)
    }
}
