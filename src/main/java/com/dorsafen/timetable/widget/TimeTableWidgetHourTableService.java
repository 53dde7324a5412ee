/*
 * Renders a home-screen timetable widget as a single collection item built from RemoteViews. The
 * service hands the host a ListProvider, whose onDataSetChanged reloads TimeTableDataLoader.
 * getViewAt then reads the loaded WidgetData and picks the current or next week by the loader's
 * page. It draws an hour column, background blocks, optional divider lines and, for each shown
 * weekday, course blocks placed by calculateTop and calculateHeight. Courses starting at the same
 * minute are stacked longest first, and only the last of each stack shows colored strips for the
 * others; the last finished view is kept as the loading view.
 */
package com.dorsafen.timetable.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.annotation.NonNull;

import com.dorsafen.timetable.MainActivity;
import com.dorsafen.timetable.R;
import com.dorsafen.timetable.widget.data.CourseBlock;
import com.dorsafen.timetable.widget.data.WeekData;
import com.dorsafen.timetable.widget.data.WeekDay;
import com.dorsafen.timetable.widget.data.WidgetData;
import com.dorsafen.timetable.widget.data.WidgetStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimeTableWidgetHourTableService extends RemoteViewsService {

    /**
     * Joined with a course's color key to look up its light (fill) and name (text) colors in the
     * WidgetStyle; every such lookup here passes a fallback color.
     */
    private final static String LIGHT_COLOR_PREFIX = "light_";
    private final static String NAME_COLOR_PREFIX = "name_";
    /**
     * Formats start times as zero-padded 24-hour "HH:mm" in the default time zone; the string is
     * both the grouping key and the shown label, so its string order in a TreeMap matches time
     * order within a day.
     */
    private final static SimpleDateFormat LESSON_TIME_FORMAT = new SimpleDateFormat("HH:mm");
    /**
     * Height of one hour row in dp; calculateTop and calculateHeight multiply by display density
     * and add one LESSON_GAP_HEIGHT per whole hour passed.
     */
    private final static int LESSON_HEIGHT = 56;
    private final static int LESSON_GAP_HEIGHT = 1;  // 格子间隙高度

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new provider is made for each request, so its cache starts out null.
        return new ListProvider(getApplicationContext());
    }

    /**
     * Serves exactly one item holding the whole table; getViewAt draws from whatever
     * onDataSetChanged last loaded into the data loader.
     */
    public static class ListProvider implements RemoteViewsFactory {

        private Context mContext = null;

        /**
         * Last table that getViewAt finished drawing; returned by getLoadingView, null until the
         * first full draw.
         */
        private RemoteViews cache;
        /**
         * Holds the loaded widget data and the page index; onDataSetChanged clears and refills it.
         */
        private final TimeTableDataLoader mDataLoader;

        public ListProvider(Context context) {
            mContext = context;
            mDataLoader = new TimeTableDataLoader();
            cache = null;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            try {
                RemoteViews appRemote = new RemoteViews(mContext.getPackageName(),
                        R.layout.time_table_widget_table);

                // With no data, the bare layout is returned without clearing or drawing anything.
                WidgetData widgetData = mDataLoader.getWidgetData();

                if (widgetData == null) {
                    return appRemote;
                }

                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                float density = metrics.density;

                // Page 0 selects this week's data and any other value next week's; the page is
                // also added to the week index so the shadow check compares against the shown
                // week. Example: week index 5 and page 1 give weekIndex 6 and getNextWeekData.
                int realPage = mDataLoader.getRealPage();

                int weekIndex = widgetData.getWeekIndex() + realPage;

                WeekData weekData;

                if (realPage == 0) {
                    weekData = widgetData.getWeekData();
                } else {
                    weekData = widgetData.getNextWeekData();
                }

                // A missing style is replaced by a default WidgetStyle so the color lookups below
                // still have something to read.
                WidgetStyle style = widgetData.getStyle();
                if (style == null) {
                    style = new WidgetStyle();
                }

                // Inclusive hour range; each hour gets one labelled row.
                int startHour = weekData.getStartHour();
                int endHour = weekData.getEndHour();

                // ---- 绘制底部 ---
                appRemote.setInt(R.id.lessons, "setBackgroundColor", style.getColorSafe("lessonBackground"));

                // 先清空格子
                appRemote.removeAllViews(R.id.lessons);
                // 清空分割线
                appRemote.removeAllViews(R.id.under_lines);
                // 清空背景块
                appRemote.removeAllViews(R.id.background_blocks);

                // 绘制开始时间上，下方的两个背景块
                renderBackgroundBlock(appRemote, style, density, -0.5f, 0.5f);

                // Before this loop a half-height block at offset -0.5 covers the top edge (top 0,
                // 28dp at density 1). Each hour then adds a label cell centered on its mark, a
                // background block starting at the mark (half height for the last hour, so the
                // table ends half a row below it) and a divider 1dp above the mark. Offset 0 gives
                // label 0..56, block 29..85, divider at 28.
                for (int i = startHour; i <= endHour; i++) {
                    renderLesson(appRemote, style, density, i - startHour, startHour);
                    // 绘制背景义块
                    renderBackgroundBlock(appRemote, style, density, i - startHour, i == endHour ? 0.5f : 1.0f);
                    // 绘制分割线
                    renderUnderLine(appRemote, style, density, i - startHour);
                }

                // --- 绘制内容 ---
                List<WeekDay> weekDays = weekData.getValidWeekDays();

                // Day columns are rebuilt on each draw; without this, earlier columns would pile
                // up.
                appRemote.removeAllViews(R.id.week_day_contents);

                for (int i = 0; i < weekDays.size(); i++) {
                    WeekDay weekDay = weekDays.get(i);
                    // Hidden days get no column; the rest are added in list order.
                    if (!weekDay.getShow()) {
                        continue;
                    }

                    int dayOfWeek = weekDay.getWeekDay();

                    // 这里维护一个相对布局，这样可以统一移动
                    RemoteViews weekDayContent = new RemoteViews(mContext.getPackageName(),
                            R.layout.time_table_widget_week_day_content);

                    // Groups the day's courses by formatted start minute; courses with the same
                    // start share one list and the TreeMap keeps groups in time order.
                    SortedMap<String, List<CourseBlock>> blocks = new TreeMap<>();


                    for (CourseBlock courseBlock : weekDay.getDayCourses()) {
                        Date date = new Date(courseBlock.getStartTime());

                        String dateFormatted = LESSON_TIME_FORMAT.format(date);

                        // 按开始时间分组

                        List<CourseBlock> dateBlocks = blocks.get(dateFormatted);
                        if (dateBlocks == null) {
                            dateBlocks = new ArrayList<>();
                        }

                        dateBlocks.add(courseBlock);

                        blocks.put(dateFormatted, dateBlocks);
                    }

                    // Within a group the latest end comes first, so the shortest block is added
                    // last and lies on top in the day's shared layout. Example: starts at 08:00
                    // ending 10:00, 09:00 and 09:30 give the order 10:00, 09:30, 09:00.
                    for (Map.Entry<String, List<CourseBlock>> entry : blocks.entrySet()) {
                        Collections.sort(
                                entry.getValue(), (o1, o2) -> Long.compare(o2.getEndTime(), o1.getEndTime())
                        );
                    }

                    for (Map.Entry<String, List<CourseBlock>> entry : blocks.entrySet()) {
                        List<CourseBlock> courseBlocks = entry.getValue();

                        // 按照时间倒序显示
                        for (int j = 0; j < courseBlocks.size(); j++) {
                            CourseBlock block = courseBlocks.get(j);

                            // Only the last, shortest block of a group gets the group list and so
                            // shows overlay strips; the others get null. In the example the 09:00
                            // block's strips take the colors of the 09:30 and 10:00 courses.
                            renderCourseBlock(weekDayContent, style, density, startHour, block, j == courseBlocks.size() - 1 ? courseBlocks : null, weekIndex, dayOfWeek);
                        }
                    }

                    // 布局
                    appRemote.addView(R.id.week_day_contents, weekDayContent);
                }

                // Stored only after a complete draw; a draw that throws leaves the previous cache
                // in place.
                cache = appRemote;

                return appRemote;
            } catch (Exception e) {
                Log.e("TimeTable Widget", "getViewAt error", e);
            }
            // Any exception while drawing is logged and the item comes back as null.
            return null;
        }

        /**
         * 绘制1个格子
         *
         * @param appRemote   模板
         * @param density     显示密度
         * @param offsetTime  格子开始时间偏移量
         * @param startHour   当天开始时间，小时
         */
        private void renderLesson(@NonNull RemoteViews appRemote, WidgetStyle style,
                                  float density, int offsetTime, int startHour) {
            RemoteViews lessonObj = new RemoteViews(mContext.getPackageName(),
                    R.layout.time_table_widget_hour_lesson);

            // Cells are shifted up half a row so the number sits centered on the hour mark: at
            // density 1, offset 0 gives top 0 and offset 1 gives 57. calculateHeight(1.0) is 56,
            // which leaves the 1dp gap.
            int top = calculateTop(density, offsetTime - 0.5f);
            int height = calculateHeight(density, 1.0f);

            lessonObj.setViewPadding(R.id.lesson, 0, top, 0, 0);
            // 设置格子高度
            lessonObj.setInt(R.id.background, "setMaxHeight", height);
            lessonObj.setInt(R.id.background, "setMinimumHeight", height);

            // 没课的格子背景透明
            TimeTableHelper.tintColor(lessonObj, R.id.background, Color.TRANSPARENT);

            // 设置字体
            lessonObj.setTextColor(R.id.lesson_index, style.getColorSafe("lessonIndex"));

            // Shows the absolute hour; start hour 8 with offset 2 shows "10".
            lessonObj.setCharSequence(R.id.lesson_index, "setText", "" + (startHour + offsetTime));

            appRemote.addView(R.id.lessons, lessonObj);
        }

        private void renderUnderLine(@NonNull RemoteViews appRemote, WidgetStyle style,
                                     float density, int offsetTime) {
            // Read from the raw color map rather than getColorSafe, so a style without "underLine"
            // draws no dividers at all.
            String underLineColor = style.getColors().get("underLine");

            if (underLineColor == null) {
                return;
            }

            RemoteViews lessonObj = new RemoteViews(mContext.getPackageName(),
                    R.layout.time_table_widget_under_line);

            int top = calculateTop(density, offsetTime);

            // Sits one gap height above the hour mark, in the gap between background blocks:
            // offset 0 gives 29 - 1 = 28dp.
            lessonObj.setViewPadding(R.id.under_line, 0, (int) (top - LESSON_GAP_HEIGHT * density), 0, 0);

            TimeTableHelper.tintColor(lessonObj, R.id.under_line_background, Color.parseColor(underLineColor));

            appRemote.addView(R.id.under_lines, lessonObj);
        }

        private void renderBackgroundBlock(@NonNull RemoteViews appRemote, WidgetStyle style,
                                           float density, float offsetTime, float height) {
            RemoteViews lessonObj = new RemoteViews(mContext.getPackageName(), R.layout.time_table_widget_background_block);

            // Example at density 1: offset 1 with height 1 gives top 86 and height 56, so this
            // block spans 86..142, one dp after the block before it ends at 85.
            int top = calculateTop(density, offsetTime);
            int realHeight = calculateHeight(density, height);

            // 设置上偏移量
            lessonObj.setViewPadding(R.id.background_block, 0, top, 0, 0);
            // 设置高度
            lessonObj.setInt(R.id.under, "setMaxHeight", realHeight);
            lessonObj.setInt(R.id.under, "setMinimumHeight", realHeight);

            TimeTableHelper.tintColor(lessonObj, R.id.under, style.getColorSafe("under"));

            appRemote.addView(R.id.background_blocks, lessonObj);
        }

        private void renderCourseBlock(@NonNull RemoteViews appRemote, WidgetStyle style,
                                       float density, float startHour, CourseBlock block, List<CourseBlock> blocks, int weekIndex, int dayOfWeek) {

            RemoteViews lessonObj = new RemoteViews(mContext.getPackageName(), R.layout.time_table_widget_week_day_hour_lesson);

            // Offsets count from the first hour, so a course starting at that hour's mark shares
            // its top (29dp) with the hour's background block; a course lasting 1.5 hours is 85dp
            // tall.
            int top = calculateTop(density, block.getStartHour() - startHour);
            int height = calculateHeight(density, block.getEndHour() - block.getStartHour());

            // 设置上偏移量
            lessonObj.setViewPadding(R.id.week_day_lesson, 0, top, 0, 0);
            // 设置高度
            lessonObj.setInt(R.id.under, "setMaxHeight", height);
            lessonObj.setInt(R.id.under, "setMinimumHeight", height);

            // 设置时间颜色
            TimeTableHelper.tintColor(lessonObj, R.id.time_label_under,
                    style.getColorSafe(LIGHT_COLOR_PREFIX + block.getCourse().getColorKey(), "#ABE8D5"));
            lessonObj.setCharSequence(R.id.time_label, "setText",
                    LESSON_TIME_FORMAT.format(new Date(block.getStartTime())));
            lessonObj.setTextColor(R.id.time_label,
                    style.getColorSafe(NAME_COLOR_PREFIX + block.getCourse().getColorKey(), "#02A46F"));

            // The strips stand for the group's longer blocks: strip 1 takes the second-to-last
            // entry and strip 2 the third-to-last, so groups of four or more still show two. With
            // no list or a single block both stay invisible.
            if (blocks != null && blocks.size() >= 2) {
                TimeTableHelper.tintColor(lessonObj, R.id.time_overlay_block_1,
                        style.getColorSafe(LIGHT_COLOR_PREFIX + blocks.get(blocks.size() - 2).getCourse().getColorKey(),
                                "#ABE8D5"));
                lessonObj.setViewVisibility(R.id.time_overlay_1, View.VISIBLE);

                if (blocks.size() >= 3) {
                    TimeTableHelper.tintColor(lessonObj, R.id.time_overlay_block_2,
                            style.getColorSafe(LIGHT_COLOR_PREFIX + blocks.get(blocks.size() - 3).getCourse().getColorKey(),
                                    "#ABE8D5"
                            ));

                    lessonObj.setViewVisibility(R.id.time_overlay_2, View.VISIBLE);
                } else {
                    lessonObj.setViewVisibility(R.id.time_overlay_2, View.INVISIBLE);
                }
            } else {
                lessonObj.setViewVisibility(R.id.time_overlay_1, View.INVISIBLE);
                lessonObj.setViewVisibility(R.id.time_overlay_2, View.INVISIBLE);
            }

            // A block is shadowed when it is tied to a week other than the one shown; it then
            // shows the shadow body and name, and its masks use "shadowMask" instead of "mask".
            boolean isShadow = block.getMatchWeek() != null && block.getMatchWeek() != weekIndex;

            TimeTableHelper.tintColor(lessonObj, R.id.under,
                    style.getColorSafe(LIGHT_COLOR_PREFIX + block.getCourse().getColorKey(), "#ABE8D5"));

            if (isShadow) {
                // TODO 隐藏前面的格子
                lessonObj.setViewVisibility(R.id.shadow_body, View.VISIBLE);
                TimeTableHelper.tintColor(lessonObj, R.id.shadow_body, style.getColorSafe("shadowBody", "#00000000"));
            }

            lessonObj.setCharSequence(R.id.name, "setText", block.getCourse().getName());
            lessonObj.setTextColor(R.id.name,
                    style.getColorSafe(NAME_COLOR_PREFIX + block.getCourse().getColorKey(), "#02A46F"));
            if (isShadow) {
                lessonObj.setViewVisibility(R.id.name_shadow, View.VISIBLE);
                lessonObj.setTextColor(R.id.name_shadow,
                        style.getColorSafe(NAME_COLOR_PREFIX + block.getCourse().getColorKey(), "#02A46F"));
            }

            // 设置老师
            String teacher = block.getTime().getTeacher();
            // Teacher and location share location_container and its background; a non-empty value
            // in either makes the container visible, while null or empty values leave their views
            // as the layout defines them.
            if (teacher != null && !teacher.isEmpty()) {
                lessonObj.setViewVisibility(R.id.location_container, View.VISIBLE);

                TimeTableHelper.tintColor(lessonObj, R.id.location_background, style.getColorSafe("locationBackground"));

                lessonObj.setViewVisibility(R.id.teacher, View.VISIBLE);
                // 可以稍微透明处理
                lessonObj.setTextColor(R.id.teacher,
                        style.getColorSafe("teacher", "#747A8E"));

                lessonObj.setCharSequence(R.id.teacher, "setText", teacher);
            }

            // TODO 计算长度，如果宽度不够，可以换行
            String location = block.getTime().getLocation();
            if (location != null && !location.isEmpty()) {
                lessonObj.setViewVisibility(R.id.location_container, View.VISIBLE);

                TimeTableHelper.tintColor(lessonObj, R.id.location_background, style.getColorSafe("locationBackground"));

                lessonObj.setViewVisibility(R.id.location, View.VISIBLE);
                // 可以稍微透明处理
                lessonObj.setTextColor(R.id.location,
                        style.getColorSafe("location"));

                lessonObj.setCharSequence(R.id.location, "setText", location);
            }

            // Every mask, including the time label and both strips, gets the same color, so a
            // shadowed block is dimmed as a whole.
            if (isShadow) {
                TimeTableHelper.tintColor(lessonObj, R.id.time_label_mask, style.getColorSafe("shadowMask", "#00000000"));
                TimeTableHelper.tintColor(lessonObj, R.id.time_overlay_mask_1, style.getColorSafe("shadowMask", "#00000000"));
                TimeTableHelper.tintColor(lessonObj, R.id.time_overlay_mask_2, style.getColorSafe("shadowMask", "#00000000"));
                TimeTableHelper.tintColor(lessonObj, R.id.mask, style.getColorSafe("shadowMask", "#00000000"));
            } else {
                TimeTableHelper.tintColor(lessonObj, R.id.time_label_mask, style.getColorSafe("mask", "#00000000"));
                TimeTableHelper.tintColor(lessonObj, R.id.time_overlay_mask_1, style.getColorSafe("mask", "#00000000"));
                TimeTableHelper.tintColor(lessonObj, R.id.time_overlay_mask_2, style.getColorSafe("mask", "#00000000"));
                TimeTableHelper.tintColor(lessonObj, R.id.mask, style.getColorSafe("mask", "#00000000"));
            }

            // The URI carries the shown week index, the day and the block's start time, with 0
            // when the start time is null.
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The current time makes each render's URI distinct; weekDay and startTime tell the
            // blocks apart.
            long time = new Date().getTime();
            Long startTime = block.getStartTime();
            intent.setData(Uri.parse(
                    String.format(
                            "widget://course?time=%d&weekIndex=%s&weekDay=%d&startTime=%d",
                            time, weekIndex, dayOfWeek, startTime != null ? startTime : 0
                    )
            ));
            // A block is a collection item: a tap on its body (the root's padding only places it)
            // fills the list's PendingIntent template with this action and data.
            lessonObj.setOnClickFillInIntent(R.id.under, intent);

            appRemote.addView(R.id.week_day_content, lessonObj);
        }

        /**
         * 计算坐标对应的上偏移量
         *
         * @param offsetTime 这里传分数，可以是极小数
         */
        public int calculateTop(float density, float offsetTime) {
            // Top for a fractional hour offset: 56dp per hour, plus 1dp per whole hour passed
            // (floor), plus 29dp, which is half a row (integer 56/2) and one gap. At density 1: 0
            // gives 29, 0.5 gives 57, 1 gives 86, and -0.5 gives -28 - 1 + 29 = 0.
            return Math.round(
                    density * (
                            LESSON_HEIGHT * offsetTime
                                    + (float) Math.floor(offsetTime) * LESSON_GAP_HEIGHT
                                    // 加格子高度的1/2和格子间隙高度
                                    + (LESSON_HEIGHT / 2 + LESSON_GAP_HEIGHT)
                    )
            );
        }

        /**
         * 计算高度
         *
         * @param height 例如，一节课从一点到两点半，高度就是1.5
         */
        public int calculateHeight(float density, float height) {
            // 56dp per hour plus 1dp per whole hour, minus 1dp when the value is a nonzero whole
            // number, so a block ends just before the next row. At density 1: 1 gives 56, 2 gives
            // 113 (29..142, the next row starting at 143), 1.5 gives 85, 0.5 gives 28, and 0 gives
            // 0.
            return Math.round(
                    density * (
                            LESSON_HEIGHT * height
                                    + (float) Math.floor(height) * LESSON_GAP_HEIGHT
                                    - (height != 0 && height == Math.floor(height) ? 1 : 0)
                    )
            );
        }

        @Override
        public RemoteViews getLoadingView() {
            // Lets a reload keep showing the previous table; null before the first complete draw.
            return cache;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // The single item always has id 0, so ids stay stable.
            return true;
        }

        @Override
        public void onCreate() {
            Log.d("TimeTable Widget", "onCreate");
        }

        @Override
        public void onDataSetChanged() {
            Log.d("TimeTable Widget", "onDataSetChanged");
            // Drops the previous data before loading again from the context; the next getViewAt
            // reads the result.
            mDataLoader.clear();
            mDataLoader.loadData(mContext);
        }

        @Override
        public void onDestroy() {
            Log.d("TimeTable Widget", "onDestroy");
        }

        @Override
        public int getCount() {
            // One item holds the whole table.
            return 1;
        }
    }
}
