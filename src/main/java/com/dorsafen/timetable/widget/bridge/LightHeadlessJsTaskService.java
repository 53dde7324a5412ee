/*
 * Runs React Native Headless JS tasks inside an Android Service and stops the service once its
 * tracked tasks are done. onStartCommand asks the subclass hook getTaskConfig for a task, and a
 * non-null config goes to startTask. startTask waits 100 ms, then uses the current React context
 * or creates one, and hands it to invokeStartTask. invokeStartTask polls the task context's
 * listener set through reflection until a listener of the timing module class appears, subscribes
 * this service to task events, then starts the task on the UI thread. Task ids enter mActiveTasks
 * when a task starts and leave it in onHeadlessJsTaskFinish, which stops the service when the set
 * empties.
 */
package com.dorsafen.timetable.widget.bridge;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 以{@link Service}为容器，在后台运行React Native的Headless JS任务。
 */
public abstract class LightHeadlessJsTaskService extends Service implements HeadlessJsTaskEventListener {

    /**
     * Ids of started tasks that have not yet reported finish. It is a copy-on-write set because
     * ids are added in a UI-thread runnable and removed from task event callbacks. Both
     * onStartCommand and onHeadlessJsTaskFinish check whether it is empty to decide when to stop.
     */
    private final Set<Integer> mActiveTasks = new CopyOnWriteArraySet<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);

        if (taskConfig != null) {
            startTask(taskConfig);
            // If the system kills the service before this start id is stopped,
            // START_REDELIVER_INTENT restarts it with the same intent, so the task is configured
            // again.
            return START_REDELIVER_INTENT;
        }
        // With nothing to run and no task of its own under way, the service stops at once.
        if (mActiveTasks.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * 收到消息时，运行对应的任务
     *
     * @param taskConfig 任务内容
     */
    protected void startTask(final HeadlessJsTaskConfig taskConfig) {
        // new Handler() binds to the calling thread's looper, and onStartCommand runs on the main
        // thread, so the assertion below holds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UiThreadUtil.assertOnUiThread();
                final ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
                ReactContext reactContext = reactInstanceManager.getCurrentReactContext();

                if (reactContext == null) {
                    // The one-shot listener is registered before background creation starts, so
                    // the initialized event cannot be missed. It removes itself after starting the
                    // task, so a later context reload does not start the task again.
                    reactInstanceManager.addReactInstanceEventListener(
                            new ReactInstanceManager.ReactInstanceEventListener() {
                                @Override
                                public void onReactContextInitialized(ReactContext reactContext) {
                                    invokeStartTask(reactContext, taskConfig);
                                    reactInstanceManager.removeReactInstanceEventListener(this);
                                }
                            });
                    reactInstanceManager.createReactContextInBackground();
                } else {
                    invokeStartTask(reactContext, taskConfig);
                }
            }
        }, 100);
    }

    /**
     * Synchronized so that overlapping start requests poll the listener set one at a time.
     */
    private synchronized void invokeStartTask(ReactContext reactContext, final HeadlessJsTaskConfig taskConfig) {
        // 等待TimingModule注册到任务监听器中后再启动任务，最多重试100次
        final HeadlessJsTaskContext headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext);

        // Counts down from 100 with a 10 ms sleep per miss, so the wait is at most about one
        // second. The loop ends by break once the timing module listener is seen or reflection
        // throws, or when the count reaches zero. In every case the task is still started
        // afterwards.
        for (int i = 100; i != 0; --i) {
            try {
                Field field = headlessJsTaskContext.getClass().getDeclaredField("mHeadlessJsTaskEventListeners");
                field.setAccessible(true);
                Set<HeadlessJsTaskEventListener> listeners = (Set<HeadlessJsTaskEventListener>) field.get(headlessJsTaskContext);

                boolean found = false;
                for (final HeadlessJsTaskEventListener listener : listeners) {
                    // Matches by class-name string, so the timing module class is never referenced
                    // directly.
                    if ("com.facebook.react.modules.core.TimingModule".equals(listener.getClass().getName())) {
                        found = true;
                    }
                }

                if (!found) {
                    Log.d("Widget", "invokeStartTask " + (i - 1));
                    Thread.sleep(10);
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }

        // Subscribing before startTask ensures this task's finish event reaches
        // onHeadlessJsTaskFinish.
        headlessJsTaskContext.addTaskEventListener(this);
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id enters mActiveTasks only when this runnable runs, so until then the set
                // does not reflect the pending task.
                final int taskId = headlessJsTaskContext.startTask(taskConfig);
                mActiveTasks.add(taskId);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // hasInstance is checked first because getReactInstanceManager builds an instance when
        // none exists, and teardown should not create one just to unsubscribe.
        if (getReactNativeHost().hasInstance()) {
            ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            if (reactContext != null) {
                HeadlessJsTaskContext headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext);
                headlessJsTaskContext.removeTaskEventListener(this);
            }
        }
    }

    @Override
    public void onHeadlessJsTaskStart(int taskId) {
    }

    @Override
    public void onHeadlessJsTaskFinish(int taskId) {
        mActiveTasks.remove(taskId);
        // stopSelf() without a start id stops the service no matter which start requests came in
        // since.
        if (mActiveTasks.size() == 0) {
            stopSelf();
        }
    }

    /**
     * The Application must implement ReactApplication; otherwise the cast throws
     * ClassCastException.
     */
    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    /**
     * Get the {@link HeadlessJsTaskConfig} for this Intent. If you have any extras
     * that need to be passed to your React Native code, this is the place to pull
     * them out of the {@link Intent} and add them to the {@link HeadlessJsTaskConfig}.
     *
     * @param intent Intent object to start this service
     * @return {@link HeadlessJsTaskConfig} for your task
     */
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // The default null makes every start request skip task creation.
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; work arrives only through start intents.
        return null;
    }
}
