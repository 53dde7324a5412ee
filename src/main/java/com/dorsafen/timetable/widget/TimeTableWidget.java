/*
 * Widget provider that redraws every instance of the timetable widget and routes broadcasts to the
 * data and task helpers. Auto-update and page-change intents rebuild all instances, a page change
 * first storing the new page. Task intents hand their extras to a local headless JS task. Enabling
 * the first instance schedules the pending work and the alarm, and disabling the last one removes
 * both.
 */
package com.dorsafen.timetable.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorsafen.timetable.R;
import com.dorsafen.timetable.widget.bridge.HeadlessJsTaskLocal;

import java.util.Arrays;

/**
 * Implementation of App Widget functionality.
 */
public class TimeTableWidget extends AppWidgetProvider {

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The work runs on a new thread, so the caller returns at once and each call starts its
        // own thread.
        new Thread(){
            public void run() {
                for (int appWidgetId : appWidgetIds) {
                    // Construct the RemoteViews object
                    TimeTableWidgetView view = new TimeTableWidgetView(context, appWidgetId);
                    // A fresh TimeTableWidgetView is built per instance and its RemoteViews
                    // replace that widget's layout.
                    appWidgetManager.updateAppWidget(appWidgetId, view.getViews());
                }

                // Tells the collection inside table_body_container to fetch its rows again, since
                // replacing the layout alone does not refresh collection items.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.table_body_container);

                // Every redraw reschedules the next-midnight refresh, and REPLACE keeps a single
                // pending one.
                TimeTableHelper.startDailyRefreshWork(context, "widget");
            }
        }.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts, such as update, enabled
        // and disabled, to the callbacks below.
        super.onReceive(context, intent);
        // Exceptions here are logged, and the widget stays as it was. A page intent without
        // extras turns to page 0.
        try{
            String action = intent.getAction();
            Log.d("TimeTable Widget", "on " + action);

            if (TimeTableHelper.ACTION_AUTO_UPDATE.equals(action) ||
                    TimeTableHelper.ACTION_PAGE_CHANGE.equals(action)) {

                if (TimeTableHelper.ACTION_PAGE_CHANGE.equals(action)){
                    // The page is committed before the rebuild below starts, so the new views see
                    // the new value.
                    TimeTableDataLoader.setPage(context, intent.getIntExtra("page",0));
                }

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(
                        new ComponentName(context, TimeTableWidget.class)));
            }
            if (TimeTableHelper.ACTION_TASK.equals(action)) {
                Bundle data = intent.getExtras();
                // A task intent without extras has nothing to pass to the task and is ignored.
                if (data == null) return;

                HeadlessJsTaskLocal headless = new HeadlessJsTaskLocal(context);
                    headless.startTask(data);

            }
        }catch (Exception e){
            Log.e("TimeTable Widget", "onReceive error", e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        Log.d("TimeTable Widget", "onUpdate " + Arrays.toString(appWidgetIds));

        // Updates the given ids; onReceive passes every placed instance here.
        updateAppWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Enter relevant functionality for when the first widget is created

        TimeTableHelper.checkAndStartPendingWork(context, this.getClass().getSimpleName());
        // Runs once when the first instance is placed; the work name here is the class's simple
        // name, not the "widget" name used by updateAppWidget.
        TimeTableAlarm.startAlarm(context, this.getClass());
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);

        // Runs when the last instance is removed and undoes the scheduling done in onEnabled.
        TimeTableHelper.cancelPendingWork(context, this.getClass().getSimpleName());
        TimeTableAlarm.stopAlarm(context);
    }
}
