/*
 * Synchronises a media player with its server: it uploads logs, then downloads the parameter,
 * event-list and download-list files, the playlists (.m3u/.s3u), the MP3s named in today's events,
 * a failover playlist with its MP3s and album art, and application update packages. A worker
 * thread calls StartExecute or StartDownloadManager, which runs these steps in a fixed order while
 * ThreadRunning guards against a second concurrent run. StopLastProcess sets the volatile
 * StopThread flag, which loops and downloads test between steps so that they return early.
 * DownloadFromEncryptedURL is the shared download routine; its int results (0 success, 1 failed, 2
 * not needed, -1 interrupted, -2 already being fetched by a buffer thread) drive the retry loops.
 * State is shared with the hosting BackgroundService, which the context is cast to (player zones
 * and buffer download threads), and with the static settings in UmixData.
 */
package com.zenvilia.media.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.Extra;
import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.callbacks.AppCallback;
import com.zenvilia.media.db.DatabaseHelper;
import com.zenvilia.media.util.AppState;
import com.zenvilia.media.util.ParamUtil;
import com.zenvilia.media.util.UnzipTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DownloadManager {
    protected DatabaseHelper dbHelper;
    protected Context mContext;
    /**
     * Static, so every instance shares it; StartExecute sets it from the task arguments, the
     * constructor resets it to 0, and both UpdateLastExecutionVar and the
     * AllowUploadDownloadByUpdateControl checks read it.
     */
    private static int CurrentUpdateControlFlag = 0;
    /**
     * Set to false when the log upload returns an error or the param file fails to download; when
     * it is false at the check in StartDownloadManager, the run records FailSyncTime and skips
     * every download.
     */
    public boolean SuccessSync = true;
    /**
     * Time in milliseconds of the last run whose log upload failed; reset to 0 when a run passes
     * that check.
     */
    public long FailSyncTime = 0;
    /**
     * Name of the file this instance is streaming right now, and "" when it is idle; it is set
     * just before the stream loop and cleared after it, and cleared again at the end of a run.
     */
    public String CurrentDownloadingSong = "";
    public int RemoteDownloadingFlag = 1;
    public int ElapsedDaysCounter = 60;
    /**
     * While true, a run only attempts the log upload, then clears the stored execution times and
     * closes both players; a "success" reply to the upload clears it.
     */
    public boolean InvalidSerialNumber = false;
    public boolean InvalidSerialNumberDisplayRedText = false;
    /**
     * MP3 names downloaded during the current run; cleared together with DownloadedPointerList
     * after the failover step.
     */
    private ArrayList<String> DownloadedList = new ArrayList<>();
    private List<DownloadPointer> DownloadedPointerList = new ArrayList();
    /**
     * True while the body of StartDownloadManager runs; it blocks a second run from starting, and
     * StopLastProcess polls it while it waits.
     */
    protected volatile boolean ThreadRunning = false;
    /**
     * Failover playlist name read from the param attributes on the last call to
     * DownloadFailOverPlayList.
     */
    private String FailoverPlaylistName = "";
    /**
     * Set when an event list is downloaded, so that DownloadAllM3U writes an installation entry
     * for that list to the update log.
     */
    private boolean UpdatedEvtAFileFlag = false;
    private boolean UpdatedEvtBFileFlag = false;
    /**
     * Cooperative cancel flag; StopLastProcess sets it, and StartDownloadManager clears it both
     * when it starts and when it returns.
     */
    protected volatile boolean StopThread = false;
    /**
     * Result codes of the download methods: SuccessValue 0, FailedValue 1, NoNeedDownload 2,
     * IntruptedValue -1 and DownloadInProcess -2; the loops in DownloadAllSystemFiles retry only
     * on FailedValue.
     */
    private int SuccessValue = 0;
    private int FailedValue = 1;
    /**
     * Holds what downloadZipFile returned in forceDownloadAPK, which only says whether the zip
     * download was queued.
     */
    int statusCode = FailedValue;
    protected int NoNeedDownload = 2;
    private int IntruptedValue = -1;
    private int DownloadInProcess = -2;
    public static final String TAG = "DownloadManager";
    private boolean RightProcessRunning = false;
    private boolean UpdateTimeSyncControlOccured = false;
    private boolean UpdateTimeAdvSyncControlOccured = false;
    /**
     * Preference key, set in the constructor, under which the name of the current failover
     * playlist is stored.
     */
    private String PREF_FailOverPlaylist = "";
    /**
     * Per-run counters, both reset at the end of a run; WriteMp3DownloadStartMsg is set to false
     * once the manual failover message has been written.
     */
    private int Mp3DownloadedCounter = 0;
    private boolean WriteMp3DownloadStartMsg = true;
    /**
     * File fetched to test the connection; DownloadFromEncryptedURL leaves doInput/doOutput unset
     * for it and treats a missing Last-Modified header as acceptable for it.
     */
    private String TestConnectionFName = "testconnection.html";
    /**
     * Suffixes that, appended to the serial number, name the two event-list files, for example
     * serial "123" gives "123_A.evt" and "123_B.evt".
     */
    protected String AEvtExtension = "_A.evt";
    protected String BEvtExtension = "_B.evt";
    /**
     * Log text read for the last upload, kept so that only that text is deleted once the server
     * confirms it.
     */
    private String UploadedLogLines = "";
    private String UploadedAppoutputLogLines = "";
    /**
     * Reset at the start of each run and set whenever an event list or an .m3u playlist is
     * replaced.
     */
    private boolean RefreshDatabase = false;
    /**
     * Package name used to build the update download URL, the server delete request and the local
     * file path; LastHelperDownladedVar is the preference key that throttles update checks.
     */
    private static String UMixMediaAPKName = "UMixMusic.apk";
    private String UmixMediaHelperAPKName = "UmixMediaHelper.apk";
    private String LastHelperDownladedVar = "LastHelperDownladed";

    /**
     * Builds a manager bound to the service context and database helper; the channelName argument
     * is not stored.
     */
    public DownloadManager(Context ctx, DatabaseHelper db, String channelName) {
        this.mContext = ctx;
        this.ThreadRunning = false;
        this.StopThread = false;
        this.dbHelper = db;
        Log.d(TAG, "DownloadManager Constructor Called");
        this.PREF_FailOverPlaylist = "pref_failoverplaylist";
        // A fresh installation starts out marked invalid until a first connection has been
        // recorded, so its first run does nothing but try the log upload.
        this.InvalidSerialNumber = !AppState.hasMadeFirstConnection(mContext);
        this.InvalidSerialNumberDisplayRedText = false;
        CurrentUpdateControlFlag = 0;
    }

    /**
     * Deletes a file, or a directory tree depth first, because File.delete removes only empty
     * directories; a null argument is ignored, and failed deletions are not reported.
     */
    public static void deleteMedia(File fileOrDir) {
        if (fileOrDir != null) {
            if (fileOrDir.isDirectory()) {
                for (File child : fileOrDir.listFiles()) {
                    deleteMedia(child);
                }
            }
            fileOrDir.delete();
        }
    }

    /**
     * Entry point of one scheduled run: it loads the local parameters if UpdateTime is still
     * empty, records which update-control flag started the run, stamps the run time, then runs the
     * sync with the argument flags.
     */
    public void StartExecute(AsyncTaskArguments asyncArgs) {
        Log.d("DownloadManager", "StartExecute - Executed");
        if (UmixData.UpdateTime.equals("")) {
            UmixData.LoadLocalParameterFiles(mContext);
        }
        CurrentUpdateControlFlag = asyncArgs.UpdateControlFlag;
        UpdateLastExecutionVar();
        StartDownloadManager(asyncArgs.ManualConnectionArg, asyncArgs.AllowExecutionOnce);
    }

    /**
     * Stores the current time under the preference that belongs to the flag that started the run:
     * UpdateControlLeft uses SyncLastExecutionVar, AdvanceUpdateControlRight uses
     * AdvAdditionalSyncExecutionTimeVar, and any other value is only written to the app log.
     */
    private void UpdateLastExecutionVar() {
        Log.d("DownloadManager", "UpdateLastExecutionVar: " + CurrentUpdateControlFlag);
        long ExecutionDateTime = Calendar.getInstance().getTimeInMillis();
        if (CurrentUpdateControlFlag == UmixData.UpdateControlLeft) {
            UmixData.SetLongSharedPrefValue(mContext, UmixData.SyncLastExecutionVar, ExecutionDateTime);
        } else if (CurrentUpdateControlFlag == UmixData.AdvanceUpdateControlRight) {
            UmixData.SetLongSharedPrefValue(mContext, UmixData.AdvAdditionalSyncExecutionTimeVar, ExecutionDateTime);
        }
        UmixData.AppLogEntry(mContext, "UpdateLastExecutionVar", new SimpleDateFormat("dd/MM/yyyy hh:mm:ss").format(ExecutionDateTime) + " - " + CurrentUpdateControlFlag);
    }

    /**
     * Asks a running sync to stop and blocks, polling once a second, until ThreadRunning drops;
     * once 60000 ms have passed since the request (e.g. started at T, checked at T+60000), it
     * clears the flag itself and has the service cancel the thread.
     */
    public void StopLastProcess() {
        Log.d("DownloadManager", "StopLastProcess...(" + this.ThreadRunning + ")");
        long currentDateTime = Calendar.getInstance().getTimeInMillis();
        this.StopThread = true;
        while (this.ThreadRunning) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException iex) {
                UmixData.AppLogEntry(mContext, "StopLastProcess", "Exception:" + iex.getMessage());
            }
            if (Calendar.getInstance().getTimeInMillis() >= 60000 + currentDateTime) {
                UmixData.AppLogEntry(mContext, "StopLastProcess", "ThreadRunning set false manually for DownloadManager");
                this.ThreadRunning = false;
                StopThreadForceFully();
            }
        }
    }

    /** Cancels the task this thread runs on, once a stop request has waited a minute for it. */
    protected void StopThreadForceFully() {
        ((BackgroundService) mContext).StopDownloadManagerThreadForceFully();
    }

    /**
     * One complete sync run, done synchronously on the calling thread; the order matters: the log
     * upload first decides whether the serial number is valid, the system files come before the
     * update-control gated steps, and playlists are fetched before the MP3s they list.
     */
    public void StartDownloadManager(Boolean ManualConnectionArg, Boolean AllowExecutionOnce) {
        Log.d(TAG, "StartDownloadManager called");
        // A stop that was requested before this call is discarded here, so StopLastProcess only
        // affects a run that is already in progress.
        this.StopThread = false;
        this.RefreshDatabase = false;
        // When a run is already active, this call skips the body but still clears StopThread again
        // below, which withdraws any pending stop request for that run.
        if (!this.ThreadRunning) {
            UmixData.AppLogEntry(mContext, "DownloadManager - StartDownloadManager", "Start");
            this.ThreadRunning = true;
            this.SuccessSync = true;
            this.CurrentDownloadingSong = "";
            boolean allowExecute = false;
            // For a manual connection the visible message is restarted, and TestInternetConnection
            // returns only after the test file downloads or a stop is requested, retrying about
            // every five minutes.
            if (ManualConnectionArg.booleanValue()) {
                allowExecute = true;
                UmixData.UpdateMessage = "";
                ManualMakeConnectionMessage("Attempting connection to server:", true);
                TestInternetConnection();
            }
            if (UmixData.UpdateTime.equals("")) {
                UmixData.LoadLocalParameterFiles(mContext);
            }
            if (UmixData.CheckInternetConnection(mContext)) {
                Log.d(TAG, "StartDownloadManager start");
                // The two results come from the same check with different final arguments:
                // AllowExecution gates the playlist and MP3 steps, while SystemLogsUploaded gates
                // both log uploads.
                boolean AllowExecution = UmixData.AllowUploadDownloadByUpdateControl(AllowExecutionOnce, CurrentUpdateControlFlag, false, false);
                boolean SystemLogsUploaded = UmixData.AllowUploadDownloadByUpdateControl(AllowExecutionOnce, CurrentUpdateControlFlag, false, true);
                // The upload runs before the serial-number check because its reply is what sets or
                // clears InvalidSerialNumber and SuccessSync.
                if (SystemLogsUploaded) {
                    PrepareAndUploadLog(allowExecute);
                }
                if (!this.InvalidSerialNumber) {
                    if (this.SuccessSync) {
                        this.FailSyncTime = 0;
                        // This only queues an asynchronous zip download; its unpacking and
                        // installation happen later in a callback, outside this sequence.
                        forceDownloadAPK();
                        DownloadAllSystemFiles(allowExecute);
                        // A third form of the update-control check, with the third argument true,
                        // decides whether the app-update step runs.
                        if (UmixData.AllowUploadDownloadByUpdateControl(AllowExecutionOnce, CurrentUpdateControlFlag, true, false)) {
                            UpdateProcess();
                        }
                        // Second upload, without manual messages, so the update-log entries
                        // written by the system-file downloads above are sent in the same run.
                        if (AllowExecution && SystemLogsUploaded) {
                            PrepareAndUploadLog(false);
                        }
                        if (AllowExecution) {
                            // Parameters may still be missing here; every download below runs only
                            // once UpdateTime is non-empty.
                            if (UmixData.UpdateTime.equals("")) {
                                UmixData.LoadLocalParameterFiles(mContext);
                            }
                            boolean AllowSongDownload = ParamUtil.isSongDownloadAllowed(mContext);
                            if (!UmixData.UpdateTime.equals("")) {
                                Log.d(TAG, "StartDownloadManager: starting downloads");
                                // Playlists are fetched first, then both buffer download threads
                                // are released, then the MP3s that today's PlayMp3 entries name in
                                // each event list.
                                DownloadAllM3U(allowExecute);
                                ReleaseBufferDMThreads();
                                DownloadMessages(this.AEvtExtension);
                                DownloadMessages(this.BEvtExtension);
                                // The failover playlist and its MP3s are fetched only while zone
                                // A's player is not paused and the parameters allow song
                                // downloads.
                                if (!((BackgroundService) mContext).PlayerManagerZoneA.IsPlayerPaused && AllowSongDownload) {
                                    File FailoverPlaylist = DownloadFailOverPlayList();
                                    if (FailoverPlaylist != null) {
                                        DownloadFailOverMp3s(FailoverPlaylist, allowExecute);
                                    }
                                }
                                this.DownloadedPointerList.clear();
                                this.DownloadedList.clear();
                                this.Mp3DownloadedCounter = 0;
                                this.WriteMp3DownloadStartMsg = true;
                            }
                        }
                    } else {
                        // The log upload failed, so the run stops here and only the failure time
                        // is kept.
                        this.FailSyncTime = Calendar.getInstance().getTimeInMillis();
                    }
                } else {
                    // Invalid serial number: both stored execution times are zeroed and both
                    // players are closed; an error while closing is only logged.
                    UmixData.SetLongSharedPrefValue(mContext, UmixData.AdvAdditionalSyncExecutionTimeVar, 0);
                    UmixData.SetLongSharedPrefValue(mContext, UmixData.SyncLastExecutionVar, 0);
                    try {
                        ((BackgroundService) mContext).PlayerManagerZoneA.closePlayer(false);
                        ((BackgroundService) mContext).PlayerManagerZoneB.closePlayer(false);
                    } catch (Exception ex) {
                        UmixData.AppLogEntry(mContext, "DownloadManager - StartDownloadManager", "Error on closing the players");
                    }
                }
                // Reached on every online path after the serial-number branch, including the
                // invalid-serial case.
                ReleaseBufferDMThreads();
            }
            UmixData.AppLogEntry(mContext, "DownloadManager - StartDownloadManager", "End");
            // Clearing this is what ends the wait in StopLastProcess.
            this.ThreadRunning = false;
            this.CurrentDownloadingSong = "";
        }
        this.RightProcessRunning = false;
        this.StopThread = false;
    }

    /**
     * Downloads each MP3 named by today's PlayMp3 entries in the event list with the given suffix,
     * skipping a file whenever CheckAllowDownload refuses, and returns early on a stop request or
     * a lost connection; it does nothing if the list file is missing.
     */
    private void DownloadMessages(String AppendName) {
        String EvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + AppendName;
        if (new File(EvtFilePath).exists()) {
            ArrayList<String> LiveMp3List = GetTodayEventNames(AppendName, UmixData.CommandPlayMp3);
            for (int cx2 = 0; cx2 < LiveMp3List.size(); cx2++) {
                if (this.StopThread) {
                    return;
                }
                if (!UmixData.CheckInternetConnection(mContext)) {
                    return;
                }
                String Mp3Name = LiveMp3List.get(cx2);
                if (UmixData.CheckAllowDownload(mContext)) {
                    DownloadFromEncryptedURL(GetSongURL(Mp3Name), UmixData.Mp3Folder, Mp3Name, false);
                }
            }
            LiveMp3List.clear();
        }
    }

    /**
     * The names that today's entries of a command (PlayMP3 or PlayFromList) give in the event list
     * SerialNumber + AppendName, each once; the list so far when the thread is stopped.
     */
    protected ArrayList<String> GetTodayEventNames(String AppendName, String Command) {
        ArrayList<String> Names = new ArrayList<>();
        String FName = UmixData.SerialNumber + AppendName;
        String[] EvtLines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + "/" + FName);
        if (EvtLines != null) {
            boolean TodayFound = false;
            for (int cx = 0; cx < EvtLines.length; cx++) {
                if (this.StopThread) {
                    return Names;
                }
                if (!UmixData.CheckInternetConnection(mContext)) {
                    return Names;
                }
                String TmpLine = EvtLines[cx];
                // Today's section header is "#" followed by the current date in MM-dd-yyyy form,
                // rebuilt for every line.
                String TodayLine = "#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
                // Once the header has been seen, lines are collected until the next line that
                // starts with "#", which also covers "#End"; the header test comes after this
                // block, so the header line itself does not end the section.
                if (TodayFound) {
                    if (TmpLine.startsWith("#End") || TmpLine.startsWith("#")) {
                        break;
                    } else if (TmpLine.indexOf(Command) > -1) {
                        // PlayMp3 entries yield the quoted MP3 name and other commands the quoted
                        // playlist name; each name is kept once, in first-seen order.
                        String Name = Command.equals(UmixData.CommandPlayMp3) ? GetLineMp3Name(TmpLine) : GetLineM3UName(TmpLine);
                        if (!Names.contains(Name)) {
                            Names.add(Name);
                        }
                    }
                }
                if (TmpLine.equals(TodayLine)) {
                    TodayFound = true;
                }
            }
        }
        return Names;
    }

    /**
     * Sets the start flag of both of the service's buffer download threads, but only when no stop
     * was requested and the connection check passes.
     */
    private void ReleaseBufferDMThreads() {
        if (!this.StopThread && UmixData.CheckInternetConnection(mContext)) {
            ((BackgroundService) mContext).BufferDMThreadA.FlagToStartBufferThread = true;
            ((BackgroundService) mContext).BufferDMThreadB.FlagToStartBufferThread = true;
        }
    }

    /**
     * Downloads the test file with ForceReplace into the temp folder and returns true on success.
     * Otherwise it appends a failure line, waits 301 one-second steps (cx from 0 to 300) while
     * checking for a stop, and calls itself again, so it returns false only on a stop request.
     */
    private boolean TestInternetConnection() {
        Log.d(TAG, "TestInternetConnection");
        int flg = DownloadFromEncryptedURL(UmixData.ServerURL + "/" + this.TestConnectionFName, UmixData.TempFolder, this.TestConnectionFName, true);
        Log.d(TAG, "Downloaded: " + flg);
        if (flg == this.SuccessValue) {
            ManualMakeConnectionMessage("Connection made successfully to " + UmixData.ServerURL + ".", false);
            return true;
        }
        ManualMakeConnectionMessage("Connection FAILED (System automatically retry after five minutes)", true);
        for (int cx = 0; cx <= 300; cx++) {
        	Log.d(TAG, "Counter: " + cx);
            if (this.StopThread) {
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException iex) {
                UmixData.AppLogEntry(mContext, "TestInternetConnection", "Exception:" + iex.getMessage());
            }
        }
        Log.d(TAG, "While loop End");
        return TestInternetConnection();
    }

    /**
     * Uploads the system log and reads the reply by case-insensitive prefix: "success" marks the
     * sync and serial as valid, deletes the uploaded lines and, when LogFileType is "full" or the
     * session flag is set, uploads the app output log; "error: invalid serial number" marks the
     * serial invalid; any other "error:" or "connection error:" fails the sync; any other reply,
     * including "" from a stop, an offline check or an I/O error, returns true and changes no
     * flags.
     */
    private boolean PrepareAndUploadLog(boolean ManualConnection) {
        if (this.StopThread) {
            return false;
        }
        if (!UmixData.CheckInternetConnection(mContext)) {
            return false;
        }
        String RtnMsg = UploadSystemLogs(ManualConnection);
        Log.d("UMix", "UploadSystemLogs-RtnMsg: " + RtnMsg);
        if (RtnMsg.toLowerCase().startsWith("success")) {
            this.SuccessSync = true;
            this.InvalidSerialNumber = false;
            this.InvalidSerialNumberDisplayRedText = false;
            // Recording the first connection means that later instances no longer start with
            // InvalidSerialNumber set.
            AppState.setHasMadeFirstConnection(mContext, true);
            if (ManualConnection) {
                ManualMakeConnectionMessage("System security key validated.", false);
                ManualMakeConnectionMessage("Getting system updates:", true);
                ManualMakeConnectionMessage("Log file uploaded.", false);
            }
            // Deletion comes only after a "success" reply, so lines from a failed upload stay
            // queued for the next attempt.
            ClearSystemLogs();
            if ((!UmixData.LogFileType.equals("") && UmixData.LogFileType.toLowerCase().equals("full")) || UmixData.StartAppoutPutForCurrentSession) {
                String tmpRtnMsg2 = UploadAppOutputLogs(ManualConnection);
                Log.d("UMix", "UploadAppOutputLogs-RtnMsg: " + tmpRtnMsg2);
                // The app output lines are deleted only when their own upload also replied
                // "success"; the method returns true in either case.
                if (tmpRtnMsg2.toLowerCase().startsWith("success")) {
                    ClearAppOutPutLogs();
                    return true;
                }
                return true;
            }
            return true;
        } else if (RtnMsg.toLowerCase().startsWith("error: invalid serial number")) {
            UmixData.AppLogEntry(mContext, "PrepareAndUploadLog", "RtnMsg:" + RtnMsg);
            this.SuccessSync = false;
            this.InvalidSerialNumber = true;
            this.InvalidSerialNumberDisplayRedText = true;
            if (!ManualConnection || !ManualConnection) {
                return false;
            }
            // The case-sensitive "Error:" prefix is removed before the server's text is shown to
            // the user.
            ManualMakeConnectionMessage(RtnMsg.replace("Error:", ""), true);
            return false;
        } else if (RtnMsg.toLowerCase().startsWith("error:") || RtnMsg.toLowerCase().startsWith("connection error:")) {
            this.SuccessSync = false;
            this.InvalidSerialNumber = false;
            this.InvalidSerialNumberDisplayRedText = false;
            if (ManualConnection) {
                ManualMakeConnectionMessage("Upload log file FAILED (Connection broken)", true);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes exactly the text read by PrepareSystemLog to the log's delete action; nothing happens
     * if that text was empty.
     */
    private void ClearSystemLogs() {
        Log.d("UMix", "ClearSystemLogs");
        if (!this.UploadedLogLines.equals("")) {
            WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionDelete, mContext, this.UploadedLogLines, "", "");
        }
    }

    private void ClearAppOutPutLogs() {
        Log.d("UMix", "ClearAppOutPutLogs");
        if (this.UploadedAppoutputLogLines != null && !this.UploadedAppoutputLogLines.equals("")) {
            WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionDelete, mContext, this.UploadedAppoutputLogLines, "");
        }
    }

    /**
     * Builds the upload body: the encrypted header lines, then the stored log lines as read, then
     * the encrypted trailer; the lines read are remembered so that ClearSystemLogs can delete them
     * later.
     */
    private String PrepareSystemLog() {
        this.UploadedLogLines = "";
        StringBuilder rtn = new StringBuilder();
        rtn.append(PreFixLog());
        this.UploadedLogLines = WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, mContext, "", "", "");
        if (!this.UploadedLogLines.equals("")) {
            rtn.append(this.UploadedLogLines);
        }
        rtn.append(SuffixLog());
        return rtn.toString();
    }

    /**
     * Same layout as PrepareSystemLog, but over the app output log, whose read and delete calls
     * take one argument fewer.
     */
    private String PrepareAppOutputLog() {
        this.UploadedAppoutputLogLines = "";
        StringBuilder rtn = new StringBuilder();
        rtn.append(PreFixLog());
        this.UploadedAppoutputLogLines = WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionRead, mContext, "", "");
        if (!this.UploadedAppoutputLogLines.equals("")) {
            rtn.append(this.UploadedAppoutputLogLines);
        }
        rtn.append(SuffixLog());
        return rtn.toString();
    }

    /**
     * Returns "" without reading anything when stopped or offline, which PrepareAndUploadLog
     * treats as neither success nor error.
     */
    private String UploadAppOutputLogs(boolean ManualConnection) {
        if (this.StopThread) {
            return "";
        }
        if (!UmixData.CheckInternetConnection(mContext)) {
            return "";
        }
        return UploadLog(PrepareAppOutputLog(), true);
    }

    /**
     * Uploads the system log, with the helper app's log appended after a newline when that log is
     * non-empty; returns "" when stopped or offline.
     */
    private String UploadSystemLogs(boolean ManualConnection) {
        if (this.StopThread) {
            return "";
        }
        if (!UmixData.CheckInternetConnection(mContext)) {
            return "";
        }
        String contentLines = PrepareSystemLog();
        String HelperLog = UmixData.ReadHelperLog(mContext, UmixData.HELPER_APPLOG_FILENAME);
        Log.d(TAG, "HelperLog:" + HelperLog);
        if (!HelperLog.equals("")) {
            contentLines = contentLines + "\n" + HelperLog;
            // The helper log file is deleted as soon as its text has been appended, before the
            // upload result is known.
            File helperAppLog = new File(UmixData.GetOnlyInternalFilePath(UmixData.LogsFolder), UmixData.HELPER_APPLOG_FILENAME);
            if (helperAppLog.exists()) {
                helperAppLog.delete();
            }
        }
        return UploadLog(contentLines, false);
    }

    /**
     * POSTs the text as the request body and returns the response body with its lines joined
     * without separators, or "" on a stop, when offline, on an encoding failure or on any I/O
     * error.
     */
    private String UploadLog(String AppOutputLogOnly, boolean isAppLog) {
        Log.d(TAG, "UploadLog........................................");
        byte[] bytes = null;
        try {
            // The byte count is only used for Content-Length; writeBytes below writes one byte per
            // char, and the US-ASCII encoding also gives one byte per char, so the two lengths
            // agree.
            bytes = AppOutputLogOnly.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException uex) {
            UmixData.AppLogEntry(mContext, "UploadSystemLogs", "ASCII Exception:" + uex.getMessage());
        }
        String responseData = "";
        if (this.StopThread) {
            return "";
        }
        if (!UmixData.CheckInternetConnection(mContext)) {
            return "";
        }
        if (bytes == null) {
            return responseData;
        }
        // isAppLog selects the app output endpoint with type=enc; otherwise the system log index
        // page is used.
        String urlString = isAppLog ? UmixData.ServerURL.trim() + "postcrpl_logs/post_appoutput_log.aspx?type=enc" : UmixData.ServerURL.trim() + "postcrpl_logs/index.aspx";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", "" + Integer.toString(bytes.length));
            conn.setUseCaches(false);
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.writeBytes(AppOutputLogOnly);
                wr.flush();
            }
            Log.d(TAG, "Response:" + conn.getResponseCode());
            StringBuilder sb = new StringBuilder();
            // HttpURLConnection throws an IOException here for error status codes, which the
            // handler below turns into "".
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    sb.append(line);
                } else {
                    reader.close();
                    responseData = sb.toString();
                    return responseData;
                }
            }
        } catch (ProtocolException pex) {
            Log.d(TAG, "UploadSystemLogs: Error: " + pex.getMessage());
            UmixData.AppLogEntry(mContext, "UploadSystemLogs", "Exception 1:" + pex.getMessage());
            return "";
        } catch (IOException ioex) {
            Log.d(TAG, "UploadSystemLogs: Error: " + ioex.getMessage());
            UmixData.AppLogEntry(mContext, "UploadSystemLogs", "Exception 2:" + ioex.getMessage());
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Five header lines, each encrypted separately with the log key: the serial number, the log
     * type, then the app version, the OS name and the screen resolution, the last three sharing
     * one timestamp; they are joined with newlines and have no trailing newline.
     */
    private String PreFixLog() {
        String PrefixWithTS = WriteLog.getInstance().createTimeStamp();
        String PrefixString = UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, "#PlayerSerialNumber=" + UmixData.GetSerialNumber(mContext));
        String PrefixString2 = "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, "#LogFileType=" + UmixData.LogFileType);
        String PrefixString3 = "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, "#" + PrefixWithTS + "|CRCPlayer Version=" + UmixData.GetAppVersionName(mContext));
        return PrefixString + PrefixString2 + PrefixString3 + ("\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, "#" + PrefixWithTS + "|PC OS Name=" + getAndroidOSName())) + ("\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, "#" + PrefixWithTS + "|Screen Resolution=" + getScreenResolution(mContext)));
    }

    /**
     * One encrypted trailer line with a timestamp, preceded by a newline; the final newline is
     * encrypted together with the text.
     */
    private String SuffixLog() {
        String SuffixString = WriteLog.getInstance().createTimeStamp();
        return "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, SuffixString + "|Player log file successfully prepared" + "\n");
    }

    /**
     * Returns "Android: " plus the release string, then " : NAME : sdk-N" for each
     * Build.VERSION_CODES constant whose value equals SDK_INT, e.g. "Android: 10 : Q : sdk-29" on
     * API 29.
     */
    private String getAndroidOSName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Android: ").append(Build.VERSION.RELEASE);
        Field[] fields = Build.VERSION_CODES.class.getFields();
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            Field field = fields[i];
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The fields are static, so the object argument is ignored; a field that cannot be
                // read keeps -1 and never matches.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                UmixData.AppLogEntry(mContext, "getAndroidOSName", "Exception 1:" + e.getMessage());
            } catch (IllegalAccessException ex1) {
                UmixData.AppLogEntry(mContext, "getAndroidOSName", "Exception 2:" + ex1.getMessage());
            } catch (NullPointerException ex2) {
                UmixData.AppLogEntry(mContext, "getAndroidOSName", "Exception 3:" + ex2.getMessage());
            }
            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ");
                builder.append("sdk-").append(fieldValue);
            }
        }
        return builder.toString();
    }

    /**
     * Reads the default display's metrics through the "window" system service and formats them as
     * width "X" height, e.g. "1920X1080".
     */
    private String getScreenResolution(Context context) {
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels + "X" + outMetrics.heightPixels;
    }

    /**
     * Headings start a new line, without a leading newline when the message is still empty, and
     * other lines go on a new line indented by a tab: heading "A" then item "B" gives "A\n\tB".
     */
    private void ManualMakeConnectionMessage(String Message, boolean isHeading) {
        UmixData.UpdateMessage += (isHeading ? !UmixData.UpdateMessage.equals("") ? "\n" : "" : "\n\t") + Message;
    }

    /**
     * Recursively copies a tree, creating each directory with mkdir as it is reached and copying
     * only files that are missing at the destination, so a repeated run resumes a partial move; an
     * I/O error is logged and the copy moves on to the next entry.
     */
    private void CopyUMixMediaDirectory(File FromSrc, File ToDest) {
        if (!this.StopThread) {
            if (FromSrc.isDirectory()) {
                if (!ToDest.exists()) {
                    ToDest.mkdir();
                }
                String[] ChildrenArr = FromSrc.list();
                for (int cxc = 0; cxc < ChildrenArr.length; cxc++) {
                    if (this.StopThread) {
                        return;
                    }
                    CopyUMixMediaDirectory(new File(FromSrc, ChildrenArr[cxc]), new File(ToDest, ChildrenArr[cxc]));
                }
            } else if (!ToDest.exists()) {
                try (InputStream in = new FileInputStream(FromSrc); OutputStream out = new FileOutputStream(ToDest)) {
                    byte[] buf = new byte[1024];
                    while (true) {
                        int length = in.read(buf);
                        if (length <= 0) {
                            break;
                        } else if (this.StopThread) {
                            // a partial copy would pass for the whole file on the next move, which then deletes the source
                            ToDest.delete();
                            return;
                        } else {
                            out.write(buf, 0, length);
                        }
                    }
                } catch (IOException iex) {
                    UmixData.AppLogEntry(mContext, "CopyUMixMediaDirectory", "Error: " + iex.getMessage());
                }
            }
        }
    }

    /**
     * Recursively deletes a tree, children before parents; when a stop is requested it returns
     * with the remaining entries still in place.
     */
    private void DeleteOldUMixMediaDirectory(File ParentDir) {
        if (!this.StopThread) {
            if (ParentDir.isDirectory()) {
                for (String children : ParentDir.list()) {
                    if (this.StopThread) {
                        return;
                    }
                    DeleteOldUMixMediaDirectory(new File(ParentDir, children));
                }
            } else if (ParentDir.exists()) {
                ParentDir.delete();
            }
            ParentDir.delete();
        }
    }

    /**
     * Downloads the system files in order: the param file once, then the storage-location move,
     * then event lists A and B, the download list, and the V event and download lists. Each of the
     * last five is retried once a second while the result is FailedValue and ends on success,
     * not-needed or interrupted. Only a param failure clears SuccessSync, and the user messages
     * are written only for manual runs.
     */
    private void DownloadAllSystemFiles(boolean ManualConnection) {
        if (!this.StopThread) {
            int downloadA;
            int downloadB;
            int downloadParam = DownloadSystemFiles(".param", "Sysparam", false);
            if (downloadParam != this.SuccessValue && downloadParam != this.NoNeedDownload) {
                this.SuccessSync = false;
                if (ManualConnection) {
                    ManualMakeConnectionMessage("Update param file FAILED.", false);
                }
            } else if (ManualConnection) {
                if (downloadParam == this.SuccessValue) {
                    ManualMakeConnectionMessage("Param file updated.", false);
                } else if (downloadParam == this.NoNeedDownload) {
                    ManualMakeConnectionMessage("Param file not newer.", false);
                }
            }
            // Runs between the param download and the event-list downloads, so the files below go
            // into whichever location the move leaves in use.
            CheckNeedtoMoveScripts();
            do {
                if (this.StopThread) {
                    return;
                }
                downloadA = DownloadSystemFiles(this.AEvtExtension, "EventListA", false);
                if (downloadA == this.SuccessValue) {
                    this.UpdatedEvtAFileFlag = true;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                    UmixData.AppLogEntry(mContext, "DownloadSystemFiles: EventListA", "Exception:" + iex.getMessage());
                }
            } while ( downloadA == this.FailedValue);
            Log.d(TAG, "DownloadSystemFiles: StopThread=" + this.StopThread);
            do {
                if (this.StopThread) {
                    return;
                }
                downloadB = DownloadSystemFiles(this.BEvtExtension, "EventListB", false);
                if (downloadB == this.SuccessValue) {
                    this.UpdatedEvtBFileFlag = true;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                    UmixData.AppLogEntry(mContext, "DownloadSystemFiles: EventListB", "Exception:" + iex.getMessage());
                }
            } while (downloadB == this.FailedValue);
            // The event lists count as updated when either list was replaced, and as failed only
            // when neither list ended as success or not-needed.
            if (downloadA == this.SuccessValue || downloadA == this.NoNeedDownload || downloadB == this.SuccessValue || downloadB == this.NoNeedDownload) {
                if (ManualConnection) {
                    if (downloadA == this.SuccessValue || downloadB == this.SuccessValue) {
                        ManualMakeConnectionMessage("Event lists updated", false);
                    } else {
                        ManualMakeConnectionMessage("Event lists not newer.", false);
                    }
                }
            } else if (ManualConnection) {
                ManualMakeConnectionMessage("Update event lists FAILED.", false);
            }
            do {
                if (this.StopThread) {
                    return;
                }
                downloadA = DownloadSystemFiles(".dnld", "Downloadlist", false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                    UmixData.AppLogEntry(mContext, "DownloadSystemFiles: dnld", "Exception:" + iex.getMessage());
                }
            } while (downloadA == this.FailedValue);
            if (downloadA == this.SuccessValue || downloadA == this.NoNeedDownload) {
                if (ManualConnection) {
                    if (downloadA == this.SuccessValue) {
                        ManualMakeConnectionMessage("Download lists updated.", false);
                    } else if (downloadA == this.NoNeedDownload) {
                        ManualMakeConnectionMessage("Download lists not newer.", false);
                    }
                }
            } else if (ManualConnection) {
                ManualMakeConnectionMessage("Update download list FAILED", false);
            }
            do {
                if (this.StopThread) {
                    return;
                }
                downloadA = DownloadSystemFiles(".vevt", "EventListV", false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                    UmixData.AppLogEntry(mContext, "DownloadSystemFiles: vevt", "Exception:" + iex.getMessage());
                }
            } while (downloadA == this.FailedValue);
            do {
                if (this.StopThread) {
                    return;
                }
                downloadA = DownloadSystemFiles(".vdnld", "DownloadlistV", false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                    UmixData.AppLogEntry(mContext, "DownloadSystemFiles: vdnld", "Exception:" + iex.getMessage());
                }
            } while (downloadA == this.FailedValue);
        }
    }

    /**
     * When the saved storage-location preference differs from the current AndroidStorageLocation,
     * moves the media folder between primary external storage and the detected external path: a
     * saved value of -1 or 0 copies primary to external, and a saved 1 copies external back to
     * primary. The direction depends only on the saved value, and each copy is followed by
     * deleting the source.
     */
    private void CheckNeedtoMoveScripts() {
        File fromDir;
        File toDir;
        if (!this.StopThread) {
            int SavedAndroidStorageLocation = UmixData.GetIntegerSharedPrefValue(mContext, UmixData.PREF_AndroidStorageLocation, -1);
            Log.d(TAG, "SavedAndroidStorageLocationValue: " + SavedAndroidStorageLocation);
            Log.d(TAG, "UmixData.AndroidStorageLocation: " + UmixData.AndroidStorageLocation);
            if (SavedAndroidStorageLocation != UmixData.AndroidStorageLocation) {
                fromDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UmixData.UMixMediaFolderName + "/");
                String ExternalPath = UmixData.GetStringSharedPrefValue(mContext, UmixData.PREF_ExternalPathValueStr, "");
                // 1 = external storage
                if (UmixData.AndroidStorageLocation == 1) {
                    ExternalPath = UmixData.GetStringSharedPrefValue(mContext, UmixData.PREF_ExternalPathValueStr, "");
                    Log.d(TAG, "ExternalPath: " + ExternalPath);
                    if (ExternalPath.equals("")) {
                        // Detects the external path once and stores it, so later runs reuse the
                        // stored value.
                        String DetectedPath = UmixData.getExternalStorage(mContext);
                        Log.d(TAG, "ExternalPath: " + DetectedPath);
                        if (!(DetectedPath == null || DetectedPath.equals(""))) {
                            UmixData.SetStringSharedPrefValue(mContext, UmixData.PREF_ExternalPathValueStr, DetectedPath);
                            ExternalPath = DetectedPath;
                        }
                    }
                }
                if (this.StopThread) {
                    return;
                }
                Log.d(TAG, "SavedAndroidStorageLocationValue: " + fromDir.getAbsolutePath());
                Log.d(TAG, "UmixData.AndroidStorageLocation: " + ExternalPath);
                // With no external path known, nothing is moved, but the preference below is still
                // updated.
                if (!ExternalPath.equals("")) {
                    toDir = new File(ExternalPath + "/" + UmixData.UMixMediaFolderName + "/");
                    if (SavedAndroidStorageLocation == 0 || SavedAndroidStorageLocation == -1) {
                        if (fromDir.exists()) {
                            CopyUMixMediaDirectory(fromDir, toDir);
                            DeleteOldUMixMediaDirectory(fromDir);
                        }
                    } else if (SavedAndroidStorageLocation == 1 && toDir.exists()) {
                        CopyUMixMediaDirectory(toDir, fromDir);
                        DeleteOldUMixMediaDirectory(toDir);
                    }
                }
                // The new location is saved only if no stop occurred, so an interrupted move is
                // repeated on the next run.
                if (!this.StopThread) {
                    UmixData.SetIntegerSharedPrefValue(mContext, UmixData.PREF_AndroidStorageLocation, UmixData.AndroidStorageLocation);
                }
            }
        }
    }

    /**
     * Downloads the file named serial number plus extension into the download folder. When the
     * param file was replaced, every line of it is parsed again and an install entry is logged.
     * When an event list was replaced, RefreshDatabase is set and the cached message list and fill
     * date of that list's player zone are cleared.
     */
    private int DownloadSystemFiles(String DownloadExtension, String Description, boolean forceReplace) {
        if (!UmixData.CheckInternetConnection(mContext)) {
            return this.IntruptedValue;
        }
        if (this.StopThread) {
            return this.IntruptedValue;
        }
        String FileName = UmixData.SerialNumber + DownloadExtension;
        Log.d(TAG, "DownloadSystemFiles: " + FileName);
        int flg = DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(DownloadExtension, UmixData.SerialNumber), UmixData.DownloadFolder, FileName, forceReplace);
        if (flg == this.SuccessValue && DownloadExtension.equals(".param")) {
            String fParam = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder);
            // The same fallback as in DownloadFromEncryptedURL: a param file is saved under
            // GetOnlyInternalFilePath when the internal download folder does not exist.
            if (!new File(fParam).exists()) {
                fParam = UmixData.GetOnlyInternalFilePath(UmixData.DownloadFolder);
            }
            String[] AllLines = UmixMediaCryptography.ReadAllLines(fParam + FileName);
            if (AllLines != null) {
                for (int cx = 0; cx < AllLines.length; cx++) {
                    UmixData.ParseParameterFiles(mContext, AllLines[cx], false);
                }
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", "SUCCESS:" + FileName + " File Installation");
            }
        }
        if (flg == this.SuccessValue && (DownloadExtension.equals(this.AEvtExtension) || DownloadExtension.equals(this.BEvtExtension))) {
            try {
                this.RefreshDatabase = true;
                if (DownloadExtension.equals(this.AEvtExtension)) {
                    if (((BackgroundService) mContext).PlayerManagerZoneA.ObjMsgList != null) {
                        ((BackgroundService) mContext).PlayerManagerZoneA.ObjMsgList.clear();
                        ((BackgroundService) mContext).PlayerManagerZoneA.MessageFilledDate = "";
                    }
                } else if (DownloadExtension.equals(this.BEvtExtension) && ((BackgroundService) mContext).PlayerManagerZoneB.ObjMsgList != null) {
                    ((BackgroundService) mContext).PlayerManagerZoneB.ObjMsgList.clear();
                    ((BackgroundService) mContext).PlayerManagerZoneB.MessageFilledDate = "";
                }
            } catch (Exception ex) {
                UmixData.AppLogEntry(mContext, "DownloadSystemFiles", "Exception:" + ex.getMessage());
            }
        }
        return flg;
    }

    /**
     * Fetches album art only when ShowAlbumArt is "1" and the MP3 was downloaded or already
     * current. The S3U entry names the image, and the image is fetched only when
     * CheckToDownloadFile allows it. The song's thumbnail is recorded only when that fetch returns
     * SuccessValue, not when the image was already current.
     */
    protected void DownloadAlbumArt(int Downloaded, String cPlaylist, String cMp3FileName, String s3uContents) {
        if (UmixData.ShowAlbumArt.equals("1") && (Downloaded == this.SuccessValue || Downloaded == this.NoNeedDownload)) {
            S3UInfo tmpS3UInfo = UmixData.getS3Uinfo(mContext, cPlaylist, cMp3FileName, s3uContents);
            // The image URL uses the name up to its first dot, e.g. "cover.v2.jpg" gives
            // "Songs_Images\cover".
            if (tmpS3UInfo != null && tmpS3UInfo.AlbumArt != null && !tmpS3UInfo.AlbumArt.equals("") && UmixData.CheckToDownloadFile(mContext, tmpS3UInfo.AlbumArt) && DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(".jpg", "Songs_Images\\" + tmpS3UInfo.AlbumArt.split("\\.")[0]), UmixData.Mp3Folder, tmpS3UInfo.AlbumArt, false) == this.SuccessValue) {
                SongAttributes objSongAttr = new SongAttributes();
                objSongAttr.SongName = cMp3FileName;
                objSongAttr.ThumbnailName = tmpS3UInfo.AlbumArt;
                this.dbHelper.SongAttributes_InsertUpdate(objSongAttr);
            }
        }
    }

    /**
     * Builds the song URL from the name up to its first dot: names starting with "Msg_" come from
     * "Master" and all others from "EMaster", e.g. "Msg_Open.mp3" gives "Master\Msg_Open".
     */
    protected String GetSongURL(String Mp3FileName) {
        String FolderPrefix = "E";
        if (Mp3FileName.startsWith("Msg_")) {
            FolderPrefix = "";
        }
        return UmixMediaCryptography.GenerateHardURL(".mp3", FolderPrefix + "Master" + "\\" + Mp3FileName.split("\\.")[0]);
    }

    /**
     * Only names that contain ".m3u" are handled; every ".m3u" is stripped, then both the .m3u and
     * the .s3u file of that name are fetched.
     */
    private void DownloadM3UFile(boolean isManual, String cPlaylist) {
        if (!this.StopThread) {
            if (!UmixData.CheckInternetConnection(mContext)) {
                return;
            }
            if (cPlaylist.lastIndexOf(".m3u") > -1) {
                String cPlaylistWithoutExtension = cPlaylist.replace(".m3u", "");
                DownloadM3US3U(".m3u", cPlaylistWithoutExtension);
                DownloadM3US3U(".s3u", cPlaylistWithoutExtension);
            }
        }
    }

    /**
     * When a buffer thread is downloading the same file (DownloadInProcess), it waits five seconds
     * and tries again by recursion, until another result comes back or a stop or offline check
     * fails.
     */
    private void DownloadM3US3U(String Extension, String PlaylistNameWithoutExtension) {
        String cFName;
        Log.d(TAG, "DownloadM3US3U: " + Extension + "(" + PlaylistNameWithoutExtension + ")");
        if (!this.StopThread && UmixData.CheckInternetConnection(mContext) && DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(Extension, PlaylistNameWithoutExtension), UmixData.PlayListFolder, (cFName = PlaylistNameWithoutExtension + Extension), false) == this.DownloadInProcess) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException iex) {
                UmixData.AppLogEntry(mContext, "DownloadM3US3U", "Exception:" + iex.getMessage());
            }
            Log.d(TAG, "Downloading " + cFName + " on another DOWNLOAD MANAGER");
            DownloadM3US3U(Extension, PlaylistNameWithoutExtension);
        }
    }

    /**
     * Collects the playlist names from the PlayFromList lines of event list A, and from the
     * PlayFromList or PlayMp3 lines of event list B, and hands each name once to DownloadM3UFile;
     * names taken from PlayMp3 are passed on too, and DownloadM3UFile ignores any name without
     * ".m3u".
     */
    private void DownloadAllM3U(boolean isManual) {
        String PlayListList;
        Log.d(TAG, "DownloadAllM3U Start");
        if (this.StopThread || !UmixData.CheckInternetConnection(mContext)) {
            return;
        }
        String FName = UmixData.SerialNumber + this.AEvtExtension;
        String EvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + FName;
        if (new File(EvtFilePath).exists()) {
            String PlayListList2 = "";
            String[] EvtLines1 = UmixMediaCryptography.ReadAllLines(EvtFilePath);
            if (EvtLines1 != null) {
                // The install entry is written only when this instance downloaded the list and the
                // list has lines.
                if (this.UpdatedEvtAFileFlag && EvtLines1.length > 0) {
                    WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", "SUCCESS:" + FName + " File Installation");
                }
                for (int ca = 0; ca < EvtLines1.length; ca++) {
                    if (this.StopThread) {
                        return;
                    }
                    if (!UmixData.CheckInternetConnection(mContext)) {
                        return;
                    }
                    String TmpLine = EvtLines1[ca];
                    if (TmpLine.indexOf(UmixData.CommandPlayFromList) > -1) {
                        String PlayListName = "";
                        if (TmpLine.indexOf(UmixData.CommandPlayFromList) > -1) {
                            PlayListName = GetLineM3UName(TmpLine);
                        }
                        // Names seen so far are kept as ",a.m3u,b.m3u," with a leading comma, so
                        // ",name," matches only whole names.
                        if (PlayListList2.indexOf("," + PlayListName + ",") < 0) {
                            PlayListList2 = PlayListList2.equals("") ? "," : PlayListList2;
                            PlayListList2 = PlayListList2 + PlayListName + ",";
                            DownloadM3UFile(isManual, PlayListName);
                        }
                    }
                }
            }
            // List B continues the same string, so a playlist already fetched for list A is not
            // fetched again.
            PlayListList = PlayListList2;
        } else {
            PlayListList = "";
        }
        String FName2 = UmixData.SerialNumber + this.BEvtExtension;
        String EvtFilePath2 = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + FName2;
        if (new File(EvtFilePath2).exists()) {
            String[] EvtLines2 = UmixMediaCryptography.ReadAllLines(EvtFilePath2);
            if (EvtLines2 != null) {
                if (this.UpdatedEvtBFileFlag && EvtLines2.length > 0) {
                    WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", "SUCCESS:" + FName2 + " File Installation");
                }
                for (int cb = 0; cb < EvtLines2.length; cb++) {
                    if (this.StopThread) {
                        return;
                    }
                    if (!UmixData.CheckInternetConnection(mContext)) {
                        return;
                    }
                    String TmpLine2 = EvtLines2[cb];
                    if (TmpLine2.indexOf(UmixData.CommandPlayFromList) > -1 || TmpLine2.indexOf(UmixData.CommandPlayMp3) > -1) {
                        String PlayListName2 = "";
                        if (TmpLine2.indexOf(UmixData.CommandPlayFromList) > -1) {
                            PlayListName2 = GetLineM3UName(TmpLine2);
                        } else if (TmpLine2.indexOf(UmixData.CommandPlayMp3) > -1) {
                            PlayListName2 = GetLineMp3Name(TmpLine2);
                        }
                        if (PlayListList.indexOf("," + PlayListName2 + ",") < 0) {
                            PlayListList = PlayListList.equals("") ? "," : PlayListList;
                            PlayListList = PlayListList + PlayListName2 + ",";
                            DownloadM3UFile(isManual, PlayListName2);
                        }
                    }
                }
            }
        }
        Log.d(TAG, "DownloadAllM3U End");
    }

    /**
     * Returns the text between the first and last double quote, e.g. PlayMp3 "a.mp3" gives a.mp3;
     * the line must contain at least two quotes.
     */
    private String GetLineMp3Name(String TmpLine) {
        return TmpLine.substring(TmpLine.indexOf("\"") + 1, TmpLine.lastIndexOf("\""));
    }

    /**
     * Cuts the line just after its last m3u" and takes the text between the first and last quote
     * of that part, e.g. PlayFromList "Jazz.m3u" 5 gives Jazz.m3u.
     */
    private String GetLineM3UName(String TmpLine) {
        String PlayListName = TmpLine.substring(0, TmpLine.lastIndexOf("m3u\"") + 4);
        return PlayListName.substring(PlayListName.indexOf("\"") + 1, PlayListName.lastIndexOf("\""));
    }

    /**
     * Reads the FailoverPlaylist parameter, and returns null when it is empty, when stopped or
     * when offline. If a different failover name was stored earlier, its files are removed first.
     * The new name is then stored and the .m3u and .s3u are downloaded. The returned File points
     * at the local .m3u whether or not its download succeeded.
     */
    private File DownloadFailOverPlayList() {
        if (this.StopThread) {
            return null;
        }
        File FailOverPlayList = null;
        if (!UmixData.CheckInternetConnection(mContext)) {
            return null;
        }
        this.FailoverPlaylistName = UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");
        if (!this.FailoverPlaylistName.equals("")) {
            // ".m3u" is removed and then added back, so "X" and "X.m3u" both give X.m3u.
            String FailoverPlaylistWithoutExtension = this.FailoverPlaylistName.replace(".m3u", "");
            String FailoverPlaylistM3uName = FailoverPlaylistWithoutExtension + ".m3u";
            FailOverPlayList = new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + FailoverPlaylistM3uName);
            String FailoverPlaylistNameCurrent = UmixData.GetStringSharedPrefValue(mContext, this.PREF_FailOverPlaylist, "");
            Log.d(TAG, FailoverPlaylistNameCurrent + " = " + this.FailoverPlaylistName);
            if (!(FailoverPlaylistNameCurrent.equals("") || FailoverPlaylistNameCurrent.equals(this.FailoverPlaylistName))) {
                DeleteOldFailOverPlaylist(FailoverPlaylistNameCurrent);
            }
            UmixData.SetStringSharedPrefValue(mContext, this.PREF_FailOverPlaylist, this.FailoverPlaylistName);
            if (!UmixData.CheckInternetConnection(mContext)) {
                return null;
            }
            DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(".m3u", FailoverPlaylistWithoutExtension), UmixData.PlayListFolder, FailoverPlaylistM3uName, false);
            String FailoverPlaylistS3uName = FailoverPlaylistWithoutExtension + ".s3u";
            File FailoverS3UFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + FailoverPlaylistS3uName);
            if (UmixData.CheckInternetConnection(mContext)) {
                DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(".s3u", FailoverPlaylistWithoutExtension), UmixData.PlayListFolder, FailoverPlaylistS3uName, false);
            } else {
                return null;
            }
        }
        return FailOverPlayList;
    }

    /**
     * Deletes the old failover playlist's MP3s that no playlist in either event list still uses,
     * along with their album art found through the old .s3u. It then deletes the old .m3u and .s3u
     * files and every FailOverInfo row. An early return leaves those playlist files and rows where
     * they are.
     */
    private void DeleteOldFailOverPlaylist(String OldPlaylistName) {
        Log.d(TAG, "CRCDownloadManager: Delete FailOverPlayList:" + OldPlaylistName);
        File OldFailOverPlaylistFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder), OldPlaylistName);
        // The old .s3u text is read before anything is deleted, so the album art of each removed
        // MP3 can still be looked up.
        String OldFailOverPlaylistS3UFileStr = UmixMediaCryptography.ReadAllText(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + OldFailOverPlaylistFile.getName().replace(".m3u", ".s3u"));
        Log.d(TAG, "OldFailOverPlaylistFile.exists():" + OldFailOverPlaylistFile.exists());
        if (OldFailOverPlaylistFile.exists()) {
            String[] m3uLines = UmixMediaCryptography.ReadAllLines(OldFailOverPlaylistFile.getAbsolutePath());
            if (m3uLines != null) {
                ArrayList<String> MP3List = ParseEvtAndFillMp3s(OldPlaylistName);
                // null when stopped, offline, or when an event list still plays the old playlist: its files stay
                if (MP3List == null) {
                    return;
                }
                for (int cm3u = 0; cm3u < m3uLines.length; cm3u++) {
                    if (this.StopThread) {
                        return;
                    }
                    if (!UmixData.CheckInternetConnection(mContext)) {
                        return;
                    }
                    // Trailing whitespace such as a carriage return is trimmed before the .mp3
                    // test and the name comparison.
                    String TmpM3ULine = m3uLines[cm3u].replaceFirst("\\s+$", "");
                    if (!TmpM3ULine.startsWith("#") && !TmpM3ULine.equals("") && TmpM3ULine.endsWith(".mp3")) {
                        String Mp3FileName = TmpM3ULine;
                        if (!CheckExistInList(Mp3FileName, MP3List)) {
                            File Mp3FileToDelete = new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + Mp3FileName);
                            if (Mp3FileToDelete.exists()) {
                                boolean result = Mp3FileToDelete.delete();
                                Log.d(TAG, Mp3FileName + " deleted (" + result + ")...!!");
                                S3UInfo tmpS3UInfo = UmixData.getS3Uinfo(mContext, OldFailOverPlaylistFile.getName(), Mp3FileName, OldFailOverPlaylistS3UFileStr);
                                if (!(tmpS3UInfo == null || tmpS3UInfo.AlbumArt == null || tmpS3UInfo.AlbumArt.equals(""))) {
                                    File AlbumArtFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + tmpS3UInfo.AlbumArt);
                                    if (AlbumArtFile.exists()) {
                                        boolean AlbumResult = AlbumArtFile.delete();
                                        Log.d(TAG, tmpS3UInfo.AlbumArt + " deleted (" + AlbumResult + ")...!!");
                                    }
                                }
                            }
                        }
                    }
                }
                if (MP3List != null) {
                    MP3List.clear();
                }
            }
        }
        boolean result2 = OldFailOverPlaylistFile.delete();
        Log.d(TAG, OldPlaylistName + " deleted (" + result2 + ")...!!");
        File OldFailOverPlaylistS3UFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder), OldPlaylistName.replace(".m3u", ".s3u"));
        if (OldFailOverPlaylistS3UFile.exists()) {
            boolean result3 = OldFailOverPlaylistS3UFile.delete();
            Log.d(TAG, OldPlaylistName.replace(".m3u", ".s3u") + " deleted (" + result3 + ")...!!");
        }
        this.dbHelper.FailOverInfo_DeleteAll();
    }

    /**
     * Returns the MP3 names used by the playlists of event list A followed by those of list B,
     * duplicates included, or null when stopped, offline, or when either list still plays the
     * given playlist.
     */
    private ArrayList<String> ParseEvtAndFillMp3s(String cFailoverPlaylistName) {
        Log.d(TAG, "ParseEvtAndFillMp3s Start");
        ArrayList<String> LiveMp3List = new ArrayList<>();
        if (this.StopThread) {
            return null;
        }
        if (!UmixData.CheckInternetConnection(mContext)) {
            return null;
        }
        ArrayList<String> MP3List = ParseFullEVTAndGetAllMP3(this.AEvtExtension, cFailoverPlaylistName);
        if (MP3List == null) {
            return null;
        }
        LiveMp3List.addAll(MP3List);
        Log.d(TAG, "LiveMp3List Size1:" + LiveMp3List.size());
        ArrayList<String> MP3List2 = ParseFullEVTAndGetAllMP3(this.BEvtExtension, cFailoverPlaylistName);
        if (MP3List2 == null) {
            return null;
        }
        LiveMp3List.addAll(MP3List2);
        Log.d(TAG, "LiveMp3List Size2:" + LiveMp3List.size());
        return LiveMp3List;
    }

    /**
     * For each distinct playlist named on a PlayFromList line, reads the local playlist file and
     * collects its .mp3 lines. It returns an empty list when the event file is missing, and null
     * when stopped, offline, or when a line names cFailoverPlaylistName exactly as a string.
     */
    private ArrayList<String> ParseFullEVTAndGetAllMP3(String Extension, String cFailoverPlaylistName) {
        ArrayList<String> Mp3List = new ArrayList<>();
        ArrayList<String> PlayListList = new ArrayList<>();
        String FName = UmixData.SerialNumber + Extension;
        String EvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + FName;
        if (new File(EvtFilePath).exists()) {
            String[] AllLines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + "/" + FName);
            if (AllLines != null) {
                for (int cx = 0; cx < AllLines.length; cx++) {
                    if (this.StopThread) {
                        return null;
                    }
                    if (!UmixData.CheckInternetConnection(mContext)) {
                        return null;
                    }
                    String TmpLine = AllLines[cx];
                    if (TmpLine.indexOf("PlayFromList") > -1) {
                        String cPlaylist = GetLineM3UName(TmpLine);
                        if (cFailoverPlaylistName.equals(cPlaylist)) {
                            return null;
                        }
                        if (!CheckExistInList(cPlaylist, PlayListList)) {
                            Log.d(TAG, "ParseFullEVTAndGetAllMP3 PlayList:" + cPlaylist);
                            PlayListList.add(cPlaylist);
                            String[] cM3ULines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + cPlaylist);
                            if (cM3ULines != null) {
                                for (int cx2 = 0; cx2 < cM3ULines.length; cx2++) {
                                    if (this.StopThread) {
                                        return null;
                                    }
                                    if (!UmixData.CheckInternetConnection(mContext)) {
                                        return null;
                                    }
                                    String m3uLine = cM3ULines[cx2].replaceFirst("\\s+$", "");
                                    if (!m3uLine.startsWith("#") && !m3uLine.equals("") && m3uLine.endsWith(".mp3")) {
                                        Mp3List.add(m3uLine);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return Mp3List;
    }

    /**
     * Exact-match linear search; a null list gives false.
     */
    private boolean CheckExistInList(String cPlaylist, ArrayList<String> AddressList) {
        if (AddressList == null) {
            return false;
        }
        for (int cx = 0; cx < AddressList.size(); cx++) {
            if (AddressList.get(cx).equals(cPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the failover .m3u and handles each .mp3 line: it downloads the file when
     * CheckToDownloadFile allows it, records a FailOverInfo row after a successful download, then
     * fetches album art. Each handled line uses up one unit of both counters, whatever its result.
     * With FailOverCache 3, processing stops after the third MP3 line; when CheckAllowDownload
     * refuses, at most 10 lines are handled.
     */
    private void DownloadFailOverMp3s(File FailOverPlayList, boolean isManual) {
        int CacheValue = UmixData.FailOverCache;
        UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder);
        Log.d(TAG, "CRCDownloadManager: DownloadFailOverMp3s");
        if (!this.StopThread) {
            if (UmixData.CheckInternetConnection(mContext)) {
                String OldFailOverPlaylistS3UFileStr = UmixMediaCryptography.ReadAllText(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + FailOverPlayList.getName().replace(".m3u", ".s3u"));
                if (FailOverPlayList != null && FailOverPlayList.exists()) {
                    String[] m3uLines = UmixMediaCryptography.ReadAllLines(FailOverPlayList.getAbsolutePath());
                    if (m3uLines != null) {
                        int SongAttemptCount = 10;
                        if (isManual) {
                            this.WriteMp3DownloadStartMsg = false;
                            ManualMakeConnectionMessage("Mp3s are being downloaded (failover).", false);
                        }
                        // The loop continues while downloads are allowed or attempts remain, so
                        // even a refused run still tries up to 10 MP3 lines.
                        for (int cm3u = 0; cm3u < m3uLines.length && (UmixData.CheckAllowDownload(mContext) || SongAttemptCount > 0); cm3u++) {
                            if (this.StopThread) {
                                return;
                            }
                            if (!UmixData.CheckInternetConnection(mContext)) {
                                return;
                            }
                            // Checked before each line, so a cache size of 0 fetches nothing, and
                            // a negative size never counts down to 0.
                            if (CacheValue == 0) {
                                return;
                            }
                            String TmpM3ULine = m3uLines[cm3u].replaceFirst("\\s+$", "");
                            if (!TmpM3ULine.startsWith("#") && !TmpM3ULine.equals("") && TmpM3ULine.endsWith(".mp3")) {
                                String mp3File = TmpM3ULine;
                                String URLToLoad = GetSongURL(mp3File);
                                int DownloadedStatus = this.NoNeedDownload;
                                if (UmixData.CheckToDownloadFile(mContext, mp3File)) {
                                    Log.d(TAG, "DownloadFailOverMp3s: downloading mp3");
                                    DownloadedStatus = DownloadFromEncryptedURL(URLToLoad, UmixData.Mp3Folder, mp3File, false);
                                    if (DownloadedStatus == this.SuccessValue) {
                                        this.dbHelper.FailOverInfo_InsertUpdate(mp3File, false);
                                    }
                                }
                                CacheValue--;
                                SongAttemptCount--;
                                DownloadAlbumArt(DownloadedStatus, FailOverPlayList.getName(), mp3File, OldFailOverPlaylistS3UFileStr);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared download routine that returns one of the status codes. It returns DownloadInProcess
     * when either buffer download thread reports the same file name. It streams into "temp" plus
     * the name in the temp folder and then renames that file onto the target, so an interrupted
     * stream never replaces the target.
     */
    public int DownloadFromEncryptedURL(String urlString, String Foldername, String FName, boolean ForceReplace) {
        boolean NeedDownload;
        if (this.StopThread) {
            return this.IntruptedValue;
        }
        if (!UmixData.CheckInternetConnection(mContext)) {
            return this.IntruptedValue;
        }
        String fLower = FName.toLowerCase();
        String tmpCurrentPlayerA = ((BackgroundService) mContext).BufferDMThreadA.CurrentDownloadingSong;
        String tmpCurrentPlayerB = ((BackgroundService) mContext).BufferDMThreadB.CurrentDownloadingSong;
        if ((tmpCurrentPlayerA.equals("") || !tmpCurrentPlayerA.equals(FName)) && (tmpCurrentPlayerB.equals("") || !tmpCurrentPlayerB.equals(FName))) {
            String DownloadFName = "temp" + FName;
            String saveFolder = UmixData.GetInternalFilesPath(mContext, Foldername);
            File DownloadedFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.TempFolder) + DownloadFName);
            // Param files fall back to GetOnlyInternalFilePath, for both the target and the temp
            // file, when the internal target folder does not exist.
            if (!new File(saveFolder).exists() && fLower.lastIndexOf(".param") > -1) {
                saveFolder = UmixData.GetOnlyInternalFilePath(Foldername);
                DownloadedFile = new File(UmixData.GetOnlyInternalFilePath(UmixData.TempFolder) + DownloadFName);
            }
            File newFile = new File(saveFolder + FName);
            // A temp file left by an earlier interrupted attempt is removed before the new stream
            // starts.
            if (DownloadedFile.exists()) {
                DownloadedFile.delete();
            }
            
            HttpURLConnection urlConnection = null; 
            InputStream inputStream = null;           
            OutputStream fileOutputStream = null;  
            
            try {
                urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                if (!FName.equals(this.TestConnectionFName)) {
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                }
                urlConnection.connect();
                // Any status other than 200 gives FailedValue, the result that the retry loops in
                // DownloadAllSystemFiles repeat on.
                if (urlConnection.getResponseCode() != 200) {
                    ClearConnectionObjects(urlConnection, null, null);
                    Log.d(TAG, "DownloadFromEncryptedURL: download failed");
                    return this.FailedValue;
                }
                String LastModifiedDate = urlConnection.getHeaderField("Last-Modified");
                if (LastModifiedDate != null && !LastModifiedDate.equals("")) {
                    // With a Last-Modified header and an existing local file, the download is
                    // needed only when the server time is later than the file's modification time.
                    if (newFile.exists()) {
                        long PlayTimeStamp = newFile.lastModified();
                        long FileTimeStamp = 0;
                        String lModD = "";
                        SimpleDateFormat fDate = new SimpleDateFormat("M/d/yyyy h:m:s a");
                        try {
                            // The RFC 1123 header is parsed without its zone, so the GMT clock
                            // reading is treated as local time; the local file time is instead
                            // shifted by cvtToGmt. Example in a UTC+2 zone without daylight time:
                            // header 09:00 GMT against a file saved at 10:30 local, which becomes
                            // 08:30; 09:00 is later, so the file is downloaded.
                            if (LastModifiedDate.indexOf(" GMT") > -1) {
                                LastModifiedDate = new SimpleDateFormat("M/d/yyyy h:m:s a").format(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).parse(LastModifiedDate));
                            }
                            FileTimeStamp = fDate.parse(LastModifiedDate).getTime();
                            lModD = fDate.format(Long.valueOf(PlayTimeStamp));
                            PlayTimeStamp = cvtToGmt(fDate.parse(lModD)).getTime();
                        } catch (ParseException pEx) {
                            UmixData.AppLogEntry(mContext, "DownloadFromEncryptedURL", "ParseException:" + pEx.getMessage() + " - " + PlayTimeStamp + " - " + lModD);
                        }
                        if (FileTimeStamp > PlayTimeStamp) {
                            NeedDownload = true;
                        } else {
                            if (fLower.lastIndexOf(".param") > -1 || fLower.lastIndexOf(".evt") > -1 || fLower.lastIndexOf(".dnld") > -1 || fLower.lastIndexOf(".vevt") > -1 || fLower.lastIndexOf(".vdnld") > -1) {
                                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", "SUCCESS:" + FName + " File not newer");
                            }
                            NeedDownload = false;
                        }
                        // A size mismatch also triggers a download, except for param files
                        if (!NeedDownload && fLower.lastIndexOf(".param") < 0) {
                            String ReportedLength = urlConnection.getHeaderField("Content-Length");
                            // A Content-Length value that is not a number throws here, and the
                            // handler below turns that into FailedValue.
                            if (ReportedLength != null && Long.parseLong(ReportedLength) != newFile.length()) {
                                Log.d(TAG, "Content Length: " + ReportedLength + "=" + newFile.length());
                                NeedDownload = true;
                            }
                        }
                    } else {
                        NeedDownload = true;
                    }
                } else if (FName.startsWith("Msg_")) {
                    NeedDownload = !newFile.exists();
                } else if (ForceReplace || FName.equals(this.TestConnectionFName) || urlConnection.getInputStream().available() != 0) {
                    NeedDownload = false;
                } else {
                    ClearConnectionObjects(urlConnection, null, null);
                    Log.d(TAG, "DownloadFromEncryptedURL: download failed");
                    return this.FailedValue;
                }
                // ForceReplace skips the freshness decision and always downloads after a 200
                // response.
                if (!NeedDownload && !ForceReplace) {
                    ClearConnectionObjects(urlConnection, null, null);
                    Log.d(TAG, "DownloadFromEncryptedURL: download not needed");
                    return this.NoNeedDownload;
                }
                this.CurrentDownloadingSong = FName;
                Log.d(TAG, "CRCDownloadManager: " + FName + " downloading...!!!");
                inputStream = urlConnection.getInputStream();
                fileOutputStream = new FileOutputStream(DownloadedFile);
                byte[] buf = new byte[4096];
                while (true) {
                    int read = inputStream.read(buf);
                    if (read == -1) {
                        break;
                    } else if (this.StopThread) {
                        this.CurrentDownloadingSong = "";
                        ClearConnectionObjects(urlConnection, inputStream, fileOutputStream);
                        Log.d(TAG, "DownloadFromEncryptedURL: download interrupted");
                        return this.IntruptedValue;
                    } else {
                        fileOutputStream.write(buf, 0, read);
                    }
                }
                // The returned status does not depend on the rename result; only the bookkeeping
                // and logs below do.
                boolean DownloadComplete = DownloadedFile.renameTo(newFile);
                this.CurrentDownloadingSong = "";
                if (DownloadComplete) {
                	 if (fLower.lastIndexOf(".mp3") > -1) {
                         this.DownloadedList.add(FName);
                     }
                     // Replacing an .m3u also sets RefreshDatabase; playlists, MP3s and images get
                     // a download-log entry, and system files an update-log entry.
                     if (fLower.lastIndexOf(".m3u") > -1 || fLower.lastIndexOf(".s3u") > -1 || fLower.lastIndexOf(".mp3") > -1 || fLower.lastIndexOf(".jpg") > -1) {
                         WriteDownloadLog(FName);
                         if (fLower.lastIndexOf(".m3u") > -1) {
                             this.RefreshDatabase = true;
                         }
                     }
                     if (fLower.lastIndexOf(".param") > -1 || fLower.lastIndexOf(".evt") > -1 || fLower.lastIndexOf(".dnld") > -1 || fLower.lastIndexOf(".vevt") > -1 || fLower.lastIndexOf(".vdnld") > -1) {
                         WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", "SUCCESS:" + FName + " File Download");
                     }
                     Log.d(TAG, "CRCDownloadManager: " + FName + " (" + DownloadComplete + ")Downloaded Successfully..!!");
                }
                ClearConnectionObjects(urlConnection, inputStream, fileOutputStream);
                Log.d(TAG, "DownloadFromEncryptedURL: download success");
                return this.SuccessValue;
            } catch (Exception jex) {
            	if(fLower.lastIndexOf(".m3u") > -1 || 
                		fLower.lastIndexOf(".s3u") > -1 || 
                			fLower.lastIndexOf(".mp3") > -1){
                		WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "DNLD", "Download Routine", "ERROR:" + FName);
                }
                UmixData.AppLogEntry(mContext, "DownloadFromEncryptedURL", "Exception:" + jex.getMessage());
                ClearConnectionObjects(urlConnection, inputStream, fileOutputStream);
                Log.d(TAG, "DownloadFromEncryptedURL: download failed");
    	        return this.FailedValue;
            } finally {
                // Runs after every return inside the try, repeating the release already done
                // there.
                ClearConnectionObjects(urlConnection, inputStream, fileOutputStream);
            }
        } else {
            return this.DownloadInProcess;
        }
    }

    /**
     * Flushes and closes the file stream, then the input stream, then disconnects; null arguments
     * are skipped, and an IOException is logged without stopping the disconnect.
     */
    private void ClearConnectionObjects(HttpURLConnection urlConnection, InputStream inputStream, OutputStream fileOutputStream) {
        try {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException inx) {
            UmixData.AppLogEntry(mContext, "DownloadEncryptedMLSong", "IOException ignored:" + inx.getMessage());
        }
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    private void WriteDownloadLog(String FName) {
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "DNLD", "Download Routine", "SUCCESS:Downloaded " + FName);
    }

    /**
     * Shifts a local time to its UTC clock reading: it subtracts the raw offset, then also
     * subtracts the daylight saving amount when both shifted times fall inside daylight time.
     * Example in UTC+1 with one hour of summer time: 14:00 gives 13:00, which is in daylight time;
     * 12:00 is too, so 12:00 is returned.
     */
    private Date cvtToGmt(Date date) {
        TimeZone tz = TimeZone.getDefault();
        Date ret = new Date(date.getTime() - tz.getRawOffset());
        if (!tz.inDaylightTime(ret)) {
            return ret;
        }
        Date dstDate = new Date(ret.getTime() - tz.getDSTSavings());
        if (!tz.inDaylightTime(dstDate)) {
            return ret;
        }
        return dstDate;
    }

    /**
     * Logs "not assigned" and deletes any local package first. Once the one-minute throttle allows
     * it, it fetches players/serial/UMixMusic.apk; when that download succeeds, it asks the server
     * to delete its copy and installs the package through su.
     */
    private void UpdateProcess() {
        Log.d(TAG, "UpdateProcess");
        WriteMainLog("N/A:" + UMixMediaAPKName + " File not assigned");
        DeleteLocalApks();
      
        if (AllowToDownloadUpdateUmixMediaApp()) {

            String downloadURL = UmixData.ServerURL + "/players/" + UmixData.SerialNumber + "/" + UMixMediaAPKName;
            boolean IsDownloaded = false;
            if (ExecuteURL(downloadURL, UmixData.DownloadFolder, UMixMediaAPKName, true) == SuccessValue) {
                IsDownloaded = true;
            }
            Log.d(TAG, "DownloadUMixMediaApp:" + IsDownloaded);
            if (IsDownloaded) {
                WriteMainLog("SUCCESS:" + UMixMediaAPKName + " File Download");
                // saveLocal is false, so this call only sends the request and checks that the
                // status is 200.
                ExecuteURL(UmixData.ServerURL + "/DeleteFile.aspx?fname=" + UMixMediaAPKName + "&serialnumber=" + UmixData.SerialNumber, UmixData.DownloadFolder, UMixMediaAPKName, false);
                InstallUpdateApplication(UMixMediaAPKName, "UMix Player-AN");
            } else {
                WriteMainLog("N/A:" + UMixMediaAPKName + " File not assigned");
            }
        }
    }

    /**
     * When the file exists, runs a single su shell command that reinstalls the package with pm
     * install -r, keeping its data, and then starts the Start activity. It waits for the process
     * to finish but does not check its exit code; errors are written to the signal log.
     */
    public void InstallAPK(File file) {

        WriteLog.getInstance().writeSignalLog(mContext, "Install APK function called");


        if (file.exists()) {
            try {

                String command = "pm install -r " + file.getAbsolutePath() + ";am start -n com.zenvilia.media/com.zenvilia.media.Start";

                String[] commands = {
                        "su",
                        "-c",
                        command
                };

                WriteLog.getInstance().writeSignalLog(mContext, "command: " + command);

                Process process = Runtime.getRuntime().exec(commands);
                WriteLog.getInstance().writeSignalLog(mContext, "cmd process start");
                process.waitFor();
                WriteLog.getInstance().writeSignalLog(mContext, "process success");


            } catch (Exception e) {
                WriteLog.getInstance().writeSignalLog(mContext, "Install APK error: " + e.getMessage());

                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads an update zip into the app-specific external "Downloads" directory under a unique
     * name, update_ plus the current milliseconds, after first deleting that whole directory;
     * downloadZipFile creates it again. When the download reports a path to an existing file,
     * UnzipTask extracts it into the same directory, and a successful unpack passes the APK to
     * InstallAPK.
     */
    public void forceDownloadAPK() {
        try {

            final File file = new File(mContext.getExternalFilesDir("Downloads") + File.separator + "update_" + Calendar.getInstance().getTimeInMillis() + ".zip");

            deleteMedia(file.getParentFile());


            statusCode = downloadZipFile(UmixData.ServerURL + "crcplayer_data.aspx" + "?sn=" + UmixData.SerialNumber + "&type=zip&value=" + UmixData.SerialNumber, file, zipUri -> {
                if (zipUri != null) {
                    final File zipFile = new File(zipUri.getPath());


                    if (zipFile.exists()) {
                        new UnzipTask(mContext, (apk, success) -> {
                            if (success && apk != null) {
                                InstallAPK(apk);
                            }
                        }).execute(zipFile.getAbsolutePath(), file.getParentFile().getAbsolutePath());
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one entry under the update-routine heading of the main log.
     */
    private void WriteMainLog(String LogEntry) {
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", LogEntry);
    }

    /**
     * Removes the application package left in the download folder by an earlier run, before
     * checking for a new one.
     */
    private void DeleteLocalApks() {
        Log.d(TAG, "DeleteLocalApks");
        File UmixMediaAPKFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UMixMediaAPKName);
        if (UmixMediaAPKFile.exists()) {
            UmixMediaAPKFile.delete();
        }
    }

    /**
     * Starts pm install -r -d through su, which reinstalls the package and allows a lower version,
     * without waiting for it; an IOException, for example when su cannot be run, is only logged,
     * and appName appears only in the log entry.
     */
    private void InstallUpdateApplication(final String ApkName, String appName) {
        Log.d(TAG, "InstallUpdateApplication:" + ApkName);
        WriteMainLog("SUCCESS:'" + appName + "' New Version");
        try {
            String exeString = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + ApkName;
            UmixData.printData("install on path: " + exeString);
            Runtime.getRuntime().exec(new String[]{"su", "-c", "pm install -r -d " + exeString});
            UmixData.printData("execute command success");

        } catch (IOException e) {
            Log.d(TAG, "e:" + e.getMessage());

            Log.d(TAG, "No Root Level Permission");
            UmixData.printData("Download Exception: " + e.getMessage());
        }
    }

    /**
     * True once 60000 ms have passed since the stored time: stored T and now T+59999 gives false,
     * and a missing value (0) gives true.
     */
    private boolean AllowToDownloadUpdateUmixMediaApp() {
        long OneMinute = 60000;
        boolean AllowDownload = Calendar.getInstance().getTimeInMillis() >= UmixData.GetLongSharedPrefValue(mContext, this.LastHelperDownladedVar, 0) + OneMinute;
        
        Log.d(TAG, "AllowToDownloadUpdateUmixMediaApp:" + AllowDownload);
        
        return AllowDownload;
    }

    /**
     * Sends a GET and treats any status other than 200 as FailedValue. With saveLocal, the
     * Content-Type must contain the Android package type, and the body is streamed into a temp
     * file and renamed onto the target; any other type gives FailedValue. Without saveLocal, a 200
     * response alone counts as success.
     */
    public int ExecuteURL(String downloadURL, String DownloadFolder, final String FName, final boolean saveLocal) {

        UmixData.printData("#####################ExecuteURL#######################");
        UmixData.printData(" > downloadURL: " + downloadURL);
        UmixData.printData(" > folder name: " + DownloadFolder);
        UmixData.printData(" > file name: " + FName);
        UmixData.printData(" > Save Local: " + saveLocal);
        UmixData.printData("StopThread: " + this.StopThread);

        InputStream inputStream = null;
        OutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        if (this.StopThread) {
            return this.IntruptedValue;
        }
        if (!UmixData.CheckInternetConnection(mContext)) {
            return this.IntruptedValue;
        }
        FName.toLowerCase();
        String DownloadFName = "temp" + FName;
        final String saveFolder = UmixData.GetInternalFilesPath(mContext, DownloadFolder);
        File DownloadedFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.TempFolder) + DownloadFName);
        final File newFile = new File(saveFolder + FName);
        if (DownloadedFile.exists()) {
            DownloadedFile.delete();
        }
        try {
            
        	Log.d(TAG, "DownloadURL: "+ downloadURL);
        	
        	urlConnection = (HttpURLConnection) new URL(downloadURL).openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            Log.d(TAG, "Response Code: " + urlConnection.getResponseCode());

            if (urlConnection.getResponseCode() != 200) {
                ClearConnectionObjects(urlConnection, null, null);
                UmixData.printData("connection response not OKay");
                return this.FailedValue;
            }
            // SuccessValue does not depend on the rename result, which is only logged.
            if (saveLocal) {
                String headerValue = urlConnection.getHeaderField("Content-Type");
                Log.d(TAG, "headerValue: " + headerValue);
                if(headerValue != null && headerValue.indexOf("vnd.android.package-archive") > -1){
                    this.CurrentDownloadingSong = FName;
                    Log.d(TAG, "CRCDownloadManager: " + FName + " downloading...!!!");
                    inputStream = urlConnection.getInputStream();
                    fileOutputStream = new FileOutputStream(DownloadedFile);
                    byte[] buf = new byte[4096];
                    while (true) {
                        int read = inputStream.read(buf);
                        if (read == -1) {
                            break;
                        } else if (this.StopThread) {
                            this.CurrentDownloadingSong = "";
                            ClearConnectionObjects(urlConnection, inputStream, fileOutputStream);
                            return this.IntruptedValue;
                        } else {
                            fileOutputStream.write(buf, 0, read);
                        }
                    }
                    boolean DownloadComplete = DownloadedFile.renameTo(newFile);

                    this.CurrentDownloadingSong = "";
                    if (DownloadComplete) {
                        Log.d(TAG, "CRCDownloadManager: " + FName + " (" + DownloadComplete + ")Downloaded Successfully..!!");
                    }

                }else {
                    ClearConnectionObjects(urlConnection, null, null);
                    return this.FailedValue;
                }
            }
            ClearConnectionObjects(urlConnection, inputStream, fileOutputStream);
        } catch (Exception jex) {
            UmixData.printData("Exception: " + jex.getMessage());
            ClearConnectionObjects(urlConnection, inputStream, fileOutputStream);
            return this.FailedValue;
        }

        return this.SuccessValue;
    }

    /**
     * Creates the target's folder and queues the download with the library, forced, at exactly the
     * target path. It returns SuccessValue as soon as the download is queued, not when it
     * finishes; the outcome reaches the callback as a path, which may be null, and the throwable
     * is not passed on.
     */
    private int downloadZipFile(String url, File target, AppCallback<Uri> callback) {


        try {

            File targetFolder = target.getParentFile();

            Log.d("ZIP_DOWNLOAD", "parentFile: " + targetFolder);

            if (!targetFolder.exists()) {
                targetFolder.mkdirs();
            }


            DownloadImpl
                    .getInstance(mContext)
                    .url(url)
                    .setForceDownload(true)
                    .target(target)
                    .setUniquePath(false)
                    .enqueue(new DownloadListenerAdapter() {
                        @Override
                        public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
                            super.onStart(url, userAgent, contentDisposition, mimetype, contentLength, extra);
                        }


                        @Override
                        public void onProgress(String url, long downloaded, long length, long usedTime) {
                            super.onProgress(url, downloaded, length, usedTime);
                        }

                        @Override
                        public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
                            if (callback != null) {
                                callback.call(path);
                            }
                            return super.onResult(throwable, path, url, extra);
                        }
                    });

            return SuccessValue;

        } catch (Exception e) {
            WriteLog.getInstance().writeSignalLog(mContext, " >> error: " + e.getMessage());
            return FailedValue;
        }

    }
}
