/*
 * Turns push payloads from Firebase (a string map) and ADM (an Intent bundle) into one grouped
 * inbox-style notification. Both paths read the u value and split it at the dot. They show the
 * alert only when its first part equals the last logged-in user saved in preferences.
 * showNotification keeps static state across calls: a list of recent messages shown as inbox
 * lines, and a running count used as the notification number. Every notification uses the same id,
 * so it replaces the previous one.
 */
package com.pelvilor.manythingviewer.Classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Map;

public class PushNotifier {

    private static final String TAG = PushNotifier.class.getSimpleName();
    private static final String appName = "Pelvilor";
    /**
     * Incremented for every notification shown and displayed as its number; nothing here resets
     * it.
     */
    public static int notificationCount = 0;
    /**
     * Newest first, with at most five entries; each one is passed to inboxStyle.addLine when the
     * notification is built.
     */
    public static final ArrayList<String> recentMessages = new ArrayList<>();
    public static void handleIntent(Intent intent, Context context) {
        // While the ActivityCameraActive preference is true, ADM pushes are ignored entirely.
        boolean cameraActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ActivityCameraActive", false);

        if (!cameraActive) {
            Bundle bundle = intent.getExtras();
            // The default is the string null, which the checks below treat as no logged-in user.
            String loggedInUser = PreferenceManager.getDefaultSharedPreferences(context).getString("lastLoggedInUser", "null");
            if (bundle == null || bundle.isEmpty()) {

            } else if (AppUtils.isAmazonMessagingAvailable()) {
                String u = bundle.getString("u");
                if (u != null) {
                    // u must contain a dot: for user1.cam7, the first part user1 is compared with
                    // the logged-in user.
                    String[] devs = u.split("\\.");
                    new StringBuilder().append("deviceid=").append(devs[1]);
                    if (loggedInUser != null && !loggedInUser.equals("null")) {
                        if (loggedInUser.equals(devs[0])) {
                            showNotification(bundle.getString("alert"), u, context);
                        }
                    }
                }
            } else {
                String u = bundle.getString("u");
                if (u != null) {
                    String[] devs = u.split("\\.");
                    new StringBuilder().append("deviceid=").append(devs[1]);
                    if (loggedInUser != null && !loggedInUser.equals("null")) {
                        if (loggedInUser.equals(devs[0])) {
                            showNotification(bundle.getString("alert"), u, context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle the send message.
     *
     * @param data - the data received.
     */
    public static void handleMessage(Map<String, String> data) {
        // Firebase payloads skip the camera-active check that handleIntent applies.
        String loggedInUser = PreferenceManager.getDefaultSharedPreferences(PelvilorApplication.getAppContext()).getString("lastLoggedInUser", "null");
        String u = data.get("u");
        if (u != null) {
            String[] devs = u.split("\\.");
            new StringBuilder().append("deviceid=").append(devs[1]);
            if (loggedInUser != null && !loggedInUser.equals("null")) {
                if (loggedInUser.equals(devs[0])) {
                    showNotification(data.get("alert"), u, PelvilorApplication.getAppContext());
                }
            }
        }

    }
    private static void showNotification(String message, String u, Context context) {

        // Drops the oldest entry before inserting, e.g. [e, d, c, b, a] plus f becomes [f, e, d,
        // c, b].
        if (recentMessages.size() == 5) {
            recentMessages.remove(4);
        }
        recentMessages.add(0, message);

        Intent mainActivity = new Intent(context, ActivityMainActivity.class).putExtra("pushNotification", u);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // makes a tap open a fresh main activity.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest push
        // replaces its u extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                mainActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create the inbox style notification
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(appName);

        for (String item : recentMessages) {
            inboxStyle.addLine(item);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        mBuilder.setColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_orange));
        mBuilder.setContentTitle(appName);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(message);
        notificationCount++;
        mBuilder.setNumber(notificationCount);
        mBuilder.setGroup("group_key_notifications");
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Priority 2 is PRIORITY_MAX for Android versions before O; from Android O on, the
        // channel's importance decides instead.
        mBuilder.setPriority(2); // maximum priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "notification_channel";
            CharSequence CHANNEL_NAME = appName;
            String CHANNEL_DESCRIPTION = "";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Re-creating an existing channel keeps its importance, so doing this for every
            // notification does not reset the user's channel settings.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription(CHANNEL_DESCRIPTION);
            notificationManager.createNotificationChannel(channel);

            mBuilder.setChannelId(CHANNEL_ID);
        }

        // Add the inbox style to the notification
        mBuilder.setStyle(inboxStyle);
        mBuilder.setContentIntent(pendingIntent);
        // The fixed id 1 makes each call replace the previous notification; the inbox lines keep
        // the earlier messages.
        notificationManager.notify(1, mBuilder.build());
    }
}
