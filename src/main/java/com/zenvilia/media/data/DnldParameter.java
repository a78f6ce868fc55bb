/*
 * Plain holder pairing a file name with a modified-date string, with no behavior of its own.
 */
package com.zenvilia.media.data;

public class DnldParameter {
    public String FileName;
    public String ModifiedDate;
}
