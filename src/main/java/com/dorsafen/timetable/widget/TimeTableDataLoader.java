/*
 * Loads the widget's cached state from shared preferences and keeps it in memory until cleared.
 * loadData parses the stored JSON once, works out which week is current from the list of week
 * start times, and swaps in that week's data, or the next week's when a non-zero page is stored.
 * It also moves the status date to today's midnight when the stored one falls on another day.
 * getWeekData and setPage read and write single preference entries and need no loaded instance.
 */
package com.dorsafen.timetable.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.dorsafen.timetable.widget.data.WeekData;
import com.dorsafen.timetable.widget.data.WidgetData;

import java.util.Date;
import java.util.List;

public class TimeTableDataLoader {

    /**
     * Parsed widget state; null means nothing is loaded, and loadData then reads preferences
     * again.
     */
    private WidgetData mWidgetData;

    /**
     * Page index read from "widget_page"; 0 shows the current week, any other value the next week.
     */
    private int page;

    public boolean isLoaded() {
        return mWidgetData != null;
    }

    public void clear() {
        mWidgetData = null;
    }

    public void loadData(Context context) {
        // Repeat calls are no-ops until clear() drops the cached data.
        if (isLoaded()) return;

        SharedPreferences prefs = context.getSharedPreferences("group.com.dorsafen.Timetable", Context.MODE_PRIVATE);
        if (prefs != null) {
            page = prefs.getInt("widget_page", 0);
            String jsonData = prefs.getString("widget", null);
            // Gson returns null for a null string, so a missing "widget" entry leaves the loader
            // unloaded.
            mWidgetData = new Gson().fromJson(jsonData, WidgetData.class);

            if (mWidgetData != null) {
                Date now = new Date();
                if (mWidgetData.getWeekTimes() != null) {
                    int index = 0;
                    List<Long> times = mWidgetData.getWeekTimes();
                    // Assumes ascending times: index ends at the last start not after now. With
                    // starts [t0, t1, t2] and now between t1 and t2, index is 1; if every start is
                    // in the future, index stays 0.
                    for(int i =0;i < times.size(); i++){
                        Date t = new Date(times.get(i));
                        if (now.compareTo(t) >= 0) {
                            index = i;
                        } else {
                            break;
                        }
                    }

                    // Same week as stored: only fill in next week's data if a non-zero page needs
                    // it and it is absent.
                    if (index == mWidgetData.getWeekIndex()){
                        if (mWidgetData.getNextWeekData() == null && page != 0){
                            mWidgetData.setNextWeekData(getWeekData(context, index+1));
                        }
                    }else {
                        Log.d("TimeTable widget", "change weekIndex " + index);
                        mWidgetData.setWeekIndex(index);

                        // Week changed: reload only the data the stored page will display, from
                        // entry "widget-week-<index>" or "widget-week-<index+1>".
                        if (page == 0) {
                            mWidgetData.setWeekData(getWeekData(context, index));
                        } else {
                            mWidgetData.setNextWeekData(getWeekData(context, index + 1));
                        }
                    }
                }

                // Keeps the status date at the start of the current day in the default time zone.
                if (!TimeTableHelper.isSameDay(now, new Date(mWidgetData.getStatus().getDateTime()))) {
                    mWidgetData.getStatus().setDateTime(TimeTableHelper.toDayBegin(now).getTime());
                }
            }
        }
    }

    public WidgetData getWidgetData() {
        return mWidgetData;
    }

    public int getPage(){
        return this.page;
    }

    /**
     * Falls back to page 0 when there is no next-week data to show; call only after loading
     * succeeded, since it dereferences mWidgetData.
     */
    public int getRealPage(){
        return mWidgetData.getNextWeekData() == null ? 0 : getPage();
    }

    public static boolean setPage(Context context, int page){
        SharedPreferences prefs = context.getSharedPreferences("group.com.dorsafen.Timetable", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("widget_page",page);
        // commit() writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }

    public static WeekData getWeekData(Context context, int week){
        try{
            SharedPreferences prefs = context.getSharedPreferences("group.com.dorsafen.Timetable", Context.MODE_PRIVATE);
            // Each week is stored under its own key, e.g. week 3 under "widget-week-3".
            String jsonData = prefs.getString("widget-week-"+week, null);
            if (jsonData != null) {
                return new Gson().fromJson(jsonData, WeekData.class);
            }
        }catch (Exception e){
        }

        // Null covers both a missing entry and any parse or read failure, which the empty catch
        // swallows.
        return null;
    }
}
