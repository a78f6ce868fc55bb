/*
 * Replaces zone B's event file with one whose only entry is dated 01-01-2000, then expects zone
 * B's panel to be GONE. Zone A must show its first song's title, caption, playlist, artist, end
 * time, an elapsed time under a minute, and three up-next rows. A skip then brings the next song.
 * Finally the zone's player is released beneath it, and after closePlayer the zone must move on to
 * SlowRiver.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvilia.media.data.PlayerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/** Job 6: zone A shows its scheduled song, times and the next three songs; zone B's panel hides without a schedule. */
public class PlaybackJobTest extends PlayingJobTestSupport {

    @Test
    public void zoneAShowsItsPlaylistInOrderAndZoneBHidesWithoutSchedule() throws Exception {
        Files.write(new File(content, serial + "_B.evt").toPath(), "#01-01-2000\n00:00|PlayFromList \"Terrace.m3u\"\n#End\n".getBytes());
        MainActivity activity = launchPlaying(false);
        TextView title = activity.findViewById(R.id.NowPlayingSongNameTV);
        assertEquals("MorningLight", title.getText().toString());
        assertEquals("Playlist A", ((TextView) activity.findViewById(R.id.TVPlayListCaption)).getText().toString());
        assertEquals("Lounge", ((TextView) activity.findViewById(R.id.TVPlayListName)).getText().toString());
        assertEquals("TheAmbers", ((TextView) activity.findViewById(R.id.NowPlayingSongArtistTV)).getText().toString());
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.SeekEndTimeTV)).getText().toString());
        // The elapsed time must be between 00:00 and 00:59.
        assertTrue(((TextView) activity.findViewById(R.id.SeekStartTimeTV)).getText().toString().matches("00:[0-5]\\d"));
        LinearLayout upNext = activity.findViewById(R.id.UpNextSongsll_bottom);
        assertEquals(3, upNext.getChildCount());
        assertEquals("CityWalk", ((TextView) upNext.getChildAt(0).findViewById(R.id.SongNameTV)).getText().toString());
        // In an up-next row the artist carries the country in parentheses. The now-playing artist
        // checked after the skip carries no country.
        assertEquals("NorthRoad (US)", ((TextView) upNext.getChildAt(0).findViewById(R.id.SongArtistTV)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ZoneBLL).getVisibility());

        activity.findViewById(R.id.SkipBtn).performClick();
        assertTrue(waitFor(() -> title.getText().toString().equals("CityWalk"), 5));
        assertEquals("NorthRoad", ((TextView) activity.findViewById(R.id.NowPlayingSongArtistTV)).getText().toString());

        // A pass that reads a player released under it throws, as on a device; the refresh goes on
        PlayerManager zone = services.background.get().PlayerManagerZoneA;
        // Holding the zone's lock, so the zone's own tick cannot use the player between switching
        // on emulation and releasing it. EMULATE makes calls on the released player fail as they
        // would on a device.
        synchronized (zone) {
            shadowOf(zone.mPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            zone.mPlayer.release();
        }
        // One second of device time lets refresh passes run against the released player.
        waitFor(() -> false, 1);
        zone.closePlayer(false);
        // A title after CityWalk means the refresh kept running through the passes that read the
        // released player.
        assertTrue(waitFor(() -> title.getText().toString().equals("SlowRiver"), 20));
    }
}
