// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat.selector

import kotlin.math.abs

/** Applies [selector] to the sizes whose aspect ratio is 4:3, within [tolerance] (a fraction). */
@JvmOverloads
fun standardRatio(selector: ResolutionSelector, tolerance: Double = 0.0): ResolutionSelector = {
    val ratio = 4.0 / 3.0
    filter { abs(it.width.toDouble() / it.height - ratio) <= ratio * tolerance + 1e-9 }.selector()
}
