/*
 * Concrete headless task service for the timetable widget. It promotes itself to a foreground
 * service on Android O and later, and turns each start intent's extras into a "WidgetTask"
 * headless JS task. A "page" request also saves the requested page and reloads all timelines
 * natively before the task is configured.
 */
package com.dorsafen.timetable.widget.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.dorsafen.timetable.widget.TimeTableDataLoader;
import com.dorsafen.timetable.widget.TimeTableHelper;

import javax.annotation.Nullable;

public class WidgetJsTaskService extends LightHeadlessJsTaskService {

    @Override
    public void onCreate() {
        Log.d("TimeTable Widget", "service onCreate");
        super.onCreate();

        // From Android O a channel must exist before a notification can use it; the low-importance
        // channel and the foreground notification are created only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("time_table_widget_channel",
                    "Widget task", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, "time_table_widget_channel")
                    .setContentTitle("柠檬课程表小组件")
                    .setContentText("任务执行中")
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
            // startForeground requires a non-zero notification id.
            startForeground(1118, notification);
        }
    }

    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Log.d("TimeTable Widget", "service getTaskConfig " + intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d("TimeTable Widget", "service getTaskConfig test" + Arguments.fromBundle(extras));

            // The page is saved and the timelines are reloaded synchronously, before the JS task
            // exists. A missing "page" int defaults to 0.
            if ("page".equals(extras.getString("type"))) {
                TimeTableDataLoader.setPage(getApplicationContext(), extras.getInt("page", 0));
                TimeTableHelper.reloadAllTimelines(getApplicationContext());
            }

            // All extras go to JS as the task data. The arguments are a 15000 ms timeout and true
            // to allow the task while the app is in the foreground.
            return new HeadlessJsTaskConfig(
                    "WidgetTask",
                    Arguments.fromBundle(extras),
                    15000,
                    true
            );
        }
        // No extras means no task, and the parent then stops the service if none of its tasks are
        // active.
        return null;
    }
}
