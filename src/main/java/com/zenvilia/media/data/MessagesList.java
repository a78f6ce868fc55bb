/*
 * Plain holder for a message name, a played flag and two time values.
 */
package com.zenvilia.media.data;

import java.util.Date;

public class MessagesList {
    public String MessageName;
    public boolean IsPlayed;
    public Date TimeFirst;
    public Date TimeSecond;
}
