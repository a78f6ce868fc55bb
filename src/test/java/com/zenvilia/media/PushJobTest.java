package com.zenvilia.media;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionState;
import com.zenvilia.media.data.UmixData;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 17: an update pushed through the hub for this player makes it sync. */
public class PushJobTest extends JobTestSupport {

    private long lastSync() {
        return UmixData.GetLongSharedPrefValue(app, UmixData.SyncLastExecutionVar, 0);
    }

    @Test
    public void pushedUpdateStartsASync() throws Exception {
        launch();
        BackgroundService service = services.background.get();
        assertTrue(waitFor(() -> ((AsyncTask<?, ?, ?>) (Object) service.dmasynctaskMain).getStatus() == AsyncTask.Status.FINISHED
                && ReflectionHelpers.<HubConnection>getField(services.signalR.get(), "hubConnection").getConnectionState() == HubConnectionState.CONNECTED, 60));
        long firstSync = lastSync();

        server.push(serial, "update");

        assertTrue(waitFor(() -> lastSync() > firstSync, 30));
    }
}
