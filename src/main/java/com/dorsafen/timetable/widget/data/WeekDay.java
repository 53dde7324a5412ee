/*
 * Model annotated for Gson describing one day column: its date number, show flag, timestamp,
 * weekday number and courses. Courses come either grouped into DayLesson entries or as a flat
 * CourseBlock list, and hasCourse checks both forms.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WeekDay {
    @SerializedName("date")
    private Integer date;

    @SerializedName("dayLessons")
    private List<DayLesson> dayLessons;

    @SerializedName("dayCourses")
    private List<CourseBlock> dayCourses;

    @SerializedName("show")
    private Boolean show;

    @SerializedName("time")
    private Long time;

    @SerializedName("weekDay")
    private Integer weekDay;

    public Integer getDate() {
        return date;
    }

    public void setDate(Integer date) {
        this.date = date;
    }

    public List<DayLesson> getDayLessons() {
        return dayLessons;
    }

    public void setDayLessons(List<DayLesson> dayLessons) {
        this.dayLessons = dayLessons;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(Integer weekDay) {
        this.weekDay = weekDay;
    }

    public List<CourseBlock> getDayCourses() {
        return dayCourses;
    }

    public void setDayCourses(List<CourseBlock> dayCourses) {
        this.dayCourses = dayCourses;
    }

    /**
     * Grouped lessons are checked first: any DayLesson with a non-empty course list returns true
     * at once. Otherwise the result is whether dayCourses is non-empty, or false when both lists
     * are null. A DayLesson whose courses is null throws here. Example: two empty groups plus a
     * dayCourses list of one block returns true.
     */
    public boolean hasCourse() {
        if (dayLessons != null) {
            for (DayLesson lesson: dayLessons) {
                if (lesson.getCourses().size() > 0) {
                    return true;
                }
            }
        }
        if (dayCourses != null) {
            return dayCourses.size() > 0;
        }
        return false;
    }
}
