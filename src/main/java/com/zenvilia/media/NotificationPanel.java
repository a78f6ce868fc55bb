/*
 * Builds and refreshes the ongoing player notification of a background service, using a custom
 * layout whose buttons reopen a small activity with an action name. The constructor creates the
 * channel, builds a first notification with wired buttons and moves the service into the
 * foreground under UmixData.NotificationID. Each later ChangeNotificationLayout call rebuilds the
 * layout, rewires the buttons, fills in track text and button visibility, and posts again under
 * the same ID. That replaces the shown notification instead of adding a second one.
 */
package com.zenvilia.media;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zenvilia.media.data.UmixData;

public class NotificationPanel {
    public static final String CHANNEL_PLAYER_NOTIFICATIONS = "player_notifications";
    private RemoteViews remoteView;
    private NotificationCompat.Builder nBuilder;
    private NotificationManager nManager;
    private Handler seekHandler=new Handler();
    private BackgroundService mServ;
    private Context parent;

    public NotificationPanel(final Context parent, final BackgroundService mServ) {
        // The channel has to exist before a notification is posted on API 26 and above; creating a
        // channel whose ID already exists does not add a second one.
        createNotificationChannel(parent);

        this.parent = parent;
        this.mServ = mServ;

        // Ongoing keeps the user from swiping the notification away while the service runs.
        nBuilder = new NotificationCompat.Builder(parent, CHANNEL_PLAYER_NOTIFICATIONS)
                .setContentTitle("UMixMedia Player")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true);

        remoteView = new RemoteViews(parent.getPackageName(), R.layout.notificationlayout);
        setListeners(remoteView);

        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        // Going to the foreground with this first notification is what shows it; later updates go
        // through nManager under the same ID.
        mServ.startForeground(UmixData.NotificationID, nBuilder.build());
    }

    // ------------------ Notification Channel ------------------
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_PLAYER_NOTIFICATIONS,
                    "Player control",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Playback controls");
            // A null sound keeps the channel silent despite default importance, so each repost
            // does not chime.
            channel.setSound(null, null);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    // ------------------ Notification Button Listeners ------------------
    public void setListeners(RemoteViews view) {
        // Resume button
        Intent lresume = new Intent(parent, NotificationReturnSlot.class);
        // All four buttons target the same activity, and their intents differ only in this extra,
        // which PendingIntent matching ignores. The distinct request codes 0 to 3 are what keep
        // four separate PendingIntents instead of one shared intent carrying the last extra.
        lresume.putExtra("DO", "song_resume");
        PendingIntent pResumeIntent = PendingIntent.getActivity(parent, 0, lresume, 0);
        view.setOnClickPendingIntent(R.id.ResumeBtn, pResumeIntent);

        // Pause button
        Intent lpause = new Intent(parent, NotificationReturnSlot.class);
        lpause.putExtra("DO", "song_pause");
        PendingIntent ppauseIntent = PendingIntent.getActivity(parent, 1, lpause, 0);
        view.setOnClickPendingIntent(R.id.PauseBtn, ppauseIntent);

        // SkipSong button
        Intent lskipsong = new Intent(parent, NotificationReturnSlot.class);
        lskipsong.putExtra("DO", "song_skip");
        PendingIntent pSkipIntent = PendingIntent.getActivity(parent, 2, lskipsong, 0);
        view.setOnClickPendingIntent(R.id.SkipSongBtn, pSkipIntent);

        // VolumLL
        Intent lvolum = new Intent(parent, NotificationReturnSlot.class);
        lvolum.putExtra("DO", "song_volume");
        PendingIntent pvolumIntent = PendingIntent.getActivity(parent, 3, lvolum, 0);
        view.setOnClickPendingIntent(R.id.VolumLL, pvolumIntent);
    }

    // ------------------ Update Notification Layout ------------------
    public void ChangeNotificationLayout(Context context, String PlayListItem, String SongItem,
                                         String SongAuthor, String TimeElased, String TimeTotal,
                                         int ShowPlay, int showPause, boolean muteStatus,
                                         int ProgressDuration, int ProgressCurrentSeek)
    {
        // A fresh layout for each update: the same one would keep every earlier call's actions.
        remoteView = new RemoteViews(context.getPackageName(), R.layout.notificationlayout);
        setListeners(remoteView);
        nBuilder.setContent(remoteView);
        // An empty playlist name hides the by label; PlayListItem must not be null.
        int bylabelshow = (PlayListItem.equals("")) ? View.INVISIBLE : View.VISIBLE;
        remoteView.setViewVisibility(R.id.ByTV, bylabelshow);
        remoteView.setTextViewText(R.id.TVPlayListName, PlayListItem);
        remoteView.setTextViewText(R.id.NowPlayingSongNameTV, SongItem);
        remoteView.setTextViewText(R.id.NowPlayingSongArtistTV, SongAuthor);
        remoteView.setTextViewText(R.id.SeekStartTimeTV, TimeElased);
        remoteView.setTextViewText(R.id.SeekEndTimeTV, TimeTotal);
        // Zero means show: ShowPlay 0 makes Resume visible and any other value removes it from the
        // layout, and showPause works the same way for Pause.
        remoteView.setViewVisibility(R.id.ResumeBtn, (ShowPlay == 0) ? View.VISIBLE : View.GONE);
        remoteView.setViewVisibility(R.id.PauseBtn,  (showPause == 0) ? View.VISIBLE : View.GONE);
        // Muting hides the volume icon but keeps its space, since INVISIBLE is used rather than
        // GONE.
        remoteView.setViewVisibility(R.id.IV_VolumLevel, (muteStatus) ? View.INVISIBLE : View.VISIBLE);

        // Posting again with the same ID updates the existing notification in place.
        nManager.notify(UmixData.NotificationID, nBuilder.build());

    }
}
