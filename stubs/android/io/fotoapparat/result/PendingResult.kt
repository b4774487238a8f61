// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat.result

import android.os.Handler
import android.os.Looper

/** A result that is already computed; whenDone delivers it later on the main thread, as the camera does. */
class PendingResult<T> internal constructor(private val result: T?) {
    fun whenDone(callback: WhenDoneListener<T>) {
        Handler(Looper.getMainLooper()).post { callback.whenDone(result) }
    }
}
