/*
 * Model annotated for Gson for the WidgetData status block. It holds two boxed Long values,
 * "dateTime" and "randomValue", which stay null when absent and are exposed unchanged.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

public class Status {
    @SerializedName("dateTime")
    private Long dateTime;

    @SerializedName("randomValue")
    private Long randomValue;

    public Long getDateTime() {
        return dateTime;
    }

    public void setDateTime(Long dateTime) {
        this.dateTime = dateTime;
    }

    public Long getRandomValue() {
        return randomValue;
    }

    public void setRandomValue(Long randomValue) {
        this.randomValue = randomValue;
    }
}
