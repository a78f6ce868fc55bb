package com.download.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the download library that DownloadManager.downloadZipFile calls: it downloads the
 * url to the target file off the main thread, then calls onResult on the main thread with the
 * file's Uri, or with the error and no Uri.
 */
public class DownloadImpl {
    private String url;
    private File target;

    public static DownloadImpl getInstance(Context context) {
        return new DownloadImpl();
    }

    public DownloadImpl url(String url) {
        this.url = url;
        return this;
    }

    /** Every download here is forced: the file is always fetched again. */
    public DownloadImpl setForceDownload(boolean force) {
        return this;
    }

    public DownloadImpl target(File target) {
        this.target = target;
        return this;
    }

    /** The target is always used as given. */
    public DownloadImpl setUniquePath(boolean unique) {
        return this;
    }

    public void enqueue(final DownloadListenerAdapter listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Extra extra = new Extra();
            Throwable error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != 200)
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    listener.onStart(url, "", connection.getHeaderField("Content-Disposition"), connection.getContentType(), connection.getContentLengthLong(), extra);
                    long started = System.currentTimeMillis(), downloaded = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; downloaded += read) {
                            out.write(buffer, 0, read);
                            listener.onProgress(url, downloaded + read, connection.getContentLengthLong(), System.currentTimeMillis() - started);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                error = e;
                target.delete();
            }
            final Throwable result = error;
            main.post(() -> listener.onResult(result, result == null ? Uri.fromFile(target) : null, url, extra));
        }).start();
    }
}
