/*
 * Checks that a boot broadcast and a package-replaced broadcast each start MainActivity as a new
 * task, then launches that activity from the last intent and checks it shares the running
 * background service and shows the home screen.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 15: after a boot or a package update BootRecievier opens the player's screen. */
public class BootJobTest extends JobTestSupport {

    @Test
    public void bootAndPackageReplacedOpenMainActivity() throws Exception {
        startServices();
        Intent started = null;
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cleared on each pass so the intent read below comes from this broadcast alone.
            shadowOf(app).clearNextStartedActivities();
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            // The action is the failure message, so a failure names its broadcast.
            assertEquals(action, MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Same instance, not a second service.
        assertTrue(MainActivity.mServ == services.background.get());
        assertTrue(activity.findViewById(R.id.HomeLL).isShown());
    }
}
