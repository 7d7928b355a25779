// Stands in for the support library's NotificationManagerCompat under its obfuscated name ai (the
// app's build of the library is not available): posts and cancels notifications through the
// platform NotificationManager, directly (BB) or through a side-channel handler (BA). Only the
// members the app calls.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ai {
    /** Guards the creation of BA. */
    public static final Object Bz = new Object();
    /** The side-channel poster, made on first use. */
    public static h BA;
    /** Posts and cancels through a NotificationManager. */
    public static final Impl BB = new Impl();

    public final Context mContext;
    public final NotificationManager By;

    private ai(Context context) {
        mContext = context;
        By = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ai g(Context context) {
        return new ai(context);
    }

    public static class Impl {
        public void a(NotificationManager manager, int id) {
            manager.cancel(id);
        }

        public void a(NotificationManager manager, int id, Notification notification) {
            manager.notify(id, notification);
        }
    }

    /** A notification to post through the side channel. */
    public static class f {
        final String packageName;
        final int id;
        final Notification notification;

        public f(String packageName, int id, Notification notification) {
            this.packageName = packageName;
            this.id = id;
            this.notification = notification;
        }
    }

    /** The side channel: message 0 carrying an f posts its notification. */
    public static class h implements Handler.Callback {
        private final Context context;
        public final Handler mHandler;

        public h(Context context) {
            this.context = context;
            mHandler = new Handler(Looper.getMainLooper(), this);
        }

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 0 && message.obj instanceof f) {
                final f task = (f) message.obj;
                BB.a((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), task.id, task.notification);
                return true;
            }
            return false;
        }
    }
}
