/*
 * Turns on the full app log by appending a setting to the param file before launch, shortens every
 * song to 3 s and starts the player, then reads the logs folder. text returns a file's raw
 * contents, and lines decrypts each Base64 line of an encrypted log with AES/CBC, using the key
 * and IV strings from UmixData. The test checks the played line, the uploaded update line, the app
 * log, the developer log and the crash report. It restores the default uncaught-exception handler
 * in finally, because the screen installs its own.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvilia.media.data.UmixData;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Job 18: the played and update lines, the app log (LogFileType full), the developer log and crash
 * reports are written; the sync's upload removes the lines it uploaded from log.txt.
 */
public class LogsJobTest extends JobTestSupport {

    private String text(String name) throws Exception {
        File f = new File(UmixData.GetInternalFilesPath(app, UmixData.LogsFolder) + name);
        // A file that does not exist yet reads as "", so the polling checks get no match instead
        // of an exception.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The decrypted lines of an encrypted log. */
    private List<String> lines(String name) {
        List<String> lines = new ArrayList<>();
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UmixData.UniqueKeyForLogFiles.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.US_ASCII)));
            // Blank pieces, such as the one after a trailing newline, are skipped. The MIME
            // decoder ignores characters outside the Base64 alphabet within a line.
            for (String line : text(name).split("\n"))
                if (!line.isEmpty())
                    lines.add(new String(cipher.doFinal(Base64.getMimeDecoder().decode(line)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, in cipher setup or on a bad line, becomes one extra entry holding the
            // exception text, so a poll sees no match instead of stopping. Lines already decrypted
            // stay in the list.
            lines.add(e.toString());
        }
        return lines;
    }

    @Test
    public void logsAreWrittenAndUploadedLinesLeaveTheLog() throws Exception {
        Files.write(new File(content, serial + ".param").toPath(), "|LogFileType=full\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // songs of 3 s, so that one is played to its end soon
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Kept so that finally can put back the handler that was in place before the screen
        // replaced it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            launch();
            assertTrue(waitFor(() -> lines(UmixData.LOG_FILENAME).stream().anyMatch(l -> l.contains("|PLAY|")), 90));

            String updated = "|UPDT|Update Routine|SUCCESS:" + serial + ".param File Download";
            // The update line has to be among the lines the server received in an upload.
            String uploaded = server.receivedLogLines(serial).stream().filter(l -> l.endsWith(updated)).findFirst().orElse(null);
            assertNotNull(uploaded);
            // The whole uploaded line, matched exactly, must no longer be among log.txt's
            // decrypted lines.
            assertFalse(lines(UmixData.LOG_FILENAME).contains(uploaded));
            assertTrue(lines(UmixData.APPLOG_FILENAME).stream().anyMatch(l -> l.contains("|BackgroundService - ScheduleDownload|")));
            assertTrue(text("developer_log.txt").contains("start signalR"));

            // MainActivity installed the crash handler
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash for the test"));
            // The handler is expected to write the throwable's string form, which is its class
            // name and message, into the exception log.
            assertTrue(text(UmixData.EXCEPTION_LOG_FILENAME).contains("java.lang.IllegalStateException: crash for the test"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
