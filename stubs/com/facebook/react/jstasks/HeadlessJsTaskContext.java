// Stand-in for React Native (a host program: its runtime needs native libraries and a JavaScript
// bundle that are not here). Only the members this app calls; no JavaScript runs.
package com.facebook.react.jstasks;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Starts JavaScript tasks in one React context and tells its listeners when each starts and ends.
 * With no JavaScript here nothing finishes a task, so each ends at its timeout, as React Native
 * ends a task that did not finish. The tasks it was given stay readable.
 */
public class HeadlessJsTaskContext {
    private static final Map<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

    private final Set<HeadlessJsTaskEventListener> mHeadlessJsTaskEventListeners = new CopyOnWriteArraySet<>();
    private final List<HeadlessJsTaskConfig> mTasks = new CopyOnWriteArrayList<>();

    public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
        HeadlessJsTaskContext taskContext = INSTANCES.get(context);
        if (taskContext == null) {
            taskContext = new HeadlessJsTaskContext();
            INSTANCES.put(context, taskContext);
        }
        return taskContext;
    }

    public void addTaskEventListener(HeadlessJsTaskEventListener listener) {
        mHeadlessJsTaskEventListeners.add(listener);
    }

    public void removeTaskEventListener(HeadlessJsTaskEventListener listener) {
        mHeadlessJsTaskEventListeners.remove(listener);
    }

    /** Starts the task and returns its id, counted from 1 in this context. */
    public synchronized int startTask(HeadlessJsTaskConfig taskConfig) {
        UiThreadUtil.assertOnUiThread();
        mTasks.add(taskConfig);
        final int taskId = mTasks.size();
        for (HeadlessJsTaskEventListener listener : mHeadlessJsTaskEventListeners) {
            listener.onHeadlessJsTaskStart(taskId);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (HeadlessJsTaskEventListener listener : mHeadlessJsTaskEventListeners) {
                listener.onHeadlessJsTaskFinish(taskId);
            }
        }, taskConfig.getTimeout());
        return taskId;
    }

    public List<HeadlessJsTaskConfig> getTasks() {
        return mTasks;
    }
}
