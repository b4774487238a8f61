// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat

import android.content.Context
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.error.CameraErrorListener
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView

class FotoapparatBuilder internal constructor(private val context: Context) {
    private var view: CameraView? = null
    private var lensSelector: LensPositionSelector = back()
    private var errorListener: CameraErrorListener? = null

    fun into(view: CameraView): FotoapparatBuilder = apply { this.view = view }

    fun previewScaleType(scaleType: ScaleType): FotoapparatBuilder = this

    fun lensPosition(selector: LensPositionSelector): FotoapparatBuilder = apply { lensSelector = selector }

    fun cameraErrorCallback(callback: CameraErrorListener): FotoapparatBuilder = apply { errorListener = callback }

    fun build(): Fotoapparat = Fotoapparat(view, lensSelector, CameraConfiguration.builder().build(), errorListener)
}
