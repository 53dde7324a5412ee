/*
 * Model annotated for Gson holding two nullable integer indexes, "noonIndex" and "eveningIndex".
 * WidgetData carries it as daySeparators; this code only stores the values and gives them no
 * meaning.
 */
package com.dorsafen.timetable.widget.data;

import com.google.gson.annotations.SerializedName;

public class DaySeparators {
    @SerializedName("noonIndex")
    private Integer noonIndex;

    @SerializedName("eveningIndex")
    private Integer eveningIndex;

    public Integer getNoonIndex() {
        return noonIndex;
    }

    public void setNoonIndex(Integer noonIndex) {
        this.noonIndex = noonIndex;
    }

    public Integer getEveningIndex() {
        return eveningIndex;
    }

    public void setEveningIndex(Integer eveningIndex) {
        this.eveningIndex = eveningIndex;
    }
}
