/*
 * Keeps one shared list of listeners that every posted event goes to, and wraps the system
 * notification service for showing and cancelling status-bar notifications. Callers get the shared
 * object from getInstance and add a listener. From then on, each postNotification call hands its
 * sender, name and parameter to the listeners in the order they were registered. The static
 * notification helpers share no state with the list; they key each notification by an id that
 * cancelNotification later uses.
 */
package com.bririrex.data.extra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bririrex.qinmi.MainActivity;
import com.bririrex.qinmi.R;

import java.util.ArrayList;

public class NotificationCenter {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotificationCenter instance;

    /**
     * Duplicates are allowed, so a listener added twice is called twice per post, and
     * unregisterListener removes one copy per call.
     */
    ArrayList<OnReceiveNotificationListener> receivers = new ArrayList<>();

    private NotificationCenter() {
    }

    public static NotificationCenter getInstance() {
        if (instance == null)
            instance = new NotificationCenter();
        return instance;
    }

    public void registerListener(Object sender, String name, OnReceiveNotificationListener l) {
        receivers.add(l);
    }

    public void postNotification(Object sender, String name, Object param) {
        Log.d("qinmi", "post noti" + name);
        // Every listener gets every post whatever its name, so each must check name itself.
        // Registering or unregistering from inside onReceive changes the list while the for-each
        // loop is running, and the loop throws ConcurrentModificationException.
        for (OnReceiveNotificationListener l : receivers) {
            l.onReceive(sender, name, param);
        }
    }

    public void unregisterListener(OnReceiveNotificationListener l) {
        receivers.remove(l);
    }


    public interface OnReceiveNotificationListener {
        void onReceive(Object sender, String name, Object param);
    }




    public static void showNotification(Context context, int id, String msg) {
        Intent targetIntent = new Intent();
        targetIntent.setClass(context, MainActivity.class);

        NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = msg;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        // The entry leaves the status bar once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The id doubles as the request code, and FLAG_CANCEL_CURRENT replaces any earlier pending
        // intent with that code. notify with the same id replaces the shown entry, so posting id 5
        // twice leaves one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, "亲秘", msg, pendingIntent);

        notificationManager.notify(id, notification);
    }

    /**
     * Same as above, but the caller chooses the target activity and the flags added to its
     * intent.
     */
    public static void showNotification(Context context, int id, String msg, Class<?> cls, int flag) {
        Intent targetIntent = new Intent();
        targetIntent.setClass(context, cls);
        // FLAG_ACTIVITY_NEW_TASK is always OR-ed in, so a caller passing 0 still gets it.
        targetIntent.addFlags(flag | Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = msg;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, "亲秘", msg, pendingIntent);

        notificationManager.notify(id, notification);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the same id that was passed to showNotification.
        notificationManager.cancel(id);
    }

    public static void cancelAllNotification(Context context) {
        NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


}
