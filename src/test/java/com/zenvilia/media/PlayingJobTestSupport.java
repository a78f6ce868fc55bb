package com.zenvilia.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zenvilia.media.data.PlayerManager;
import com.zenvilia.media.data.UmixData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.DeviceStandIn;

/** For job tests that start with the zones playing their playlists from the top. */
public abstract class PlayingJobTestSupport extends JobTestSupport {

    /**
     * Leaves zone A's message out (so a skip reaches the next song however long a test takes),
     * opens the screen, waits until the playlists' songs are in and then until zone A, and zone B
     * when asked, play their first songs. A failover song that plays while the playlists' songs
     * download is skipped once they are in. Device time stands still while they download (in
     * real time, however slowly), so no song ends meanwhile.
     */
    protected MainActivity launchPlaying(boolean zoneB) throws Exception {
        Path evtA = new File(content, serial + "_A.evt").toPath();
        Files.write(evtA, Files.readAllLines(evtA).stream().filter(l -> !l.contains("PlayMP3")).collect(Collectors.toList()));
        MainActivity activity = launch();
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end && !playlistSongsIn(); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BackgroundService service = services.background.get();
        boolean playing = waitFor(() -> playsFirst(activity, service.PlayerManagerZoneA, R.id.SkipBtn, R.id.NowPlayingSongNameTV, DeviceStandIn.SONGS_A[0])
                & (!zoneB || playsFirst(activity, service.PlayerManagerZoneB, R.id.SkipBtn2, R.id.NowPlayingSongNameTV2, DeviceStandIn.SONGS_B[0])), 120);
        assertTrue("zones play " + ((TextView) activity.findViewById(R.id.NowPlayingSongNameTV)).getText() + ", "
                + ((TextView) activity.findViewById(R.id.NowPlayingSongNameTV2)).getText(), playing);
        return activity;
    }

    /** The playlists' songs that the param's countries let the player download are in. */
    private boolean playlistSongsIn() {
        return Stream.of(DeviceStandIn.SONGS_A, DeviceStandIn.SONGS_B).flatMap(Arrays::stream).filter(UmixData::CheckAllowToDownloadByCountry)
                .allMatch(song -> new File(UmixData.GetInternalFilesPath(app, UmixData.Mp3Folder) + song).exists());
    }

    private boolean playsFirst(MainActivity activity, PlayerManager zone, int skip, int title, String song) {
        // Under the zone's lock, so its own tick cannot start the song between the check and the skip.
        synchronized (zone) {
            if (zone.mPlayer.PlayFromFailOver && new File(UmixData.GetInternalFilesPath(app, UmixData.Mp3Folder) + song).exists())
                activity.findViewById(skip).performClick();
        }
        return ((TextView) activity.findViewById(title)).getText().toString().equals(MainActivity.GetSongTitle(song));
    }
}
