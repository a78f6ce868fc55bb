/*
 * Exercises one zone's PlayerManager directly, without the service. setUp fixes the serial, clears
 * the failover playlist, sets both music volumes to 70, clears MainActivity.mServ and gives every
 * song a 60 s length. Each test writes encrypted event lists, playlists and songs, saves a
 * playlist pointer where needed, then calls StartPlayerManager. That call picks a song from the
 * schedule, the pointer and the files in Mp3s. endSong advances the main looper 61 s so the
 * current song ends.
 */
package com.zenvilia.media.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenvilia.media.MainActivity;
import com.zenvilia.media.db.DatabaseHelper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlayerManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Today's day header in the event lists' MM-dd-yyyy form, so entries under it are the ones
	 * that count.
	 */
	private final String today = "#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
	private DatabaseHelper db;

	@Before
	public void setUp() {
		UmixData.SerialNumber = "PMTEST";
		UmixData.FailoverPlaylist = "";
		UmixData.MusicVolumeZoneA = 70;
		UmixData.MusicVolumeZoneB = 70;
		MainActivity.mServ = null;
		// Every song lasts a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A fresh helper on the usual database name, rather than the getHelper singleton.
		db = new DatabaseHelper(context, DatabaseHelper.DATABASE_NAME);
	}

	private void encrypted(String folder, String name, String... lines) throws Exception {
		try (FileOutputStream out = new FileOutputStream(UmixData.GetInternalFilesPath(context, folder) + name)) {
			out.write(UmixMediaCryptography.EncryptFileData("K1b2C3d4E5f6G7h8", String.join("\n", lines)));
		}
	}

	private void songs(String... names) throws Exception {
		for (String name : names)
			encrypted(UmixData.Mp3Folder, name, "audio of " + name);
	}

	private void pointer(String playlist, String song) {
		PlayListPointer p = new PlayListPointer();
		p.PlayList = playlist;
		p.SongName = song;
		p.ChannelName = UmixData.ChannelAName;
		db.PlayListPointer_InsertUpdate(context, p, "test");
	}

	private String savedPointer(String playlist) {
		// Reads the pointer row saved for a playlist on ChannelA; the playlist name is quoted
		// straight into the where clause.
		return db.PlayListPointer_FetchSingleRecord("PlayList='" + playlist + "' AND ChannelName='ChannelA'").SongName;
	}

	/** The song the zone plays, checking that it does play. */
	private String playing(PlayerManager zone) {
		// Fails the test unless the zone is active and its player is playing.
		assertTrue(zone.PlayerActivated && zone.mPlayer.isPlaying());
		return zone.mPlayer.CurrentSongPlayListPointer.SongName;
	}

	private void endSong() {
		// 61 s of looper time passes the 60 s every song lasts, so the song's completion runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void scheduledPlaylistPlaysInOrderFromSavedPointer() throws Exception {
		// Only today's block counts, and of its two 00:00 entries it is Main.m3u that plays.
		encrypted(UmixData.DownloadFolder, "PMTEST_A.evt", "#01-01-2000", "00:00|PlayFromList \"Old.m3u\"",
				today, "00:00|PlayFromList \"Early.m3u\"", "00:00|PlayFromList \"Main.m3u\"", "#End");
		// A header, a blank line and a song with no file in Mp3s sit among the two playable songs.
		encrypted(UmixData.PlayListFolder, "Main.m3u", "#EXTM3U", "1001,First<Ann>[{US}].mp3", "",
				"1002,Missing<Bob>[{US}].mp3", "Track03.mp3");
		songs("1001,First<Ann>[{US}].mp3", "Track03.mp3");
		pointer("Main.m3u", "1001,First<Ann>[{US}].mp3");
		PlayerManager zone = new PlayerManager(context, db, UmixData.ChannelAName);

		// After the saved song; the song missing from Mp3s is passed over.
		zone.StartPlayerManager();
		assertEquals(1, zone.IsPlayerConfigured);
		// The pointer is on 1001, so play resumes after it. 1002 has no file and is passed over,
		// landing on Track03.
		assertEquals("Track03.mp3", playing(zone));
		// Index 2 in songsList, which holds the three song lines of Main.m3u.
		assertEquals(2, zone.currentPosition);
		// The pointer is saved as soon as the song starts.
		assertEquals("Track03.mp3", savedPointer("Main.m3u"));
		PlayListPointer first = zone.songsList.get(0);
		// The song name is split into its title, the author in angle brackets, the country in [{
		// }] and the playlist name without .m3u.
		assertEquals("First|Ann|US|Main", first.SongTitle + "|" + first.Author + "|" + first.ExtraInfo + "|" + first.PlayListName);
		// Playback uses the decrypted copy of the song, not the encrypted file in Mp3s.
		assertEquals(DataSource.toDataSource(UmixData.GetDecryptedPlaySongPath(context, "Track03.mp3")), shadowOf(zone.mPlayer).getDataSource());
		// No screen and no zone B: both channels at the music volume.
		assertEquals(0.7f, shadowOf(zone.mPlayer).getLeftVolume(), 0.001f);
		assertEquals(0.7f, shadowOf(zone.mPlayer).getRightVolume(), 0.001f);

		// The ended song gets its played line and the list goes round.
		endSong();
		// The next run after the song ends starts the following song, wrapping from Track03 back
		// to the first.
		zone.StartPlayerManager();
		assertEquals("1001,First<Ann>[{US}].mp3", playing(zone));
		String[] log = WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, context, "", "", "").trim().split("\n");
		// The last log line is decrypted and its first 19 characters are dropped before it is
		// compared.
		assertEquals("|PLAY|Track03.mp3|Main.m3u", WriteAppLogTest.decrypt(log[log.length - 1]).substring(19));

		zone.skipMusic("test");
		assertEquals("Track03.mp3", playing(zone));
		// After the skip, which lands on Track03 again, SongSkippedProcess is false.
		assertFalse(zone.SongSkippedProcess);

		// A paused zone is not restarted by the 5 s run.
		zone.pauseMusic();
		// A run while paused must not start the player again.
		zone.StartPlayerManager();
		assertFalse(zone.mPlayer.isPlaying());
		zone.resumeMusic();
		assertEquals("Track03.mp3", playing(zone));
	}

	@Test
	public void dueMessagePlaysOnceBeforeTheNextSong() throws Exception {
		// A message due at the same time as the playlist is expected to play before the first
		// song.
		encrypted(UmixData.DownloadFolder, "PMTEST_A.evt", today, "00:00|PlayFromList \"Main.m3u\"",
				"00:00|PlayMP3 \"Msg_Hello.mp3\"", "#End");
		encrypted(UmixData.PlayListFolder, "Main.m3u", "Track01.mp3", "Track02.mp3");
		songs("Track01.mp3", "Track02.mp3");
		// Messages come unencrypted.
		try (FileOutputStream out = new FileOutputStream(UmixData.GetInternalFilesPath(context, UmixData.Mp3Folder) + "Msg_Hello.mp3")) {
			out.write("message audio".getBytes(StandardCharsets.UTF_8));
		}
		PlayerManager zone = new PlayerManager(context, db, UmixData.ChannelAName);

		zone.StartPlayerManager();
		assertEquals("Msg_Hello.mp3", playing(zone));
		assertTrue(zone.mPlayer.CurrentSongPlayListPointer.SongTitle.startsWith("Msg_"));
		// The due message is held as the one entry of ObjMsgList.
		assertEquals(1, zone.ObjMsgList.size());

		zone.skipMusic("test");
		// The message does not come back; the next two skips walk Main.m3u in order.
		assertEquals("Track01.mp3", playing(zone));
		zone.skipMusic("test");
		assertEquals("Track02.mp3", playing(zone));
	}

	@Test
	public void failoverPlaysWhenThePlaylistHasNothingToPlay() throws Exception {
		UmixData.FailoverPlaylist = "Backup.m3u";
		encrypted(UmixData.DownloadFolder, "PMTEST_A.evt", today, "00:00|PlayFromList \"Main.m3u\"", "#End");
		// Gone.mp3 has no file, so Main.m3u has nothing to play.
		encrypted(UmixData.PlayListFolder, "Main.m3u", "Gone.mp3");
		encrypted(UmixData.PlayListFolder, "Backup.m3u", "B1.mp3", "B2.mp3");
		songs("B1.mp3", "B2.mp3");
		pointer("Backup.m3u", "B1.mp3");
		PlayerManager zone = new PlayerManager(context, db, UmixData.ChannelAName);

		zone.StartPlayerManager();
		// With the pointer on B1, the failover plays B2 and saves it as the pointer for
		// Backup.m3u.
		assertEquals("B2.mp3", playing(zone));
		assertTrue(zone.mPlayer.PlayFromFailOver);
		assertEquals("B2.mp3", savedPointer("Backup.m3u"));
		// Failover songs play from the decrypted failover folder.
		assertEquals(DataSource.toDataSource(UmixData.GetDecryptedFailOverPath(context, "B2.mp3")), shadowOf(zone.mPlayer).getDataSource());
	}

	@Test
	public void zoneWithoutScheduleStaysStoppedUntilItHasOne() throws Exception {
		encrypted(UmixData.DownloadFolder, "PMTEST_A.evt", today, "00:00|PlayFromList \"Main.m3u\"", "#End");
		// Zone B's list has today's header but no entries.
		encrypted(UmixData.DownloadFolder, "PMTEST_B.evt", today, "#End");
		encrypted(UmixData.PlayListFolder, "Main.m3u", "Track01.mp3");
		songs("Track01.mp3");
		PlayerManager zoneB = new PlayerManager(context, db, UmixData.ChannelBName);
		// -1 before any run, 0 once a run finds no schedule, and 1 once the zone is configured.
		assertEquals(-1, zoneB.IsPlayerConfigured);

		zoneB.StartPlayerManager();
		assertEquals(0, zoneB.IsPlayerConfigured);
		assertTrue(zoneB.PlayerIsStopped());

		// Rewritten with an entry; the next run picks it up on the same PlayerManager.
		encrypted(UmixData.DownloadFolder, "PMTEST_B.evt", today, "00:00|PlayFromList \"Main.m3u\"", "#End");
		zoneB.StartPlayerManager();
		assertEquals(1, zoneB.IsPlayerConfigured);
		assertEquals("Track01.mp3", playing(zoneB));
		// Zone B plays on the right channel.
		assertEquals(0f, shadowOf(zoneB.mPlayer).getLeftVolume(), 0.001f);
		assertEquals(0.7f, shadowOf(zoneB.mPlayer).getRightVolume(), 0.001f);
	}
}
