package com.download.library;

import android.net.Uri;

/**
 * Stand-in for the download library's listener: every callback does nothing unless overridden.
 */
public class DownloadListenerAdapter {

    public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
    }

    public void onProgress(String url, long downloaded, long length, long usedTime) {
    }

    /** Returns whether the result was handled; the adapter leaves it unhandled. */
    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
        return false;
    }
}
