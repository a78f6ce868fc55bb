/*
 * Builds the failover buffer's surroundings by hand. On a service without onCreate, it creates
 * both zones' PlayerManagers and a BufferFailOver sharing one DatabaseHelper. It also writes an
 * encrypted param naming the failover playlist, the playlist itself and four of its five songs.
 * With zone A's pointer saved on s4, StartBufferFailOver is expected to fill the decrypted
 * failover folder with the next three available songs after the pointer.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertEquals;

import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.db.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BufferFailOverTest {

	private BackgroundService service;

	@After
	public void tearDown() {
		UmixData.SerialNumber = "";
	}

	private void encrypted(String folder, String name, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(UmixData.GetInternalFilesPath(service, folder) + name)) {
			out.write(UmixMediaCryptography.EncryptFileData("K1b2C3d4E5f6G7h8", text));
		}
	}

	@Test
	public void keepsTheThreeSongsAfterThePointerWrappingToTheTop() throws Exception {
		// Clears the DatabaseHelper singleton so this service gets its own database.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		// The service as the system creates it, without onCreate's loop: only the workers the buffer reaches
		service = Robolectric.buildService(BackgroundService.class).get();
		DatabaseHelper db = DatabaseHelper.getHelper(service);
		service.PlayerManagerZoneA = new PlayerManager(service, db, UmixData.ChannelAName);
		service.PlayerManagerZoneB = new PlayerManager(service, db, UmixData.ChannelBName);
		// The buffer runs in the same service as the two zones and uses the same database.
		service.BufferFOTask = new BufferFailOver(service, db);
		UmixData.SerialNumber = "UMTEST02-ABC123";
		// The param names Fail.m3u as the failover playlist.
		encrypted(UmixData.DownloadFolder, "UMTEST02-ABC123.param", "01-02-2024:10:00:00|FailoverPlaylist=Fail.m3u");
		// A header line and an empty line are mixed in among the five song names.
		encrypted(UmixData.PlayListFolder, "Fail.m3u", "#EXTM3U\ns1.mp3\ns2.mp3\n\ns3.mp3\ns4.mp3\ns5.mp3");
		// s2 is listed but not downloaded
		for (String song : new String[]{"s1.mp3", "s3.mp3", "s4.mp3", "s5.mp3"}) {
			encrypted(UmixData.Mp3Folder, song, "mp3 " + song);
		}
		PlayListPointer pointer = new PlayListPointer();
		pointer.PlayList = "Fail.m3u";
		pointer.SongName = "s4.mp3";
		pointer.ChannelName = UmixData.ChannelAName;
		db.PlayListPointer_InsertUpdate(service, pointer, "test");
		File failover = new File(UmixData.GetDecryptedFailOverPath(service, ""));
		// A decrypted copy of the pointer's own song s4 already sits in the failover folder.
		Files.write(new File(failover, "s4.mp3").toPath(), new byte[1]);

		service.BufferFOTask.StartBufferFailOver();

		// From s4 the next songs are s5, then s1 after wrapping to the top, then s3 because s2 has
		// no file; the s4 copy is no longer there.
		assertEquals(new TreeSet<>(Arrays.asList("s5.mp3", "s1.mp3", "s3.mp3")), new TreeSet<>(Arrays.asList(failover.list())));
		assertEquals("mp3 s1.mp3", new String(Files.readAllBytes(new File(failover, "s1.mp3").toPath()), StandardCharsets.UTF_8));
	}
}
