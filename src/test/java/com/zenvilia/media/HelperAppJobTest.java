/*
 * Registers a fake helper package with Robolectric's package manager, with or without a
 * MainActivity entry, then starts the services and watches which activities they start. With the
 * entry present, the helper's MainActivity must start once in a new task and not again; without
 * it, the service's main task must still leave PENDING.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.zenvilia.media.data.UmixData;

import org.junit.Test;

/** Job 20: with the helper app installed, the loop launches its MainActivity. */
public class HelperAppJobTest extends JobTestSupport {

    @Test
    public void installedHelperAppIsLaunched() throws Exception {
        install(true);
        startServices();

        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(UmixData.HelperAppPkgName, UmixData.HelperAppPkgName + ".MainActivity"), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Launched once, not again on each tick of the loop
        assertFalse(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 24));
    }

    @Test
    public void helperWithoutItsMainActivityLeavesTheLoopRunning() throws Exception {
        install(false);
        // checkActivities(true) makes Robolectric throw when an activity is started that no
        // installed package declares, so a launch of the missing MainActivity fails loudly instead
        // of passing unnoticed.
        shadowOf(app).checkActivities(true);
        BackgroundService service = startServices();
        // Leaving PENDING means the task was executed within the wait, despite the missing
        // activity.
        assertTrue(waitFor(() -> ((AsyncTask<?, ?, ?>) (Object) service.dmasynctaskMain).getStatus() != AsyncTask.Status.PENDING, 20));
    }

    private void install(boolean withMain) {
        String helper = UmixData.HelperAppPkgName;
        PackageInfo info = new PackageInfo();
        info.packageName = helper;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = helper;
        ActivityInfo main = new ActivityInfo();
        main.packageName = helper;
        main.name = helper + ".MainActivity";
        main.applicationInfo = info.applicationInfo;
        // With an empty array the package exists but declares no MainActivity to launch.
        info.activities = withMain ? new ActivityInfo[]{main} : new ActivityInfo[0];
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
