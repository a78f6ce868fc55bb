/*
 * Puts two updates in the content folder before startServices. One is a zip named after the serial
 * holding an apk and a nested text file. The other is an apk under the player's own folder. The
 * test waits for the assigned apk to vanish there and compares the downloaded copy byte for byte.
 * It then looks for the install paths in the UMixData log and in developer_log.txt.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.zenvilia.media.data.UmixData;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 21: the player's update zip is unpacked and its apk handed to the install command; an
 * assigned UMixMusic.apk is downloaded, deleted on the server and handed to the install command.
 */
public class UpdateJobTest extends JobTestSupport {

    private String developerLog() throws Exception {
        File log = new File(UmixData.GetInternalFilesPath(app, UmixData.LogsFolder) + "developer_log.txt");
        // Returns an empty string while the log does not exist yet, so the polling below keeps
        // waiting instead of throwing.
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void updatesAreDownloadedAndHandedToTheInstallCommand() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(content, serial + ".zip")))) {
            zip.putNextEntry(new ZipEntry("update.apk"));
            zip.write("zipped apk".getBytes(StandardCharsets.UTF_8));
            // An entry in a subfolder with no data, so unpacking must create notes/ as well; its
            // file is checked at the end.
            zip.putNextEntry(new ZipEntry("notes/readme.txt"));
        }
        byte[] apk = "assigned apk".getBytes(StandardCharsets.UTF_8);
        // The apk assigned to this one player, placed under players/ and the serial.
        File assigned = new File(content, "players/" + serial + "/UMixMusic.apk");
        assigned.getParentFile().mkdirs();
        Files.write(assigned.toPath(), apk);
        // Where the zip's apk is expected after unpacking, in the app's external Downloads folder.
        File unpacked = new File(app.getExternalFilesDir("Downloads"), "update.apk");
        File downloaded = new File(UmixData.GetInternalFilesPath(app, UmixData.DownloadFolder) + "UMixMusic.apk");

        startServices();

        // The file disappearing from the content folder shows the server-side delete that comes
        // after the download.
        assertTrue(waitFor(() -> !assigned.exists(), 60));
        assertTrue(downloaded.isFile());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertTrue(ShadowLog.getLogsForTag("UMixData").stream().anyMatch(l -> l.msg.equals("printData: install on path: " + downloaded.getPath())));
        assertTrue(waitFor(() -> {
            try {
                // The unpacked apk's absolute path must appear in a pm install -r command ending
                // with a semicolon.
                return developerLog().contains("command: pm install -r " + unpacked.getAbsolutePath() + ";");
            } catch (Exception e) {
                return false;
            }
        }, 30));
        assertTrue(unpacked.isFile());
        assertTrue(new File(unpacked.getParentFile(), "notes/readme.txt").isFile());
    }
}
