// Stand-in for React Native (a host program: its runtime needs native libraries and a JavaScript
// bundle that are not here). Only the members this app calls; no JavaScript runs.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the app's packages and makes the one ReactInstanceManager on first use. */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    public synchronized boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    protected abstract List<ReactPackage> getPackages();
}
