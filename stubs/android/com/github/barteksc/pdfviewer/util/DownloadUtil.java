/*
 * Small stand-in for the PDF viewer library com.github.barteksc.pdfviewer (AndroidPdfViewer, URL-download
 * flavour), written for running this app here. Only the members the app calls, plus the download itself.
 */
package com.github.barteksc.pdfviewer.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file on a worker thread and reports on the main thread.
 */
public class DownloadUtil {

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadFailed();

        void onDownloading(int progress);
    }

    public static void download(String url, File target, OnDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Request request = new Request.Builder().url(url).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (total > 0) {
                            int progress = (int) (done * 100 / total);
                            main.post(() -> listener.onDownloading(progress));
                        }
                    }
                }
                main.post(() -> listener.onDownloadSuccess(target));
            } catch (IOException | RuntimeException e) {
                target.delete();
                main.post(listener::onDownloadFailed);
            }
        }, "pdf-download").start();
    }
}
