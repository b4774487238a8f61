package com.solvitec.visitormanagement.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.solvitec.visitormanagement.helper.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap, file and preference helpers shared by the check-in screens.
 */
public class AppUtil {

    /** The preference files that hold one visit's choices. The login and location stay. */
    private static final String[] VISIT_PREFS = {"GUEST", "INVITED_GUEST", "EVENT", "SELECTED_PLANS",
            "NATIONALITY", "NDA_PHOTO", "DOC_PHOTO", "FACE_ID"};

    public static void clearAllSessions(Context context) {
        for (String name : VISIT_PREFS) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /** Keeps the visit's DATE and TIME where the add-guest page reads them back. */
    public static void updateSharedPrefs(Bundle bundle, Context context) {
        context.getSharedPreferences("GUEST", Context.MODE_PRIVATE).edit()
                .putString("SHOWN_DATE", bundle.getString("DATE"))
                .putString("SHOWN_TIME", bundle.getString("TIME"))
                .apply();
    }

    public static Bitmap StringToBitMap(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return BitmapHelper.getResizedBitmap(bitmap, newWidth, newHeight);
    }

    /** The tenant logo saved at sign-up, or null before it was downloaded. */
    public static Bitmap getTenantLogo(Context context) {
        return BitmapFactory.decodeFile(new File(context.getExternalFilesDir("png"), "small_logo").getAbsolutePath());
    }

    /** Downloads an image; blocking, so callers run it off the main thread. */
    public static Bitmap getBitmapFromUrl(String url, Context context) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not download " + url, e);
        }
    }

    public static File convertIdProofBitmapToFile(Bitmap bitmap, Context context) {
        return BitmapHelper.writeBitmap(new File(context.getCacheDir(), "IdProof.jpg"), bitmap,
                Bitmap.CompressFormat.JPEG, 90);
    }

    public static String convertBitmapToFileStr(String name, Bitmap bitmap, Context context) {
        return BitmapHelper.writeBitmap(new File(context.getCacheDir(), name), bitmap,
                Bitmap.CompressFormat.JPEG, 90).getAbsolutePath();
    }

    /** Writes a strongly compressed JPEG for uploads and gives its path. */
    public static String convertLowSizeBitmap(String name, Bitmap bitmap, Context context) {
        return BitmapHelper.writeBitmap(new File(context.getCacheDir(), name), bitmap,
                Bitmap.CompressFormat.JPEG, 40).getAbsolutePath();
    }

    /** Turns a camera bitmap upright by its EXIF orientation. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
