// Stands in for the support library's NotificationCompat under its obfuscated name aa (the app's
// build of the library is not available): a notification builder (d_2) with actions (a_2), built
// on the platform's Notification.Builder. Only the members the app calls.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class aa {

    /** The extras of a notification. */
    public static Bundle a(Notification notification) {
        return notification.extras;
    }

    /** An action button: its title and the intent it sends. */
    public static class a_2 {
        final CharSequence title;
        final PendingIntent intent;

        public a_2(CharSequence title, PendingIntent intent) {
            this.title = title;
            this.intent = intent;
        }
    }

    /** The builder: small icon aa(), title b(), text c(), content intent Ax, actions AP. */
    public static class d_2 {
        private final Context context;
        private int icon;
        private CharSequence title;
        private CharSequence text;
        public PendingIntent Ax;
        public List<a_2> AP = new ArrayList<a_2>();

        public d_2(Context context) {
            this.context = context;
        }

        public d_2 aa(int icon) {
            this.icon = icon;
            return this;
        }

        public d_2 b(CharSequence title) {
            this.title = title;
            return this;
        }

        public d_2 c(CharSequence text) {
            this.text = text;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            final Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(Ax);
            for (a_2 action : AP) {
                builder.addAction(0, action.title, action.intent);
            }
            return builder.build();
        }
    }
}
