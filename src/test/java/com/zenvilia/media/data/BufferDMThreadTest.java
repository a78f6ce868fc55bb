/*
 * Runs both zones' BufferDMThread against a ServerStandIn rooted in a temporary folder, on a
 * service built without onCreate. The first test writes encrypted event lists and playlists into
 * the internal folders and puts the songs under EMaster in the server root. It starts each run on
 * its own thread through waitingRun, releases it by setting FlagToStartBufferThread, joins it and
 * checks which songs were stored. The second test shows that a run keeps waiting despite an
 * earlier release until StopLastProcess ends it.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.db.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BufferDMThreadTest {

	@Rule
	public TemporaryFolder content = new TemporaryFolder();

	private ServerStandIn server;
	private BackgroundService service;
	/**
	 * Kept so tearDown can put the static server URL back for other tests.
	 */
	private String serverURL = UmixData.ServerURL;

	@Before
	public void setUp() throws Exception {
		// Clears the DatabaseHelper singleton so getHelper builds a database for this test's
		// service and not one kept from an earlier test.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		// The service as the system creates it, without onCreate's 5 s loop: only its two downloaders
		service = Robolectric.buildService(BackgroundService.class).get();
		// Static and used in the event list names below; tearDown clears it again.
		UmixData.SerialNumber = "UMB0F1E2D3C4A5-X7Y8Z9";
		service.BufferDMThreadA = new BufferDMThread(service, DatabaseHelper.getHelper(service), UmixData.ChannelAName);
		service.BufferDMThreadB = new BufferDMThread(service, DatabaseHelper.getHelper(service), UmixData.ChannelBName);
		// 2 GB free, so that UmixData.CheckAllowDownload lets songs in
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 524288, 524288);
		server = new ServerStandIn(content.getRoot()).start();
		// Points every download at this test's ServerStandIn.
		UmixData.ServerURL = server.url();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.close();
		}
		UmixData.ServerURL = serverURL;
		UmixData.SerialNumber = "";
		UmixData.SubscriberCopyrightCountries = "";
	}

	/**
	 * Writes an internal file as the player stores it: the lines are joined with newlines and
	 * encrypted with the same key these tests use throughout.
	 */
	private void local(String folder, String name, String... lines) throws Exception {
		try (FileOutputStream out = new FileOutputStream(UmixData.GetInternalFilesPath(service, folder) + name)) {
			out.write(UmixMediaCryptography.EncryptFileData("K1b2C3d4E5f6G7h8", String.join("\n", lines)));
		}
	}

	private void song(String name) throws Exception {
		// Songs go under EMaster in the server root, the folder they are fetched from in this
		// test.
		File f = new File(content.getRoot(), "EMaster/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("mp3 " + name).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void songsOfTodaysPlaylistsArriveWhereTheCountryAllows() throws Exception {
		String today = "#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
		// Zone A's list holds an old day's Old.m3u before today's Morning.m3u. Only today's block
		// is expected to count, so Old's song never arrives.
		local(UmixData.DownloadFolder, UmixData.SerialNumber + "_A.evt", "#01-01-2000", "08:00|PlayFromList \"Old.m3u\"", today, "08:00|PlayFromList \"Morning.m3u\"", "#End");
		local(UmixData.DownloadFolder, UmixData.SerialNumber + "_B.evt", today, "09:00|PlayFromList \"Evening.m3u\"", "#End");
		// Of these four songs, only the two tagged {US} are expected to arrive: Rain is tagged GB
		// and Track01 has no tag.
		local(UmixData.PlayListFolder, "Morning.m3u", "#EXTM3U", "1001,Sun<Ann>[{US}].mp3", "1002,Rain<Bob>[{GB}].mp3", "1004,Wind<Cy>[{US}].mp3", "Track01.mp3");
		local(UmixData.PlayListFolder, "Evening.m3u", "1003,Moon<Dee>[{US}].mp3");
		local(UmixData.PlayListFolder, "Old.m3u", "1005,Snow<Ann>[{US}].mp3");
		for (String name : new String[]{"1001,Sun<Ann>[{US}].mp3", "1002,Rain<Bob>[{GB}].mp3", "1003,Moon<Dee>[{US}].mp3", "1004,Wind<Cy>[{US}].mp3", "1005,Snow<Ann>[{US}].mp3", "Track01.mp3"}) {
			song(name);
		}
		// Zone A's pointer is on the third song: the first arrives only by wrapping around.
		PlayListPointer pointer = new PlayListPointer();
		pointer.PlayList = "Morning.m3u";
		pointer.SongName = "1004,Wind<Cy>[{US}].mp3";
		pointer.ChannelName = UmixData.ChannelAName;
		DatabaseHelper.getHelper(service).PlayListPointer_InsertUpdate(service, pointer, "test");
		// Allows only songs whose bracketed country tag is US.
		UmixData.SubscriberCopyrightCountries = "US";

		for (BufferDMThread buffer : new BufferDMThread[]{service.BufferDMThreadA, service.BufferDMThreadB}) {
			// Returns once the run waits for its release, so the flag below is set after the run
			// has begun.
			Thread run = waitingRun(buffer);
			// as DownloadManager releases it once the playlists are in
			buffer.FlagToStartBufferThread = true;
			// Waits for the whole run, so every download has finished before the folder is listed.
			run.join();
		}

		File mp3s = new File(UmixData.GetInternalFilesPath(service, UmixData.Mp3Folder));
		// Expected are Sun and Wind from zone A's Morning.m3u and Moon from zone B's Evening.m3u;
		// Rain, Track01 and Old.m3u's Snow are absent.
		assertEquals(new TreeSet<>(Arrays.asList("1001,Sun<Ann>[{US}].mp3", "1003,Moon<Dee>[{US}].mp3", "1004,Wind<Cy>[{US}].mp3")),
				new TreeSet<>(Arrays.asList(mp3s.list())));
		// Decrypts the stored copy into the temporary folder, which shows the song is kept
		// encrypted and holds the served content.
		String decrypted = UmixMediaCryptography.DecryptedFilePath(service, mp3s.getPath() + "/", "1001,Sun<Ann>[{US}].mp3", 0, content.getRoot().getPath() + "/", "out.mp3");
		assertEquals("mp3 1001,Sun<Ann>[{US}].mp3", new String(Files.readAllBytes(new File(decrypted).toPath()), StandardCharsets.UTF_8));
	}

	/** A run started on its own thread, once it waits for DownloadManager's release (or has ended). */
	private Thread waitingRun(BufferDMThread buffer) throws InterruptedException {
		Thread run = new Thread(() -> buffer.StartBufferDMThread(false));
		run.start();
		// Polls every 10 ms until the run marks itself running or its thread has ended, so a run
		// that returns early does not hang the test.
		while (!buffer.ThreadRunning && run.isAlive()) {
			Thread.sleep(10);
		}
		return run;
	}

	@Test
	public void aRunWaitsForTheReleaseOfItsOwnSyncUntilStopped() throws Exception {
		BufferDMThread buffer = service.BufferDMThreadA;
		// A release left from an earlier sync, which was stopped before its run took it
		buffer.FlagToStartBufferThread = true;
		Thread run = waitingRun(buffer);
		// Still alive after 2.5 s, so the earlier release did not let it through.
		run.join(2500);
		assertTrue(run.isAlive());
		// Only the stop ends the wait; the run then leaves ThreadRunning false.
		buffer.StopLastProcess("test");
		run.join(5000);
		assertFalse(run.isAlive());
		assertFalse(buffer.ThreadRunning);
	}
}
