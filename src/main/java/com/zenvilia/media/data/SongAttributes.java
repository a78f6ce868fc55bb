/*
 * Plain holder pairing a song name with its thumbnail name.
 */
package com.zenvilia.media.data;

public class SongAttributes {
    public String ThumbnailName ;
    public String SongName;
}
