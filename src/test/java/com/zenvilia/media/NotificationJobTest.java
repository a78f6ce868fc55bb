/*
 * Starts zone A on its first song, puts the screen into the background and then works only through
 * the posted notification. view inflates the notification's RemoteViews into a new FrameLayout,
 * and shown reads a label from that layout, returning "" while nothing is posted. actions counts
 * the RemoteViews' recorded operations. press fires a button's PendingIntent and checks that it
 * started NotificationReturnSlot, which has to be finishing right after setup. The test pauses,
 * resumes, skips and mutes through these buttons and checks both the player and the inflated
 * layout.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvilia.media.data.PlayerManager;
import com.zenvilia.media.data.UmixData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;


import standin.DeviceStandIn;

/** Job 13: with the screen in the background the notification shows zone A's song and its buttons act on it. */
public class NotificationJobTest extends PlayingJobTestSupport {

    @Test
    public void notificationShowsTheSongAndItsButtonsPauseResumeSkipAndMute() throws Exception {
        launchPlaying(false);
        PlayerManager zone = services.background.get().PlayerManagerZoneA;
        // Pause and stop move the screen to the background. The notification must then show zone
        // A's song within 2 s.
        screen.pause().stop();
        assertTrue(waitFor(() -> shown(R.id.NowPlayingSongNameTV).equals("MorningLight"), 2));
        assertEquals("Lounge", shown(R.id.TVPlayListName));
        // Each update posts a layout of its own size, not one that grows with every update
        int actions = actions();
        waitFor(() -> false, 2);
        assertEquals(actions, actions());

        press(R.id.PauseBtn);
        // press has already idled the main looper, so the pause must have taken effect with no
        // further wait.
        assertFalse(zone.mPlayer.isPlaying());
        assertTrue(waitFor(() -> view().findViewById(R.id.ResumeBtn).getVisibility() == View.VISIBLE
                && view().findViewById(R.id.PauseBtn).getVisibility() == View.GONE, 2));
        press(R.id.ResumeBtn);
        assertTrue(zone.mPlayer.isPlaying());
        press(R.id.SkipSongBtn);
        assertTrue(waitFor(() -> shown(R.id.NowPlayingSongNameTV).equals("CityWalk"), 2));
        press(R.id.VolumLL);
        assertEquals(0f, shadowOf(zone.mPlayer).getLeftVolume(), 0f);
        assertTrue(waitFor(() -> view().findViewById(R.id.IV_VolumLevel).getVisibility() == View.INVISIBLE, 2));
    }

    private Notification notification() {
        // The shadow returns the notification posted under this ID, or null when there is none,
        // which shown relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(UmixData.NotificationID);
    }

    private int actions() {
        // mActions is the RemoteViews' private list of recorded operations, read by reflection.
        return ReflectionHelpers.<List<?>>getField(notification().contentView, "mActions").size();
    }

    /** The notification's layout as the status bar shows it. */
    private View view() {
        // apply replays every recorded action onto a newly inflated view, so each call reflects
        // the notification as currently posted.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private String shown(int id) {
        return notification() == null ? "" : ((TextView) view().findViewById(id)).getText().toString();
    }

    /** A tap on a notification button: its PendingIntent starts NotificationReturnSlot, which acts and closes. */
    private void press(int id) throws Exception {
        // Cleared so that getNextStartedActivity returns the start this press causes, not an older
        // one.
        shadowOf(app).clearNextStartedActivities();
        DeviceStandIn.pendingIntentOf(notification().contentView, id).send();
        // Runs the main-thread work queued by send so that the activity start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationReturnSlot.class.getName(), started.getComponent().getClassName());
        // setup runs the activity up to resumed, and by then it must already have finished itself.
        assertTrue(Robolectric.buildActivity(NotificationReturnSlot.class, started).setup().get().isFinishing());
    }
}
