/*
 * Gson model holding only a timetable's name, read from the widget JSON.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

public class TimeTable {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
