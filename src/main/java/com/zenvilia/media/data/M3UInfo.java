/*
 * Plain holder of playlist fields; the pointer song and command name default to empty.
 */
package com.zenvilia.media.data;

public class M3UInfo {
    public String PlayList;
    public String DateTime;
    public long PlayListPlayRemainTimeInMiliSeconds;
    public String LastPointerSong = "";
    public String CommandName = "";
}
