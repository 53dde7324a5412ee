/*
 * Shows a seven-button strip for the current Monday-to-Sunday week, together with a term title, a
 * month label and a back control that returns to MainActivity. onCreate works out the week's
 * dates, labels each PreviewBtn with its weekday name and day of month, and selects today's
 * button. Tapping another button opens a confirmation dialog, and only its accept button moves the
 * selection. The btns, dates and names lists share the same positions, 0 for Monday through 6 for
 * Sunday, and selectedIndex tracks the highlighted one.
 */
package com.dorsafen.timetable.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.xubo.statusbarutils.StatusBarUtils;
import com.dorsafen.timetable.MainActivity;
import com.dorsafen.timetable.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PreviewActivity extends Activity {

    private List<PreviewBtn> btns = new ArrayList<>();
    private List<Integer> images = new ArrayList<>();
    /**
     * Weekday labels for Monday through Sunday, matched to btns by position.
     */
    private String names[] = {"一", "二", "三", "四", "五", "六", "日"};
    private List<Date> dates = new ArrayList<>();
    /**
     * Position of the highlighted button; a click on this position opens no dialog.
     */
    private int selectedIndex = 0;
    /**
     * Indexed by Date.getMonth(), which is 0 for January.
     */
    private static String MonthNames[] = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            StatusBarUtils.setStatusBarTransparenLight(this);
        }
        catch (Exception ex) {
            Log.e("LaunchActivity", "setStatusBarError", ex);
        }

        setContentView(R.layout.app_preview);
        View back = findViewById(R.id.backLaunch);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goLaunchActivity();
                }
            });
        }
        btns.add(this.findViewById(R.id.btn1));
        btns.add(this.findViewById(R.id.btn2));
        btns.add(this.findViewById(R.id.btn3));
        btns.add(this.findViewById(R.id.btn4));
        btns.add(this.findViewById(R.id.btn5));
        btns.add(this.findViewById(R.id.btn6));
        btns.add(this.findViewById(R.id.btn7));

        Calendar weekCal = Calendar.getInstance();
        Date today = new Date();
        weekCal.setTime(today);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so after the Sunday fix below this gives
        // Monday=1 through Sunday=7.
        int day = weekCal.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0) day = 7;

        // Days back to Monday, 0 to 6. For example, a Wednesday gives 4-1=3, then 2, so the
        // calendar moves back two days. The same value later selects today's button.
        day = day - 1;
        if (day > 0)
            weekCal.add(Calendar.DATE, -day);
        // Fills dates with seven consecutive days starting on Monday, so dates.get(i) matches
        // btns.get(i).
        for (int i = 0; i < 7; i++) {
            dates.add(weekCal.getTime());
            weekCal.add(Calendar.DATE, 1);
        }
        for (int i = 0; i < btns.size(); i++) {
            PreviewBtn btn = btns.get(i);
            btn.setName(names[i]);
            if (i < dates.size()) {
                Date date = dates.get(i);
                // Only the day of month is compared. Each day of month occurs once within seven
                // consecutive days, so only today's button gets the today marker "今".
                if (today.getDate() == date.getDate())
                    btn.setDate("今");
                else
                    btn.setDate("" + date.getDate());
            }
            // Copied into a final local so that each listener captures its own index.
            final int position = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIndex != position)
                        showSwitchDlg(position);
                }
            });
        }

        selectLabel(day);
        setTitle();
    }

    /**
     * Derives the term from the 0-based month: February to July (1 to 6) is the spring term and
     * every other month the autumn term. A January counts as the previous year's autumn term. The
     * week number in the title is always 1.
     */
    private void setTitle() {
        TextView titleText = findViewById(R.id.table_title);
        TextView monthNumber = findViewById(R.id.month_number);
        TextView monthName = findViewById(R.id.month_name);
        Date today = new Date();
        int month = today.getMonth();
        // getYear() counts from 1900.
        int year = today.getYear() + 1900;
        String period = "秋季";
        if (month > 0 && month < 7)
            period = "春季";
        else {
            if (month == 0) {
                year = year - 1;
            }
        }
        if (titleText != null) {
            String title = String.format("%d年%s - 第%d周", year, period, 1);
            titleText.setText(title);
        }
        if (monthNumber != null)
            monthNumber.setText("" + (today.getMonth() + 1));
        if (monthName != null) {
            monthName.setText(MonthNames[today.getMonth()]);
        }
    }

    /**
     * Ignores indexes past the end. Otherwise it clears every button before highlighting one, so
     * exactly one is selected, and records it for the click handlers.
     */
    private void selectLabel(int index) {
        if (index >= btns.size()) return;

        for (PreviewBtn btn : btns) {
            btn.setSelected(false);
        }
        btns.get(index).setSelected(true);
        selectedIndex = index;
    }

    /**
     * Asks the user to confirm switching to the date at index in a dialog that cannot be cancelled
     * by tapping outside it. Only the accept button changes the selection, cancel just closes the
     * dialog, and any exception is logged.
     */
    private void showSwitchDlg(final int index) {
        try {
            // No dialog is built once the activity is finishing.
            if (isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            View view = View.inflate(PreviewActivity.this, R.layout.preview_alert, null);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            dialog.show();
            try {
                View launchWnd = findViewById(R.id.launch_window);
                if (launchWnd != null) {
                    // The dialog is 80% as wide as the launch window view, so 1000 px gives 800
                    // px, and its height wraps the content.
                    int width = (int) (launchWnd.getWidth() * 0.8);
                    dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            catch (Exception ex) {
                Log.e("PreviewActivity", "setDialog width error", ex);
            }

            View cancelBtn = view.findViewById(R.id.btn_cancel);
            View acceptBtn = view.findViewById(R.id.btn_accept);

            TextView message = view.findViewById(R.id.message);
            if (message != null) {
                SimpleDateFormat fmat = new SimpleDateFormat("yyyy年MM月dd日");
                message.setText(String.format("请问是要切换到【%s】吗？", fmat.format(dates.get(index))));
            }

            if (cancelBtn != null) {
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            if (acceptBtn != null) {
                acceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        selectLabel(index);
                    }
                });
            }
        }
        catch (Exception ex) {
            Log.e("PreviewActivity", "showSCActivity error", ex);
        }
    }

    /**
     * Opens MainActivity without a transition animation. This activity is finished 100 ms later
     * through a Handler posted on the calling thread.
     */
    private void goLaunchActivity() {
        Intent launch = new Intent(PreviewActivity.this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launch);

        new Handler().postDelayed(() -> PreviewActivity.this.finish(), 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
