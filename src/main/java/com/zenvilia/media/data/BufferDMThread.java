package com.zenvilia.media.data;

import android.content.Context;
import android.util.Log;

import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.db.DatabaseHelper;
import com.zenvilia.media.util.ParamUtil;

import java.util.ArrayList;

/**
 * One channel's song downloader. It waits until DownloadManager releases it
 * (FlagToStartBufferThread), then downloads into the Mp3s folder the songs of the channel's
 * playlists for today, each playlist from its saved pointer on. The download itself, the song URL
 * and the album art come from DownloadManager, which also sets CurrentDownloadingSong while a song
 * is being fetched.
 */
public class BufferDMThread extends DownloadManager {
    public static final String TAG = "BufferDMThread";
    public boolean FlagToStartBufferThread = false;
    private String ChannelName;

    public BufferDMThread(Context ctx, DatabaseHelper db, String channelName) {
        super(ctx, db, channelName);
        this.ChannelName = channelName;
    }

    /**
     * Waits for the release by DownloadManager (or a stop request), then runs once and takes the
     * release back. A release left from an earlier sync is dropped first, so the run waits for the
     * sync that runs with it. A call made while a run is active returns at once.
     */
    public void StartBufferDMThread(boolean manualConnection) {
        Log.d(TAG, ChannelName + " StartBufferDMThread called (" + manualConnection + ")");
        if (!this.ThreadRunning) {
            this.FlagToStartBufferThread = false;
            this.StopThread = false;
            this.ThreadRunning = true;
            this.CurrentDownloadingSong = "";
            while (!this.FlagToStartBufferThread && !this.StopThread) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                    UmixData.AppLogEntry(mContext, "StartBufferDMThread", "Exception:" + iex.getMessage());
                    this.StopThread = true;
                }
            }
            if (!this.StopThread) {
                this.FlagToStartBufferThread = false;
                UmixData.AppLogEntry(mContext, "BufferDMThread - StartBufferDMThread", ChannelName + " Start");
                DownloadTodaySongs();
                UmixData.AppLogEntry(mContext, "BufferDMThread - StartBufferDMThread", ChannelName + " End");
            }
            this.CurrentDownloadingSong = "";
            this.StopThread = false;
            this.ThreadRunning = false;
        }
    }

    /** Asks the run to stop and waits for it, as DownloadManager.StopLastProcess does. */
    public void StopLastProcess(String from) {
        Log.d(TAG, ChannelName + " StopLastProcess from " + from);
        StopLastProcess();
    }

    @Override
    protected void StopThreadForceFully() {
        if (ChannelName.equals(UmixData.ChannelAName)) {
            ((BackgroundService) mContext).StopChannelAThreadForceFully();
        } else {
            ((BackgroundService) mContext).StopChannelBThreadForceFully();
        }
    }

    private void DownloadTodaySongs() {
        ArrayList<String> PlayLists = GetTodayEventNames(ChannelName.equals(UmixData.ChannelAName) ? this.AEvtExtension : this.BEvtExtension, UmixData.CommandPlayFromList);
        for (int cp = 0; cp < PlayLists.size(); cp++) {
            if (this.StopThread || !UmixData.CheckInternetConnection(mContext)) {
                return;
            }
            if (!DownloadPlaylistSongs(PlayLists.get(cp))) {
                return;
            }
        }
    }

    /**
     * Downloads the playlist's songs from the saved pointer to the end, then from the start up to
     * the pointer. Returns false when the run has to end (stop request, no connection, no free
     * space or outside the download window).
     */
    private boolean DownloadPlaylistSongs(String cPlaylist) {
        String PlayListFolderPath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder);
        String[] m3uLines = UmixMediaCryptography.ReadAllLines(PlayListFolderPath + cPlaylist);
        if (m3uLines == null) {
            return true;
        }
        ArrayList<String> Mp3List = new ArrayList<>();
        for (int cm3u = 0; cm3u < m3uLines.length; cm3u++) {
            String TmpM3ULine = m3uLines[cm3u].replaceFirst("\\s+$", "");
            if (!TmpM3ULine.startsWith("#") && !TmpM3ULine.equals("") && TmpM3ULine.endsWith(".mp3")) {
                Mp3List.add(TmpM3ULine);
            }
        }
        int StartIndex = 0;
        String Pointer = this.dbHelper.PlayListPointer_FetchPointer(cPlaylist, ChannelName);
        if (Mp3List.indexOf(Pointer) > -1) {
            StartIndex = Mp3List.indexOf(Pointer);
        }
        String S3UContents = UmixMediaCryptography.ReadAllText(PlayListFolderPath + cPlaylist.replace(".m3u", ".s3u"));
        Log.d(TAG, ChannelName + " " + cPlaylist + ": " + Mp3List.size() + " songs from " + StartIndex);
        for (int cx = 0; cx < Mp3List.size(); cx++) {
            if (this.StopThread || !UmixData.CheckInternetConnection(mContext)) {
                return false;
            }
            if (!UmixData.CheckAllowDownload(mContext) || !ParamUtil.isSongDownloadAllowed(mContext)) {
                return false;
            }
            String mp3File = Mp3List.get((StartIndex + cx) % Mp3List.size());
            try {
                // A song name without "[{country}]" cannot be checked while country lists are set:
                // GetSongCountry throws, and the song is left out.
                if (!UmixData.CheckAllowToDownloadByCountry(mp3File)) {
                    continue;
                }
            } catch (Exception ex) {
                UmixData.AppLogEntry(mContext, "BufferDMThread - DownloadPlaylistSongs", "No country in " + mp3File + ": " + ex.getMessage());
                continue;
            }
            int DownloadedStatus = this.NoNeedDownload;
            if (UmixData.CheckToDownloadFile(mContext, mp3File)) {
                DownloadedStatus = DownloadFromEncryptedURL(GetSongURL(mp3File), UmixData.Mp3Folder, mp3File, false);
            }
            // Album art is named in the playlist's s3u; a playlist without one has none.
            if (!S3UContents.equals("")) {
                DownloadAlbumArt(DownloadedStatus, cPlaylist, mp3File, S3UContents);
            }
        }
        return true;
    }
}
