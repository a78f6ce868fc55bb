/*
 * Drives the off button through the dialog. The answer helper clicks the off layout, checks the
 * prompt and presses one button. The first test uses it twice on a running player, first with no
 * and then with yes. The second test counts LoopCycle lines logged under the UMix tag to check
 * that destroying the background service stops its ticks.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 12: turning the player off asks first; yes stops the services and closes the screen, no keeps both. */
public class TurnOffJobTest extends JobTestSupport {

    @Test
    public void noKeepsPlayingAndYesStopsServicesAndScreen() throws Exception {
        MainActivity activity = launch();
        BackgroundService service = services.background.get();
        // Waits until zone A shows a song name, so there is playback for the no answer to leave
        // untouched.
        assertTrue(waitFor(() -> ((TextView) activity.findViewById(R.id.NowPlayingSongNameTV)).getText().length() > 0, 90));

        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(service.PlayerManagerZoneA.mPlayer.isPlaying());

        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The loop stays stopped: no tick starts the players again
        Thread.sleep(6000);
        // The condition is never true, so this call only lets its one-second limit pass before the
        // players are checked.
        waitFor(() -> false, 1);
        assertTrue(service.PlayerManagerZoneA.PlayerIsStopped() && service.PlayerManagerZoneB.PlayerIsStopped());
        assertFalse(service.PlayerManagerZoneA.mPlayer.isPlaying() || service.PlayerManagerZoneB.mPlayer.isPlaying());
    }

    @Test
    public void destroyedServiceEndsItsLoop() throws Exception {
        startServices();
        assertTrue(waitFor(() -> ticks() > 0, 10));
        services.background.destroy();
        // The count right after destroy. Six seconds covers more than one 5 s tick, so a loop
        // still running would add a line.
        long ticks = ticks();
        Thread.sleep(6000);
        assertEquals(ticks, ticks());
    }

    private static long ticks() {
        // Counts log lines under the UMix tag that start with LoopCycle, one per tick of the loop.
        return ShadowLog.getLogsForTag("UMix").stream().filter(l -> l.msg.startsWith("LoopCycle")).count();
    }

    private static void answer(MainActivity activity, int button) {
        activity.findViewById(R.id.ll_OffPlayer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to turn off the player?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs the main looper's pending work so that the click's effects, such as finishing or
        // stopping, are in place before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
