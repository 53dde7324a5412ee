/*
 * Builds the RemoteViews for one timetable home-screen widget from data that TimeTableDataLoader
 * loads. The constructor loads the data and then calls buildViews. buildViews fills, in order, the
 * header (date, table name with week number, page arrow), a row of weekday cells inflated from a
 * second layout, a remote list adapter for the course body, and the footer buttons. Clicks either
 * broadcast back to TimeTableWidget (page change, refresh) or open MainActivity. Any exception
 * during loading or building is only logged, so getViews can return null or a partly filled view.
 */
package com.dorsafen.timetable.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dorsafen.timetable.MainActivity;
import com.dorsafen.timetable.R;
import com.dorsafen.timetable.widget.data.TimeTable;
import com.dorsafen.timetable.widget.data.WeekData;
import com.dorsafen.timetable.widget.data.WeekDay;
import com.dorsafen.timetable.widget.data.WidgetData;
import com.dorsafen.timetable.widget.data.WidgetStyle;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeTableWidgetView {
  /**
   * Created on the first buildViews call and reused afterwards; it stays null when loadData throws
   * before buildViews runs.
   */
  private RemoteViews mViews;

  private final Context mContext;
  private final int mAppWidgetId;

  private final TimeTableDataLoader mDataLoader;

  /**
   * Formats the status time as year-month-day for the header and as hour:minute for the refresh
   * label.
   */
  private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
  private final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

  /**
   * Sunday-first, so index 0 is Sunday and 6 is Saturday; indexed both by Calendar.DAY_OF_WEEK - 1
   * and by WeekDay.getWeekDay.
   */
  final String[] weekDayFullNames = new String[] {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
  final String[] weekDayNames = new String[] {"日", "一", "二", "三", "四", "五", "六"};
  /**
   * Indexed by the 0-based month that Date.getMonth returns.
   */
  final String[] monthNames = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

  public TimeTableWidgetView(final Context context, final int appWidgetId) {
    this.mContext = context;
    this.mAppWidgetId = appWidgetId;

    mDataLoader = new TimeTableDataLoader();

    // If loadData throws, buildViews is skipped. If buildViews throws, it stops partway. Either
    // way only the message is logged.
    try {
      mDataLoader.loadData(mContext);
      buildViews();

    } catch (Exception e) {
      Log.e("TimeTable Widget", "error: " + e.getMessage());
    }
  }

  /**
   * Returns null when construction failed before buildViews created the views.
   */
  public RemoteViews getViews() {
    return this.mViews;
  }

  /**
   * Returns early with the bare layout when there is no widget data. Otherwise it configures every
   * part of the widget in layout order.
   */
  private void buildViews() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    if (mViews == null) {
      mViews = new RemoteViews(mContext.getPackageName(), R.layout.time_table_widget);
    }

    WidgetData widgetData = mDataLoader.getWidgetData();

    if (widgetData == null) {
      return;
    }

    // A missing random value becomes 0. It is only used in the list service URI further down.
    long randomValue = 0;
    if (widgetData.getStatus().getRandomValue() != null) {
      randomValue = widgetData.getStatus().getRandomValue();
    }

    // The current time in milliseconds goes into each click URI. Intent data takes part in
    // PendingIntent matching, so every build yields fresh PendingIntents instead of reusing older
    // ones with stale extras.
    long time = new Date().getTime();

    // The status time, not the device clock, defines "today" for the header, the weekday highlight
    // and the refresh label.
    Date date = new Date(widgetData.getStatus().getDateTime());
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    Log.d("TimeTable Widget", "date " + date.toString());

    // 当前的展示模式;
    String timeMode = widgetData.getTimeMode();
    // 获取标题;
    TimeTable timeTable = widgetData.getTimeTable();
    // 当前页数;
    int realPage = mDataLoader.getRealPage();
    // 当前星期;
    WeekData weekData;
    // Only two pages exist: 0 shows the current week, and any other value shows the next week.
    if (realPage == 0) {
      weekData = widgetData.getWeekData();
    } else {
      weekData = widgetData.getNextWeekData();
    }

    // 获取此小部件的样式;
    WidgetStyle style = widgetData.getStyle();

    int foregroundColor = style.getColorSafe("foreground");

    // 顶部背景颜色;
    TimeTableHelper.tintColor(mViews, R.id.background_top, style.getColorSafe("backgroundTop"));

    mViews.setTextColor(R.id.table_date, style.getColorSafe("tableDate"));
    if (realPage == 0) {
      // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). For example, Wednesday is 4 and maps to
      // index 3.
      String dayName = weekDayFullNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
      mViews.setCharSequence(R.id.table_date, "setText", DATE_FORMAT.format(date) + "/" + dayName);
    } else {
      mViews.setCharSequence(R.id.table_date, "setText", "下一周");
    }

      // 课程表名称;
    int pageIndex = widgetData.getWeekIndex() + realPage;
    mViews.setTextColor(R.id.table_name, style.getColorSafe("tableName", foregroundColor));
    // pageIndex is 0-based, so weekIndex 4 on the next page gives pageIndex 5, shown as week 6.
    mViews.setCharSequence(R.id.table_name, "setText", timeTable.getName() + " - 第" + (pageIndex + 1) + "周");

    // 翻页箭头图标;
    if (style.getArrowLeft() != null && style.getArrowRight() != null) {
      // The arrow points right on the current week, toward the next page, and left on the next
      // week, back to it.
      mViews.setImageViewResource(R.id.arrow, TimeTableHelper.loadResource(mContext, realPage == 0 ? style.getArrowRight() : style.getArrowLeft()));
    } else {
      mViews.setImageViewResource(R.id.arrow, realPage == 0 ? R.drawable.app_widget_arrow_right : R.drawable.app_widget_arrow_left);
    }

    // The arrow is hidden when the current week is the last entry of weekTimes. For example, with
    // 10 weeks and weekIndex 9, 9 <= 9 and there is no next week to page to. The check uses
    // weekIndex, not pageIndex, so it gives the same result on both pages.
    if ((widgetData.getWeekTimes().size() - 1) <= widgetData.getWeekIndex()) {
      mViews.setViewVisibility(R.id.arrow, View.GONE); // 隐藏箭头;
      mViews.setOnClickPendingIntent(R.id.arrow_click_area, null); // 取消事件;
    } else {
      // 切换操作;
      Intent intent = new Intent(mContext, TimeTableWidget.class);
      intent.setAction(TimeTableHelper.ACTION_PAGE_CHANGE);
      intent.setData(Uri.parse(String.format("widget://page?time=%d", time)));

      Bundle bundle = new Bundle();
      bundle.putString("type", "page");
      // Asks the receiver to flip to the other page: 0 becomes 1 and 1 becomes 0.
      bundle.putInt("page", realPage == 0 ? 1 : 0);

      intent.putExtras(bundle);

      // FLAG_MUTABLE is passed on Android S and later; earlier versions get no flags. The request
      // code is 0, so the URI data alone keeps this intent distinct from the refresh broadcast.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      mViews.setOnClickPendingIntent(R.id.arrow_click_area, pendingIntent);
    }

    // The month comes from the displayed week's time, not from the status date, so the next-week
    // page can show a different month.
    int month = new Date(weekData.getWeekTime()).getMonth();
    String monthName = monthNames[month];

    // 头部顶部线条颜色;
    mViews.setInt(R.id.header_separator, "setBackgroundColor", style.getColorSafe("headerSeparator", "#E1EAF3"));

    // 月份数字;
    mViews.setCharSequence(R.id.month_number, "setText", "" + (month + 1));
    mViews.setCharSequence(R.id.month_text, "setText", monthName);

    // 头部星期;
    List<WeekDay> validWeekDays = weekData.getValidWeekDays();

    // mViews is reused across builds, so the row is cleared first; otherwise the weekday cells
    // would pile up on each rebuild.
    mViews.removeAllViews(R.id.week_days);
    for (WeekDay weekDay : validWeekDays) {
      // Days flagged as not shown get no cell at all.
      if (!weekDay.getShow()) {
        continue;
      }

      final RemoteViews viewWeekDay = new RemoteViews(mContext.getPackageName(), R.layout.time_table_widget_week_day);
      // "Today" is compared against the status date set above.
      boolean isToday = TimeTableHelper.isSameDay(new Date(weekDay.getTime()), date);
      boolean hasCourse = weekDay.hasCourse();
      String day = weekDayNames[weekDay.getWeekDay()];
      // Today's cell shows a fixed marker in place of its day-of-month number.
      String number = isToday ? "今" : "" + weekDay.getDate();

      // 今天加粗, 其余不加粗;
      StyleSpan styleSpan;

      // 文本颜色;
      if (isToday) {
        viewWeekDay.setTextColor(R.id.name, style.getColorSafe("weekDayToday"));
        viewWeekDay.setTextColor(R.id.name_number, style.getColorSafe("weekDayToday"));
        styleSpan = new StyleSpan(Typeface.BOLD);
      } else if (weekDay.getWeekDay() == 0 || weekDay.getWeekDay() == 6) {
        viewWeekDay.setTextColor(R.id.name, style.getColorSafe("weekDayWeekend", "#1FA0A6"));
        viewWeekDay.setTextColor(R.id.name_number, style.getColorSafe("weekDayWeekend", "#1FA0A6"));
        styleSpan = new StyleSpan(Typeface.NORMAL);
      } else {
        viewWeekDay.setTextColor(R.id.name, style.getColorSafe("weekDay", foregroundColor));
        viewWeekDay.setTextColor(R.id.name_number, style.getColorSafe("weekDay", foregroundColor));
        styleSpan = new StyleSpan(Typeface.NORMAL);
      }

      // 课程小圆点;
      if (hasCourse) {
        viewWeekDay.setViewVisibility(R.id.dot, View.VISIBLE);
        TimeTableHelper.tintColor(viewWeekDay, R.id.dot, isToday ? style.getColorSafe("weekDayTodayDot", "#FF7B86") : style.getColorSafe("weekDayDot", "#D5D5D5"));
      } else {
        // INVISIBLE keeps the dot's space, so cells with and without courses stay aligned.
        viewWeekDay.setViewVisibility(R.id.dot, View.INVISIBLE);
      }

      viewWeekDay.setCharSequence(R.id.name, "setText", day);

      SpannableString s = new SpannableString(number);
      // The span covers the whole number text; it is bold only for today.
      s.setSpan(styleSpan, 0, number.length(), 0);
      viewWeekDay.setTextViewText(R.id.name_number, s);

      mViews.addView(R.id.week_days, viewWeekDay);
    }

    // 小时或节次模式;
    Intent intent;
    // Only the exact value "hour" selects the hour-grid service. Any other mode, including null,
    // uses the period table service.
    if ("hour".equals(timeMode)) {
      intent = new Intent(mContext, TimeTableWidgetHourTableService.class);
      // When randomValue changes, the adapter intent's data changes too, so the host treats it as
      // a different adapter intent.
      intent.setData(Uri.parse(String.format("widget://TimeTableWidgetHourTableService?random=%d", randomValue)));
    } else {
      intent = new Intent(mContext, TimeTableWidgetTableService.class);
      intent.setData(Uri.parse(String.format("widget://TimeTableWidgetTableService?random=%d", randomValue)));
    }

    // Tells the list service which widget instance it serves.
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    mViews.setRemoteAdapter(R.id.table_body_container, intent);
    // Course blocks in the list fill in this template with their own action and data, so it must
    // stay mutable.
    Intent courseIntent = new Intent(mContext, MainActivity.class);
    mViews.setPendingIntentTemplate(R.id.table_body_container, PendingIntent.getActivity(mContext, 0, courseIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

      // 底部颜色;
    TimeTableHelper.tintColor(mViews, R.id.background_bottom, style.getColorSafe("backgroundBottom"));

      // 分割线;
    mViews.setInt(R.id.bottom_line, "setBackgroundColor", style.getColorSafe("bottomLine"));

    // Logo 颜色;
    mViews.setTextColor(R.id.logo, style.getColorSafe("bottom"));

    // 点击 Logo 事件;
    Intent appIntent = new Intent(mContext, MainActivity.class);
    appIntent.setAction(Intent.ACTION_VIEW);
    appIntent.setData(Uri.parse(String.format("widget://app?time=%d", time)));
    // The logo and settings activity intents share request code 0 and differ only in their URI,
    // which keeps them separate PendingIntents.
    PendingIntent appPendingIntent = PendingIntent.getActivity(mContext, 0, appIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    mViews.setOnClickPendingIntent(R.id.logo, appPendingIntent);

      // 设置图标;
    mViews.setImageViewResource(R.id.setting_icon, TimeTableHelper.loadResource(mContext, style.getSetting()));

      // 字体颜色;
    mViews.setTextColor(R.id.setting_text, style.getColorSafe("bottom"));

    // 点击 设置 事件;
    Intent settingIntent = new Intent(mContext, MainActivity.class);
    settingIntent.setAction(Intent.ACTION_VIEW);
    settingIntent.setData(Uri.parse(String.format("widget://setting?time=%d", time)));
    PendingIntent settingPendingIntent = PendingIntent.getActivity(mContext, 0, settingIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    mViews.setOnClickPendingIntent(R.id.setting, settingPendingIntent);

      // 刷新图标 & 点击事件;
    if (style.getRefresh() != null) {
      mViews.setImageViewResource(R.id.refresh_icon, TimeTableHelper.loadResource(mContext, style.getRefresh()));
    }

    // Shows when the loaded data was produced (the status time), not when the view was built.
    mViews.setCharSequence(R.id.refresh_text, "setText", TIME_FORMAT.format(date));
    mViews.setTextColor(R.id.refresh_text, style.getColorSafe("bottom"));

    Intent refreshIntent = new Intent(mContext, TimeTableWidget.class);
    refreshIntent.setAction(TimeTableHelper.ACTION_TASK);
    refreshIntent.setData(Uri.parse(String.format("widget://task?time=%d", time)));

    Bundle bundle = new Bundle();
    // The "refresh" type and ACTION_TASK separate this broadcast from the arrow's "page" broadcast
    // with ACTION_PAGE_CHANGE.
    bundle.putString("type", "refresh");
    refreshIntent.putExtras(bundle);

    PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(mContext, 0, refreshIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    mViews.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent);
  }
}
