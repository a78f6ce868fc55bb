/*
 * MediaPlayer subclass that carries the current song's playlist pointer and a failover-source
 * flag; its own completion callback does nothing.
 */
package com.zenvilia.media.data;

import android.media.MediaPlayer;

public class MediaPlayerExtended extends MediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{
    public PlayListPointer CurrentSongPlayListPointer = null;
    public boolean PlayFromFailOver = false;

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning false reports the error as unhandled, so a player using this listener then
        // calls its completion listener.
        return false;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {

    }

}
