// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat

import android.content.Context
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.error.CameraErrorListener
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.view.CameraView

/**
 * The camera. It offers a front and a back lens, each with the photo sizes in [Resolution.AVAILABLE].
 * start() shows a plain preview in the CameraView; takePicture() makes a solid picture at the
 * photo resolution the configuration selects.
 */
class Fotoapparat internal constructor(
        private val view: CameraView?,
        private var lensSelector: LensPositionSelector,
        private var configuration: CameraConfiguration,
        private val errorListener: CameraErrorListener?
) {
    private var lens: LensPosition? = null
    private var started = false

    fun start() {
        val selected = selectLens() ?: return
        lens = selected
        started = true
        view?.showPreview(selected.colour)
    }

    fun stop() {
        started = false
    }

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        lensSelector = lensPosition
        configuration = cameraConfiguration
        if (started) start()
    }

    fun takePicture(): PhotoResult {
        val used = lens ?: selectLens() ?: LensPosition.Front
        val available = Resolution.AVAILABLE
        val resolution = configuration.photoResolution(available) ?: available.first()
        return PhotoResult(resolution, used.colour)
    }

    private fun selectLens(): LensPosition? {
        val selected = lensSelector(LensPosition.AVAILABLE)
        if (selected == null) errorListener?.onError(CameraException("No camera matches the lens selector"))
        return selected
    }

    companion object {
        @JvmStatic
        fun with(context: Context): FotoapparatBuilder = FotoapparatBuilder(context)
    }
}
