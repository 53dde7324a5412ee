/*
 * Tests the bridge from the widget to React Native headless JS and WorkManager. Taps, work and the
 * foreground service all end in a "WidgetTask" headless task whose data comes from the intent or
 * Bundle extras. Listeners registered with HeadlessJsTaskContext are checked to be removed once
 * their tasks end. Unique work named "widget_daily_work" and "TimeTableWidget_pending_work" is
 * checked to stay queued only while the widget is placed. The main looper is advanced by hand with
 * idle, so a task's time limits pass only when a test idles past them.
 */
package com.dorsafen.timetable.widget.bridge;

import static android.os.Looper.getMainLooper;
import static com.dorsafen.timetable.widget.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorsafen.timetable.Host;
import com.dorsafen.timetable.R;
import com.dorsafen.timetable.widget.TimeTableHelper;
import com.dorsafen.timetable.widget.TimeTableWidget;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Before
    public void freshWorkManager() {
        Host.resetWorkManager();
    }

    private static ReactInstanceManager react() {
        return ((ReactApplication) Host.app()).getReactNativeHost().getReactInstanceManager();
    }

    private static HeadlessJsTaskContext tasks() {
        // Uses the context of the current React instance. Tests that do not tap the widget create
        // that instance first.
        return HeadlessJsTaskContext.getInstance(react().getCurrentReactContext());
    }

    private static Set<HeadlessJsTaskEventListener> listeners() {
        // The listener set is private, so it is read by reflection.
        return ReflectionHelpers.getField(tasks(), "mHeadlessJsTaskEventListeners");
    }

    private static void idle(int seconds) {
        // idleFor advances the paused main looper's clock and runs every task that falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork(name).get();
    }

    private static int placeWidget() throws Exception {
        Host.writeWidgetData(obj("widget", widget(0, System.currentTimeMillis(), week(0, 0), 0, 1), "widget-week-1", week(1, 1)));
        return Host.placeWidget();
    }

    @Test
    public void refreshTapRunsTheWidgetTaskAndLetsGoWhenItEnds() throws Exception {
        int id = placeWidget();
        Host.widgetView(id).findViewById(R.id.refresh).performClick();
        // idle(0) runs the work the click posted, so the task is already started when the next
        // line checks.
        idle(0);
        HeadlessJsTaskConfig task = tasks().getTasks().get(0);
        assertEquals("WidgetTask", task.getTaskKey());
        assertEquals(Map.of("type", "refresh"), task.getData());
        assertEquals(1, listeners().size());
        idle(15);
        // Once the task ends within the 15 s idled, its listener is removed.
        assertTrue(listeners().isEmpty());
    }

    @Test
    public void listenerStaysUntilTheLastOfItsTasksEnds() {
        react().createReactContextInBackground();
        idle(0);
        HeadlessJsTaskLocal local = new HeadlessJsTaskLocal(Host.app());
        local.startTask(new Bundle());
        idle(5);
        // The second task starts 5 s after the first.
        local.startTask(new Bundle());
        idle(10);
        // At 15 s, the listener remains while the second task is still running.
        assertTrue(listeners().contains(local));
        idle(5);
        // 5 s later the second task has ended too, and the listener is gone.
        assertFalse(listeners().contains(local));
    }

    @Test
    public void widgetKeepsDailyAndPendingWorkUntilTheLastIsRemoved() throws Exception {
        int id = placeWidget();
        List<WorkInfo> daily = work("widget_daily_work");
        assertEquals(1, daily.size());
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(0).getState());
        // monday() with tomorrow's index gives the coming midnight.
        Calendar midnight = monday((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        // The next daily run is due about one second after midnight, within a tolerance of 1000
        // ms.
        assertEquals(midnight.getTimeInMillis() + 1000, daily.get(0).getNextScheduleTimeMillis(), 1000);
        List<WorkInfo> pending = work("TimeTableWidget_pending_work");
        assertEquals(WorkInfo.State.ENQUEUED, pending.get(0).getState());

        Host.andWait(() -> Host.app().sendBroadcast(new Intent(TimeTableHelper.ACTION_AUTO_UPDATE).setClass(Host.app(), TimeTableWidget.class)));
        // An auto update replaces the daily work, so its id changes.
        assertNotEquals(daily.get(0).getId(), work("widget_daily_work").get(0).getId());
        TimeTableHelper.checkAndStartPendingWork(Host.app(), "TimeTableWidget");
        // While the pending work is still queued, checking does not replace it.
        assertEquals(pending, work("TimeTableWidget_pending_work"));

        new TimeTableWidget().onReceive(Host.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling the widget cancels the pending work.
        assertEquals(WorkInfo.State.CANCELLED, work("TimeTableWidget_pending_work").get(0).getState());
    }

    @Test
    public void startWorkRunsTheWidgetTaskWithTheBundlesValues() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("type", "refresh");
        bundle.putInt("page", 1);
        bundle.putLong("time", 5L);
        bundle.putBoolean("force", true);
        // The double extra does not appear in the task data asserted below. Only the string, int,
        // long and boolean extras do.
        bundle.putDouble("ratio", 0.5);
        TimeTableHelper.startWork(Host.app(), "widget", bundle);

        WorkInfo ran = null;
        // Polls up to 100 times. Each round idles the main looper 1 s and sleeps 20 ms, so the
        // worker can run off the main thread before its state is read.
        for (int i = 0; i < 100 && ran == null; i++) {
            idle(1);
            Thread.sleep(20);
            for (WorkInfo info : WorkManager.getInstance(Host.app()).getWorkInfosByTag(WidgetJsTaskWorker.class.getName()).get()) {
                if (info.getState() == WorkInfo.State.SUCCEEDED) {
                    ran = info;
                }
            }
        }
        assertNotNull(ran);
        HeadlessJsTaskConfig task = tasks().getTasks().get(0);
        assertEquals("WidgetTask", task.getTaskKey());
        assertEquals(Map.of("type", "refresh", "page", 1, "time", 5L, "force", true), task.getData());
    }

    @Test
    public void taskServiceStoresThePageReloadsAndRunsTheTaskInTheForeground() throws Exception {
        int id = placeWidget();
        Intent intent = new Intent(Host.app(), WidgetJsTaskService.class).putExtra("type", "page").putExtra("page", 1);
        WidgetJsTaskService[] service = new WidgetJsTaskService[1];
        Host.andWait(() -> service[0] = Robolectric.buildService(WidgetJsTaskService.class, intent).create().startCommand(0, 1).get());

        // The service runs in the foreground with notification id 1118 on the
        // "time_table_widget_channel" channel.
        assertEquals(1118, shadowOf(service[0]).getLastForegroundNotificationId());
        assertNotNull(((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("time_table_widget_channel"));
        // Before any task runs, the service has already stored page 1 and the widget shows the
        // next week.
        assertEquals(1, Host.app().getSharedPreferences("group.com.dorsafen.Timetable", Context.MODE_PRIVATE).getInt("widget_page", 0));
        assertEquals("下一周", ((TextView) Host.widgetView(id).findViewById(R.id.table_date)).getText().toString());

        idle(1);
        idle(0);
        assertEquals(Map.of("type", "page", "page", 1), tasks().getTasks().get(0).getData());
        // The service stays up while the task runs.
        assertFalse(shadowOf(service[0]).isStoppedBySelf());
        idle(15);
        // It stops itself once the task has ended, within the 15 s idled.
        assertTrue(shadowOf(service[0]).isStoppedBySelf());
    }

    @Test
    public void taskServiceWithoutExtrasStartsNothing() {
        WidgetJsTaskService service = Robolectric.buildService(WidgetJsTaskService.class).create().get();
        // An intent without extras still returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(Host.app(), WidgetJsTaskService.class), 0, 1));
        idle(1);
        // No React instance is created for such an intent.
        assertFalse(((ReactApplication) Host.app()).getReactNativeHost().hasInstance());
    }

    @Test
    public void javaScriptModuleReloadsThePlacedWidgets() throws Exception {
        int id = placeWidget();
        react().createReactContextInBackground();
        idle(0);
        ReactContext context = react().getCurrentReactContext();
        // Only "widget_page" is written here. The reload then renders page 1, which shows as
        // "下一周".
        Host.writeWidgetData(obj("widget_page", 1));
        Host.andWait(() -> context.getNativeModule(RNWidgetCenterModule.class).reloadAllTimelines());
        View widget = Host.widgetView(id);
        assertEquals("下一周", ((TextView) widget.findViewById(R.id.table_date)).getText().toString());
    }
}
