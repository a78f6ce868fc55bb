/*
 * Checks that DatabaseHelper's insert-or-update methods keep one row per key: PlayListPointer per
 * playlist and channel, FailOverInfo per song, with names holding an apostrophe. Each case gets a
 * fresh helper on its own application, and rows are counted with DatabaseUtils.
 */
package com.zenvilia.media.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;

import com.zenvilia.media.data.PlayListPointer;
import com.zenvilia.media.data.UmixData;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DatabaseHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private DatabaseHelper db;

	@Before
	public void setUp() {
		// getHelper hands out a static instance; clearing it builds a helper on this case's
		// context instead of one tied to an earlier case's application.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		db = DatabaseHelper.getHelper(context);
	}

	private void point(String channel, String song) {
		PlayListPointer pointer = new PlayListPointer();
		// The apostrophe checks that names reach SQL properly quoted.
		pointer.PlayList = "Rock'n Roll.m3u";
		pointer.ChannelName = channel;
		pointer.SongName = song;
		db.PlayListPointer_InsertUpdate(context, pointer, "test");
	}

	private String pointer(String channel) {
		// The filter is raw SQL, so the apostrophe is doubled here by hand.
		return db.PlayListPointer_FetchSingleRecord("PlayList='Rock''n Roll.m3u' AND ChannelName='" + channel + "'").SongName;
	}

	private long rows(String table) {
		return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
	}

	@Test
	public void pointerKeepsOneRowPerPlaylistAndChannel() {
		point(UmixData.ChannelAName, "1.mp3");
		point(UmixData.ChannelAName, "2.mp3");
		point(UmixData.ChannelBName, "5.mp3");
		// Two writes for channel A update one row; channel B adds the second.
		assertEquals(2, rows(db.TABLE_PlayListPointer));
		assertEquals("2.mp3", pointer(UmixData.ChannelAName));
		assertEquals("5.mp3", pointer(UmixData.ChannelBName));
	}

	@Test
	public void failOverInfoKeepsOneRowPerSong() {
		db.FailOverInfo_InsertUpdate("Rock'n.mp3", false);
		db.FailOverInfo_InsertUpdate("Rock'n.mp3", true);
		db.FailOverInfo_InsertUpdate("Jazz.mp3", false);
		// The second call for Rock'n.mp3 updates its row, so Played reads "1" from the true passed
		// last.
		assertEquals(2, rows(db.TABLE_FailOverInfo));
		assertEquals("1", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "select Played from FailOverInfo where SongName = ?", new String[]{"Rock'n.mp3"}));
	}
}
