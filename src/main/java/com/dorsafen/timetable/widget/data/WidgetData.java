/*
 * Model annotated for Gson forming the root of the widget payload. It groups the status block, the
 * timetable, the current week index, the current and next WeekData, a list of week timestamps, the
 * timeline and time-mode display settings, the day separators and the WidgetStyle. Every field is
 * a reference type, so anything absent from the JSON stays null; readers must check before
 * unboxing or dereferencing. The class only stores values and does no validation or derivation.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WidgetData {
    @SerializedName("status")
    private Status status;

    @SerializedName("timeTable")
    private TimeTable timeTable;

    @SerializedName("weekIndex")
    private Integer weekIndex;

    @SerializedName("weekData")
    private WeekData weekData;

    @SerializedName("weekTimes")
    private List<Long> weekTimes;

    @SerializedName("nextWeekData")
    private WeekData nextWeekData;

    /**
     * Boxed Boolean: a missing value is null rather than false, so using it directly in a
     * condition throws on unboxing.
     */
    @SerializedName("showTimeline")
    private Boolean showTimeline;

    /**
     * Kept as a plain string; its allowed values are neither checked nor listed here.
     */
    @SerializedName("timeMode")
    private String timeMode;

    @SerializedName("daySeparators")
    private DaySeparators daySeparators;

    @SerializedName("style")
    private WidgetStyle style;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public TimeTable getTimeTable() {
        return timeTable;
    }

    public void setTimeTable(TimeTable timeTable) {
        this.timeTable = timeTable;
    }

    public Integer getWeekIndex() {
        return weekIndex;
    }

    public void setWeekIndex(Integer weekIndex) {
        this.weekIndex = weekIndex;
    }

    public WeekData getWeekData() {
        return weekData;
    }

    public void setWeekData(WeekData weekData) {
        this.weekData = weekData;
    }

    public List<Long> getWeekTimes() {
        return weekTimes;
    }

    public void setWeekTimes(List<Long> weekTimes) {
        this.weekTimes = weekTimes;
    }

    public WeekData getNextWeekData() {
        return nextWeekData;
    }

    public void setNextWeekData(WeekData nextWeekData) {
        this.nextWeekData = nextWeekData;
    }

    public Boolean getShowTimeline() {
        return showTimeline;
    }

    public void setShowTimeline(Boolean showTimeline) {
        this.showTimeline = showTimeline;
    }

    public String getTimeMode() {
        return timeMode;
    }

    public void setTimeMode(String timeMode) {
        this.timeMode = timeMode;
    }

    public DaySeparators getDaySeparators() {
        return daySeparators;
    }

    public void setDaySeparators(DaySeparators daySeparators) {
        this.daySeparators = daySeparators;
    }

    public WidgetStyle getStyle() {
        return style;
    }

    public void setStyle(WidgetStyle style) {
        this.style = style;
    }
}
