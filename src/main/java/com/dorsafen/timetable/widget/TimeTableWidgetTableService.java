/*
 * Renders a timetable widget as one collection item: a single RemoteViews that holds a lesson-time
 * column and one column for each shown weekday. TimeTableWidgetTableService hands the host a
 * ListProvider. The provider's onDataSetChanged reloads TimeTableDataLoader, and its getViewAt
 * reads the loaded WidgetData, picks this week or next week by the loader's page, and builds the
 * whole table. Each row is placed by top padding from calculateTop and sized by calculateHeight.
 * Both count lesson rows plus the noon and evening separators that sit after given lesson indexes,
 * so the lesson column, course blocks and overlay blocks line up only while each tracks gapCount
 * the same way.
 */
package com.dorsafen.timetable.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorsafen.timetable.MainActivity;
import com.dorsafen.timetable.R;
import com.dorsafen.timetable.widget.data.CourseBlock;
import com.dorsafen.timetable.widget.data.DayLesson;
import com.dorsafen.timetable.widget.data.DaySeparators;
import com.dorsafen.timetable.widget.data.TimeRange;
import com.dorsafen.timetable.widget.data.WeekData;
import com.dorsafen.timetable.widget.data.WeekDay;
import com.dorsafen.timetable.widget.data.WidgetData;
import com.dorsafen.timetable.widget.data.WidgetStyle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The widget host binds to this service to get the factory for the table's collection view.
 */
public class TimeTableWidgetTableService extends RemoteViewsService {

    /**
     * Row geometry in dp, multiplied by display density at render time: a lesson row is 56 dp plus
     * a 1 dp gap, and a separator is 14 dp plus the same gap.
     */
    private static final int LESSON_HEIGHT = 56;
    private static final int LESSON_GAP_HEIGHT = 1;
    private static final int DAY_SEPARATOR_HEIGHT = 14;
    /**
     * These prefixes are joined to a course's color key to look up its name color and its block
     * color in the style.
     */
    private static final String NAME_COLOR_PREFIX = "name_";
    private static final String LIGHT_COLOR_PREFIX = "light_";
    /**
     * Formats lesson start and end millis as 24-hour hour:minute in the default time zone; one
     * instance is shared by every provider.
     */
    private static final SimpleDateFormat LESSON_TIME_FORMAT = new SimpleDateFormat("HH:mm");

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory gets the application context, which it uses for the package name, resources
        // and click intents.
        return new ListProvider(this.getApplicationContext());
    }

    public static class ListProvider implements RemoteViewsService.RemoteViewsFactory {

        private Context mContext = null;
        private final TimeTableDataLoader mDataLoader;
        /**
         * Holds the last table built without error and is returned by getLoadingView; it is null
         * until the first render succeeds.
         */
        private RemoteViews cache;

        public ListProvider(Context context) {
            this.mContext = context;
            this.mDataLoader = new TimeTableDataLoader();
            this.cache = null;
        }

        @Override
        public RemoteViews getViewAt(int index) {
            try {
                RemoteViews rv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_table);
                WidgetData data = this.mDataLoader.getWidgetData();
                if (data == null) {
                    return rv;
                }

                float density = mContext.getResources().getDisplayMetrics().density;
                // Page 0 shows the current week and any other page shows next week's data.
                // weekIndex is offset by the page so the shadow test in renderCourseBlock compares
                // against the week being shown.
                int realPage = this.mDataLoader.getRealPage();
                int weekIndex = data.getWeekIndex() + realPage;
                WeekData weekData = realPage == 0 ? data.getWeekData() : data.getNextWeekData();
                DaySeparators separators = data.getDaySeparators();

                WidgetStyle style = data.getStyle();
                if (style == null) {
                    style = new WidgetStyle();
                }

                List<TimeRange> lessons = weekData.getLessons();
                // Empties the three containers the left column fills, so they hold only the rows
                // added below.
                rv.removeAllViews(R.id.lessons);
                rv.removeAllViews(R.id.under_lines);
                rv.removeAllViews(R.id.background_blocks);
                // Counts the separators already passed; each one pushes every later row down by 15
                // dp.
                int gapCount = 0;
                for (int i = 0; i < lessons.size(); ++i) {
                    // lesson text time range
                    this.renderLesson(rv, style, density, i, gapCount, separators, lessons.get(i));
                    // lesson background
                    this.renderBackgroundBlock(rv, style, density, i, gapCount, separators);
                    // under line
                    this.renderUnderLine(rv, style, density, i, gapCount, separators);
                    // day separator
                    if (separators.getNoonIndex() == i) {
                        // Noon(中午)
                        this.renderDaySeparator(
                                rv,
                                "中午",
                                style, density, i, gapCount);
                        // The count is raised after drawing because the separator was placed with
                        // the old count. Every later row, including an evening separator at the
                        // same index, then sits one separator lower.
                        gapCount++;
                    }
                    if (separators.getEveningIndex() == i) {
                        // Evening(晚上)
                        this.renderDaySeparator(
                                rv,
                                "晚上",
                                style, density, i, gapCount);
                        gapCount++;
                    }
                }

                // weekday contents
                List<WeekDay> weekDays = weekData.getValidWeekDays();
                // Empties the weekday container so it holds only the columns added in this loop.
                rv.removeAllViews(R.id.week_day_contents);
                for (int i = 0; i < weekDays.size(); ++i) {
                    WeekDay weekDay = weekDays.get(i);
                    // A day that is not shown gets no column at all.
                    if (!weekDay.getShow()) {
                        continue;
                    }

                    final int wd = weekDay.getWeekDay();
                    RemoteViews weekDayContentRv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_week_day_content);

                    List<DayLesson> dayLessons = weekDay.getDayLessons();
                    // Reset for each day. The separators must be counted exactly as in the left
                    // column, or blocks drift away from their lesson rows.
                    gapCount = 0;
                    for (int j = 0; j < dayLessons.size(); ++j) {
                        // One lesson slot can hold several courses. Each block is drawn from its
                        // own slot with its own span, so concurrent courses stack on the same
                        // area.
                        for (CourseBlock course : dayLessons.get(j).getCourses()) {
                            // course lesson
                            this.renderCourseBlock(
                                    weekDayContentRv,
                                    style, density, j, gapCount, separators,
                                    course,
                                    weekIndex, wd);
                        }
                        // The count rises after slot j because a separator follows that lesson.
                        if (separators.getNoonIndex() == j) {
                            gapCount++;
                        }
                        if (separators.getEveningIndex() == j) {
                            gapCount++;
                        }
                    }

                    // 开课时间覆盖层 (重叠区块)
                    {
                        // A second pass over the same slots marks stretches where two or more
                        // courses run at once. runningCourses holds courses that have started and
                        // not ended, and fromLessonIndex and fromGapCount mark where the current
                        // unchanged set began.
                        List<CourseBlock> runningCourses = new LinkedList<>();
                        int fromLessonIndex = 0;
                        gapCount = 0;
                        int fromGapCount = 0;
                        for (int j = 0; j < dayLessons.size(); ++j) {
                            boolean setChanged = false;
                            boolean needDraw = false;

                            // drop courses that have ended before this lesson
                            Iterator<CourseBlock> it = runningCourses.iterator();
                            while (it.hasNext()) {
                                CourseBlock nextCourse = it.next();
                                // A course has ended before slot j when start plus span is at most
                                // j. For example, start 1 with span 1 has ended by slot 2.
                                if (nextCourse.getStart() + nextCourse.getSpan() <= j) {
                                    if (!setChanged) {
                                        // The size is read before the first removal, so it is the
                                        // size of the set that is now closing.
                                        if (1 < runningCourses.size()) {
                                            needDraw = true;
                                        }
                                        setChanged = true;
                                    }
                                    it.remove();
                                }
                            }

                            for (CourseBlock course : dayLessons.get(j).getCourses()) {
                                // A zero-span course neither joins the set nor changes it.
                                if (course.getSpan() <= 0) {
                                    continue;
                                }
                                if (!setChanged) {
                                    if (1 < runningCourses.size()) {
                                        needDraw = true;
                                    }
                                    setChanged = true;
                                }
                                // The start slot is stored on the course object itself, and the
                                // removal test above reads it on later slots.
                                course.setStart(j);
                                runningCourses.add(course);
                            }

                            if (needDraw) {
                                // Worked example: A starts at slot 0 with span 3, and B at slot 1
                                // with span 1. At j=1, B joins a set of size 1, so nothing is
                                // drawn and the segment restarts at 1. At j=2, B leaves a set of
                                // 2, so an overlay covers slot 1 with span 1. At j=3, A leaves
                                // alone and nothing is drawn.
                                this.renderOverlayBlock(weekDayContentRv, style, density, fromLessonIndex, fromGapCount, separators, j - fromLessonIndex);
                            }
                            if (setChanged) {
                                // Any change to the set starts a new segment at this slot,
                                // carrying the separator count reached so far.
                                fromLessonIndex = j;
                                fromGapCount = gapCount;
                            }
                            if (separators.getNoonIndex() == j) {
                                gapCount++;
                            }
                            if (separators.getEveningIndex() == j) {
                                gapCount++;
                            }
                        }
                        // Courses still running at the day's last lesson close their segment here.
                        if (1 < runningCourses.size()) {
                            this.renderOverlayBlock(weekDayContentRv, style, density, fromLessonIndex, fromGapCount, separators, dayLessons.size() - fromLessonIndex);
                        }
                    }

                    // The finished day column is added after both passes, so overlays are drawn on
                    // top of the course blocks inside it.
                    rv.addView(R.id.week_day_contents, weekDayContentRv);
                }

                // time line
                if (data.getShowTimeline()) {

                }
                // time_line is set to GONE on every render, whatever getShowTimeline returns.
                rv.setViewVisibility(R.id.time_line, View.GONE);
                // Only a table that was built without an exception is cached.
                this.cache = rv;
                return rv;
            } catch (Exception ex) {
                Log.e("TimeTable Widget", "getViewAt error", ex);
            }
            return null;
        }

        /**
         * Adds one row to the lesson column, holding an index label and the start and end times.
         * The row is placed by top padding and held to one lesson height.
         */
        private void renderLesson(RemoteViews rv, WidgetStyle style, float density, int index, int gapCount, DaySeparators separators, TimeRange lesson) {
            RemoteViews lessonRv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_lesson);

            int top = this.calculateTop(density, index, gapCount);
            // With a span of 1, calculateHeight never adds a separator, so this is always 56 dp
            // times density.
            int lessonHeight = this.calculateHeight(density, index, 1, separators);
            lessonRv.setViewPadding(R.id.lesson, 0, top, 0, 0);
            // Setting both the maximum and the minimum height pins the background to exactly the
            // computed height.
            lessonRv.setInt(R.id.background, "setMaxHeight", lessonHeight);
            lessonRv.setInt(R.id.background, "setMinimumHeight", lessonHeight);
            TimeTableHelper.tintColor(lessonRv, R.id.background, style.getColorSafe("lessonBackground"));
            lessonRv.setTextColor(R.id.lesson_index, style.getColorSafe("lessonIndex"));
            // The range text uses the lessonRange color if present and falls back to the
            // foreground color.
            lessonRv.setTextColor(R.id.lesson_time_from, style.getColorSafe("lessonRange", style.getColorSafe("foreground")));
            lessonRv.setTextColor(R.id.lesson_time_to, style.getColorSafe("lessonRange", style.getColorSafe("foreground")));
            // Label rules: a null serial shows position plus one. A negative serial shows the 早
            // prefix with position plus one. A serial of 100 or more shows the 午 prefix with
            // serial minus 99, so 101 gives 午2. Any other serial shows serial plus one, so 0 gives
            // 1.
            if (lesson.getSerialNum() != null) {
                if (lesson.getSerialNum() < 0) {
                    lessonRv.setCharSequence(R.id.lesson_index, "setText", "早" + (index + 1));
                }
                else if (100 <= lesson.getSerialNum()) {
                    lessonRv.setCharSequence(R.id.lesson_index, "setText", "午" + (lesson.getSerialNum() + 1 - 100));
                }
                else {
                    lessonRv.setCharSequence(R.id.lesson_index, "setText", "" + (lesson.getSerialNum() + 1));
                }
            } else {
                lessonRv.setCharSequence(R.id.lesson_index, "setText", "" + (index + 1));
            }
            lessonRv.setCharSequence(R.id.lesson_time_from, "setText", LESSON_TIME_FORMAT.format(new Date(lesson.getFrom())));
            lessonRv.setCharSequence(R.id.lesson_time_to, "setText", LESSON_TIME_FORMAT.format(new Date(lesson.getTo())));

            rv.addView(R.id.lessons, lessonRv);
        }

        private void renderUnderLine(RemoteViews rv, WidgetStyle style, float density, int index, int gapCount, DaySeparators separators) {
            // An underline is drawn only when the style defines underLine. A malformed value makes
            // Color.parseColor throw, which aborts getViewAt.
            String underLineColor = style.getColors().get("underLine");
            if (underLineColor == null) {
                return;
            }

            RemoteViews underLineRv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_under_line);
            int top = this.calculateTop(density, index, gapCount);
            // The line is lifted one scaled gap above the row top, placing it in the gap before
            // this row. At density 2 and row top 114, it sits at 112.
            underLineRv.setViewPadding(R.id.under_line, 0, (int) (top - LESSON_GAP_HEIGHT * density), 0, 0);
            TimeTableHelper.tintColor(underLineRv, R.id.under_line_background, Color.parseColor(underLineColor));
            rv.addView(R.id.under_lines, underLineRv);
        }

        private void renderBackgroundBlock(RemoteViews rv, WidgetStyle style, float density, int index, int gapCount, DaySeparators separators) {
            RemoteViews backgroundRv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_background_block);

            int top = this.calculateTop(density, index, gapCount);
            int height = this.calculateHeight(density, index, 1, separators);
            backgroundRv.setViewPadding(R.id.background_block, 0, top, 0, 0);
            backgroundRv.setInt(R.id.under, "setMaxHeight", height);
            backgroundRv.setInt(R.id.under, "setMinimumHeight", height);
            // The block color comes from the style key under, through getColorSafe.
            TimeTableHelper.tintColor(backgroundRv, R.id.under, style.getColorSafe("under"));
            rv.addView(R.id.background_blocks, backgroundRv);
        }

        private void renderDaySeparator(RemoteViews rv, String name, WidgetStyle style, float density, int index, int gapCount) {
            RemoteViews daySeparatorRv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_day_separator);
            // index + 1 with the current count puts the separator directly below lesson index.
            // Example: noon at index 3, no earlier separators and density 2 give top = 4 × 57 × 2
            // = 456 px.
            int top = this.calculateTop(density, index + 1, gapCount);
            int height = this.calculateDaySeparatorHeight(density);
            daySeparatorRv.setViewPadding(R.id.day_separator, 0, top, 0, 0);
            daySeparatorRv.setInt(R.id.background, "setMaxHeight", height);
            daySeparatorRv.setInt(R.id.background, "setMinimumHeight", height);
            TimeTableHelper.tintColor(daySeparatorRv, R.id.background, style.getColorSafe("lessonBackground"));
            daySeparatorRv.setTextColor(R.id.name, style.getColorSafe("lessonIndex"));
            daySeparatorRv.setCharSequence(R.id.name, "setText", name);

            rv.addView(R.id.lessons, daySeparatorRv);
        }

        /**
         * Draws one course block in a day column, from its start slot down over its span. The
         * block gets name, teacher and location text, colors from the course's color key, a shadow
         * look for other weeks, and a click fill-in intent.
         */
        private void renderCourseBlock(RemoteViews rv, WidgetStyle style, float density, int index, int gapCount, DaySeparators separators, CourseBlock course, int weekIndex, int weekDay) {
            RemoteViews courseRv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_week_day_lesson);
            int top = this.calculateTop(density, index, gapCount);
            // A null course draws an empty one-slot block, and a span of 0 draws nothing.
            int span = 1;
            if (course != null) {
                span = course.getSpan();
            }
            if (span == 0) {
                return;
            }

            // The height covers span rows plus any separators that fall inside the span.
            int height = this.calculateHeight(density, index, span, separators);
            courseRv.setViewPadding(R.id.week_day_lesson, 0, top, 0, 0);
            courseRv.setInt(R.id.under, "setMaxHeight", height);
            courseRv.setInt(R.id.under, "setMinimumHeight", height);
            if (course != null) {
                // A block is shadowed when it is tied to a week other than the shown weekIndex; a
                // null matchWeek is never shadowed.
                boolean isShadow = course.getMatchWeek() != null ? (course.getMatchWeek() != weekIndex) : false;
                // The block tint is the light_ color for the course's key, falling back to the
                // fixed default when the key is missing.
                TimeTableHelper.tintColor(courseRv, R.id.under, style.getColorSafe(LIGHT_COLOR_PREFIX + course.getCourse().getColorKey(), "#ABE8D5"));
                if (isShadow) {
                    courseRv.setViewVisibility(R.id.shadow_body, View.VISIBLE);
                    TimeTableHelper.tintColor(courseRv, R.id.shadow_body, style.getColorSafe("shadowBody", "#00000000"));
                }
                courseRv.setCharSequence(R.id.name, "setText", course.getCourse().getName());
                courseRv.setTextColor(R.id.name, style.getColorSafe(NAME_COLOR_PREFIX + course.getCourse().getColorKey(), "#02A46F"));
                if (isShadow) {
                    courseRv.setViewVisibility(R.id.name_shadow, View.VISIBLE);
                    courseRv.setTextColor(R.id.name_shadow, style.getColorSafe(NAME_COLOR_PREFIX + course.getCourse().getColorKey(), "#02A46F"));
                }

                // teacher
                String teacher = course.getTime().getTeacher();
                if (teacher != null && !teacher.isEmpty()) {
                    // Either a teacher or a location shows the shared container, and each shows
                    // its own text only when it is non-empty.
                    courseRv.setViewVisibility(R.id.location_container, View.VISIBLE);
                    TimeTableHelper.tintColor(courseRv, R.id.location_background, style.getColorSafe("locationBackground"));
                    courseRv.setViewVisibility(R.id.teacher, View.VISIBLE);
                    courseRv.setTextColor(R.id.teacher, style.getColorSafe("teacher", "#747A8E"));
                    courseRv.setCharSequence(R.id.teacher, "setText", teacher);
                }
                // location
                String location = course.getTime().getLocation();
                if (location != null && !location.isEmpty()) {
                    courseRv.setViewVisibility(R.id.location_container, View.VISIBLE);
                    TimeTableHelper.tintColor(courseRv, R.id.location_background, style.getColorSafe("locationBackground"));
                    courseRv.setViewVisibility(R.id.location, View.VISIBLE);
                    courseRv.setTextColor(R.id.location, style.getColorSafe("location"));
                    courseRv.setCharSequence(R.id.location, "setText", location);
                }

                // Shadowed blocks use the shadowMask color and other blocks use mask; both default
                // to fully transparent.
                if (isShadow) {
                    TimeTableHelper.tintColor(courseRv, R.id.mask, style.getColorSafe("shadowMask", "#00000000"));
                } else {
                    TimeTableHelper.tintColor(courseRv, R.id.mask, style.getColorSafe("mask", "#00000000"));
                }

                // intent
                Intent fillIntent = new Intent(this.mContext, MainActivity.class);
                // The data URI carries the render time in millis, the shown week index, the
                // weekday number, the block's starting slot and its span. For example, weekDay 3,
                // lessonIndex 2 and span 2 describe a two-slot block from the third slot.
                fillIntent.setAction(Intent.ACTION_VIEW);
                // The parameters go in the data Uri. A block is a collection item: a tap on its body
                // (the root's padding only places it) fills the list's PendingIntent template.
                fillIntent.setData(Uri.parse(String.format("widget://course?time=%d&weekIndex=%d&weekDay=%d&lessonIndex=%d&span=%d",
                        new Date().getTime(), weekIndex, weekDay, index, span)));
                // The fill-in is attached to the block body, so taps on it reach the list's
                // PendingIntent template.
                courseRv.setOnClickFillInIntent(R.id.under, fillIntent);
            }
            // The block is added even for a null course, leaving an empty one-slot view in the
            // column.
            rv.addView(R.id.week_day_content, courseRv);
        }

        /**
         * Draws an overlay over span slots starting at index. It is raised half a gap and
         * lengthened by one gap so it also covers the gap lines at both edges.
         */
        private void renderOverlayBlock(RemoteViews rv, WidgetStyle style, float density, int index, int gapCount, DaySeparators separators, int span) {
            RemoteViews overlayRv = new RemoteViews(this.mContext.getPackageName(), R.layout.time_table_widget_week_day_overlay);
            int top = this.calculateTop(density, index, gapCount);
            // At density 2, half a gap rounds to 1 px upward, and the height gains 2 px.
            top -= Math.round(LESSON_GAP_HEIGHT * 0.5f * density);
            if (span == 0) {
                return;
            }
            int height = this.calculateHeight(density, index, span, separators)
                    + Math.round(LESSON_GAP_HEIGHT * density);
            overlayRv.setViewPadding(R.id.week_day_lesson, 0, top, 0, 0);
            overlayRv.setInt(R.id.under, "setMaxHeight", height);
            overlayRv.setInt(R.id.under, "setMinimumHeight", height);
            rv.addView(R.id.week_day_content, overlayRv);
        }

        /**
         * Top offset in px. Example: index 5 and one separator at density 2 give (5 × 57 + 1 × 15)
         * × 2 = 600.
         */
        public int calculateTop(float density, int index, int gapCount) {
            return Math.round(
                    (index * (LESSON_HEIGHT + LESSON_GAP_HEIGHT) + (gapCount * (DAY_SEPARATOR_HEIGHT + LESSON_GAP_HEIGHT))) * density
            );
        }

        /**
         * Height in px for span rows with their inner gaps. Example: index 3, span 2, noon at 3
         * and density 2 give (2 × 57 − 1 + 15) × 2 = 256.
         */
        public int calculateHeight(float density, int index, int span, DaySeparators separators) {
            float height = (LESSON_HEIGHT + LESSON_GAP_HEIGHT) * span - LESSON_GAP_HEIGHT;
            int gapCount = 0;
            // A separator counts only when it follows a slot inside the span that is not its last
            // slot, so a span of 1 never adds one.
            if (index <= separators.getNoonIndex()
                    && separators.getNoonIndex() < index + span - 1) {
                gapCount = gapCount + 1;
            }
            if (index <= separators.getEveningIndex()
                    && separators.getEveningIndex() < index + span - 1) {
                gapCount = gapCount + 1;
            }

            if (gapCount != 0) {
                height += gapCount * (DAY_SEPARATOR_HEIGHT + LESSON_GAP_HEIGHT);
            }
            return Math.round(height * density);
        }

        /**
         * Used for separator rows and for centering the timeline on a separator.
         */
        public int calculateDaySeparatorHeight(float density) {
            return Math.round(
                    DAY_SEPARATOR_HEIGHT * density
            );
        }

        /**
         * Returns the px offset of the current time in the lesson column. Each lesson's times are
         * paired with today through TimeTableHelper.setDayTime and walked in order, counting
         * separators passed the same way as getViewAt.
         */
        public int calculateTimelineTop(float density, List<TimeRange> lessons, DaySeparators separators) {
            Date now = new Date();

            int gapCount = 0;
            for (int i = 0; i < lessons.size(); ++i) {
                TimeRange lesson = lessons.get(i);
                Date lessonFromTime = TimeTableHelper.setDayTime(now, new Date(lesson.getFrom()));
                Date lessonToTime = TimeTableHelper.setDayTime(now, new Date(lesson.getTo()));
                if (now.before(lessonFromTime)) {
                    int baseTop = this.calculateTop(density, i, gapCount);
                    // Before the first lesson, the result is 100 px above the first row's top.
                    if (i == 0) {
                        return baseTop - 100;
                    }

                    // After a separator, the line sits at the separator's middle. At density 2 the
                    // separator is 28 px, so the result is 15 px above the row top.
                    if (separators.getNoonIndex() == i - 1
                            || separators.getEveningIndex() == i - 1) {
                        return (int) (baseTop - ((calculateDaySeparatorHeight(density) / 2f) + 1));
                    }
                    // Otherwise the line sits half a pixel above the row top, truncated to an int.
                    return (int) (baseTop - 0.5f);
                } else if (now.before(lessonToTime)) {
                    int baseTop = this.calculateTop(density, i, gapCount);
                    int delta = this.calculateHeight(density, i, 1, separators);
                    long total = lessonToTime.getTime() - lessonFromTime.getTime();
                    long elapsed = now.getTime() - lessonFromTime.getTime();
                    // Linear position inside the lesson. Example: 15 of 45 minutes gives a rate of
                    // 1/3, so at density 2 the line sits 37 px below the row top (112 × 1/3,
                    // truncated).
                    float rate = elapsed / (total * 1f);
                    return (int) (baseTop + (delta * rate));
                } else {
                    // A lesson that is already over only advances the separator count for the rows
                    // after it.
                    if (separators.getNoonIndex() == i) {
                        gapCount = gapCount + 1;
                    }
                    if (separators.getEveningIndex() == i) {
                        gapCount = gapCount + 1;
                    }
                }
            }
            // After the last lesson ends, a fixed negative offset is returned.
            return -100;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Until a render succeeds this is null, and the host then shows its default loading
            // view.
            return this.cache;
        }

        @Override
        public int getViewTypeCount() {
            // Every item uses the one table layout.
            return 1;
        }

        @Override
        public long getItemId(int index) {
            // With a single item, its position also serves as its stable id.
            return index;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
            Log.d("TimeTable Widget", "onCreate");
        }

        @Override
        public void onDataSetChanged() {
            Log.d("TimeTable Widget", "onDataSetChanged");
            // Drops the loader's previous data, then loads again from the context; getViewAt reads
            // whatever this leaves in the loader.
            this.mDataLoader.clear();
            this.mDataLoader.loadData(this.mContext);
        }

        @Override
        public void onDestroy() {
            Log.d("TimeTable Widget", "onDestroy");
        }

        @Override
        public int getCount() {
            // The whole timetable is one item, so the collection always holds exactly one view.
            return 1;
        }

    }

}
