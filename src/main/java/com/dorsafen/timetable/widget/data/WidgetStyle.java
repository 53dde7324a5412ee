/*
 * Model annotated for Gson describing the widget style: four string fields and a map from color
 * name to color string. The getColorSafe overloads look a name up in that map, or in a fresh
 * three-entry default map when the map is null, and parse the result with Color.parseColor.
 */
package com.dorsafen.timetable.widget.data;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class WidgetStyle {
    @SerializedName("arrowLeft")
    private String arrowLeft;

    @SerializedName("arrowRight")
    private String arrowRight;

    @SerializedName("setting")
    private String setting;

    @SerializedName("refresh")
    private String refresh;

    @SerializedName("colors")
    private Map<String, String> colors;

    public String getArrowLeft() {
        return arrowLeft;
    }

    public void setArrowLeft(String arrowLeft) {
        this.arrowLeft = arrowLeft;
    }

    public String getArrowRight() {
        return arrowRight;
    }

    public void setArrowRight(String arrowRight) {
        this.arrowRight = arrowRight;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getRefresh() {
        return refresh;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    public Map<String, String> getColors() {
        return colors;
    }

    public void setColors(Map<String, String> colors) {
        this.colors = colors;
    }

    public int getColorSafe(String name) {
        // Falls back to "#00FFFFFF", which is white with zero alpha and therefore fully
        // transparent, when the name is missing.
        return getColorSafe(name, "#00FFFFFF");
    }

    public int getColorSafe(String name, int color) {
        Map<String, String> map = getColors();
        if (map == null) {
            map = defaultColors();
        }
        String value = map.get(name);
        // Only a found value is parsed; the int fallback is returned unchanged. A non-null map
        // that lacks the name does not consult defaultColors.
        return value == null ? color : Color.parseColor(value);
    }

    public int getColorSafe(String name, String color) {
        Map<String, String> map = getColors();
        if (map == null) {
            map = defaultColors();
        }
        String value = map.get(name);
        // Unlike the int overload, this one parses the fallback string too, so an unparsable
        // stored value or fallback throws IllegalArgumentException.
        return Color.parseColor(value == null ? color : value);
    }

    public static Map<String, String> defaultColors() {
        // Double-brace initialization builds a new anonymous HashMap subclass on each call, so
        // every caller gets its own mutable map.
        return new HashMap<String, String>() {{
            put("backgroundTop", "#FFFFFF");
            put("backgroundBottom", "#F1F2F6");
            put("foreground", "#8691A7");
        }};
    }
}
