/*
 * Starts MainActivity in a new task whenever this receiver fires. A signal log line is written
 * first, and any failure to start is logged instead of thrown.
 */
package com.zenvilia.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvilia.media.data.WriteLog;

public class BootRecievier extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WriteLog.getInstance().writeSignalLog(context, "boot Receiver called after package replaced");
        try {
            Intent mainIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so the new-task flag is needed.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(mainIntent);
        } catch (Exception e) {
            WriteLog.getInstance().writeSignalLog(context, "Receiver err: " + e.getMessage());
        }
    }
}
