/*
 * Runs a repeating five-second loop that drives channel A and B buffer download workers, one main
 * download manager, two player zones and a buffer fail-over worker. onCreate builds them all on
 * one shared database helper and schedules LoopCycle. Each cycle decides whether sync is allowed
 * and relaunches any worker task that is pending or finished. A manual connection or an exceeded
 * download window stops running download workers. An invalid serial number with its red-text flag
 * set cancels the timer until ManualMakeConnection builds a new one. Clock, date or timezone
 * broadcasts pause the loop and rebuild the timer five seconds later.
 */
package com.zenvilia.media;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zenvilia.media.data.AsyncTaskArguments;
import com.zenvilia.media.data.BufferDMThread;
import com.zenvilia.media.data.BufferFailOver;
import com.zenvilia.media.data.DownloadManager;
import com.zenvilia.media.data.PlayerManager;
import com.zenvilia.media.data.UmixData;
import com.zenvilia.media.db.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service {

    /**
     * Buffer download workers for the two channels; each runs on a pool thread inside its own
     * AsyncTask below and is stopped through StopLastProcess.
     */
    public BufferDMThread BufferDMThreadA, BufferDMThreadB;
    /**
     * The single download manager, built with the channel A name; its InvalidSerialNumber flags
     * decide whether the players start and whether the timer is torn down.
     */
    public DownloadManager DownloadManagerMain;
    public PlayerManager PlayerManagerZoneA, PlayerManagerZoneB;
    public BufferFailOver BufferFOTask;
    public static final String TAG = "BackgroundService";

    /**
     * Returned by every onBind call, so all bound clients share one binder.
     */
    private final IBinder mBinder = new ServiceBinder();
    private final MyDateChangeReceiver mDateReceiver = new MyDateChangeReceiver();
    /**
     * Set by ManualMakeConnection. A cycle that starts with it true treats the request as manual
     * and clears it at its end. A request arriving mid-cycle waits for the next cycle.
     */
    public boolean ManualConnection = false;
    int RestartHangThreadMaxLimit = 15 * 60 * 1000;// 15-min

    /**
     * These start as never-executed instances, so the first cycle sees PENDING and launches them.
     * Each launch stores a fresh instance, because an AsyncTask can execute only once.
     */
    BufferDMAsyncTaskA dmasynctaskA = new BufferDMAsyncTaskA();
    BufferDMAsyncTaskB dmasynctaskB = new BufferDMAsyncTaskB();
    DownloadManagerAsyncTaskMain dmasynctaskMain = new DownloadManagerAsyncTaskMain();
    PlayerManagerAsyncTaskA pmasynctaskA = new PlayerManagerAsyncTaskA();
    PlayerManagerAsyncTaskB pmasynctaskB = new PlayerManagerAsyncTaskB();
    BufferFailOverAsyncTask bufferfoasynctask = new BufferFailOverAsyncTask();
    /**
     * Null after StopThreadDuetoInvalidSerialNumber; ManualMakeConnection and the date receiver
     * create a replacement before scheduling.
     */
    Timer timer = new Timer();
    private DatabaseHelper dbHelper;
    private Context mContext = this;
    /**
     * 5 × 1000 = 5000 ms: the loop period and the delay before the timer is rebuilt after a clock
     * change.
     */
    private int FiveSecInterval = 5 * 1000;
    /**
     * FirstLaunch makes sync wait for internet and count as manual until it is cleared.
     * RestartTimerTask makes LoopCycle return early at several checkpoints while the timer is
     * being rebuilt.
     */
    private boolean FirstLaunch = true, HelperExecutedOnce = false, RestartTimerTask = false;

    public class ServiceBinder extends Binder {
        /**
         * Gives a bound client the service itself, and through it the public workers and
         * ManualMakeConnection.
         */
        BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Static and instance flags are reset, so a service re-created in the same process starts
        // a fresh first launch and helper launch.
        UmixData.CloseApp = false;
        HelperExecutedOnce = false;
        FirstLaunch = true;
        Log.d("UMix", "Service - onCreate");
        UmixData.GetSerialNumber(mContext);

        super.onCreate();
        // One helper instance is handed to all six workers.
        this.dbHelper = DatabaseHelper.getHelper(mContext);
        // Cache, ML folders and old temp files are cleared before the timer exists, so no worker
        // is running while they are removed.
        UmixData.ClearCacheAndMLFolders(mContext);
        CleanTempData();

        Log.d("UMix", "Service - onCreate");
        dbHelper.CorrectTable();

        // The workers must exist before ScheduleDownload, because the timer's first run has zero
        // delay and LoopCycle dereferences every one of them.
        BufferDMThreadA = new BufferDMThread(mContext, dbHelper, UmixData.ChannelAName);
        BufferDMThreadB = new BufferDMThread(mContext, dbHelper, UmixData.ChannelBName);
        DownloadManagerMain = new DownloadManager(mContext, dbHelper, UmixData.ChannelAName);
        PlayerManagerZoneA = new PlayerManager(mContext, dbHelper, UmixData.ChannelAName);
        PlayerManagerZoneB = new PlayerManager(mContext, dbHelper, UmixData.ChannelBName);
        BufferFOTask = new BufferFailOver(mContext, dbHelper);

        ScheduleDownload();

        // FirstLaunch was just set true, so every creation requests a manual connection. The timer
        // is non-null here, so ManualMakeConnection only sets flags and schedules nothing extra.
        if (FirstLaunch) {
            ManualMakeConnection();
        }

        IntentFilter intefilter = new IntentFilter();
        intefilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intefilter.addAction(Intent.ACTION_TIME_CHANGED);
        intefilter.addAction(Intent.ACTION_DATE_CHANGED);

        registerReceiver(mDateReceiver, intefilter);

        UmixData.AppLogEntry(mContext, TAG, "onCreate Called..!!!");
    }

    /**
     * Runs LoopCycle on the current timer's thread at once and then with a 5000 ms fixed delay
     * between runs. The timer must be non-null and not cancelled, or Timer.schedule throws.
     */
    private void ScheduleDownload() {
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                LoopCycle();
            }
        }, 0, FiveSecInterval);
    }

    /**
     * Runs at the end of each completed cycle on the timer thread, and acts only when both
     * serial-number flags are true. Cancelling from inside the timer's own task lets this run
     * finish and prevents further runs. Running download workers are asked to stop, and both
     * players are closed.
     */
    private void StopThreadDuetoInvalidSerialNumber() {
        if (DownloadManagerMain.InvalidSerialNumber && DownloadManagerMain.InvalidSerialNumberDisplayRedText) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            // Null is what ManualMakeConnection checks to build and schedule a new timer.
            timer = null;
            if (dmasynctaskMain != null) {
                if (dmasynctaskMain.getStatus() == AsyncTask.Status.RUNNING) {
                    DownloadManagerMain.StopLastProcess();
                }
            }
            if (dmasynctaskA != null) {
                if (dmasynctaskA.getStatus() == AsyncTask.Status.RUNNING)
                    BufferDMThreadA.StopLastProcess("BackgroundServiceA ManualConnection");
            }
            if (dmasynctaskB != null) {
                if (dmasynctaskB.getStatus() == AsyncTask.Status.RUNNING)
                    BufferDMThreadB.StopLastProcess("BackgroundServiceB ManualConnection");
            }
            PlayerManagerZoneA.closePlayer(false);
            PlayerManagerZoneB.closePlayer(false);

        }
    }

    private void LoopCycle() {
        Log.d("UMix", "LoopCycle.........................................");

        // The same check repeats before each launch step, so a cycle that began before a clock
        // change stops launching tasks. An early return also skips the serial-number teardown at
        // the end.
        if (RestartTimerTask) return;
        StartHelperAppIfNotRunning();

        try {
            // manual connection state as it was when this cycle started
            boolean WasManualConnection = ManualConnection;
            // StopLastProcess asks each running download worker to end. Its task stays RUNNING
            // until doInBackground returns, so it is relaunched with the manual arguments only in
            // a later cycle that sees it FINISHED.
            if (WasManualConnection) {
                if (dmasynctaskMain != null) {
                    if (dmasynctaskMain.getStatus() == AsyncTask.Status.RUNNING) {
                        DownloadManagerMain.StopLastProcess();
                    }
                }
                if (dmasynctaskA != null) {
                    if (dmasynctaskA.getStatus() == AsyncTask.Status.RUNNING) {
                        BufferDMThreadA.StopLastProcess("BackgroundServiceA ManualConnection");
                    }
                }
                if (dmasynctaskB != null) {
                    if (dmasynctaskB.getStatus() == AsyncTask.Status.RUNNING)
                        BufferDMThreadB.StopLastProcess("BackgroundServiceB ManualConnection");
                }
            } else {
                // Outside the allowed window only the channel workers are stopped; the main
                // download manager is left running.
                if (UmixData.ExceedExecutionUnderDownloadWindow(mContext)) {
                    Log.d("DownloadManager", "ExceedExecutionUnderDownloadWindow: true");
                    if (dmasynctaskA != null) {
                        if (dmasynctaskA.getStatus() == AsyncTask.Status.RUNNING) {
                            BufferDMThreadA.StopLastProcess("BackgroundServiceA ExceedExecution");
                        }
                    }
                    if (dmasynctaskB != null) {
                        if (dmasynctaskB.getStatus() == AsyncTask.Status.RUNNING) {
                            BufferDMThreadB.StopLastProcess("BackgroundServiceB ExceedExecution");
                        }
                    }
                }
            }
            UmixData.AppLogEntry(mContext, "BackgroundService - ScheduleDownload", "AStatus: " + dmasynctaskA.getStatus() + "------BStatus: " + dmasynctaskB.getStatus() + "------MainStatus: " + dmasynctaskMain.getStatus() + "------pmasynctaskA: " + pmasynctaskA.getStatus() + "------pmasynctaskB: " + pmasynctaskB.getStatus() + "------bufferfoasynctask: " + bufferfoasynctask.getStatus());
            Log.d("DownloadManager", "AStatus: " + dmasynctaskA.getStatus() + "------BStatus: " + dmasynctaskB.getStatus() + "------MainStatus: " + dmasynctaskMain.getStatus());

            // The value "1" ends first-launch handling at once, so the internet check is skipped
            // and the cycle is not forced to count as manual.
            if (UmixData.ApplyAdvUpdateControl.equals("1")) {
                FirstLaunch = false;
            }

            //--check the network
            if (!FirstLaunch || (FirstLaunch && UmixData.CheckInternetConnection(mContext))) {
                // Example: a request made mid-cycle leaves WasManualConnection false, so the
                // current cycle is not manual; the next cycle starts with it true and is.
                boolean IsManualConnection = ((WasManualConnection && ManualConnection) || FirstLaunch);
                int AllowSync = UmixData.AllowExecutionUnderDownloadWindow(mContext, IsManualConnection, DownloadManagerMain.FailSyncTime);
                Log.d("DownloadManager", "AllowExecutionUnderDownloadWindow: " + AllowSync);
                // Only positive results allow sync. The value is also passed on to the workers in
                // their arguments.
                if (AllowSync > 0) {
                    Log.d("BackgroundService", "LoopCycle: inside updatecontrol");
                    if (RestartTimerTask) return;
                    // Cleared once the window first allows sync, so later cycles skip the internet
                    // check and no longer count as manual.
                    FirstLaunch = false;

                    // The channel workers need update-control approval as well. The main download
                    // manager below runs whenever AllowSync is positive.
                    if (UmixData.AllowUploadDownloadByUpdateControl(IsManualConnection, AllowSync, false, false)) {
                        UmixData.AppLogEntry(mContext, "AllowUploadDownloadByUpdateControl", "For Channel A&B");

                        // A running instance is left alone, so at most one task per channel runs
                        // at a time. THREAD_POOL_EXECUTOR lets the six tasks run in parallel
                        // instead of queueing on AsyncTask's default serial executor.
                        if (dmasynctaskA.getStatus() == AsyncTask.Status.FINISHED || dmasynctaskA.getStatus() == AsyncTask.Status.PENDING) {
                            dmasynctaskA = new BufferDMAsyncTaskA();
                            dmasynctaskA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskArguments(ManualConnection, IsManualConnection, AllowSync));
                        }
                        if (dmasynctaskB.getStatus() == AsyncTask.Status.FINISHED || dmasynctaskB.getStatus() == AsyncTask.Status.PENDING) {
                            dmasynctaskB = new BufferDMAsyncTaskB();
                            dmasynctaskB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskArguments(ManualConnection, IsManualConnection, AllowSync));
                        }
                    }
                    if (RestartTimerTask) return;
                    if (dmasynctaskMain.getStatus() == AsyncTask.Status.FINISHED || dmasynctaskMain.getStatus() == AsyncTask.Status.PENDING) {
                        dmasynctaskMain = new DownloadManagerAsyncTaskMain();
                        dmasynctaskMain.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskArguments(ManualConnection, IsManualConnection, AllowSync));
                    }

                }
            }
            // Cleared only when the cycle began manual, so a request arriving during a non-manual
            // cycle survives for the next one.
            if (WasManualConnection && ManualConnection)
                ManualConnection = false;

            if (RestartTimerTask) return;

            // Player and fail-over tasks are relaunched every cycle whatever the download window
            // says, but not while the serial number is marked invalid.
            if (!DownloadManagerMain.InvalidSerialNumber) {
                if (pmasynctaskA.getStatus() == AsyncTask.Status.FINISHED || pmasynctaskA.getStatus() == AsyncTask.Status.PENDING) {
                    pmasynctaskA = new PlayerManagerAsyncTaskA();
                    pmasynctaskA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (pmasynctaskB.getStatus() == AsyncTask.Status.FINISHED || pmasynctaskB.getStatus() == AsyncTask.Status.PENDING) {
                    pmasynctaskB = new PlayerManagerAsyncTaskB();
                    pmasynctaskB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (bufferfoasynctask.getStatus() == AsyncTask.Status.FINISHED || bufferfoasynctask.getStatus() == AsyncTask.Status.PENDING) {
                    bufferfoasynctask = new BufferFailOverAsyncTask();
                    bufferfoasynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        } catch (Exception ex) {
            UmixData.AppLogEntry(mContext, "LoopCycle", "Error:" + ex.getMessage());
        }
        StopThreadDuetoInvalidSerialNumber();

    }


    /**
     * Called from onCreate and by bound clients. When the timer was torn down for an invalid
     * serial number, a new one is built and scheduled. Otherwise the running loop picks up the
     * flag on its next cycle.
     */
    public void ManualMakeConnection() {
        UmixData.UpdateMessage = "Please wait...";
        Log.d("DownloadManagerChannelA", "ManualMakeConnection: " + ManualConnection);
        UmixData.AppLogEntry(mContext, TAG, "ManualMakeConnection Called..!!!");

        ManualConnection = true;
        // The loop stops again while the last answer still reads invalid; this request's own
        // upload gives the new answer.
        DownloadManagerMain.InvalidSerialNumberDisplayRedText = false;

        if (timer == null) {
            timer = new Timer();
            ScheduleDownload();
        }
    }

    /**
     * cancel(true) interrupts the pool thread, but the task stays RUNNING until StartExecute
     * returns. The loop relaunches it only after that.
     */
    public void StopDownloadManagerThreadForceFully() {
        if (dmasynctaskMain != null) {
            if (dmasynctaskMain.getStatus() == AsyncTask.Status.RUNNING) {
                try {
                    dmasynctaskMain.cancel(true);
                } catch (Exception e) {
                    UmixData.AppLogEntry(mContext, "StopDownloadManagerThreadForceFully", "Error:" + e.getMessage());
                }

            }
        }
    }

    /**
     * Same as the main task, for channel A's buffer worker.
     */
    public void StopChannelAThreadForceFully() {
        if (dmasynctaskA != null) {
            if (dmasynctaskA.getStatus() == AsyncTask.Status.RUNNING) {
                try {
                    dmasynctaskA.cancel(true);
                } catch (Exception e) {
                    UmixData.AppLogEntry(mContext, "StopChannelAThreadForceFully", "Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Same as the main task, for channel B's buffer worker.
     */
    public void StopChannelBThreadForceFully() {
        if (dmasynctaskB != null) {
            if (dmasynctaskB.getStatus() == AsyncTask.Status.RUNNING) {
                try {
                    dmasynctaskB.cancel(true);
                } catch (Exception e) {
                    UmixData.AppLogEntry(mContext, "StopChannelBThreadForceFully", "Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * The timer is cancelled first, so no further cycle relaunches the tasks. All six tasks are
     * then cancelled with interrupts, and each worker is told to stop and the players are closed.
     */
    public void StopServices() {
        if (timer != null)
            timer.cancel();
        dmasynctaskA.cancel(true);
        dmasynctaskB.cancel(true);
        dmasynctaskMain.cancel(true);
        pmasynctaskA.cancel(true);
        pmasynctaskB.cancel(true);
        bufferfoasynctask.cancel(true);


        BufferDMThreadA.StopLastProcess("StopServicesA");
        BufferDMThreadB.StopLastProcess("StopServicesB");
        DownloadManagerMain.StopLastProcess();
        PlayerManagerZoneA.closePlayer(false);
        PlayerManagerZoneB.closePlayer(false);

        BufferFOTask.StopThread();

        UmixData.AppLogEntry(mContext, TAG, "StopServices Called..!!!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UmixData.AppLogEntry(mContext, "BackgroundService - onStartCommand", "");
        // The system will not re-create this service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        UmixData.AppLogEntry(mContext, "BackgroundService - onTaskRemoved", "");
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removing the task clears every notification this app posted; the service itself is
            // not stopped here.
            notificationManager.cancelAll();
        } catch (Exception e) {
            UmixData.AppLogEntry(mContext, "onTaskRemoved", "Error:" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Unregister failures are swallowed, so StopServices still runs.
        try {
            if (mDateReceiver != null)
                unregisterReceiver(mDateReceiver);
        } catch (Exception e) {
        }
        // The loop, its workers and the players end with the service.
        StopServices();

        super.onDestroy();

        UmixData.AppLogEntry(mContext, "BackgroundService - onDestroy", "");

    }

    @Override
    public void onLowMemory() {
        UmixData.AppLogEntry(mContext, "BackgroundService - onLowMemory", "");
    }

    /**
     * Runs on the main thread, so new Handler() posts back to it. RestartTimerTask pauses cycles
     * at once; the rebuild follows 5000 ms later. Several broadcasts within that delay each post a
     * rebuild, and each cancels the timer left by the one before, so one scheduled timer remains.
     */
    public class MyDateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("UMix", "Time changed......................................!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            UmixData.AppLogEntry(mContext, TAG, "Timer Changed..!!!");
            RestartTimerTask = true;
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                UmixData.ResetSyncExecutionVariables(mContext);
                UmixData.AppLogEntry(mContext, TAG, "postDelayed due to Timer Changed");
                if (timer != null) {
                    timer.cancel();   // this stops the timer
                    timer.purge();
                }
                // A cancelled Timer rejects new tasks, so a fresh one must exist before
                // ScheduleDownload.
                timer = new Timer();  // create a new Timer
                RestartTimerTask = false;
                UmixData.AppLogEntry(mContext, TAG, "Reset RestartTimerTask Variable: " + RestartTimerTask);
                CleanTempData();
                ScheduleDownload();  // re-schedule the timer here
            }, FiveSecInterval); //timer is in milliseconds
        }
    }


    /**
     * Runs channel A's buffer worker on a pool thread. Of the arguments, it reads only
     * ManualConnectionArg.
     */
    private class BufferDMAsyncTaskA extends AsyncTask<AsyncTaskArguments, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(AsyncTaskArguments... params) {
            Log.d("DownloadManager", "BufferDMAsyncTaskA doInBackground...!!!");
            BufferDMThreadA.StartBufferDMThread(params[0].ManualConnectionArg);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Runs channel B's buffer worker on a pool thread. Of the arguments, it reads only
     * ManualConnectionArg.
     */
    private class BufferDMAsyncTaskB extends AsyncTask<AsyncTaskArguments, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(AsyncTaskArguments... params) {
            BufferDMThreadB.StartBufferDMThread(params[0].ManualConnectionArg);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Unlike the channel tasks, it passes the whole arguments object, including IsManualConnection
     * and AllowSync, to the download manager.
     */
    private class DownloadManagerAsyncTaskMain extends AsyncTask<AsyncTaskArguments, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(AsyncTaskArguments... params) {
            DownloadManagerMain.StartExecute(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Runs zone A's player manager on a pool thread without arguments.
     */
    private class PlayerManagerAsyncTaskA extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            PlayerManagerZoneA.StartPlayerManager();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Runs zone B's player manager on a pool thread without arguments.
     */
    private class PlayerManagerAsyncTaskB extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            PlayerManagerZoneB.StartPlayerManager();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Runs the buffer fail-over worker on a pool thread without arguments.
     */
    private class BufferFailOverAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            BufferFOTask.StartBufferFailOver();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * The helper is launched once per service creation (HelperExecutedOnce is reset in onCreate)
     * and again whenever no process with its package name is listed. Since Android 5.1 the list
     * holds only this app's own processes, so only earlier versions launch it again. It is skipped
     * while the app is closing.
     */
    private void StartHelperAppIfNotRunning() {
        if (UmixData.CloseApp) return;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        String helperPackage = UmixData.HelperAppPkgName;
        if (isAppInstalled(helperPackage))
        {
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            boolean isAppRunning = false;
            if (procInfos != null) {
                for (int i = 0; i < procInfos.size(); i++) {
                    if (procInfos.get(i).processName.equals(helperPackage)) {
                        isAppRunning = true;
                        break;
                    }
                }
            }
            if (!HelperExecutedOnce || (!isAppRunning && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)) {
                HelperExecutedOnce = true;
                Intent LaunchIntent = new Intent(Intent.ACTION_MAIN);
                // The activity is expected at package name + ".MainActivity".
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                LaunchIntent.setComponent(new ComponentName(helperPackage, helperPackage + ".MainActivity"));
                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A helper without that activity must not end the loop's timer thread.
                try {
                    startActivity(LaunchIntent);
                } catch (Exception e) {
                    UmixData.AppLogEntry(mContext, "StartHelperAppIfNotRunning", "Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Only NameNotFoundException means not installed; any other exception reaches the caller.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Deletes at most five files whose names start with "temp" and were last modified seven or
     * more days ago. If the folder is missing, list() returns null, and the outer catch logs the
     * resulting exception.
     */
    private void CleanTempData() {
        try {
            int CountLimit = 5;
            String PathMain = UmixData.GetInternalFilesPath(mContext, UmixData.TempFolder);
            File dir = new File(PathMain);
            String[] children = dir.list();
            for (int j = 0; j < children.length; j++) {
                // Files left over beyond the limit wait for the next call, which comes on service
                // creation or after a clock change.
                if (CountLimit <= 0) break;
                String filename = children[j];
                if (!filename.startsWith("temp")) continue;
                File filePath = new File(PathMain + filename);
                if (filePath.exists()) {
                    long lastModified = filePath.lastModified();
                    SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:m:s a");

                    try {
                        // Formatting and parsing both times drops milliseconds before the
                        // difference is taken.
                        Date date = format.parse(format.format(lastModified));
                        Date currentDate = format.parse(format.format(new Date()));
                        long diff = currentDate.getTime() - date.getTime();
                        // 60 × 1000 × 60 × 24 = 86,400,000 ms per day. Integer division floors, so
                        // a file 6 days 23 hours old gives 6 and is kept.
                        long diffDays = diff / (60 * 1000 * 60 * 24);
                        if (diffDays >= 7) {
                            filePath.delete();
                            CountLimit--;
                        }
                    } catch (Exception e) {
                        UmixData.AppLogEntry(mContext, "CleanTempData", "ParseException:" + e.getMessage());
                    }


                }

            }
        } catch (Exception e) {
            UmixData.AppLogEntry(mContext, "CleanTempData", "ParseException:" + e.getMessage());
        }
    }

}
