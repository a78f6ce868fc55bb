/*
 * Plain holder pairing a playlist name with a number of seconds needed for download.
 */
package com.zenvilia.media.data;

public class M3UInfoShort {
    public String PlayList;
    public long DownloadRequiredSeconds;
}
