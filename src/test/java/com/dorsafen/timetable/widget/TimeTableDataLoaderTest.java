/*
 * Checks which week TimeTableDataLoader chooses from stored widget JSON. It looks at the current
 * "widget" entry, any stored "widget-week-N" entries, and the "widget_page" value. Each test
 * writes the data and then calls loadData on a new loader, so the result depends only on what that
 * test wrote. The first two tests read the chosen week, and the page tests compare getPage with
 * getRealPage.
 */
package com.dorsafen.timetable.widget;

import static com.dorsafen.timetable.widget.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsafen.timetable.Host;
import com.dorsafen.timetable.widget.data.WidgetData;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTableDataLoaderTest {
    private static TimeTableDataLoader load(JsonObject data) {
        Host.writeWidgetData(data);
        TimeTableDataLoader loader = new TimeTableDataLoader();
        loader.loadData(Host.app());
        return loader;
    }

    @Test
    public void beforeTheFirstWeekTheFirstIsShown() {
        WidgetData data = load(obj("widget", widget(1, System.currentTimeMillis(), week(1, 2), 1, 2),
                "widget-week-0", week(0, 1))).getWidgetData();
        // Week 1 is in the widget entry, but week 0 is stored as well. Week 0 ends up as both the
        // index and the week data.
        assertEquals(0, (int) data.getWeekIndex());
        assertEquals(0, (int) data.getWeekData().getIndex());
    }

    @Test
    public void betweenWeeksTheLastStartedOneIsShown() {
        WidgetData data = load(obj("widget", widget(0, System.currentTimeMillis(), week(0, -1), -1, 0, 1),
                "widget-week-1", week(1, 0), "widget-week-2", week(2, 1))).getWidgetData();
        // Of weeks 0, 1 and 2, week 1 is the one chosen.
        assertEquals(1, (int) data.getWeekIndex());
        assertEquals(1, (int) data.getWeekData().getIndex());
    }

    @Test
    public void onTheNextWeekPageANewWeekLoadsTheWeekAfterIt() {
        TimeTableDataLoader loader = load(obj("widget", widget(0, System.currentTimeMillis(), week(0, -1), -1, 0, 1),
                "widget-week-1", week(1, 0), "widget-week-2", week(2, 1), "widget_page", 1));
        // With page 1 stored, the next-week slot is filled from "widget-week-2", while the current
        // week data stays at index 0.
        assertEquals(2, (int) loader.getWidgetData().getNextWeekData().getIndex());
        assertEquals(0, (int) loader.getWidgetData().getWeekData().getIndex());
        assertEquals(1, loader.getRealPage());
    }

    @Test
    public void nextWeekPageWithoutItsDataShowsThisWeek() {
        TimeTableDataLoader loader = load(obj("widget", widget(0, System.currentTimeMillis(), week(0, 0), 0, 1),
                "widget_page", 1));
        // No "widget-week-1" is stored, so there is no next-week data.
        assertNull(loader.getWidgetData().getNextWeekData());
        assertEquals(1, loader.getPage());
        // The stored page stays 1, but the page actually shown falls back to 0.
        assertEquals(0, loader.getRealPage());
    }
}
