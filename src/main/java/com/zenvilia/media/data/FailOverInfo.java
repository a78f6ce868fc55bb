/*
 * Plain holder for a song name and a played value kept as a string.
 */
package com.zenvilia.media.data;

public class FailOverInfo {
	public String SongName;
	public String Played;
}
