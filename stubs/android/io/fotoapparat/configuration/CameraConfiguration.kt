// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat.configuration

import io.fotoapparat.selector.ResolutionSelector
import io.fotoapparat.selector.highestResolution

class CameraConfiguration internal constructor(internal val photoResolution: ResolutionSelector) {

    class Builder internal constructor() {
        private var photoResolution: ResolutionSelector = highestResolution()

        fun photoResolution(selector: ResolutionSelector): Builder = apply { photoResolution = selector }

        fun build(): CameraConfiguration = CameraConfiguration(photoResolution)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
