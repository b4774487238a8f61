// A small stand-in for the Fotoapparat camera library (io.fotoapparat, 2.x API), written for running this app here.
// Only the members the app calls. The "camera" is a plain device: its picture is a solid image it makes itself.
package io.fotoapparat.result

import android.graphics.Bitmap
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.result.transformer.ResolutionTransformer
import java.io.File
import java.io.FileOutputStream

/** One picture: a solid image of [resolution] in [colour]. */
class PhotoResult internal constructor(private val resolution: Resolution, private val colour: Int) {

    /** Writes the picture as a JPEG to [file]. */
    fun saveToFile(file: File): PendingResult<Unit> {
        FileOutputStream(file).use { picture(resolution).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return PendingResult(Unit)
    }

    fun toBitmap(sizeTransformer: ResolutionTransformer): PendingResult<BitmapPhoto> =
            PendingResult(BitmapPhoto(picture(sizeTransformer(resolution))))

    private fun picture(size: Resolution): Bitmap =
            Bitmap.createBitmap(maxOf(size.width, 1), maxOf(size.height, 1), Bitmap.Config.ARGB_8888)
                    .apply { eraseColor(colour) }
}
