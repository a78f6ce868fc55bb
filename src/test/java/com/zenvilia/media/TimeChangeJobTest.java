package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.zenvilia.media.data.UmixData;

import org.junit.Test;

import java.time.Duration;
import java.util.Timer;

/** Job 16: a clock change resets the sync times left in the future and restarts the loop 5 s later. */
public class TimeChangeJobTest extends JobTestSupport {

    private long pref(String name) {
        return UmixData.GetLongSharedPrefValue(app, name, -1);
    }

    @Test
    public void timeChangeResetsFutureSyncTimesAndRestartsTheLoop() throws Exception {
        BackgroundService service = startServices();
        assertTrue(waitFor(() -> ((AsyncTask<?, ?, ?>) (Object) service.dmasynctaskMain).getStatus() == AsyncTask.Status.FINISHED, 60));
        // the clock was set back a day: the last run times now lie in the future and hold the sync back
        long future = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
        UmixData.SetLongSharedPrefValue(app, UmixData.SyncLastExecutionVar, future);
        UmixData.SetLongSharedPrefValue(app, UmixData.AdvAdditionalSyncExecutionTimeVar, future);
        Timer loop = service.timer;
        long changed = System.currentTimeMillis();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(loop, service.timer);
        assertEquals(future, pref(UmixData.SyncLastExecutionVar));

        // a new loop, whose first cycle syncs again now that the times are reset
        assertTrue(waitFor(() -> service.timer != loop && pref(UmixData.SyncLastExecutionVar) >= changed
                && pref(UmixData.SyncLastExecutionVar) <= System.currentTimeMillis(), 30));
        assertEquals(0, pref(UmixData.AdvAdditionalSyncExecutionTimeVar));
    }
}
