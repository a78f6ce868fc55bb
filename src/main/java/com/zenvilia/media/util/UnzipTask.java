/*
 * Extracts the ZIP at params[0] into the directory params[1] on a background thread, then hands
 * the outcome to the listener on the UI thread through onPostExecute. While extracting, it
 * remembers the path of the last entry whose name ends in ".apk", and it passes that file to the
 * listener along with a success flag. Any I/O error, failure to create a directory, or entry that
 * resolves outside the target directory makes the task return false. Files extracted before the
 * failure stay on disk.
 */
package com.zenvilia.media.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvilia.media.data.WriteLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<String, Void, Boolean> {

    /*
     * Used for writing logs.
     */
    private Context context = null;
    /**
     * Stays null when the archive has no .apk entry, and the listener then receives null.
     */
    private File apkLocation = null;

    public UnzipTask(Context context, UnzipListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Both parameters are required; passing fewer than two makes this indexing throw.
        String zipFilePath = params[0]; // Path to the ZIP file
        String extractDir = params[1]; // Directory to extract the contents

        // Create the extraction directory if it doesn't exist
        File extractionDir = new File(extractDir);
        if (!extractionDir.exists()) {
            if (!extractionDir.mkdirs()) {
                printData("unable to create directory");

                WriteLog.getInstance().writeSignalLog(context, " >> unable to create directory");

                return false;
            }
        }

        try (FileInputStream fis = new FileInputStream(new File(zipFilePath));
             ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry entry;
            byte[] buffer = new byte[1024];

            // Entries must stay inside the extraction directory
            String canonicalExtractDir = extractionDir.getCanonicalPath() + File.separator;

            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                File entryFile = new File(extractDir + File.separator + entryName);

                // The trailing separator on the prefix matters. For a target of /data/out, an
                // entry "../out2/x.apk" resolves to /data/out2/x.apk, which would pass a bare
                // "/data/out" prefix but fails "/data/out/".
                if (!entryFile.getCanonicalPath().startsWith(canonicalExtractDir)) {
                    printData("entry outside of target directory: " + entryName);
                    return false;
                }

                if(isApk(entryFile)) {
                    // The path is recorded before the entry is written, so a later failure can
                    // still leave it set.
                    apkLocation = entryFile;
                }


                if (entry.isDirectory()) {
                    // Create directories if needed
                    if (!entryFile.exists()) {
                        if (!entryFile.mkdirs()) {

                            printData( "unable to create directory");

                            return false;
                        }
                    }
                } else {
                    // Extract the file
                    printData( "entryFile: " + entryFile);
                    // Archives often list nested files without their directory entries.
                    entryFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                        int len;
                        // The read is limited to the current entry and returns -1 at that entry's
                        // end, not at the end of the archive.
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        printData( "outputStream");
                        fos.close();
                        printData( "close");
                    }
                }
                printData( "zipInputStream entry");
                zis.closeEntry();
                printData( "close");
            }

            printData( "zipInpputStream");
            zis.close();
            printData( "close");

            printData( "fileInputStream");
            fis.close();
            printData( "close");
        } catch (IOException e) {

            printData("Error: " + e.getMessage());

            WriteLog.getInstance().writeSignalLog(context, " >> Error: " + e.getMessage());

            e.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean isApk(File entryFile) {
        return entryFile != null && entryFile.getName().endsWith(".apk");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onUnzipComplete(apkLocation, result);
        }
    }

    /**
     * Field initializers run before the constructor body, so the listener assigned in the
     * constructor is not overwritten by this null.
     */
    private UnzipListener listener = null;

    public interface UnzipListener {
        void onUnzipComplete(File apk, boolean result);
    }

    private void printData(Object o) {
        Log.d("ZIP_DOWNLOAD", "UnzipTask: " + o);
    }
}
