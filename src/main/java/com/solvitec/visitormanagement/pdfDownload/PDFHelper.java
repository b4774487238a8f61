/*
 * Stores a context, a target file name and two Callables, and the constructor calls getPDF as soon
 * as the fields are set. writeResponseBodyToDisk copies an OkHttp ResponseBody in 4096-byte chunks
 * into the "pdfs" folder of the app's external files directory under that name. It returns true
 * once the copy is flushed and false on any IOException, including one raised while closing the
 * streams. result runs a Callable and prints any exception it throws instead of passing it on.
 */
package com.solvitec.visitormanagement.pdfDownload;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

public class PDFHelper {
    private final Callable downloaded;
    private final Callable error;
    private final String fileName;
    private final Context ctx;

    public PDFHelper(Context ctx, String fileName, Callable downloaded, Callable error) {
        this.ctx = ctx;
        this.fileName = fileName;
        this.downloaded = downloaded;
        this.error = error;

        // getPDF runs inside the constructor, so the four fields are assigned first to be
        // available to it.
        getPDF();
    }

    private boolean writeResponseBodyToDisk(ResponseBody body) {
        try {
            // FileOutputStream replaces any existing file with the same name in that folder.
            File file = new File(ctx.getExternalFilesDir("pdfs") + File.separator + fileName);
            InputStream is = null;
            OutputStream os = null;
            try {
                byte[] data = new byte[4096];

                is = body.byteStream();
                os = new FileOutputStream(file);
                // read returns up to 4096 bytes per call: a 10000-byte body is written as 4096,
                // 4096 and 1808 bytes before read returns -1.
                while (true) {
                    int read = is.read(data);
                    if (read == -1) {
                        break;
                    }
                    os.write(data, 0, read);
                }
                os.flush();
                return true;
            } catch (IOException e) {
                // Covers failures while reading the body or writing the file.
                return false;
            } finally {
                // Both streams are closed whether the copy succeeded or not; an IOException from
                // close reaches the outer catch and returns false.
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }


    private void getPDF() {
    }

    /**
     * The Callable's return value is ignored, and any exception is printed rather than rethrown.
     */
    private <T> void result(Callable<T> result) {
        try {
            result.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
