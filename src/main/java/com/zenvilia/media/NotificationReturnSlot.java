/*
 * Short-lived activity launched by the notification buttons: it reads the DO extra, calls the
 * matching static player method on MainActivity and finishes at once. An unrecognized value is
 * only logged before finishing.
 */
package com.zenvilia.media;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NotificationReturnSlot extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each intent built in NotificationPanel carries this extra.
        String buttonStatus = (String) getIntent().getExtras().get("DO");
        Log.d("UMix", "NotificationReturnSlot - action: " + buttonStatus);

        if (buttonStatus.equals("song_resume")) {
            MainActivity.ResumeMusic();

        } else if (buttonStatus.equals("song_pause")) {
            MainActivity.PauseMusic();

        } else if (buttonStatus.equals("song_skip")) {
            Log.d("UMix", "NotificationReturnSlot - song_skip");
            MainActivity.SkipMusic();

        }else if (buttonStatus.equals("song_volume")) {
            MainActivity.MuteUnMute();

        }
        finish();
    }
}
