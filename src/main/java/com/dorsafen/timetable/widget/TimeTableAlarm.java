/*
 * Schedules and cancels a repeating broadcast that tells the timetable widget to refresh.
 * startAlarm sends the auto-update action to the widget through AlarmManager once a minute,
 * starting on the next whole minute. stopAlarm rebuilds a matching PendingIntent with the same
 * request code, target and action so that AlarmManager can find it and cancel it.
 */
package com.dorsafen.timetable.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class TimeTableAlarm {
    /**
     * One minute in milliseconds: 1*60*1000 = 60000, the repeat period.
     */
    private static final int INTERVAL_MILLIS = 1*60*1000;

    /**
     * Request code shared by both methods; if they differ, cancel would not match the scheduled
     * PendingIntent.
     */
    private static final int ALARM_ID = 0;

    @SuppressLint({"DefaultLocale", "WrongConstant"})
    public static void startAlarm(Context context, Class<?> clazz) {
        try {
            Intent intent = new Intent(context, TimeTableWidget.class);
            // Hidden Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (0x01000000)
            intent.addFlags(16777216);
            intent.setAction(TimeTableHelper.ACTION_AUTO_UPDATE);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so each call
            // starts from a fresh one.
            PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Calendar alarmTime = Calendar.getInstance();
            // Clearing seconds before adding a minute puts the first run on the next minute
            // boundary, e.g. 10:15:42 becomes 10:16:00.
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.add(Calendar.MINUTE, 1);
            Log.d("TimeTable Widget", "alarm " + alarmTime.getTime().toString());

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // RTC alarms do not wake a sleeping device and are delivered when it next wakes.
            alarmManager.setRepeating(AlarmManager.RTC, alarmTime.getTimeInMillis(), INTERVAL_MILLIS, sender);
        }

        catch (Exception e) {
            Log.e("Widget", "alarm error", e);
        }
    }

    public static void stopAlarm(Context context) {
        try {
            // Must target the same component as in startAlarm so the PendingIntent matches
            Intent intent = new Intent(context, TimeTableWidget.class);
            intent.setAction(TimeTableHelper.ACTION_AUTO_UPDATE);
            PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        }
        catch (Exception e) {
        }
    }
}
