/*
 * Plain holder for a song's trim flag, start and end positions (default 0), album art and ending.
 */
package com.zenvilia.media.data;

public class S3UInfo {
    public boolean IsTrim;
    public String SongName;
    public String AlbumArt = "";
    public int StartPos = 0;
    public int EndPos = 0;
    public String Ending;
}
