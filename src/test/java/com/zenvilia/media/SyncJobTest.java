package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvilia.media.data.UmixData;

import org.junit.Test;

import java.io.File;

import standin.DeviceStandIn;

/** Job 2: the loop's first sync brings the player's files from the server into its UMIX folders. */
public class SyncJobTest extends JobTestSupport {

    private boolean has(String folder, String name) {
        return new File(UmixData.GetInternalFilesPath(app, folder) + name).isFile();
    }

    @Test
    public void firstSyncUploadsTheLogsAndDownloadsWhatThePlayerNeeds() throws Exception {
        startServices();
        // album art of the last failover song is the sync's last download (the connection test of
        // a manual sync is ManualConnectionJobTest's)
        assertTrue(waitFor(() -> has(UmixData.Mp3Folder, "Failover02.jpg"), 60));

        assertEquals("#PlayerSerialNumber=" + serial, server.receivedLogLines(serial).get(0));
        assertEquals("Corner Cafe", UmixData.SubscriberName);
        for (String ext : new String[]{".param", "_A.evt", "_B.evt", ".dnld", ".vevt", ".vdnld"})
            assertTrue(ext, has(UmixData.DownloadFolder, serial + ext));
        for (String list : new String[]{DeviceStandIn.PLAYLIST_A, DeviceStandIn.PLAYLIST_B, DeviceStandIn.PLAYLIST_FAILOVER}) {
            assertTrue(list, has(UmixData.PlayListFolder, list));
            assertTrue(list, has(UmixData.PlayListFolder, list.replace(".m3u", ".s3u")));
        }
        assertTrue(has(UmixData.Mp3Folder, DeviceStandIn.MESSAGE));
        for (String song : DeviceStandIn.SONGS_FAILOVER) {
            assertTrue(song, has(UmixData.Mp3Folder, song));
            assertTrue(song, has(UmixData.Mp3Folder, song.replace(".mp3", ".jpg")));
        }
        // the update check ran (no apk is assigned to this player) and its line reached the server
        assertTrue(server.receivedLogLines(serial).stream().anyMatch(l -> l.endsWith("|UPDT|Update Routine|N/A:UMixMusic.apk File not assigned")));
    }
}
