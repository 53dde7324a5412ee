/*
 * Renders the widget's table list the way a launcher does and checks the result down to the pixel
 * at density 2. Widget JSON is written, a widget is placed, and its table intent is rendered
 * through Host into a view. The helpers turn that view back into comparable strings: its flattened
 * text, "top padding + image minimum height" for a placed block, and the colour of a tint filter.
 * The section service places courses by lesson index, and the hour service places them by clock
 * time. Two tests call ListProvider directly, one to check its height and top arithmetic and one
 * to check the row it builds with no data.
 */
package com.dorsafen.timetable.widget;

import static com.dorsafen.timetable.widget.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsafen.timetable.Host;
import com.dorsafen.timetable.MainActivity;
import com.dorsafen.timetable.R;
import com.dorsafen.timetable.widget.data.DaySeparators;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Pattern;

/** Both table services rendered as a launcher renders them; density 2 (xhdpi). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TableServicesTest {
    @Before
    public void freshWorkManager() {
        // Runs before every test, because each test places a new widget.
        Host.resetWorkManager();
    }

    /** Places the widget with the data and renders the table its list was given. */
    private static ViewGroup table(JsonObject widget, String service) throws Exception {
        // The data is stored under the "widget" key, which is the same key the loader and widget
        // tests write.
        Host.writeWidgetData(obj("widget", widget));
        Intent intent = Host.tableIntent(Host.placeWidget());
        // The service is chosen from the data: widgets with "timeMode" set to "hour" expect
        // TimeTableWidgetHourTableService, and the others expect TimeTableWidgetTableService.
        assertEquals(service, intent.getComponent().getShortClassName());
        // The row is inflated into a loose FrameLayout parent. The cast relies on the row's root
        // being a ViewGroup.
        return (ViewGroup) Host.renderTable(intent, new FrameLayout(Host.app()));
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        Host.texts(view, texts);
        // Trimming the text and turning newlines into spaces gives one line, such as "物理 王老师
        // A101", that an assertion can compare whole.
        return texts.toString().trim().replace('\n', ' ');
    }

    private static ViewGroup child(View parent, int id, int index) {
        // Returns the index-th child of the container with the given id. The tests use it to reach
        // a day column or an hour row.
        return (ViewGroup) ((ViewGroup) parent.findViewById(id)).getChildAt(index);
    }

    /** A placed block: its top padding and the height its image is given. */
    private static String box(View view) {
        return box(view, R.id.under);
    }

    private static String box(View view, int image) {
        // Yields, for example, "114+256": 114 px of top padding and a 256 px image, which is 57 dp
        // and 128 dp at density 2.
        return view.getPaddingTop() + "+" + view.findViewById(image).getMinimumHeight();
    }

    private static int tint(View view, int id) {
        // Throws ClassCastException if the image has no PorterDuffColorFilter, so a missing tint
        // fails the test.
        return ((PorterDuffColorFilter) ((ImageView) view.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void sectionTableShowsLessonsSeparatorsAndCourses() throws Exception {
        // In week 0, Monday has physics at lesson index 1 for two lessons, and Tuesday has two
        // courses at lesson index 0. The remaining five days are null.
        JsonObject week = week(0, 0,
                lessons(arr(), arr(course("物理", "a", 2, null, "王老师", "A101"))),
                lessons(arr(course("数学", "b", 2, null, "", ""), course("体育", "c", 1, 5, "", ""))),
                null, null, null, null, null);
        ViewGroup table = table(widget(0, System.currentTimeMillis(), week, 0), ".widget.TimeTableWidgetTableService");

        // The noon separator falls after the second lesson and the evening separator after the
        // fourth, so its index is 1.
        assertEquals("1 08:00 08:45 2 09:00 09:45 中午 3 10:00 10:45 4 11:00 11:45 晚上", texts(table.findViewById(R.id.lessons)));
        assertEquals(4, ((ViewGroup) table.findViewById(R.id.under_lines)).getChildCount());
        assertEquals(View.GONE, table.findViewById(R.id.time_line).getVisibility());
        ViewGroup days = table.findViewById(R.id.week_day_contents);
        // Only Monday and Tuesday get columns here.
        assertEquals(2, days.getChildCount());

        // Lesson 1, two lessons long with the noon separator inside: (57 * 2 - 1 + 15) dp.
        ViewGroup physics = (ViewGroup) days.getChildAt(0);
        assertEquals(1, physics.getChildCount());
        // The top padding of 114 px is lesson index 1 times 57 dp, doubled for density 2. The
        // height of 256 px is the 128 dp from the comment above.
        assertEquals("114+256", box(physics.getChildAt(0)));
        assertEquals("物理 王老师 A101", texts(physics));

        // Two courses from lesson 0; the shorter is of week 5, not the shown week 0; an overlay
        // covers lesson 0, where both run.
        ViewGroup tuesday = (ViewGroup) days.getChildAt(1);
        assertEquals(3, tuesday.getChildCount());
        // 数学 spans lessons 0 and 1. The noon separator comes after lesson 1, outside the span, so
        // the height is (57 * 2 - 1) dp = 113 dp = 226 px.
        assertEquals("0+226", box(tuesday.getChildAt(0)));
        assertEquals(View.GONE, tuesday.getChildAt(0).findViewById(R.id.shadow_body).getVisibility());
        // One lesson is (57 - 1) dp = 56 dp = 112 px. The visible shadow body marks a course that
        // does not belong to the shown week.
        assertEquals("0+112", box(tuesday.getChildAt(1)));
        assertEquals(View.VISIBLE, tuesday.getChildAt(1).findViewById(R.id.shadow_body).getVisibility());
        assertEquals("体育 非本周", texts(tuesday.getChildAt(1)));
        // The overlay starts 1 px above lesson 0 and is one full lesson high: 57 dp = 114 px.
        assertEquals("-1+114", box(tuesday.getChildAt(2)));
    }

    @Test
    public void sectionRulesLabelsUnderlinesAndOverlaySegments() throws Exception {
        // On Monday, A spans three lessons from lesson 0, B takes lesson 0 only, and C takes
        // lesson 1 only.
        JsonObject week = week(0, 0,
                lessons(arr(course("A", "a", 3, null, "", ""), course("B", "b", 1, null, "", "")), arr(course("C", "c", 1, null, "", ""))),
                null, null, null, null, null, null);
        // The lesson list is replaced with four entries whose serialNum values drive the labels.
        // The entry without a serialNum is labelled "4".
        week.add("lessons", arr(obj("serialNum", -1, "from", 0, "to", 0), obj("serialNum", 100, "from", 0, "to", 0),
                obj("serialNum", 101, "from", 0, "to", 0), obj("from", 0, "to", 0)));
        JsonObject widget = widget(0, System.currentTimeMillis(), week, 0);
        widget.add("style", obj("colors", obj()));
        ViewGroup table = table(widget, ".widget.TimeTableWidgetTableService");

        // Every lesson runs from 0 to 0, so the times are stripped and only the labels are
        // compared.
        String labels = texts(table.findViewById(R.id.lessons)).replaceAll(" \\d\\d:\\d\\d", "");
        assertEquals("早1 午1 中午 午2 4 晚上", labels);
        assertEquals(0, ((ViewGroup) table.findViewById(R.id.under_lines)).getChildCount());
        // B ends after lesson 0 while A runs; C ends after lesson 1 while A runs: two segments.
        ViewGroup day = child(table, R.id.week_day_contents, 0);
        // The five children are A, B and C followed by two overlay segments.
        assertEquals(5, day.getChildCount());
        assertEquals("-1+114", box(day.getChildAt(3)));
        // The second segment starts 113 px down, which is one lesson below the first segment's -1
        // px.
        assertEquals("113+114", box(day.getChildAt(4)));
    }

    @Test
    public void tappingACourseInTheListOpensTheAppAtIt() throws Exception {
        // One widget in section mode and one in hour mode, each with a single Monday course.
        JsonObject sections = widget(0, System.currentTimeMillis(), week(0, 0, lessons(arr(), arr(course("物理", "a", 2, null, "", "")))), 0);
        JsonObject hours = widget(0, System.currentTimeMillis(), week(0, 0, hours(hourCourse(monday(0), "早读", "a", 8.5, 10))), 0);
        hours.addProperty("timeMode", "hour");
        // Each case pairs widget data with the query suffix a tap must produce. Section mode sends
        // the lesson index and span, and hour mode sends the start time in milliseconds.
        Object[][] cases = {{sections, "&weekIndex=0&weekDay=1&lessonIndex=1&span=2"},
                {hours, "&weekIndex=0&weekDay=1&startTime=" + at(monday(0), 8, 30)}};
        for (Object[] tap : cases) {
            Host.writeWidgetData(obj("widget", tap[0]));
            int id = Host.placeWidget();
            // The row is rendered into the placed widget's table body container, so its click goes
            // through the widget's own view.
            View row = Host.renderTable(Host.tableIntent(id), Host.widgetView(id).findViewById(R.id.table_body_container));
            child(row, R.id.week_day_contents, 0).getChildAt(0).findViewById(R.id.under).performClick();
            Intent intent = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // "time" may be any number. The rest of the query must match the expected suffix
            // literally.
            assertTrue(intent.getDataString(), intent.getDataString().matches("widget://course\\?time=\\d+" + Pattern.quote((String) tap[1])));
        }
    }

    @Test
    public void heightsCountSeparatorsInsideTheSpanOnly() {
        DaySeparators separators = new DaySeparators();
        separators.setNoonIndex(1);
        separators.setEveningIndex(2);
        TimeTableWidgetTableService.ListProvider table = new TimeTableWidgetTableService.ListProvider(Host.app());
        // Separators are 15 dp: noon after lesson 1 and evening after lesson 2. Lessons 0–1
        // contain neither, giving 113.
        assertEquals(57 * 2 - 1, table.calculateHeight(1, 0, 2, separators));
        // Lessons 0–2 contain the noon separator: 170 + 15.
        assertEquals(57 * 3 - 1 + 15, table.calculateHeight(1, 0, 3, separators));
        // Lessons 1–3 contain both separators: 170 + 30.
        assertEquals(57 * 3 - 1 + 30, table.calculateHeight(1, 1, 3, separators));
        // Lesson 2 starts two lessons down plus the noon separator above it: 114 + 15 = 129.
        assertEquals(57 * 2 + 15, table.calculateTop(1, 2, 1));
    }

    @Test
    public void noDataGivesTheEmptyTable() {
        TimeTableWidgetTableService.ListProvider table = new TimeTableWidgetTableService.ListProvider(Host.app());
        // No widget data has been written here, so the provider loads nothing.
        table.onDataSetChanged();
        View view = table.getViewAt(0).apply(Host.app(), new FrameLayout(Host.app()));
        // The empty table still has the day container, but it holds no courses.
        assertEquals(0, ((ViewGroup) view.findViewById(R.id.week_day_contents)).getChildCount());
    }

    @Test
    public void hourTablePlacesCoursesByTimeAndStacksThoseStartingTogether() throws Exception {
        // Four Monday courses: 8:30–10, 9–11, 9–10 and 9–9:30. The last three start together.
        JsonObject week = week(0, 0, hours(
                hourCourse(monday(0), "早读", "a", 8.5, 10),
                hourCourse(monday(0), "长课", "a", 9, 11),
                hourCourse(monday(0), "中课", "b", 9, 10),
                hourCourse(monday(0), "短课", "c", 9, 9.5)), null, null, null, null, null, null);
        JsonObject widget = widget(0, System.currentTimeMillis(), week, 0);
        widget.addProperty("timeMode", "hour");
        ViewGroup table = table(widget, ".widget.TimeTableWidgetHourTableService");

        // The hour labels run from the earliest start hour, 8, to the latest end hour, 11.
        assertEquals("8 9 10 11", texts(table.findViewById(R.id.lessons)));
        // Hour 9's row is centred on its line: 2 * (56 * 0.5 + 29) down, 2 * 56 high.
        assertEquals("114+112", box(child(table, R.id.lessons, 1), R.id.background));
        ViewGroup day = child(table, R.id.week_day_contents, 0);
        assertEquals(4, day.getChildCount());
        // 8:30 to 10:00 starts half an hour and a half cell down: 2 * (28 + 29), 2 * (84 + 1) high.
        assertEquals("114+170", box(day.getChildAt(0)));
        assertEquals("08:30 早读", texts(day.getChildAt(0)));
        // Starting together at 9: longest first, the shortest on top with the others' stripes.
        assertEquals("09:00 长课 09:00 中课 09:00 短课", texts(day.getChildAt(1)) + " " + texts(day.getChildAt(2)) + " " + texts(day.getChildAt(3)));
        // The two-hour course is 226 px high, which is 2 * (56 * 2 + 1). This is the same rule as
        // the 170 px of the 8:30 course.
        assertEquals("172+226", box(day.getChildAt(1)));
        View top = day.getChildAt(3);
        assertEquals(View.VISIBLE, top.findViewById(R.id.time_overlay_1).getVisibility());
        // The top card's two stripes carry the colours that the fixture gives to the courses under
        // it.
        assertEquals(0xFFBBBBBB, tint(top, R.id.time_overlay_block_1));
        assertEquals(0xFFAAAAAA, tint(top, R.id.time_overlay_block_2));
        // The middle card keeps its stripe invisible, which is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, day.getChildAt(2).findViewById(R.id.time_overlay_1).getVisibility());
    }
}
