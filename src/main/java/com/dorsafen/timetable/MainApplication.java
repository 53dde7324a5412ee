package com.dorsafen.timetable;

import android.app.Application;

import androidx.work.Configuration;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.dorsafen.timetable.widget.bridge.RNWidgetCenterPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the React Native host with the app's native packages. It also gives WorkManager its
 * configuration, so WorkManager starts on first use.
 */
public class MainApplication extends Application implements ReactApplication, Configuration.Provider {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new RNWidgetCenterPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
