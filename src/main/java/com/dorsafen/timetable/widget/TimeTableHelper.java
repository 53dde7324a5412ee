/*
 * Shared static helpers for the widget: calendar arithmetic on Dates, tinting of RemoteViews
 * images, drawable lookup by name, redrawing every placed widget, and WorkManager scheduling of
 * WidgetJsTaskWorker jobs. Both startWork and startDailyRefreshWork first call
 * checkAndStartPendingWork, so a long-delayed request under "<name>_pending_work" is in place
 * before their own request is enqueued. cancelPendingWork removes that request. The date helpers
 * use the default Calendar, so results follow the device time zone.
 */
package com.dorsafen.timetable.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.IdRes;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorsafen.timetable.widget.bridge.WidgetJsTaskWorker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimeTableHelper {
    public static final String LOG_TAG = "TimeTableWidget";

    public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    public static final String ACTION_PAGE_CHANGE = "PAGE_CHANGE";

    public static final String ACTION_TASK = "com.dorsafen.timetable.widget.task";

    /**
     * Two dates are the same day when both day-of-year and year match; the year check stops Jan 5
     * of two different years from matching.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c1.setTime(d1);
        c2.setTime(d2);

        return (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    /**
     * Copies only hour and minute from time onto day; seconds and milliseconds of day are kept as
     * they were.
     */
    public static Date setDayTime(Date day, Date time) {
        Calendar date = Calendar.getInstance();
        date.setTime(day);

        date.set(Calendar.HOUR_OF_DAY, time.getHours());
        date.set(Calendar.MINUTE, time.getMinutes());

        return date.getTime();
    }

    /**
     * Returns midnight at the start of the given day, with all smaller fields zeroed.
     */
    public static Date toDayBegin(Date day) {
        Calendar date = Calendar.getInstance();
        date.setTime(day);

        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTime();
    }

    /**
     * Adds one calendar day and keeps the time of day, e.g. 14:30 on the 31st becomes 14:30 on the
     * 1st of the next month.
     */
    public static Date toNextDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.add(Calendar.DATE, 1);

        return day.getTime();
    }

    public static void tintColor(RemoteViews view, @IdRes int id, int color){
        // The filter gets the colour at full opacity; the colour's alpha is applied separately as
        // image alpha so it is not lost.
        view.setInt(id,"setColorFilter",Color.argb(255, Color.red(color),Color.green(color), Color.blue(color)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setImageAlpha exists only from API 16; older versions fall back to setAlpha.
            view.setInt(id,"setImageAlpha",Color.alpha(color));
        } else {
            view.setInt(id,"setAlpha",Color.alpha(color));
        }
    }

    public static int loadResource(Context context, String name){
        // Resolves a drawable by its resource name through the React Native helper.
        return ResourceDrawableIdHelper.getInstance().getResourceDrawableId(context, name);
    }

    public static void reloadAllTimelines(Context context) {
        try{
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] widgetIds = mgr.getAppWidgetIds(new ComponentName(context, TimeTableWidget.class));
            // Skips the update when no instance of the widget is placed.
            if (widgetIds.length > 0) {
                TimeTableWidget.updateAppWidget(context, mgr, widgetIds);
            }
        }catch (Exception e){
            Log.e("TimeTable Widget","reloadAllTimelines error", e);
        }
    }

    public static void startWork(Context context, String uniqueWorkName, Bundle data) {
        // create and run worker
        Data.Builder builder = new Data.Builder();
        // Only String, Integer, Long and Boolean values are copied; values of any other type are
        // dropped silently.
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value instanceof String) {
                builder.putString(key, (String) value);
            } else if (value instanceof Integer) {
                builder.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                builder.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                builder.putBoolean(key, (Boolean) value);
            }
        }

        checkAndStartPendingWork(context, uniqueWorkName);

        // create worker
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WidgetJsTaskWorker.class)
                .setInputData(builder.build())
                .build();
        // start worker
        WorkManager.getInstance(context).enqueue(work);
    }

    public static void startDailyRefreshWork(Context context, String uniqueWorkName){
        try {
            String name = uniqueWorkName + "_daily_work";

            Data data = new Data.Builder()
                    .putString("type","refresh").build();

            Date now = new Date();
            // Milliseconds until next midnight plus one second, so the run lands just after the
            // day changes; at 23:00:00 this is 3,600,000 + 1,000 = 3,601,000 ms.
            long delay = toDayBegin(toNextDay(now)).getTime() - now.getTime() + 1000;

            checkAndStartPendingWork(context, uniqueWorkName);

            // create worker
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WidgetJsTaskWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(data).build();
            // start worker
            WorkManager.getInstance(context).enqueueUniqueWork(
                    name, ExistingWorkPolicy.REPLACE, work);

            Log.d(TimeTableHelper.LOG_TAG, "startDailyRefreshWork " + name + " " + delay);
        }catch (Exception e){
            Log.e(TimeTableHelper.LOG_TAG, "startDayRefreshWork error",e);
        }
    }

    public static void checkAndStartPendingWork(Context context, String uniqueWorkName){
        try{
            String pendingWorkName = uniqueWorkName + "_pending_work";

            ListenableFuture<List<WorkInfo>> future = WorkManager.getInstance(context).getWorkInfosForUniqueWork(pendingWorkName);
            // Blocks the calling thread until WorkManager answers the query.
            List<WorkInfo> list = future.get();
            // Acts only when WorkManager has no entry at all under this name; KEEP below also
            // leaves any existing request alone.
            if (list.size() == 0){
                // enqueue a refresh work with a very long delay when none is pending yet
                Data data = new Data.Builder().putString("type","refresh").build();
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WidgetJsTaskWorker.class)
                        .setInitialDelay(5000, TimeUnit.DAYS)
                        .setInputData(data).build();

                WorkManager.getInstance(context).enqueueUniqueWork(
                        pendingWorkName, ExistingWorkPolicy.KEEP, work);
            }
        }catch (Exception e){
            Log.e(TimeTableHelper.LOG_TAG, "checkAndStartPendingWork error",e);
        }
    }

    public static void cancelPendingWork(Context context, String uniqueWorkName) {
        try{
            // Only the pending request is cancelled; requests from startWork and the daily refresh
            // are left as they are.
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName + "_pending_work");
        }catch (Exception e){
            Log.e(TimeTableHelper.LOG_TAG, "cancelPendingWork error",e);
        }
    }
}
