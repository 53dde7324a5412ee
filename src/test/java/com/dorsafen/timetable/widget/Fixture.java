package com.dorsafen.timetable.widget;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;

/** Widget data as the JavaScript side writes it, around the real current week. */
public class Fixture {
    public static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], new Gson().toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }

    public static JsonArray arr(Object... items) {
        return new Gson().toJsonTree(items).getAsJsonArray();
    }

    /** Midnight starting this week's Monday, moved by the given days. */
    public static Calendar monday(int days) {
        Calendar day = Calendar.getInstance();
        day.setTime(TimeTableHelper.toDayBegin(day.getTime()));
        day.add(Calendar.DATE, days - (day.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        return day;
    }

    public static long at(Calendar day, int hour, int minute) {
        return TimeTableHelper.toDayBegin(day.getTime()).getTime() + (hour * 60L + minute) * 60000;
    }

    public static JsonObject course(String name, String color, int span, Integer matchWeek, String teacher, String location) {
        return obj("course", obj("name", name, "colorKey", color), "span", span, "matchWeek", matchWeek,
                "timeInfo", obj("teacher", teacher, "location", location));
    }

    /** A course of the hour table, from and to hours of the day (fractions allowed). */
    public static JsonObject hourCourse(Calendar day, String name, String color, double from, double to) {
        JsonObject course = course(name, color, 1, null, "", "");
        course.addProperty("startTime", at(day, 0, 0) + (long) (from * 3600000));
        course.addProperty("endTime", at(day, 0, 0) + (long) (to * 3600000));
        return course;
    }

    /** A day's section table: lessons[j] lists the courses starting at lesson j (of four). */
    public static JsonObject lessons(JsonArray... lessons) {
        JsonArray list = new JsonArray();
        for (int j = 0; j < 4; j++) {
            list.add(obj("courses", j < lessons.length ? lessons[j] : arr()));
        }
        return obj("dayLessons", list, "dayCourses", arr());
    }

    /** A day's hour table. */
    public static JsonObject hours(JsonObject... courses) {
        return obj("dayLessons", arr(), "dayCourses", arr((Object[]) courses));
    }

    /**
     * The week starting on the Monday `weeks` weeks from this one: four lessons from 8:00 (serials
     * 0 to 3), hours 8 to 11; days[i] is day i from Monday, null hides it; days not given are empty.
     */
    public static JsonObject week(int index, int weeks, JsonObject... days) {
        JsonArray weekDays = new JsonArray();
        for (int i = 0; i < 7; i++) {
            Calendar day = monday(7 * weeks + i);
            JsonObject weekDay = i < days.length && days[i] != null ? days[i].deepCopy() : lessons();
            weekDay.addProperty("date", day.get(Calendar.DAY_OF_MONTH));
            weekDay.addProperty("weekDay", day.get(Calendar.DAY_OF_WEEK) - 1);
            weekDay.addProperty("show", i >= days.length || days[i] != null);
            weekDay.addProperty("time", day.getTimeInMillis());
            weekDays.add(weekDay);
        }
        JsonArray lessons = new JsonArray();
        for (int j = 0; j < 4; j++) {
            lessons.add(obj("serialNum", j, "from", at(monday(0), 8 + j, 0), "to", at(monday(0), 8 + j, 45)));
        }
        return obj("index", index, "startHour", 8, "endHour", 11, "weekTime", monday(7 * weeks).getTimeInMillis(),
                "lessons", lessons, "weekDays", weekDays);
    }

    /** Widget data showing `week` as week `weekIndex` of the weeks starting at the given offsets. */
    public static JsonObject widget(int weekIndex, long status, JsonObject week, int... weekOffsets) {
        JsonArray weekTimes = new JsonArray();
        for (int weeks : weekOffsets) {
            weekTimes.add(monday(7 * weeks).getTimeInMillis());
        }
        return obj("status", obj("dateTime", status, "randomValue", 7), "timeTable", obj("name", "课表"),
                "weekIndex", weekIndex, "weekData", week, "weekTimes", weekTimes, "showTimeline", false,
                "daySeparators", obj("noonIndex", 1, "eveningIndex", 3),
                "style", obj("colors", obj("foreground", "#8691A7", "weekDayToday", "#FF0000", "backgroundTop", "#80112233",
                        "light_a", "#AAAAAA", "light_b", "#BBBBBB", "light_c", "#CCCCCC", "name_a", "#111111",
                        "underLine", "#E1EAF3")));
    }
}
