/*
 * Plain holder pairing a playlist name with the name of its last downloaded song.
 */
package com.zenvilia.media.data;

public class DownloadPointer {
    public String PlayList;
    public String LastDownloadedSong;
}
