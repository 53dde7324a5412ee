/*
 * Tests the home-screen widget's own views: the header and its colours, the per-day cells, the
 * week arrow, the bottom bar, the minute alarm, and week rollover. place writes the data, places
 * one widget and remembers its id. click performs a tap through Host.andWait and then reads that
 * widget's view again. Expected dates and the "今" marker come from the real clock through TODAY
 * and monday().
 */
package com.dorsafen.timetable.widget;

import static com.dorsafen.timetable.widget.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsafen.timetable.Host;
import com.dorsafen.timetable.MainActivity;
import com.dorsafen.timetable.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeTableWidgetTest {
    /**
     * DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 modulo 7 maps Monday (2) to 0 and
     * Sunday (1) to 6, matching the order of "一二三四五六日".
     */
    private static final int TODAY = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    /**
     * Set by place and read by click, so a test must call place before it clicks.
     */
    private int id;

    @Before
    public void freshWorkManager() {
        Host.resetWorkManager();
    }

    private View place(JsonObject data) throws Exception {
        Host.writeWidgetData(data);
        id = Host.placeWidget();
        return Host.widgetView(id);
    }

    private View click(int viewId) throws Exception {
        Host.andWait(() -> Host.widgetView(id).findViewById(viewId).performClick());
        // The view is fetched again after the wait instead of reusing the view that was tapped.
        return Host.widgetView(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int tint(View view, int id) {
        ImageView image = view.findViewById(id);
        int color = ((PorterDuffColorFilter) image.getColorFilter()).getColor();
        // Combines the tint's RGB with the image's alpha. For example, RGB 0x112233 with alpha
        // 0x80 gives the 0x80112233 asserted for the header background.
        return (color & 0xFFFFFF) | (image.getImageAlpha() << 24);
    }

    private static String dates(View widget) {
        StringBuilder dates = new StringBuilder();
        ViewGroup days = widget.findViewById(R.id.week_days);
        for (int i = 0; i < days.getChildCount(); i++) {
            // Collects the date text of each day cell in order. Days without a cell do not appear.
            dates.append(text(days.getChildAt(i), R.id.name_number)).append(' ');
        }
        return dates.toString().trim();
    }

    private static String dates(int weeks, int today) {
        StringBuilder dates = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Builds the expected day numbers for the week that is `weeks` weeks after the current
            // Monday, with "今" in today's slot. Passing today = -1 matches no slot.
            dates.append(i == today ? "今" : "" + monday(7 * weeks + i).get(Calendar.DAY_OF_MONTH)).append(' ');
        }
        return dates.toString().trim();
    }

    @Test
    public void headerShowsTheWeekFromTheData() throws Exception {
        JsonObject[] days = new JsonObject[7];
        // Today has a course at lesson 0, tomorrow is null, and the day after has a course at
        // lesson 1. The other four days have lessons but no courses.
        days[TODAY] = lessons(arr(course("数学", "a", 1, null, "", "")));
        days[(TODAY + 1) % 7] = null;
        days[(TODAY + 2) % 7] = lessons(arr(), arr(course("英语", "b", 1, null, "", "")));
        for (int i = 3; i < 7; i++) {
            days[(TODAY + i) % 7] = lessons();
        }
        View widget = place(obj("widget", widget(0, System.currentTimeMillis(), week(0, 0, days), 0, 1)));

        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/周" + "一二三四五六日".charAt(TODAY),
                text(widget, R.id.table_date));
        // The name "课表" and the number "第1周" both come from the fixture's week 0.
        assertEquals("课表 - 第1周", text(widget, R.id.table_name));
        Calendar monday = monday(0);
        assertEquals("" + (monday.get(Calendar.MONTH) + 1), text(widget, R.id.month_number));
        assertEquals(0x80112233, tint(widget, R.id.background_top));
        assertEquals(Color.parseColor("#E1EAF3"), ((ColorDrawable) widget.findViewById(R.id.header_separator).getBackground()).getColor());

        ViewGroup cells = widget.findViewById(R.id.week_days);
        // The null day gets no cell, leaving six.
        assertEquals(6, cells.getChildCount());
        for (int i = 0, cell = 0; i < 7; i++) {
            if (i == (TODAY + 1) % 7) {
                continue;
            }
            View day = cells.getChildAt(cell++);
            assertEquals("一二三四五六日".substring(i, i + 1), text(day, R.id.name));
            int color = ((TextView) day.findViewById(R.id.name_number)).getCurrentTextColor();
            if (i == TODAY) {
                assertEquals("今", text(day, R.id.name_number));
                assertEquals(Color.RED, color);
                // Today's dot is red as well, even though today has a course.
                assertEquals(Color.parseColor("#FF7B86"), tint(day, R.id.dot));
            } else {
                assertEquals(i >= 5 ? Color.parseColor("#1FA0A6") : Color.parseColor("#8691A7"), color);
            }
            if (i == (TODAY + 2) % 7) {
                // The other day with a course gets a grey dot.
                assertEquals(Color.parseColor("#D5D5D5"), tint(day, R.id.dot));
            } else if (i != TODAY) {
                // Days without courses hide their dot but keep its space.
                assertEquals(View.INVISIBLE, day.findViewById(R.id.dot).getVisibility());
            }
        }
    }

    @Test
    public void arrowTurnsToNextWeekAndBack() throws Exception {
        place(obj("widget", widget(0, System.currentTimeMillis(), week(0, 0), 0, 1), "widget-week-1", week(1, 1)));

        View next = click(R.id.arrow_click_area);
        // The arrow stores page 1 in the shared preferences that the widget reads.
        assertEquals(1, Host.app().getSharedPreferences("group.com.dorsafen.Timetable", Context.MODE_PRIVATE).getInt("widget_page", 0));
        assertEquals("下一周", text(next, R.id.table_date));
        assertEquals("课表 - 第2周", text(next, R.id.table_name));
        // The next-week page marks no day as today.
        assertEquals(dates(1, -1), dates(next));

        View back = click(R.id.arrow_click_area);
        assertEquals("课表 - 第1周", text(back, R.id.table_name));
        assertEquals(dates(0, TODAY), dates(back));
    }

    @Test
    public void lastWeekHidesTheArrow() throws Exception {
        View widget = place(obj("widget", widget(0, System.currentTimeMillis(), week(0, 0), 0)));
        // With no following week in the data, the arrow is hidden and its area takes no taps.
        assertEquals(View.GONE, widget.findViewById(R.id.arrow).getVisibility());
        assertFalse(widget.findViewById(R.id.arrow_click_area).hasOnClickListeners());
    }

    @Test
    public void bottomBarOpensTheAppAndAsksForARefresh() throws Exception {
        // The data's timestamp is 9:05 today, and the bottom bar shows it as the refresh time.
        View widget = place(obj("widget", widget(0, at(monday(TODAY), 9, 5), week(0, 0), 0)));
        assertEquals("09:05", text(widget, R.id.refresh_text));

        // View ids are kept as strings so they can share an array with the URL prefixes they must
        // open.
        String[][] links = {{"" + R.id.logo, "widget://app"}, {"" + R.id.setting, "widget://setting"}};
        for (String[] link : links) {
            widget.findViewById(Integer.parseInt(link[0])).performClick();
            Intent intent = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith(link[1] + "?time="));
        }

        widget.findViewById(R.id.refresh).performClick();
        // The refresh button sends a broadcast instead of starting an activity.
        Intent refresh = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals(TimeTableHelper.ACTION_TASK, refresh.getAction());
        assertEquals("refresh", refresh.getStringExtra("type"));
    }

    @Test
    public void alarmRebuildsTheWidgetEveryMinuteWhilePlaced() throws Exception {
        place(obj("widget", widget(0, System.currentTimeMillis(), week(0, 0), 0)));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every 60000 ms and delivers ACTION_AUTO_UPDATE.
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(TimeTableHelper.ACTION_AUTO_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());

        JsonObject renamed = widget(0, System.currentTimeMillis(), week(0, 0), 0);
        renamed.add("timeTable", obj("name", "新课表"));
        Host.writeWidgetData(obj("widget", renamed));
        Host.andWait(() -> {
            try {
                // Firing the alarm's PendingIntent makes the widget reread the data, so the new
                // table name appears.
                alarm.operation.send();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("新课表 - 第1周", text(Host.widgetView(id), R.id.table_name));

        new TimeTableWidget().onReceive(Host.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling the widget removes the alarm.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void laterWeekRollsOverAndTheDateMovesToToday() throws Exception {
        Calendar yesterday = monday(TODAY - 1);
        // The data was written yesterday, when week 0 was current. By today, week 1 has started.
        View widget = place(obj("widget", widget(0, at(yesterday, 10, 0), week(0, -1), -1, 0), "widget-week-1", week(1, 0)));
        assertEquals("课表 - 第2周", text(widget, R.id.table_name));
        assertEquals(dates(0, TODAY), dates(widget));
        // After the rollover, the refresh time reads 00:00 instead of yesterday's 10:00.
        assertEquals("00:00", text(widget, R.id.refresh_text));
    }
}
