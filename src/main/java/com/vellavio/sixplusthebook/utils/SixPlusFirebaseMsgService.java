/*
 * Handles incoming Firebase Cloud Messaging messages. It gets a notification id from AppPrefs
 * keyed by the message id and takes the sent time from the data payload when present. It copies
 * every data entry into a Bundle and uses the numeric "type" field to choose the activity to open.
 * A notification is posted only when the message carries a notification payload. showNotification
 * falls back to the createMainIntent target when no activity was chosen.
 */
package com.vellavio.sixplusthebook.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.prefs.AppPrefs;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vellavio.sixplusthebook.ActivityMessage;
import com.vellavio.sixplusthebook.ActivityPersonInfo;
import com.vellavio.sixplusthebook.MainActivity;
import com.vellavio.sixplusthebook.R;

import java.util.Map;

public class SixPlusFirebaseMsgService extends FirebaseMessagingService {

    public SixPlusFirebaseMsgService() {
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing MainActivity instead of
     * adding another one on top.
     */
    private Intent createMainIntent() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction("MAIN");
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mainIntent;
    }

    private void showNotification(String msg, Intent openIntent, int msgNoticeId, long sentTime) {

        // Using the notification id as request code gives each message its own pending intent, and
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, msgNoticeId, openIntent == null ? createMainIntent() : openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // Android 8+ shows a notification only in a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "push")
                .setSmallIcon(R.mipmap.notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setWhen(sentTime)
                .setContentIntent(pIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(msgNoticeId, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d("fcmtest_from", message.getFrom());
        Map<String, String> data = message.getData();
        int msgNoticeId = AppPrefs.getInstance().getNotificationId(message.getMessageId(), true);
        // This is the fallback timestamp for messages whose data lacks "google.sent_time".
        long sentTime = System.currentTimeMillis();
        Intent fcmIntent = null;
        if (data.size() > 0) {
            Log.d("fcmtest_data", data.toString());
            // A non-numeric value makes Long.parseLong throw, ending onMessageReceived before any
            // notification is shown.
            if (data.containsKey("google.sent_time")) sentTime = Long.parseLong(data.get("google.sent_time"));
            Bundle bundle = new Bundle();
            // Every entry is copied as a string, including "type" and any "google." keys, and
            // later becomes an extra of the chosen activity.
            for (Map.Entry<String, String> entry : data.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
            if (data.containsKey("type")) {
                // Types 0, 2 and 3 open MainActivity, 1 opens ActivityPersonInfo, and 10 opens
                // ActivityMessage. Any other number leaves fcmIntent null, so the tap falls back
                // to MainActivity without the data extras.
                int type = Integer.parseInt(data.get("type"));
                switch (type) {
                    case 0:
                        Log.d("pushTO", "msgService " + type);
                        fcmIntent = createMainIntent();
                        break;
                    case 1:
                        Log.d("pushTO", "msgService " + type);
                        fcmIntent = new Intent(this, ActivityPersonInfo.class);
                        fcmIntent.setAction("OPEN_INFO");
                        break;
                    case 2:
                        Log.d("pushTO", "msgService " + type);
                        fcmIntent = createMainIntent();
                        break;
                    case 3:
                        Log.d("pushTO", "msgService " + type);
                        fcmIntent = createMainIntent();
                        break;
                    case 10:
                        fcmIntent = new Intent(this, ActivityMessage.class);
                        fcmIntent.setAction("OPEN_TALK");
                        break;
                    default:
                        break;
                }
                // Extras are attached only when a target was chosen, so the default intent created
                // inside showNotification carries none.
                if (fcmIntent != null) fcmIntent.putExtras(bundle);
            }
        }
        RemoteMessage.Notification fcmNotification = message.getNotification();
        // Data-only messages post nothing, and the intent built above is then discarded.
        if (fcmNotification != null) showNotification(fcmNotification.getBody(), fcmIntent, msgNoticeId, sentTime);
    }
}
