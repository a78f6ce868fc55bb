/*
 * Keeps decrypted copies of upcoming songs ready on disk and deletes the ones no longer needed.
 * One pass of StartBufferFailOver handles the two player zones in turn, decrypting the current and
 * following songs of each zone's list into the play folder and deleting played ones. It then keeps
 * the next three songs of the failover playlist decrypted in a separate folder.
 * StopFailoverSongThread is checked between steps so a pass can be cut short, and StopThread sets
 * it and waits until the running pass clears ThreadRunning. The context must be the
 * BackgroundService, because the zone steps cast it.
 */
package com.zenvilia.media.data;

import android.content.Context;

import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BufferFailOver {
    /**
     * Prevents a second pass from starting while one runs; it is cleared when a pass ends,
     * including after a caught exception.
     */
    private volatile boolean ThreadRunning=false;
    /**
     * Volatile so a stop request from another thread is seen at the pass's next check; StopThread
     * sets it and each new pass clears it.
     */
    public volatile boolean StopFailoverSongThread=false;

    private Context mContext;
    private DatabaseHelper dbHelper;
    private String FailoverPlaylistName="";
    /**
     * Upper limit for NextThreeFailOver; a fill stops as soon as the list reaches it.
     */
    private int AllowedNextSongCache=3;
    /**
     * Names of the failover songs to keep in this pass; rebuilt on each pass and used to decide
     * which decrypted failover files are kept.
     */
    private ArrayList<String> NextThreeFailOver=new ArrayList<>();
    public BufferFailOver(Context mContext, DatabaseHelper dbHelper)
    {
        this.mContext = mContext;
        this.dbHelper=dbHelper;
    }

    public void StartBufferFailOver() {
        if (ThreadRunning == false) {
            ThreadRunning = true;
            // Clears a stop request left over from an earlier StopThread so the new pass runs.
            StopFailoverSongThread = false;
            try {
                BufferChannelADecrypted();
                BufferChannelBDecrypted();
                BufferFailOverDecryptedSong();
            } catch (Exception e) {
                UmixData.AppLogEntry(mContext,"BufferFailOver-StartBufferFailOver","Exception:" +e.getMessage());
            }
            ThreadRunning = false;
        }
    }




    private void BufferChannelADecrypted() {

        if (StopFailoverSongThread == true) {
            return;
        }
        BufferUpcomingSongs(((BackgroundService) mContext).PlayerManagerZoneA);
    }

    private void BufferChannelBDecrypted() {
        if (StopFailoverSongThread == true) {
            return;
        }
        BufferUpcomingSongs(((BackgroundService) mContext).PlayerManagerZoneB);
    }

    private void BufferUpcomingSongs(PlayerManager mPManager) {
        File ListedFile;
        String SongName="";
        int SongType=0;
        ListedFile=new File(UmixData.GetDecryptedPlaySongPath(mContext,""));
        //Decrypt the upcoming songs of the list

        if (StopFailoverSongThread==true) {return ;}
        if (mPManager.songsList.size() > 0 )
        {
            // Start index: a currentPosition of -1 becomes 0, and 0 or 1 stay as they are, while
            // larger positions move ahead by one; for example position 5 starts at 6.
            int FromNumber = mPManager.currentPosition;
            if(FromNumber == -1 ) FromNumber = 0;
            if(FromNumber > 1) FromNumber = FromNumber +1;
            // The i >= currentPosition test ends the walk once the position is found above i, and
            // size is read again on every step so a list that shrinks ends the loop.
            for (int i = FromNumber; i < mPManager.songsList.size() && i >= mPManager.currentPosition; i++)
            {
                if (StopFailoverSongThread==true) {return ;}
                if(i <mPManager.songsList.size() && mPManager.songsList.size() > 0 && mPManager.songsList.get(i) != null)
                {
                    SongName = mPManager.songsList.get(i).SongName;
                    SongType = mPManager.songsList.get(i).SongType;
                    //Copy  Only if in list
                    if(mPManager.CheckSongExist(SongName,SongType,false))
                    {
                        if (StopFailoverSongThread==true) {return ;}
                        //Check Folder If File Available decode
                        if(mPManager.songsList.size() > 0 && !new File(UmixData.GetDecryptedPlaySongPath(mContext,SongName)).exists())
                        {
                            // Decrypts from the encrypted mp3 folder into the play folder under
                            // the same name; the exists test above skips files that are already
                            // decrypted.
                            UmixMediaCryptography.DecryptedFilePath(
                                    mContext,
                                    UmixData.GetInternalFilesPath(mContext,UmixData.Mp3Folder),SongName,
                                    SongType,
                                    UmixData.GetDecryptedPlaySongPath(mContext,""),
                                    SongName);
                        }
                        if(mPManager.songsList.size() == 0) break;
                    }
                }
            }
        }

        //Remove already played songs
        if(mPManager.songsList.size() > 0 && mPManager.SongMp3InfoList.size() > mPManager.ArrayBufferLength)
        {
            // Pruning starts only once the decoded-song list is longer than ArrayBufferLength.
            // Matches are collected and removed after the scan so SongMp3InfoList is not changed
            // while it is being indexed.
            List<SongMp3Info> ToRemoveItemList = new ArrayList<SongMp3Info>();
            for(int j = 0; j < mPManager.SongMp3InfoList.size(); j++)
            {
                boolean ToRemoveAdd= false;
                // Only songs before currentPosition count as played, so position 3 checks indices
                // 0 to 2; an entry matching any of them has its decrypted file deleted.
                for(int i = 0; i < mPManager.songsList.size() && i < mPManager.currentPosition ; i++)
                {
                    if (StopFailoverSongThread==true) {return ;}
                    if(mPManager.songsList.size() == 0) break;

                    if(i <mPManager.songsList.size() && mPManager.songsList.size() > 0 && mPManager.songsList.get(i) != null)
                    {
                        if(mPManager.songsList.get(i).SongName.equals(mPManager.SongMp3InfoList.get(j).SongName))
                        {

                            File mFile = new File(UmixData.GetDecryptedPlaySongPath(mContext,mPManager.SongMp3InfoList.get(j).SongName));
                            mFile.delete(); mFile = null;
                            ToRemoveAdd=true;
                        }

                    }
                }
                if(ToRemoveAdd)
                {
                    ToRemoveItemList.add(mPManager.SongMp3InfoList.get(j));
                }
            }
            // SongMp3Info does not override equals, so removeAll matches the collected entries by
            // identity.
            mPManager.SongMp3InfoList.removeAll(ToRemoveItemList);
            ToRemoveItemList.clear();
        }
    }

    private void BufferFailOverDecryptedSong() {
        if (StopFailoverSongThread==true) {return ;}
        String SongName="";
        File ListedFile;
        ArrayList<String> DecFiles=new ArrayList<>();
        boolean KeepThisFile = false;
        // Cleared first so the keep list holds only this pass's songs; if no failover playlist is
        // found, it stays empty and every file in the failover folder is deleted below.
        NextThreeFailOver.clear();

        ListedFile=new File(UmixData.GetDecryptedFailOverPath(mContext,""));
        if(ListedFile.isDirectory())
        {
            String [] childs= ListedFile.list();
            for(int i=0;i<childs.length;i++)
            {
                DecFiles.add(childs[i]);
            }
        }
        // The playlist name is read from settings once and cached in the field; an empty result is
        // read again on the next pass.
        if(FailoverPlaylistName.equals(""))
        {
            FailoverPlaylistName= UmixData.ReadParamAttributes(mContext,
                    UmixData.SerialNumber, "FailoverPlaylist");
        }
        if(!FailoverPlaylistName.equals("") && new File(UmixData.GetInternalFilesPath(mContext,UmixData.PlayListFolder)+FailoverPlaylistName).exists())
        {
            // The playlist's pointer row names the song to continue after; with no row the fill
            // starts from the top of the list.
            PlayListPointer mFailOverPointerCurrent= dbHelper.PlayListPointer_FetchSingleRecord("PlayList='"+
                    dbHelper.EscapSingleQuote( FailoverPlaylistName ) + "'");

            String mFailOverPointer="";
            if(mFailOverPointerCurrent != null)
            {
                mFailOverPointer=mFailOverPointerCurrent.SongName;
            }
            String [] listedMp3File= UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,UmixData.PlayListFolder)+"/"+FailoverPlaylistName);
            if(listedMp3File != null && listedMp3File.length  > 0)
            {
                FillFailOverDecryptedCache(listedMp3File,mFailOverPointer);
            }
        }
        //Delete if DecFiles not exist in partialList(SongName)
        for (int i=0;i<DecFiles.size();i++)
        {
            // A file is kept only if its exact name is among this pass's kept songs.
            KeepThisFile=false;
            SongName=DecFiles.get(i);
            //Search  in fail over folder
                for(int j=0;j<NextThreeFailOver.size();j++)
                {
                    if(SongName.equals(NextThreeFailOver.get(j)))
                    {
                        KeepThisFile=true;
                    }
                }
            //Delete file from fail over folder
            if(KeepThisFile==false)
            {
                ListedFile=new File(UmixData.GetDecryptedFailOverPath(mContext,""),SongName);
                ListedFile.delete();
            }
        }
        DecFiles.clear();
    }
    private void FillFailOverDecryptedCache( String [] listedMp3File, String mCurrentSong) {
        String LineText;
        boolean Foundcurrent=false;

        if (StopFailoverSongThread==true) {return ;}
        // An empty current song means there is no pointer, so collection starts at the first line.
        if(mCurrentSong.equals(""))
        {
            Foundcurrent=true;
        }
        // A scan from the start of the list is not repeated
        boolean ScannedFromStart=Foundcurrent;
        for (int i=0;i<listedMp3File.length;i++)
        {
            if (StopFailoverSongThread==true) {return ;}
            if(NextThreeFailOver.size()==AllowedNextSongCache)
            {
                break;
            }
            // Trailing whitespace is trimmed so line endings do not break the name match.
            LineText=listedMp3File[i].replaceFirst("\\s+$","");

            // Reaching the pointer song starts collection at the next line; the pointer song
            // itself is skipped.
            if(LineText.equals(mCurrentSong))
            {
                Foundcurrent=true;
                continue;
            }
            if(Foundcurrent==true)
            {
                // Comment lines starting with # and blank lines are skipped, and only lines ending
                // in .mp3 are taken.
                if(LineText.startsWith("#") || LineText.equals(""))
                    continue ;
                if(LineText.endsWith(".mp3"))
                {
                    // mCurrentSong now tracks the last song taken, so a later repeat of that same
                    // line is skipped as if it were the pointer.
                    mCurrentSong=LineText.replaceFirst("\\s+$","");
                    //Keep the song if its encrypted file exists and decrypt it if not done yet
                    if(new File(UmixData.GetInternalFilesPath(mContext,UmixData.Mp3Folder),mCurrentSong).exists())
                    {
                        // A song is kept only if its encrypted file exists; missing ones are
                        // passed over without counting toward the limit.
                        NextThreeFailOver.add(mCurrentSong);
                        if (!new File(UmixData.GetDecryptedFailOverPath(mContext,mCurrentSong)).exists())
                        {
                            if (StopFailoverSongThread==true) {return;}
                            // Existence is checked again after the stop test, just before
                            // decryption; type 0 is passed for every failover song.
                            if (!new File(UmixData.GetDecryptedFailOverPath(mContext,mCurrentSong)).exists())
                            {
                                UmixMediaCryptography.DecryptedFilePath(
                                        mContext,
                                        UmixData.GetInternalFilesPath(mContext,UmixData.Mp3Folder),mCurrentSong,
                                        0,
                                        UmixData.GetDecryptedFailOverPath(mContext,""),
                                        mCurrentSong);
                            }
                        }
                    }
                }
            }
        }

        // Wrap-around: if fewer than three songs were found after the pointer, one more scan from
        // the top fills the rest. For lines a, b, c, d with pointer c, d is taken, then the scan
        // from the top takes a and b, giving [d, a, b].
        if(NextThreeFailOver.size()<AllowedNextSongCache && !ScannedFromStart)
        {
            FillFailOverDecryptedCache(listedMp3File,"");
        }
    }

    public void StopThread()
    {
        StopFailoverSongThread=true;
        // Checks once per second until the pass clears ThreadRunning, and returns at once if no
        // pass is running; an interrupt is logged and the wait goes on.
        while(ThreadRunning==true)
        {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                UmixData.AppLogEntry(mContext,"BufferFailOver-StopLastProcess","Exception:" +e.getMessage());
            }
        }
    }
}
