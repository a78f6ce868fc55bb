package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvilia.media.data.PlayerManager;

import org.junit.Test;

import java.time.Duration;

/** Job 14: back sends the screen to the background and the zone plays on, into its next song. */
public class BackJobTest extends PlayingJobTestSupport {

    @Test
    public void backMovesTheTaskToTheBackgroundAndZoneAPlaysOn() throws Exception {
        MainActivity activity = launchPlaying(false);
        PlayerManager zone = services.background.get().PlayerManagerZoneA;

        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        screen.pause().stop();
        int at = zone.mPlayer.getCurrentPosition();
        waitFor(() -> false, 2);
        assertTrue(zone.mPlayer.isPlaying() && zone.mPlayer.getCurrentPosition() > at);
        // The song ends in the background and the next one starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(waitFor(() -> zone.mPlayer.CurrentSongPlayListPointer.SongTitle.equals("CityWalk"), 5));
        assertTrue(zone.mPlayer.isPlaying());
        assertEquals("Lounge", zone.mPlayer.CurrentSongPlayListPointer.PlayListName);
    }
}
