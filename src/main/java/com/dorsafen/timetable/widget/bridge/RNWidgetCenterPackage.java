/*
 * Registers the widget bridge with React Native. It supplies a single RNWidgetCenterModule built
 * on the given application context and contributes no view managers.
 */
package com.dorsafen.timetable.widget.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Widget的中转模块
 */
public class RNWidgetCenterPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new RNWidgetCenterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The list is empty because the package adds no native UI components.
        return Collections.emptyList();
    }
}
