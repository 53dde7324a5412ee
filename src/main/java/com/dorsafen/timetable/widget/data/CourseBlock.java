/*
 * Model annotated for Gson describing one course placement: the course, its span, matched week,
 * time info, and start and end timestamps. getStartHour and getEndHour turn those
 * epoch-millisecond timestamps into fractional hours after the Date that
 * TimeTableHelper.toDayBegin returns for the same instant.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;
import com.dorsafen.timetable.widget.TimeTableHelper;

import java.util.Date;

public class CourseBlock {
    @SerializedName("course")
    private Course course;

    @SerializedName("span")
    private Integer span;

    @SerializedName("matchWeek")
    private Integer matchWeek;

    @SerializedName("timeInfo")
    private CourseTime time;

    @SerializedName("startTime")
    private Long startTime;

    @SerializedName("endTime")
    private Long endTime;

    private Integer start;

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public CourseTime getTime() {
        return time;
    }

    public void setTime(CourseTime time) {
        this.time = time;
    }

    public Integer getSpan() {
        return span;
    }

    public void setSpan(Integer span) {
        this.span = span;
    }

    public Integer getMatchWeek() {
        return matchWeek;
    }

    public void setMatchWeek(Integer matchWeek) {
        this.matchWeek = matchWeek;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public float getStartHour() {
        // Unboxes startTime, so a block whose startTime is null throws NullPointerException here.
        Date startDate = new Date(startTime);
        Date dayBegin = TimeTableHelper.toDayBegin(startDate);
        // Float division keeps minutes as a fraction. Example: a start 8 h 30 min after the
        // day-begin value gives 30600000 / 3600000f = 8.5.
        return (startDate.getTime() - dayBegin.getTime()) / 3600000f;
    }

    public float getEndHour() {
        Date endDate = new Date(endTime);
        Date dayBegin = TimeTableHelper.toDayBegin(endDate);
        // Same conversion as getStartHour, applied to endTime, with the same NullPointerException
        // when it is null.
        return (endDate.getTime() - dayBegin.getTime()) / 3600000f;
    }
}
