/*
 * A compound view that inflates the preview_btn layout into itself and shows a weekday name, a
 * date line and a selection dot for PreviewActivity's week strip. The setters change text and
 * colour, and setSelected only swaps the dot's background.
 */
package com.dorsafen.timetable.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsafen.timetable.R;

public class PreviewBtn extends LinearLayout {

    private TextView text, dateText;
    private View dot;

    public PreviewBtn(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.preview_btn, this);

        text = findViewById(R.id.text);
        dateText = findViewById(R.id.date_text);
        dot = findViewById(R.id.dot);
    }

    public void setName(String name) {
        if (text != null) {
            text.setText(name);
        }

        // Saturday ("六") and Sunday ("日") labels turn dark green.
        if ("六日".contains(name)) {
            text.setTextColor(getResources().getColor(R.color.dark_green));
        }
    }

    public void setDate(String text) {
        if (dateText != null) {
            dateText.setText(text);
        }
        // The today marker "今" is drawn in dark black; other dates keep the layout's colour.
        if ("今".equals(text)) {
            dateText.setTextColor(getResources().getColor(R.color.dark_black));
        }
    }

    /**
     * super.setSelected is not called, so the view's own selected state is left unchanged. The dot
     * changes only when both the dot and the text were found in the layout.
     */
    @Override
    public void setSelected(boolean selected) {
        if (dot != null && text != null) {
            if (selected) {
                dot.setBackgroundResource(R.drawable.red_btn_bg);
            }
            else {
                dot.setBackgroundResource(R.drawable.gray_btn_bg);
            }
        }
    }
}
