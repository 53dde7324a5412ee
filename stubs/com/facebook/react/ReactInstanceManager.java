// Stand-in for React Native (a host program: its runtime needs native libraries and a JavaScript
// bundle that are not here). Only the members this app calls; no JavaScript runs.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Creating the context makes every package's native modules, then tells the listeners on the main
 * thread.
 */
public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final Set<ReactInstanceEventListener> mListeners = new CopyOnWriteArraySet<>();
    private volatile ReactContext mCurrentReactContext;
    private boolean mCreating;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    /** Creates the context once; a call while it is being created adds nothing. */
    public synchronized void createReactContextInBackground() {
        if (mCreating || mCurrentReactContext != null) {
            return;
        }
        mCreating = true;
        UiThreadUtil.runOnUiThread(() -> {
            ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
            context.setNativeModules(modules);
            mCurrentReactContext = context;
            for (ReactInstanceEventListener listener : mListeners) {
                listener.onReactContextInitialized(context);
            }
        });
    }
}
