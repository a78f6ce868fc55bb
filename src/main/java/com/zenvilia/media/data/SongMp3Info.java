/*
 * Holds one song name, empty by default; BufferFailOver matches these entries by name to delete
 * played decrypted files.
 */
package com.zenvilia.media.data;

public class SongMp3Info {
    public String SongName = "";
}
