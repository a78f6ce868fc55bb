package com.zenvilia.media.data;

import android.content.Context;

import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.MainActivity;
import com.zenvilia.media.db.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One playback zone. ChannelA plays the schedule of SN_A.evt, ChannelB that of SN_B.evt: the
 * playlist of today's last PlayFromList whose time has come, in .m3u order from the song after the
 * saved pointer, a due PlayMP3 message once before the next song, and the failover playlist when
 * the scheduled playlist has no song to play.
 */
public class PlayerManager {
    public volatile MediaPlayerExtended mPlayer = null;
    /** Songs of the playlist playing; a new list replaces it, a published list is never changed. */
    public volatile List<PlayListPointer> songsList = new ArrayList<PlayListPointer>();
    /** Index in songsList of the song playing, -1 none. */
    public volatile int currentPosition = -1;
    public volatile boolean PlayerActivated = false;
    public volatile boolean SongSkippedProcess = false;
    /** The song whose playable copy is being made, null otherwise. */
    public volatile PlayListPointer ObjWaitingCurrentSongInfo = null;
    /** -1 until the event list is first read, 0 when it has no PlayFromList today, 1 otherwise. */
    public volatile int IsPlayerConfigured = -1;
    public volatile boolean IsPlayerPaused = false;
    /** Songs decrypted into the playsong folder for this zone. */
    public List<SongMp3Info> SongMp3InfoList = Collections.synchronizedList(new ArrayList<SongMp3Info>());
    public int ArrayBufferLength = 3;
    /** Today's PlayMP3 entries, filled on the day MessageFilledDate names. */
    public List<MessagesList> ObjMsgList = Collections.synchronizedList(new ArrayList<MessagesList>());
    public volatile String MessageFilledDate = "";

    private Context mContext;
    private DatabaseHelper dbHelper;
    private String ChannelName;
    private String EvtExtension;
    /** Playlist of today's last PlayFromList whose time has come, "" when none. */
    private String DuePlayList = "";
    /** Set once the song playing has its played line. */
    private boolean CurrentSongLogged = false;

    public PlayerManager(Context mContext, DatabaseHelper dbHelper, String ChannelName) {
        this.mContext = mContext;
        this.dbHelper = dbHelper;
        this.ChannelName = ChannelName;
        this.EvtExtension = ChannelName.equals(UmixData.ChannelBName) ? "_B.evt" : "_A.evt";
        // Callers use mPlayer without checks (mute, skip), so it exists from the start.
        this.mPlayer = new MediaPlayerExtended();
    }

    /**
     * Run every 5 s: reads today's schedule and, unless the zone is paused, starts the due song when
     * nothing plays. A song that ended without the screen gets its played line here.
     */
    public void StartPlayerManager() {
        synchronized (this) {
            try {
                ReadEventList();
                if (IsPlayerPaused || SongSkippedProcess || ObjWaitingCurrentSongInfo != null)
                    return;
                if (mPlayer != null && PlayerActivated) {
                    PlayListPointer CurrentSong = mPlayer.CurrentSongPlayListPointer;
                    if (mPlayer.isPlaying()) {
                        // A trimmed song ends at its EndPos.
                        if (CurrentSong.SongS3UInfo == null || CurrentSong.SongS3UInfo.EndPos <= 0
                                || mPlayer.getCurrentPosition() < CurrentSong.SongS3UInfo.EndPos)
                            return;
                        mPlayer.pause();
                    }
                    if (!CurrentSongLogged)
                        SongPlayedLogEntry(CurrentSong.SongName, CurrentSong.PlayList, mPlayer.PlayFromFailOver);
                }
                PlayNextSong("StartPlayerManager");
            } catch (Exception e) {
                UmixData.AppLogEntry(mContext, "PlayerManager-StartPlayerManager", ChannelName + " Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Stops and releases the player; the zone keeps a fresh idle player. KeepPaused keeps the zone
     * from being started again by StartPlayerManager until resumeMusic.
     */
    public void closePlayer(boolean KeepPaused) {
        synchronized (this) {
            PlayerActivated = false;
            IsPlayerPaused = KeepPaused;
            ObjWaitingCurrentSongInfo = null;
            currentPosition = -1;
            songsList = new ArrayList<PlayListPointer>();
            MediaPlayerExtended OldPlayer = mPlayer;
            mPlayer = new MediaPlayerExtended();
            // A screen refresh under way still reads the song it started with.
            mPlayer.CurrentSongPlayListPointer = OldPlayer == null ? null : OldPlayer.CurrentSongPlayListPointer;
            if (OldPlayer != null) {
                try {
                    OldPlayer.stop();
                    OldPlayer.release();
                } catch (Exception e) {
                    UmixData.AppLogEntry(mContext, "PlayerManager-closePlayer", ChannelName + " Exception:" + e.getMessage());
                }
            }
        }
    }

    public boolean PlayerIsStopped() {
        return mPlayer == null || !PlayerActivated;
    }

    public void pauseMusic() {
        synchronized (this) {
            IsPlayerPaused = true;
            try {
                if (mPlayer != null && PlayerActivated && mPlayer.isPlaying())
                    mPlayer.pause();
            } catch (Exception e) {
                UmixData.AppLogEntry(mContext, "PlayerManager-pauseMusic", ChannelName + " Exception:" + e.getMessage());
            }
        }
    }

    public void resumeMusic() {
        synchronized (this) {
            IsPlayerPaused = false;
            try {
                if (mPlayer != null && PlayerActivated)
                    mPlayer.start();
                else
                    PlayNextSong("resumeMusic");
            } catch (Exception e) {
                UmixData.AppLogEntry(mContext, "PlayerManager-resumeMusic", ChannelName + " Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Moves on to the next song (a due message first); SongSkippedProcess is set meanwhile. A
     * paused zone plays again.
     */
    public void skipMusic(String From) {
        SongSkippedProcess = true;
        try {
            synchronized (this) {
                IsPlayerPaused = false;
                ReadEventList();
                PlayNextSong(From);
            }
        } catch (Exception e) {
            UmixData.AppLogEntry(mContext, "PlayerManager-skipMusic", ChannelName + " Exception:" + e.getMessage());
        }
        SongSkippedProcess = false;
    }

    /**
     * Writes the played line "timestamp|PLAY|song|playlist" ("PLAYFAILOVER" for a failover song)
     * to WriteLog's log.
     */
    public void SongPlayedLogEntry(String SongName, String PlayList, boolean FromFailOver) {
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, FromFailOver ? "PLAYFAILOVER" : "PLAY",
                SongName == null ? "" : SongName, PlayList == null ? "" : PlayList);
        MediaPlayerExtended Player = mPlayer;
        if (Player != null && Player.CurrentSongPlayListPointer != null && Player.CurrentSongPlayListPointer.SongName.equals(SongName))
            CurrentSongLogged = true;
    }

    /**
     * True when the song's file is in the Mp3s folder or, for a failover song, when its decrypted
     * copy is in the failover folder.
     */
    public boolean CheckSongExist(String SongName, int SongType, boolean FromFailOver) {
        if (SongName == null || SongName.equals(""))
            return false;
        if (new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + SongName).exists())
            return true;
        return FromFailOver && new File(UmixData.GetDecryptedFailOverPath(mContext, SongName)).exists();
    }

    /**
     * Reads today's section of the zone's event list: sets IsPlayerConfigured and DuePlayList, and
     * fills ObjMsgList once a day (again after DownloadManager clears it).
     */
    private void ReadEventList() {
        Date Now = new Date();
        String Today = new SimpleDateFormat("MM-dd-yyyy").format(Now);
        String[] Lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder)
                + UmixData.SerialNumber + EvtExtension);
        boolean FillMessages = !Today.equals(MessageFilledDate);
        List<MessagesList> Messages = new ArrayList<MessagesList>();
        List<MessagesList> WaitingNextEntry = new ArrayList<MessagesList>();
        String Due = "";
        boolean HasPlayFromList = false;
        if (Lines != null) {
            boolean TodayFound = false;
            for (int i = 0; i < Lines.length; i++) {
                String Line = Lines[i];
                if (TodayFound) {
                    if (Line.startsWith("#"))
                        break;
                    Date EntryTime = GetEntryTime(Today, Line);
                    if (EntryTime == null)
                        continue;
                    // TimeSecond of a message is the day's next entry after it.
                    for (int m = WaitingNextEntry.size() - 1; m >= 0; m--) {
                        if (WaitingNextEntry.get(m).TimeFirst.before(EntryTime)) {
                            WaitingNextEntry.get(m).TimeSecond = EntryTime;
                            WaitingNextEntry.remove(m);
                        }
                    }
                    if (Line.indexOf(UmixData.CommandPlayFromList) > -1) {
                        HasPlayFromList = true;
                        if (!EntryTime.after(Now))
                            Due = GetQuotedName(Line);
                    } else if (Line.indexOf(UmixData.CommandPlayMp3) > -1) {
                        MessagesList Message = new MessagesList();
                        Message.MessageName = GetQuotedName(Line);
                        Message.IsPlayed = false;
                        Message.TimeFirst = EntryTime;
                        Message.TimeSecond = null;
                        Messages.add(Message);
                        WaitingNextEntry.add(Message);
                    }
                }
                if (Line.equals("#" + Today))
                    TodayFound = true;
            }
        }
        DuePlayList = Due;
        IsPlayerConfigured = HasPlayFromList ? 1 : 0;
        if (FillMessages) {
            synchronized (ObjMsgList) {
                ObjMsgList.clear();
                ObjMsgList.addAll(Messages);
            }
            MessageFilledDate = Today;
        }
    }

    /** Today's time of an entry "HH:mm|Command ...", null when it has none. */
    private Date GetEntryTime(String Today, String Line) {
        if (Line.indexOf("|") < 1)
            return null;
        try {
            return new SimpleDateFormat("MM-dd-yyyy HH:mm").parse(Today + " " + Line.substring(0, Line.indexOf("|")).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** The name between the first and the last double quote of an entry. */
    private String GetQuotedName(String Line) {
        if (Line.indexOf("\"") < 0 || Line.lastIndexOf("\"") <= Line.indexOf("\""))
            return "";
        return Line.substring(Line.indexOf("\"") + 1, Line.lastIndexOf("\""));
    }

    /**
     * Starts, in order of preference, a due unplayed message, the next playable song of the due
     * playlist, or the next song of the failover playlist; with none of them the zone stops.
     */
    private void PlayNextSong(String From) {
        MessagesList Message = GetDueMessage();
        if (Message != null) {
            Message.IsPlayed = true;
            PlayListPointer MessagePointer = new PlayListPointer();
            MessagePointer.PlayList = DuePlayList;
            MessagePointer.PlayListName = DuePlayList.replace(".m3u", "");
            MessagePointer.SongName = Message.MessageName;
            MessagePointer.SongTitle = Message.MessageName;
            MessagePointer.Author = "";
            MessagePointer.SongType = 1;
            MessagePointer.ChannelName = ChannelName;
            MessagePointer.ExtraInfo = "";
            if (PlaySong(MessagePointer, false, From))
                return;
        }

        if (!DuePlayList.equals("")) {
            List<PlayListPointer> PlayListSongs = LoadPlayList(DuePlayList);
            int Index = NextPlayableIndex(PlayListSongs, DuePlayList, false);
            boolean FromFailOver = false;
            if (Index < 0) {
                String FailoverPlaylist = GetFailoverPlaylist();
                if (!FailoverPlaylist.equals("")) {
                    PlayListSongs = LoadPlayList(FailoverPlaylist);
                    Index = NextPlayableIndex(PlayListSongs, FailoverPlaylist, true);
                    FromFailOver = true;
                }
            }
            if (Index >= 0) {
                songsList = PlayListSongs;
                currentPosition = Index;
                PlaySong(PlayListSongs.get(Index), FromFailOver, From);
                return;
            }
        }
        StopZone();
    }

    /** Nothing to play: the player stops and the screen shows no song. */
    private void StopZone() {
        PlayerActivated = false;
        currentPosition = -1;
        songsList = new ArrayList<PlayListPointer>();
        try {
            if (mPlayer != null)
                mPlayer.reset();
        } catch (Exception e) {
            UmixData.AppLogEntry(mContext, "PlayerManager-StopZone", ChannelName + " Exception:" + e.getMessage());
        }
    }

    private MessagesList GetDueMessage() {
        Date Now = new Date();
        synchronized (ObjMsgList) {
            for (int i = 0; i < ObjMsgList.size(); i++) {
                MessagesList Message = ObjMsgList.get(i);
                if (!Message.IsPlayed && !Now.before(Message.TimeFirst) && (Message.TimeSecond == null || Now.before(Message.TimeSecond))
                        && CheckSongExist(Message.MessageName, 1, false))
                    return Message;
            }
        }
        return null;
    }

    private String GetFailoverPlaylist() {
        String FailoverPlaylist = UmixData.FailoverPlaylist;
        if (FailoverPlaylist == null || FailoverPlaylist.equals(""))
            FailoverPlaylist = UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");
        if (FailoverPlaylist.equals(""))
            return "";
        return FailoverPlaylist.replace(".m3u", "") + ".m3u";
    }

    /**
     * The songs of a playlist file, "#" lines and blank lines skipped.
     */
    private List<PlayListPointer> LoadPlayList(String PlayList) {
        String PlayListPath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + PlayList;
        File S3UFile = new File(PlayListPath.replace(".m3u", ".s3u"));
        List<PlayListPointer> PlayListSongs = new ArrayList<PlayListPointer>();
        String[] Lines = UmixMediaCryptography.ReadAllLines(PlayListPath);
        if (Lines == null)
            return PlayListSongs;
        String S3UText = S3UFile.exists() ? UmixMediaCryptography.ReadAllText(S3UFile.getAbsolutePath()) : "";
        for (int i = 0; i < Lines.length; i++) {
            String Line = Lines[i];
            if (Line.startsWith("#") || Line.trim().equals(""))
                continue;
            String SongName = Line.replaceFirst("\\s+$", "");
            PlayListPointer Song = new PlayListPointer();
            Song.PlayList = PlayList;
            Song.PlayListName = PlayList.replace(".m3u", "");
            Song.SongName = SongName;
            Song.SongTitle = MainActivity.GetSongTitle(SongName);
            Song.Author = MainActivity.GetAuthorName(SongName);
            Song.SongType = 0;
            Song.ChannelName = ChannelName;
            Song.ExtraInfo = (SongName.lastIndexOf("[{") > -1 && SongName.lastIndexOf("}]") > SongName.lastIndexOf("[{"))
                    ? UmixData.GetSongCountry(SongName) : "";
            try {
                if (!S3UText.equals(""))
                    Song.SongS3UInfo = UmixData.getS3Uinfo(mContext, PlayList, SongName, S3UText);
            } catch (Exception e) {
                UmixData.AppLogEntry(mContext, "PlayerManager-LoadPlayList", SongName + " S3U Exception:" + e.getMessage());
            }
            PlayListSongs.add(Song);
        }
        return PlayListSongs;
    }

    /**
     * Index of the first playable song after the song saved for this playlist and channel, going
     * round to the top; -1 when none is playable.
     */
    private int NextPlayableIndex(List<PlayListPointer> PlayListSongs, String PlayList, boolean FromFailOver) {
        String SavedSong = dbHelper.PlayListPointer_FetchPointer(PlayList, ChannelName);
        int Start = 0;
        for (int i = 0; i < PlayListSongs.size(); i++) {
            if (PlayListSongs.get(i).SongName.equals(SavedSong)) {
                Start = i + 1;
                break;
            }
        }
        for (int c = 0; c < PlayListSongs.size(); c++) {
            int Index = (Start + c) % PlayListSongs.size();
            if (CheckSongExist(PlayListSongs.get(Index).SongName, PlayListSongs.get(Index).SongType, FromFailOver))
                return Index;
        }
        return -1;
    }

    /**
     * Plays a song from its copy in the playsong folder (the failover folder for a failover song),
     * making the copy first when it is missing. A playlist song's pointer is saved before it starts,
     * so a song that cannot play is passed over next time.
     */
    private boolean PlaySong(PlayListPointer Song, boolean FromFailOver, String From) {
        if (mPlayer == null)
            mPlayer = new MediaPlayerExtended();
        // The screen reads no times while ObjWaitingCurrentSongInfo is set.
        ObjWaitingCurrentSongInfo = Song;
        mPlayer.CurrentSongPlayListPointer = Song;
        mPlayer.PlayFromFailOver = FromFailOver;
        CurrentSongLogged = false;
        PlayerActivated = true;
        if (!Song.SongName.startsWith("Msg_"))
            dbHelper.PlayListPointer_InsertUpdate(mContext, Song, ChannelName + " " + From);
        try {
            mPlayer.reset();
            String Folder = FromFailOver ? UmixData.GetDecryptedFailOverPath(mContext, "") : UmixData.GetDecryptedPlaySongPath(mContext, "");
            String SongPath = Folder + Song.SongName;
            if (!new File(SongPath).exists()) {
                SongPath = UmixMediaCryptography.DecryptedFilePath(mContext, UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder),
                        Song.SongName, FromFailOver ? 0 : Song.SongType, Folder, Song.SongName);
            }
            if (SongPath.equals(""))
                throw new Exception("no playable copy of " + Song.SongName);
            if (!FromFailOver && Song.SongType == 0)
                AddSongMp3Info(Song.SongName);
            mPlayer.setDataSource(SongPath);
            mPlayer.prepare();
            if (Song.SongS3UInfo != null && Song.SongS3UInfo.StartPos > 0)
                mPlayer.seekTo(Song.SongS3UInfo.StartPos);
            SetVolumeWithoutScreen(Song);
            mPlayer.start();
            ObjWaitingCurrentSongInfo = null;
            return true;
        } catch (Exception e) {
            UmixData.AppLogEntry(mContext, "PlayerManager-PlaySong", ChannelName + " " + Song.SongName + " Exception:" + e.getMessage());
            PlayerActivated = false;
            ObjWaitingCurrentSongInfo = null;
            return false;
        }
    }

    private void AddSongMp3Info(String SongName) {
        synchronized (SongMp3InfoList) {
            for (int i = 0; i < SongMp3InfoList.size(); i++) {
                if (SongMp3InfoList.get(i).SongName.equals(SongName))
                    return;
            }
            SongMp3Info Info = new SongMp3Info();
            Info.SongName = SongName;
            SongMp3InfoList.add(Info);
        }
    }

    /**
     * The screen sets the volumes while it is bound; without it a zone starts at its music (or
     * message) volume, zone A on both channels while zone B is not in use (-1 or 0), zone B on the
     * right channel.
     */
    private void SetVolumeWithoutScreen(PlayListPointer Song) {
        if (MainActivity.mServ != null)
            return;
        boolean ZoneB = ChannelName.equals(UmixData.ChannelBName);
        int Volume;
        if (Song.SongName.startsWith("Msg_"))
            Volume = ZoneB ? UmixData.MessageVolumeZoneB : UmixData.MessageVolumeZoneA;
        else
            Volume = ZoneB ? UmixData.MusicVolumeZoneB : UmixData.MusicVolumeZoneA;
        float Level = (float) Volume / 100;
        if (ZoneB)
            mPlayer.setVolume(0, Level);
        else if (mContext instanceof BackgroundService && ((BackgroundService) mContext).PlayerManagerZoneB != null
                && ((BackgroundService) mContext).PlayerManagerZoneB.IsPlayerConfigured == 1)
            mPlayer.setVolume(Level, 0);
        else
            mPlayer.setVolume(Level, Level);
    }
}
