/*
 * Gson model of a course's display name and color key, read from the widget JSON keys of the same
 * names.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

public class Course {
    @SerializedName("name")
    private String name;

    @SerializedName("colorKey")
    private String colorKey;

    public String getName() {
        return name;
    }

    public String getColorKey() {
        return colorKey;
    }
}
