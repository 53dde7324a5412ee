/*
 * Model annotated for Gson describing one displayed week: its index, an hour range, lesson time
 * ranges, its week days and a week timestamp. getValidWeekDays derives a new list holding only the
 * days whose show flag is set, in their original order.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WeekData {
    @SerializedName("index")
    private Integer index;

    @SerializedName("startHour")
    private Integer startHour;

    @SerializedName("endHour")
    private Integer endHour;

    @SerializedName("lessons")
    private List<TimeRange> lessons;

    @SerializedName("weekDays")
    private List<WeekDay> weekDays;

    @SerializedName("weekTime")
    private Long weekTime;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getStartHour() {
        return startHour;
    }

    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }

    public Integer getEndHour() {
        return endHour;
    }

    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }

    public List<TimeRange> getLessons() {
        return lessons;
    }

    public void setLessons(List<TimeRange> lessons) {
        this.lessons = lessons;
    }

    public List<WeekDay> getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(List<WeekDay> weekDays) {
        this.weekDays = weekDays;
    }

    public Long getWeekTime() {
        return weekTime;
    }

    public void setWeekTime(Long weekTime) {
        this.weekTime = weekTime;
    }

    public List<WeekDay> getValidWeekDays() {
        List<WeekDay> weekDayList = new ArrayList<WeekDay>();
        // Iterates getWeekDays directly, so a null weekDays list or a day whose show is null
        // throws NullPointerException. The result is a fresh ArrayList that callers may change
        // without touching weekDays. Example: days flagged true, false, true yield the first and
        // third days.
        for (WeekDay weekDay : getWeekDays()) {
            if (weekDay.getShow()) {
                weekDayList.add(weekDay);
            }
        }
        return weekDayList;
    }
}
