/*
 * Plain holder describing a song in a playlist: names, type, title, author, channel, trim details
 * and extra text, with the volume command empty by default.
 */
package com.zenvilia.media.data;

public class PlayListPointer {
    public String PlayList;
    public String SongName;
    public int SongType;
    public String PlayCmdVolume = "";
    public String PlayListName;
    public String SongTitle;
    public String Author;
    public String ChannelName;
    public S3UInfo SongS3UInfo ;
    public String ExtraInfo ;
}
