/*
 * Gson model of one lesson period: its serial number and its from and to times. The fields are
 * boxed, so a key missing from the JSON reads as null.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

public class TimeRange {
    @SerializedName("serialNum")
    private Integer serialNum;

    @SerializedName("from")
    private Long from;

    @SerializedName("to")
    private Long to;

    public Integer getSerialNum() {
        return serialNum;
    }

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }
}
