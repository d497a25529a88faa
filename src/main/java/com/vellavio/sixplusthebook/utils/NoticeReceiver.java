/*
 * Turns an alarm broadcast into a notification built from the intent's title and content extras
 * that opens MainActivity when tapped. What happens next depends on the "key_time" extra. A
 * one-time reminder removes its id from the "prefs_notification_ids" map in SharedPrefs. A daily
 * reminder re-arms the same broadcast exactly 24 hours after its own scheduled time.
 */
package com.vellavio.sixplusthebook.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.helper.AppUtils;
import app.helper.SharedPrefs;

import com.vellavio.sixplusthebook.MainActivity;
import com.vellavio.sixplusthebook.R;

import java.util.Map;

public class NoticeReceiver extends BroadcastReceiver {

    public NoticeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same id is used for the notification and as the alarm request code, so a reminder
        // that fires again replaces its earlier notification and its earlier alarm; a missing
        // extra gives 0.
        int noticeId = intent.getIntExtra("key_notice_id", 0);
        // The clone carries every extra into MainActivity and is a separate object, so the
        // "key_time" change made to the original further down does not reach the tap intent.
        Intent mainIntent = (Intent) intent.clone();
        mainIntent.setClass(context, MainActivity.class);
        mainIntent.setAction("MAIN");
        int mainReqCode = 60;
        if (intent.hasExtra("todo_id")) mainReqCode = 40;
        PendingIntent pIntent = PendingIntent.getActivity(context, mainReqCode, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon_80);
        // Android 8+ shows a notification only in a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("notice", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder noticeBuilder = new NotificationCompat.Builder(context, "notice")
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(intent.getStringExtra("key_title"))
                .setContentText(intent.getStringExtra("key_content"))
                .setContentInfo(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(noticeId, noticeBuilder.build());

        // A missing or non-positive time marks a one-time reminder.
        long time = intent.getLongExtra("key_time", 0);
        if (time <= 0) {
            // once local reminder
            SharedPrefs.init(context);
            String jsonMap = (String) SharedPrefs.getValue("prefs_notification_ids", "");
            String key = "";
            Map<String, Integer> map = AppUtils.parseCountMap(jsonMap);
            // Finds the first key whose stored value equals this notification id; if several keys
            // share the id, only that first one is dropped.
            for (String id : map.keySet()) {
                int value = map.get(id);
                if (value == noticeId) {
                    key = id;
                    break;
                }
            }
            // An empty key means the id was not found, so the preference is left as it was.
            if (!key.isEmpty()) {
                map.remove(key);
                SharedPrefs.putValue("prefs_notification_ids", map.toString());
            }
            return;
        }
        // day to day reminder
        long nextNoticeTime = time + 24 * 60 * 60 * 1000;
        intent.putExtra("key_time", nextNoticeTime);
        // FLAG_UPDATE_CURRENT stores the new "key_time" in the pending intent, so the next firing
        // adds its 24 hours to that value.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, noticeId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextNoticeTime, alarmIntent);
    }
}
