/*
 * Gson model of the teacher and location for a course's time slot, read from the widget JSON; it
 * has getters only.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

public class CourseTime {
    @SerializedName("teacher")
    private String teacher;

    @SerializedName("location")
    private String location;

    public String getTeacher() {
        return teacher;
    }

    public String getLocation() {
        return location;
    }
}
