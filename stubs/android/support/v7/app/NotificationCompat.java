// Stand-in for the support library's NotificationCompat (not served by Maven Central): the
// framework's Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    /**
     * Unlike the library's, this Builder is a Notification.Builder.
     */
    public static class Builder extends Notification.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
