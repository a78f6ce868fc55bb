/*
 * Waits until both zones show a title, then records zone A's left-channel volume and zone B's
 * right-channel volume. Tapping each zone's volume area once hides that zone's level icon and sets
 * its channel to 0; tapping again shows the icon and restores exactly the recorded volume. The
 * second test makes both services unbindable, so the screen opens with no players, and expects the
 * taps to leave the icons visible.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import com.zenvilia.media.services.SignalRService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 8: each zone's volume icon mutes its player and, tapped again, gives it its volume back. */
public class MuteJobTest extends JobTestSupport {

    @Test
    public void volumeIconMutesAndUnmutesEachZone() throws Exception {
        MainActivity activity = launch();
        BackgroundService service = services.background.get();
        assertTrue(waitFor(() -> ((TextView) activity.findViewById(R.id.NowPlayingSongNameTV)).getText().length() > 0
                && ((TextView) activity.findViewById(R.id.NowPlayingSongNameTV2)).getText().length() > 0, 90));
        // Zone A plays on the left channel, zone B on the right
        ShadowMediaPlayer a = shadowOf(service.PlayerManagerZoneA.mPlayer), b = shadowOf(service.PlayerManagerZoneB.mPlayer);
        // Only the channel each zone plays on is read. Requiring it to be positive makes the later
        // 0 a real change.
        float left = a.getLeftVolume(), right = b.getRightVolume();
        assertTrue(left > 0 && right > 0);

        activity.findViewById(R.id.VolumLL).performClick();
        activity.findViewById(R.id.VolumLL2).performClick();
        // A condition that never holds runs 2 s of device time, so the posted UI and player
        // updates are applied before the checks.
        waitFor(() -> false, 2);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.IV_VolumLevel).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.IV_VolumLevel2).getVisibility());
        assertEquals(0f, a.getLeftVolume(), 0f);
        assertEquals(0f, b.getRightVolume(), 0f);

        activity.findViewById(R.id.VolumLL).performClick();
        activity.findViewById(R.id.VolumLL2).performClick();
        // The unmute is checked straight after the taps, with no wait in between.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IV_VolumLevel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IV_VolumLevel2).getVisibility());
        assertEquals(left, a.getLeftVolume(), 0f);
        assertEquals(right, b.getRightVolume(), 0f);
    }

    @Test
    public void volumeIconsWaitForTheirPlayers() throws Exception {
        // Binding to these components then fails, so MainActivity.mServ stays null, as
        // prepareDeviceAndServer left it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BackgroundService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SignalRService.class));
        // Built directly instead of with launch, so no services are started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.VolumLL).performClick();
        activity.findViewById(R.id.VolumLL2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IV_VolumLevel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IV_VolumLevel2).getVisibility());
    }
}
