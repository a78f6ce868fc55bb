/*
 * Starts both zones on their first songs, then runs zone for each zone in turn. Pause must freeze
 * the player's position and show resume, resume must move the position on and show pause, and skip
 * must bring up the given next title. After that, 61 s of device time let both current songs end.
 * The played lines are looked for in the server's received log lines together with log.txt,
 * decrypted with AES/CBC, because an upload may already have removed them from the file.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvilia.media.data.PlayerManager;
import com.zenvilia.media.data.UmixData;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Job 7: each zone's pause, resume and skip buttons; a song that ends gets its played line in the log. */
public class PauseResumeSkipJobTest extends PlayingJobTestSupport {

    @Test
    public void pauseResumeSkipEachZoneAndLogTheSongThatEnds() throws Exception {
        MainActivity activity = launchPlaying(true);
        BackgroundService service = services.background.get();
        TextView titleA = activity.findViewById(R.id.NowPlayingSongNameTV), titleB = activity.findViewById(R.id.NowPlayingSongNameTV2);

        // After a skip from its first song, zone A is expected to show CityWalk and zone B
        // OpenSky.
        zone(activity, service.PlayerManagerZoneA, R.id.PauseBtn, R.id.ResumeBtn, R.id.SkipBtn, titleA, "CityWalk");
        zone(activity, service.PlayerManagerZoneB, R.id.PauseBtn2, R.id.ResumeBtn2, R.id.SkipBtn2, titleB, "OpenSky");

        // Both songs run to their end: the next ones start and the ended ones are logged
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // These are the songs that follow the skipped-to ones, so seeing them shows that both
        // songs played to their end.
        assertTrue(waitFor(() -> titleA.getText().toString().equals("SlowRiver") && titleB.getText().toString().equals("Lanterns"), 5));
        List<String> lines = new ArrayList<>(server.receivedLogLines(serial));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key and IV bytes come from UmixData's strings, encoded as UTF-8 here.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UmixData.UniqueKeyForLogFiles.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.UTF_8)));
        for (String line : Files.readAllLines(new File(UmixData.GetInternalFilesPath(app, UmixData.LogsFolder) + UmixData.LOG_FILENAME).toPath()))
            if (!line.isEmpty())
                lines.add(new String(cipher.doFinal(Base64.getDecoder().decode(line)), StandardCharsets.UTF_8));
        // Joined into one string so that a failed assertion prints the whole log as its message.
        String log = String.join("\n", lines);
        // The played line names the song's file and the playlist file it came from.
        assertTrue(log, log.contains("|PLAY|1002,CityWalk<NorthRoad>[{US}].mp3|Lounge.m3u"));
        assertTrue(log, log.contains("|PLAY|2002,OpenSky<Coastline>[{CA}].mp3|Terrace.m3u"));
    }

    private void zone(MainActivity activity, PlayerManager zone, int pause, int resume, int skip, TextView title, String next) throws Exception {
        activity.findViewById(pause).performClick();
        // The position is read right after the pause tap and must be unchanged after 2 s of device
        // time.
        int at = zone.mPlayer.getCurrentPosition();
        waitFor(() -> false, 2);
        assertFalse(zone.mPlayer.isPlaying());
        assertEquals(at, zone.mPlayer.getCurrentPosition());
        assertEquals(View.VISIBLE, activity.findViewById(resume).getVisibility());

        activity.findViewById(resume).performClick();
        waitFor(() -> false, 2);
        assertTrue(zone.mPlayer.isPlaying());
        // After resuming and 2 s of device time, the position must be past the point where the
        // player was paused.
        assertTrue(zone.mPlayer.getCurrentPosition() > at);
        assertEquals(View.VISIBLE, activity.findViewById(pause).getVisibility());

        activity.findViewById(skip).performClick();
        assertTrue(waitFor(() -> title.getText().toString().equals(next), 5));
    }
}
