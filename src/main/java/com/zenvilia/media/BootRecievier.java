package com.zenvilia.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvilia.media.data.WriteLog;

/**
 * Opens MainActivity whenever this receiver fires. A failed start is only logged.
 */
public class BootRecievier extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WriteLog.getInstance().writeSignalLog(context, "boot Receiver called after package replaced");
        try {
            Intent intent1 = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver context.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent1);
        } catch (Exception e) {
            WriteLog.getInstance().writeSignalLog(context, "Receiver err: " + e.getMessage());
        }
    }
}
