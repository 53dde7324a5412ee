/*
 * Model annotated for Gson grouping course blocks under "courses". WeekDay.hasCourse reads this
 * list to decide whether a day has any course.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DayLesson {
    @SerializedName("courses")
    private List<CourseBlock> courses;

    public List<CourseBlock> getCourses() {
        return courses;
    }

    public void setCourses(List<CourseBlock> courses) {
        this.courses = courses;
    }
}
