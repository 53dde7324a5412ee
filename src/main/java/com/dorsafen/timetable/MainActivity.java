package com.dorsafen.timetable;

import com.facebook.react.ReactActivity;

/**
 * The React Native screen: the app itself, whose JavaScript side renders it.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "Timetable";
    }
}
