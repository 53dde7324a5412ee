/*
 * Exposes one bridge method to JavaScript under the module name RNWidgetCenter; each call passes
 * the application context to TimeTableHelper, which refreshes the widgets.
 */
package com.dorsafen.timetable.widget.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.timetable.widget.TimeTableHelper;

/**
 * Lets JavaScript reload the home-screen widgets after it has written new widget data.
 */
public class RNWidgetCenterModule extends ReactContextBaseJavaModule {

    public RNWidgetCenterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds native modules by this name, so renaming it breaks the calls made from
        // the JavaScript side.
        return "RNWidgetCenter";
    }

    @ReactMethod
    public void reloadAllTimelines() {
        TimeTableHelper.reloadAllTimelines(getReactApplicationContext());
    }
}
