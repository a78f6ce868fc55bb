/*
 * Checks the storage move end to end. The served param gets an AndroidStorageLocation=1 line and
 * the external path preference points at a temporary card folder. After startServices the test
 * waits for a playlist to appear under the card's media folder. It then checks that the param
 * moved with it, that the internal copy is gone, and that the folder path now resolves to the
 * card.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvilia.media.data.UmixData;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import standin.DeviceStandIn;

/** Job 19: a param that sets AndroidStorageLocation=1 moves the UMIX folder to the external path. */
public class StorageMoveJobTest extends JobTestSupport {

    @Test
    public void syncMovesTheUmixFolderToTheExternalPath() throws Exception {
        // Appended to the param file in the content folder, so the first sync reads the setting.
        Files.write(new File(content, serial + ".param").toPath(), "|AndroidStorageLocation=1\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        File card = folders.newFolder("card");
        UmixData.SetStringSharedPrefValue(app, UmixData.PREF_ExternalPathValueStr, card.getPath());
        // Resolved before the services start, while the folder path is still the internal one;
        // this file must be gone once the move is done.
        File oldParam = new File(UmixData.GetInternalFilesPath(app, UmixData.DownloadFolder) + serial + ".param");
        File umix = new File(card, UmixData.UMixMediaFolderName);

        startServices();

        // the sync goes on in the new place: the playlists arrive there
        assertTrue(waitFor(() -> new File(umix, UmixData.PlayListFolder + "/" + DeviceStandIn.PLAYLIST_A).isFile(), 60));
        assertTrue(new File(umix, UmixData.DownloadFolder + "/" + serial + ".param").isFile());
        assertFalse(oldParam.exists());
        // The folder path itself now resolves under the card, so later reads and writes follow the
        // move.
        assertEquals(umix.getAbsolutePath(), UmixData.GetFolderPath(app).getAbsolutePath());
    }
}
