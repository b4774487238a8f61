/*
 * Static bitmap helpers: one writes a bitmap to a given file, one saves a bitmap as a PNG in the
 * app cache, and one scales a bitmap to a fixed size. convertBitmapToFile is built on writeBitmap
 * and returns that file's absolute path.
 */
package com.solvitec.visitormanagement.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {

    /**
     * Writes the bitmap as a PNG into the cache folder and gives its path.
     */
    public static String convertBitmapToFile(Bitmap bitmap, Context context) {
        // The millisecond timestamp in the name keeps successive files apart. The quality value
        // 100 has no effect on the lossless PNG format.
        return writeBitmap(new File(context.getCacheDir(), System.currentTimeMillis() + "signature.png"),
                bitmap, Bitmap.CompressFormat.PNG, 100).getAbsolutePath();
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        // Width and height scale independently, so the aspect ratio is not kept. For example,
        // 200x100 resized to 50x50 scales by 0.25 across and 0.5 down.
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        // filter false skips bilinear filtering, so scaled pixels are sampled rather than
        // smoothed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static File writeBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // try-with-resources closes the stream even if compress throws. An IOException is rethrown
        // as an unchecked IllegalStateException naming the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        return file;
    }
}
