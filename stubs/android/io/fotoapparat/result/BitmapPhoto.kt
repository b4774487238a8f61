// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat.result

import android.graphics.Bitmap

class BitmapPhoto(@JvmField val bitmap: Bitmap)
