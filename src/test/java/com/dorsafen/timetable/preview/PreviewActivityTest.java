/*
 * Robolectric tests of PreviewActivity's week strip: seven PreviewBtn day buttons, Monday first,
 * each with a weekday label, a date text and a dot whose color marks the selection. Tapping
 * another day opens a confirm dialog; accept moves the red dot, cancel keeps it, and tapping the
 * selected day asks nothing. A back control opens MainActivity without animation and finishes the
 * activity.
 */
package com.dorsafen.timetable.preview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.dorsafen.timetable.MainActivity;
import com.dorsafen.timetable.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * Button ids in display order, index 0 for Monday through 6 for Sunday.
     */
    private static final int[] BUTTONS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};
    /**
     * Dot color of the selected day; GRAY is the dot color of every other day.
     */
    private static final int RED = 0xFFFF5A4E;
    private static final int GRAY = 0xFFC8C8C8;

    private PreviewActivity activity;
    private int today;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // Calendar numbers Sunday 1 through Saturday 7; adding 5 mod 7 maps Monday (2) to 0 and
        // Sunday (1) to 6, matching the BUTTONS order.
        today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private PreviewBtn button(int index) {
        return activity.findViewById(BUTTONS[index]);
    }

    private String text(int index, int id) {
        return ((TextView) button(index).findViewById(id)).getText().toString();
    }

    private int dot(int index) {
        // Reads the dot's solid fill from its GradientDrawable background.
        return ((GradientDrawable) button(index).findViewById(R.id.dot).getBackground()).getColor().getDefaultColor();
    }

    /** Taps the day and answers the dialog, if one comes, with the given button. */
    private Dialog tap(int index, int answer) {
        int dialogs = ShadowDialog.getShownDialogs().size();
        button(index).performClick();
        // A tap that shows no new dialog returns null, which lets a test assert that nothing was
        // asked.
        if (ShadowDialog.getShownDialogs().size() == dialogs) {
            return null;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(answer).performClick();
        return dialog;
    }

    @Test
    public void weekShowsTodaySelectedAndMovesTheSelectionOnAccept() {
        Calendar day = Calendar.getInstance();
        // Steps back to this week's Monday so the loop walks the seven dates in button order.
        day.add(Calendar.DATE, -today);
        for (int i = 0; i < 7; i++) {
            assertEquals("一二三四五六日".substring(i, i + 1), text(i, R.id.text));
            // Today's date text reads 今 instead of the day of the month.
            assertEquals(i == today ? "今" : "" + day.get(Calendar.DAY_OF_MONTH), text(i, R.id.date_text));
            assertEquals(i == today ? RED : GRAY, dot(i));
            day.add(Calendar.DATE, 1);
        }
        // Today's date is drawn in dark black, and Sunday's label in dark green.
        assertEquals(activity.getColor(R.color.dark_black), ((TextView) button(today).findViewById(R.id.date_text)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.dark_green), ((TextView) button(6).findViewById(R.id.text)).getCurrentTextColor());
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        // January counts toward the previous year's autumn term, February through July is spring,
        // and August through December is autumn; so in January of year Y the label reads (Y-1)年秋季,
        // and in March it reads Y年春季.
        String term = (month == 0 ? now.get(Calendar.YEAR) - 1 : now.get(Calendar.YEAR)) + (month > 0 && month < 7 ? "年春季" : "年秋季");
        assertEquals(term + " - 第1周", ((TextView) activity.findViewById(R.id.table_title)).getText().toString());
        // MONTH is zero-based, hence the +1.
        assertEquals("" + (month + 1), ((TextView) activity.findViewById(R.id.month_number)).getText().toString());

        int other = (today + 1) % 7;
        Calendar otherDay = Calendar.getInstance();
        // The date is other − today days from today, so wrapping from Sunday gives this week's
        // Monday, not next week's.
        otherDay.add(Calendar.DATE, other - today);
        Dialog dialog = tap(other, R.id.btn_accept);
        // The confirm message must name the tapped day's full date.
        String date = new SimpleDateFormat("yyyy年MM月dd日").format(otherDay.getTime());
        assertEquals("请问是要切换到【" + date + "】吗？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(RED, dot(other));
        assertEquals(GRAY, dot(today));
    }

    @Test
    public void cancelKeepsTheSelectionAndTheSelectedDayAsksNothing() {
        int other = (today + 1) % 7;
        tap(other, R.id.btn_cancel);
        // After cancel the selection stays put, and tapping the already selected day must open no
        // dialog at all.
        assertEquals(RED, dot(today));
        assertEquals(GRAY, dot(other));
        assertEquals(null, tap(today, R.id.btn_accept));
    }

    @Test
    public void backOpensTheMainScreenWithoutAnimation() {
        activity.findViewById(R.id.backLaunch).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Tests the flag bit rather than equality, so other flags may also be set.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }
}
