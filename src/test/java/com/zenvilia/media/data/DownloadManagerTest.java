/*
 * Tests DownloadManager on a service built without onCreate. The setup adds both buffer threads, a
 * fixed Android ID so the serial is known, and marks the first connection as already made. Most
 * tests sync against a ServerStandIn rooted in a temporary folder; one swaps in a MockWebServer
 * that answers every request with an error. The private steps for old failover cleanup and for
 * copying the media folder are called through ReflectionHelpers. The newer-file check of
 * DownloadFromEncryptedURL runs under a German default locale.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.db.DatabaseHelper;
import com.zenvilia.media.util.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ServerStandIn;

/** DownloadManager's answers to the log upload, through StartDownloadManager(false, false). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DownloadManagerTest {

	@Rule
	public TemporaryFolder content = new TemporaryFolder();

	/**
	 * Kept so tearDown can restore the static server URL for other tests.
	 */
	private final String serverURL = UmixData.ServerURL;
	private ServerStandIn server;
	private BackgroundService service;
	private DownloadManager manager;
	private String serial;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		// The service as the system creates it, without onCreate's loop: only what the sync reaches
		service = Robolectric.buildService(BackgroundService.class).get();
		// Set before GetSerialNumber reads it, so the serial and the server file names built from
		// it match.
		Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		serial = UmixData.GetSerialNumber(service);
		DatabaseHelper db = DatabaseHelper.getHelper(service);
		service.BufferDMThreadA = new BufferDMThread(service, db, UmixData.ChannelAName);
		service.BufferDMThreadB = new BufferDMThread(service, db, UmixData.ChannelBName);
		// a player that has connected before, so that only the answer can flag the serial
		AppState.setHasMadeFirstConnection(service, true);
		manager = new DownloadManager(service, db, UmixData.ChannelAName);
		server = new ServerStandIn(content.getRoot()).start();
		UmixData.ServerURL = server.url();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		UmixData.ServerURL = serverURL;
		UmixData.SerialNumber = "";
	}

	private String log() {
		// Reads the app's whole write log as one trimmed string, so it can be compared before and
		// after a sync.
		return WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, service, "", "", "").trim();
	}

	@Test
	public void acceptedUploadKeepsTheSerialValidAndRemovesTheUploadedLines() throws Exception {
		for (String ext : new String[]{".param", "_A.evt", "_B.evt", ".dnld", ".vevt", ".vdnld"}) {
			// Empty server files under every name the sync fetches; the test that expects an
			// unregistered serial creates none of them.
			new File(content.getRoot(), serial + ext).createNewFile();
		}
		WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, service, "PLAY", "1001,Sun<Ann>[{US}].mp3", "Morning.m3u");
		// The log before the upload; after an accepted upload this text must no longer be in it.
		String uploaded = log();

		manager.StartDownloadManager(false, false);

		assertTrue(manager.SuccessSync);
		assertFalse(manager.InvalidSerialNumber);
		// ServerStandIn records the received lines per serial, and the PLAY line written above
		// must be among them.
		assertTrue(server.receivedLogLines(serial).stream().anyMatch(l -> l.endsWith("|PLAY|1001,Sun<Ann>[{US}].mp3|Morning.m3u")));
		assertFalse(log().contains(uploaded));
	}

	@Test
	public void unregisteredSerialIsFlaggedWithTheRedText() {
		// A recent last-sync time, which the rejection is expected to reset to 0.
		UmixData.SetLongSharedPrefValue(service, UmixData.SyncLastExecutionVar, System.currentTimeMillis());

		manager.StartDownloadManager(false, false);

		assertTrue(manager.InvalidSerialNumber);
		assertTrue(manager.InvalidSerialNumberDisplayRedText);
		assertFalse(manager.SuccessSync);
		// cleared, so that the next try is not held back
		assertEquals(0, UmixData.GetLongSharedPrefValue(service, UmixData.SyncLastExecutionVar, -1));
	}

	@Test
	public void otherErrorFailsTheSyncWithoutFlaggingTheSerial() throws Exception {
		try (MockWebServer failing = new MockWebServer()) {
			failing.setDispatcher(new Dispatcher() {
				@Override
				public MockResponse dispatch(RecordedRequest request) {
					// Every request gets this error body with MockResponse's default status 200,
					// so only the body tells the sync that it failed.
					return new MockResponse().setBody("Error: database unavailable");
				}
			});
			UmixData.ServerURL = failing.url("/").toString();

			manager.StartDownloadManager(false, false);

			// The first request is the log upload, so the failure comes at that first step.
			assertEquals("/postcrpl_logs/index.aspx", failing.takeRequest().getPath());
		}
		assertFalse(manager.SuccessSync);
		assertFalse(manager.InvalidSerialNumber);
		assertFalse(manager.InvalidSerialNumberDisplayRedText);
		// A failure time is still recorded even though the serial is not flagged.
		assertTrue(manager.FailSyncTime > 0);
	}

	@Test
	public void newerFileOnTheServerIsDownloadedInAnyLocaleAndAtNoon() throws Exception {
		Locale locale = Locale.getDefault();
		// A German default locale, so date handling that follows the default locale is exercised
		// with other names and formats.
		Locale.setDefault(Locale.GERMANY);
		try {
			long day = 1704844800000L; // 01-10-2024 00:00 GMT; local copies from 06:00, the server's from 15:00 and 12:30
			String[][] files = {{"a.param", "54000000"}, {"b.param", "45000000"}};
			for (String[] f : files) {
				// One file in the internal download folder and one of the same name in the server
				// root.
				File local = new File(UmixData.GetInternalFilesPath(service, UmixData.DownloadFolder) + f[0]), served = new File(content.getRoot(), f[0]);
				assertTrue(local.createNewFile() && served.createNewFile());
				local.setLastModified(day + 21600000L);
				served.setLastModified(day + Long.parseLong(f[1]));
				// 0 is the result expected for both files, since each served copy is later than
				// the local one from 06:00.
				assertEquals(f[0], 0, manager.DownloadFromEncryptedURL(server.url() + f[0], UmixData.DownloadFolder, f[0], false));
			}
		} finally {
			// Restored in finally so other tests keep the original default locale.
			Locale.setDefault(locale);
		}
	}

	private void encrypted(String folder, String name, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(UmixData.GetInternalFilesPath(service, folder) + name)) {
			out.write(UmixMediaCryptography.EncryptFileData("K1b2C3d4E5f6G7h8", text));
		}
	}

	@Test
	public void oldFailoverPlaylistKeepsItsSongsWhileScheduled() throws Exception {
		File evt = new File(UmixData.GetInternalFilesPath(service, UmixData.DownloadFolder) + serial + "_A.evt");
		// Zone A's event list still names Old.m3u, so the playlist counts as scheduled.
		encrypted(UmixData.DownloadFolder, evt.getName(), "#01-10-2024\n08:00|PlayFromList \"Old.m3u\"\n#End");
		encrypted(UmixData.PlayListFolder, "Old.m3u", "s1.mp3");
		File song = new File(UmixData.GetInternalFilesPath(service, UmixData.Mp3Folder) + "s1.mp3");
		assertTrue(song.createNewFile());

		// Private, so it is called by reflection; while an event list names the playlist, neither
		// the playlist nor its song may be deleted.
		ReflectionHelpers.callInstanceMethod(manager, "DeleteOldFailOverPlaylist", ClassParameter.from(String.class, "Old.m3u"));

		assertTrue(song.exists());
		assertTrue(new File(UmixData.GetInternalFilesPath(service, UmixData.PlayListFolder) + "Old.m3u").exists());

		// once no event list plays it, its songs go (it has no .s3u)
		assertTrue(evt.delete());
		// The same call again, now that no event list names the playlist.
		ReflectionHelpers.callInstanceMethod(manager, "DeleteOldFailOverPlaylist", ClassParameter.from(String.class, "Old.m3u"));

		assertFalse(song.exists());
	}

	@Test
	public void storageMoveStoppedDuringACopyLeavesNoPartialFile() throws Exception {
		File from = content.newFolder("from"), to = new File(content.getRoot(), "to"), song = new File(from, "s1.mp3");
		// A named pipe made with mkfifo. Reading it blocks until the writer thread opens it, which
		// puts the stop in the middle of the copy.
		assertEquals(0, new ProcessBuilder("mkfifo", song.getPath()).start().waitFor());
		// the song arrives through a pipe, so the stop comes while it is being copied
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(song)) {
				// Set only after the pipe is open at both ends and before any data is written, so
				// the copy sees the stop while it is in progress.
				manager.StopThread = true;
				out.write(new byte[100]);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		writer.start();

		// CopyUMixMediaDirectory is private, so it is called by reflection with the source and
		// target folders.
		ReflectionHelpers.callInstanceMethod(manager, "CopyUMixMediaDirectory", ClassParameter.from(File.class, from), ClassParameter.from(File.class, to));
		writer.join();

		// The target must hold no s1.mp3 at all, not even part of one.
		assertFalse(new File(to, "s1.mp3").exists());
	}
}
