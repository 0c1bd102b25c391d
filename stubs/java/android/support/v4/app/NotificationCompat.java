// Stand-in for the support library's NotificationCompat: a builder over android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context) {
            b = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        /**
         * The framework method exists only from API 24; the support builder also works on older
         * platforms.
         */
        public Builder setCustomContentView(RemoteViews view) { b.setCustomContentView(view); return this; }
        public Builder setWhen(long when) { b.setWhen(when); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Notification build() { return b.build(); }
    }
}
