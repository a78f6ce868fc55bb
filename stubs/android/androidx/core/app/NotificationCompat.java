package androidx.core.app;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Stand-in for androidx's NotificationCompat: the builder calls NotificationPanel makes, handed on
 * to the platform's Notification.Builder.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContent(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
