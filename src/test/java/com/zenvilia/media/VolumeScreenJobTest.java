/*
 * Runs the volume screen against live zone A playback. After the first sync sets the volumes, the
 * test opens the screen, reads each of the four seek bars with its label, moves the bar and checks
 * the rounded label. It then saves and checks the UmixData fields, the preferences for the changed
 * volumes, and zone A's player volume.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvilia.media.data.PlayerManager;
import com.zenvilia.media.data.UmixData;

import org.junit.Test;

/** Job 9: the volume screen shows the four volumes rounded down to 5 and saves them. */
public class VolumeScreenJobTest extends JobTestSupport {

    @Test
    public void showsFourRoundedVolumesAndSavesThem() throws Exception {
        // The param of the first sync sets the volumes: music 70 and 60, messages 90
        MainActivity activity = launch();
        PlayerManager zone = services.background.get().PlayerManagerZoneA;
        // Waits for a music song rather than a Msg_ message, with the subscriber name set, which
        // shows the param of the first sync has been read.
        assertTrue(waitFor(() -> zone.mPlayer.isPlaying() && UmixData.SubscriberName.length() > 0
                && !zone.mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_"), 120));
        activity.findViewById(R.id.ll_volume).performClick();
        assertTrue(activity.findViewById(R.id.VolumeLayout).isShown());
        int[] bars = {R.id.MusicSeekBarA, R.id.MessageSeekBarA, R.id.MusicSeekBarB, R.id.MessageSeekBarB};
        int[] labels = {R.id.MusicSeekBarATV, R.id.MessageSeekBarATV, R.id.MusicSeekBarBTV, R.id.MessageSeekBarBTV};
        // Labels round down to a multiple of 5: 47 gives 45, 33 gives 30 and 84 gives 80, while 90
        // stays 90. The shown values are the ones the param set.
        int[] shown = {70, 90, 60, 90}, moved = {47, 90, 33, 84}, saved = {45, 90, 30, 80};
        for (int i = 0; i < 4; i++) {
            assertEquals(shown[i], ((SeekBar) activity.findViewById(bars[i])).getProgress());
            assertEquals(String.valueOf(shown[i]), ((TextView) activity.findViewById(labels[i])).getText().toString());
            ((SeekBar) activity.findViewById(bars[i])).setProgress(moved[i]);
            assertEquals(String.valueOf(saved[i]), ((TextView) activity.findViewById(labels[i])).getText().toString());
        }

        activity.findViewById(R.id.BtnSave).performClick();
        String[] names = {"MusicVolumeZoneA", "MessageVolumeZoneA", "MusicVolumeZoneB", "MessageVolumeZoneB"};
        int[] fields = {UmixData.MusicVolumeZoneA, UmixData.MessageVolumeZoneA, UmixData.MusicVolumeZoneB, UmixData.MessageVolumeZoneB};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], saved[i], fields[i]);
            // Preferences are checked only for volumes that changed; zone A's message volume stays
            // at 90 and is skipped here.
            if (saved[i] != shown[i])
                assertEquals(names[i], saved[i], UmixData.GetIntegerSharedPrefValue(app, names[i], -1));
        }
        // Zone A's player takes the saved music volume on the screen's next pass
        waitFor(() -> false, 1);
        // The saved 45 out of 100 becomes 0.45 on the left channel, which is zone A's.
        assertEquals(0.45f, shadowOf(zone.mPlayer).getLeftVolume(), 0.001f);
    }
}
