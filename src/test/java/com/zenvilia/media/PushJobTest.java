/*
 * The first test waits until the start-up sync task has finished and the hub connection reports
 * CONNECTED, records the last sync time from shared preferences, has the server push "update" for
 * this serial, and expects a later sync time. The second test starts only the services, then
 * drives SignalRService's start, unbind, bind and destroy directly. It reads the private
 * hubConnection field by reflection after each step.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionState;
import com.zenvilia.media.data.UmixData;
import com.zenvilia.media.services.SignalRService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 17: an update pushed through the hub for this player makes it sync. */
public class PushJobTest extends JobTestSupport {

    private long lastSync() {
        // Reads as 0 when no sync has stored a time yet.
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

    private HubConnection hub() {
        return ReflectionHelpers.getField(services.signalR.get(), "hubConnection");
    }

    @Test
    public void hubStaysStoppedAfterUnbindAndAfterDestroy() throws Exception {
        startServices();
        SignalRService hubService = services.signalR.get();
        Intent intent = new Intent(app, SignalRService.class);
        assertTrue(waitFor(() -> hub().getConnectionState() == HubConnectionState.CONNECTED, 30));
        // started as well as bound: a second connection and its own 30 s check
        hubService.onStartCommand(intent, 0, 1);
        assertTrue(waitFor(() -> hub().getConnectionState() == HubConnectionState.CONNECTED, 30));

        // Kept so that a later connection can be told apart from the one that was live at unbind.
        HubConnection stopped = hub();
        hubService.onUnbind(intent);
        // no check left from either start connects a new hub
        assertFalse(waitFor(() -> hub() != null && hub() != stopped, 35));

        // Binding again must bring up a new connection.
        hubService.onBind(intent);
        assertTrue(waitFor(() -> hub().getConnectionState() == HubConnectionState.CONNECTED, 30));
        services.signalR.destroy();
        // Destroy must leave the field null.
        assertNull(hub());
    }
}
