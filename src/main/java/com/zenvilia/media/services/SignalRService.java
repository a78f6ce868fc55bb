/*
 * Keeps a SignalR hub connection alive while the service is started or bound, and turns each
 * non-empty message sent to this device's serial number into an updateRoutine call on the
 * registered callback. startSignalR drops any old hub, resolves the URL, starts a new connection,
 * registers the receiver and arms a 30 second check that reconnects only when the state is
 * DISCONNECTED. Each close of the current hub arms that check again. A separate 60 second timer,
 * begun in onCreate, reschedules itself and rebuilds the connection whenever a hub exists but is
 * not CONNECTED. stopSignalR runs on unbind and on destroy, and stops the hub and cancels the
 * pending timer runnables.
 */
package com.zenvilia.media.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;
import com.zenvilia.media.callbacks.SignalRCallback;
import com.zenvilia.media.data.UmixData;
import com.zenvilia.media.data.WriteLog;

public class SignalRService extends Service {

    private static final String TAG = "SignalRServices";
    /**
     * Static and rewritten on every startSignalR, so it holds the URL of the latest connection
     * attempt.
     */
    private static String baseUrl = "";

    private Context context = null;
    private SignalRCallback callback = null;

    /**
     * Hands bound clients this instance through LocalBind, so they can call setSignalCallback.
     */
    private IBinder binder = new LocalBind();

    private HubConnection hubConnection = null;
    /**
     * Drives the 30 second check held in runnable. Services are constructed on the main thread, so
     * this Handler and handler2 post their runnables to the main looper.
     */
    private Handler handler = new Handler();
    private Runnable runnable = null;

    /**
     * Drives the self-repeating 60 second timer held in runnable2.
     */
    private Handler handler2 = new Handler();

    private Runnable runnable2 = null;

    /**
     * Stops startSignalR from starting a second self-rescheduling 60 second chain. onCreate sets
     * it and stopSignalR clears it.
     */
    private boolean isTimer2Started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        WriteLog.getInstance().writeSignalLog(context, "onCreate called");
        print("onCreate called");
        // Timer2 starts here before any hub exists; while hubConnection is still null, each run
        // only reschedules itself.
        startupTimer2();
        isTimer2Started = true;
    }

    /**
     * The callback may be null at any time, and every use of it is null-checked.
     */
    public void setSignalCallback(SignalRCallback callback) {
        this.callback = callback;
    }

    private void initBaseUrlAccordingEnvironment() {
        // A |SignalRURL= line in the player's param file points the hub elsewhere.
        baseUrl = UmixData.ReadParamAttributes(context, UmixData.GetSerialNumber(context), "SignalRURL");
        // A non-empty param value is used as is. Otherwise UAT and TEST titles pick their own
        // hubs, and any other title falls to the default URL.
        if (!baseUrl.equals(""))
            return;
        String title = UmixData.GetTitleBasedOnEnvironment();
        switch (title) {
            case "UAT":
                baseUrl = "https://uat.player-updates.example/playerupdates";
                break;
            case "TEST":
                baseUrl = "https://test.player-updates.example/playerupdates";
                break;
            default:
                baseUrl = "https://player-updates.example/playerupdates";
                break;
        }
    }


    private void startSignalR() {

        // Reported before teardown, so the callback sees CONNECTING even if building the
        // connection then fails.
        if (callback != null) {
            callback.signalRStatus("CONNECTING");
        }

        // Stopping and nulling the old hub first means its onClosed handler finds it is no longer
        // current and arms nothing.
        if (hubConnection != null) {
            hubConnection.stop();
            hubConnection = null;
        }
        print("startSignalR called");
        WriteLog.getInstance().writeSignalLog(context, "start signalR");

        initBaseUrlAccordingEnvironment();
        hubConnection = HubConnectionBuilder.create(baseUrl).build();
        // start() runs asynchronously and is not awaited here, so the hub is usually still
        // CONNECTING when the receiver is registered and the 30 second check is armed.
        hubConnection.start();
        initReceiver();
        WriteLog.getInstance().writeSignalLog(context, "attached url: " + baseUrl);
        WriteLog.getInstance().writeSignalLog(context, "startSignalR part end");
        looping();

        // Each close of the current hub schedules another 30 second check, which reconnects only if
        // the state is DISCONNECTED by then. A hub that was stopped and replaced, or stopped by
        // stopSignalR, is no longer the current one and its close is ignored.
        final HubConnection closingHub = hubConnection;
        hubConnection.onClosed(e -> {
            if (closingHub != hubConnection)
                return;
            WriteLog.getInstance().writeSignalLog(context, "Connection closed, error from server: " + e);

            if (callback != null) {
                callback.signalRStatus("DISCONNECTED");
            }

            looping();
        });

        // This is needed after stopSignalR has cleared the flag: a later onStartCommand or onBind
        // then brings the 60 second timer back.
        if (!isTimer2Started) {
            isTimer2Started = true;
            startupTimer2();
        }


    }

    private void startupTimer2() {

        WriteLog.getInstance().writeSignalLog(context, "Timer2 => startup");
        // stopSignalR nulls handler2, so a restart must rebuild it.
        if (handler2 == null)
            handler2 = new Handler();

        WriteLog.getInstance().writeSignalLog(context, "Timer2 => initialize Handler");


        runnable2 = null;
        // Each run reports the state and rebuilds unless CONNECTED, then posts a fresh runnable,
        // so the timer repeats until stopSignalR removes the pending one. For example, a hub still
        // CONNECTING at the 60 second mark is rebuilt, although the 30 second check leaves it
        // alone.
        runnable2 = () -> {
            WriteLog.getInstance().writeSignalLog(context, "Timer2 => 1 minutes complete");
            WriteLog.getInstance().writeSignalLog(context, "Timer2 => Check hubConnection Code compile started");
            if (hubConnection != null) {
                WriteLog.getInstance().writeSignalLog(context, "Timer2 => Hub Connection is not null");
                WriteLog.getInstance().writeSignalLog(context, "Timer2 => Hub Connection status: " + hubConnection.getConnectionState());


                if (callback != null) {
                    callback.signalRStatus(hubConnection.getConnectionState().toString());
                }
                final HubConnectionState connectionState = hubConnection.getConnectionState();


                if (connectionState != HubConnectionState.CONNECTED) {
                    WriteLog.getInstance().writeSignalLog(context, "Timer2 => Mode is CONNECTING, start signalR initialize again.");
                    startSignalR();
                }
                WriteLog.getInstance().writeSignalLog(context, "Timer2 => code compiled success");
            }

            WriteLog.getInstance().writeSignalLog(context, "Timer2 => startupTimer2(); call again");
            startupTimer2();
        };

        handler2.postDelayed(runnable2, 60 * 1000);

        WriteLog.getInstance().writeSignalLog(context, "Timer2 => set timer2 to 1 minutes");
    }

    private void looping() {

        WriteLog.getInstance().writeSignalLog(context, "looping call");

        // stopSignalR may have nulled the handler, so it is rebuilt here.
        if (handler == null) {
            handler = new Handler();
        }

        WriteLog.getInstance().writeSignalLog(context, "Handler init");

        // A check still pending is replaced, so stopSignalR can cancel the only one.
        if (runnable != null)
            handler.removeCallbacks(runnable);
        runnable = () -> {
            WriteLog.getInstance().writeSignalLog(context, "Trying after 30 second: ");

            if (hubConnection != null) {
                WriteLog.getInstance().writeSignalLog(context, "after 30 Second hub connection state is: " + hubConnection.getConnectionState());
                if (callback != null) {
                    callback.signalRStatus(hubConnection.getConnectionState().toString());
                }
                final HubConnectionState connectionState = hubConnection.getConnectionState();
                // Only DISCONNECTED triggers a reconnect here; CONNECTING and other states are
                // left for timer2.
                if (connectionState == HubConnectionState.DISCONNECTED) {
                    WriteLog.getInstance().writeSignalLog(context, "is disconnected try again to connect");
                    startSignalR();
                }
            } else {

                // UNKNOWN is reported when the check fires after hubConnection was cleared.
                if (callback != null) {
                    callback.signalRStatus("UNKNOWN");
                }

                WriteLog.getInstance().writeSignalLog(context, "hub is null");

            }
        };

        handler.postDelayed(runnable, 30 * 1000);
    }

    private void stopSignalR() {
        WriteLog.getInstance().writeSignalLog(context, "Stop signalR");

        // Clearing hubConnection makes the stopped hub's onClosed handler fail its current-hub
        // test, so stopping arms no further check.
        if (hubConnection != null) {
            hubConnection.stop();
            hubConnection = null;
        }

        if (handler != null) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                runnable = null;
                handler = null;
            }
        }


        if (handler2 != null) {
            if (runnable2 != null) {
                handler2.removeCallbacks(runnable2);
                runnable2 = null;
                handler2 = null;
            }
        }
        // The next startSignalR starts timer2 again.
        isTimer2Started = false;

        WriteLog.getInstance().writeSignalLog(context, "Timer1 stopped (10 second)");
        WriteLog.getInstance().writeSignalLog(context, "Timer2 stopped (10 minutes)");

        WriteLog.getInstance().writeSignalLog(context, "service stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start mode is whatever the base Service returns.
        int startMode = super.onStartCommand(intent, flags, startId);
        print("onStartCommand called");
        WriteLog.getInstance().writeSignalLog(context, "on startCommand called");
        // Every start command rebuilds the connection from scratch, even when one is already
        // CONNECTED.
        startSignalR();
        return startMode;
    }

    @Override
    public void onDestroy() {
        stopSignalR();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        print("onBind Called");
        WriteLog.getInstance().writeSignalLog(context, "onBind called");
        // Binding also rebuilds the connection, so a service that is both started and bound goes
        // through startSignalR twice.
        startSignalR();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        print("onUnbind Called");
        WriteLog.getInstance().writeSignalLog(context, "onUnbind called");
        // Unbinding tears down the hub and the timers even if the service is still started.
        stopSignalR();
        return super.onUnbind(intent);
    }


    /**
     * An in-process client casts the returned binder to this type and reads service to reach
     * setSignalCallback.
     */
    public class LocalBind extends Binder {
        public SignalRService service = SignalRService.this;
    }


    public void initReceiver() {
        String snConnect = UmixData.GetSerialNumber(context);
        print("SNConnect: " + snConnect);
        WriteLog.getInstance().writeSignalLog(context, "SNConnect: " + snConnect);
        if (hubConnection != null) {
            print("SignalR Status: " + hubConnection.getConnectionState());
            WriteLog.getInstance().writeSignalLog(context, "hubConnection status: " + hubConnection.getConnectionState());
            // The handler is registered under the serial number as the hub method name and expects
            // two String arguments. Only a non-null, non-empty second argument triggers
            // updateRoutine, and its text is only logged, never passed on.
            hubConnection.on(
                    snConnect,
                    (method, summary) -> {

                        if (summary != null) {
                            if (!summary.isEmpty()) {
                                WriteLog.getInstance().writeSignalLog(context, "message received: " + summary);
                                if (callback != null) {
                                    callback.updateRoutine();
                                }

                            }
                        }
                    },
                    String.class,
                    String.class
            );

        }
    }

    /**
     * Logs at error level under TAG, and null arguments are dropped.
     */
    public void print(Object o) {
        if (o != null) {
            Log.e(TAG, "print: => " + o);
        }
    }
}
