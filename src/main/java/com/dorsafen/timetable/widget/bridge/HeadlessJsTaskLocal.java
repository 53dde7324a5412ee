/*
 * Runs the JavaScript headless task "WidgetTask" from native widget code, using the application's
 * ReactNativeHost. The public startTask wraps a Bundle in a config with a 15-second timeout that
 * may run while the app is in the foreground. The protected startTask waits for a React context,
 * creating one in the background if needed. invokeStartTask then waits for TimingModule to appear
 * as a task listener, registers this object, and starts the task on the UI thread. Task ids are
 * kept in mActiveTasks, and when the last one finishes, destroy unregisters the listener.
 */
package com.dorsafen.timetable.widget.bridge;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HeadlessJsTaskLocal implements HeadlessJsTaskEventListener {

  /**
   * Ids are added inside the UI-thread runnable and removed in the finish callback, so the set is
   * a concurrent type.
   */
  private final Set<Integer> mActiveTasks = new CopyOnWriteArraySet<>();
  private final Context mContext;

  public HeadlessJsTaskLocal(Context context) {
    this.mContext = context;
  }

  /**
   * 开始一个任务;
   * */
  public void startTask(Bundle bundle) {
    // A null bundle starts nothing.
    if (bundle != null) {
      Log.d("Widget", "start task");
      startTask(
        new HeadlessJsTaskConfig(
          "WidgetTask", // 这个一定要与 js 一致;
          Arguments.fromBundle(bundle),
          15000,
          true
        )
      );
    }
  }

  /**
   * 开始一个任务;
   * */
  protected void startTask(final HeadlessJsTaskConfig taskConfig) {
    final ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();

    ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
    if (reactContext == null) {
      // The listener removes itself after the first initialization, so later context re-creations
      // do not start this task again.
      reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
        @Override
        public void onReactContextInitialized(ReactContext reactContext) {
          invokeStartTask(reactContext, taskConfig);
          reactInstanceManager.removeReactInstanceEventListener(this);
        }
      });

      // Starts context creation asynchronously; the task begins from the listener above once the
      // context is ready.
      reactInstanceManager.createReactContextInBackground();
    } else {
      invokeStartTask(reactContext, taskConfig);
    }
  }

  /**
   * Synchronized so concurrent start requests poll and register one at a time. Polling lasts at
   * most 100 rounds of 10 ms (about one second), and the task is started even if TimingModule
   * never appears.
   */
  private synchronized void invokeStartTask(final ReactContext reactContext, final HeadlessJsTaskConfig taskConfig) {
    final HeadlessJsTaskContext headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext);

    // 等待 TimingModule 注册为任务监听器, 最多重试 100 次;
    int count = 100;
    while (count-- > 0) {
      boolean done = false;

      try {
        // Reads the private listener set by reflection. Any exception, such as the field not
        // existing, stops polling and falls through to start the task anyway.
        Field field = headlessJsTaskContext.getClass().getDeclaredField("mHeadlessJsTaskEventListeners");
        field.setAccessible(true);

        Set<HeadlessJsTaskEventListener> listeners = (Set<HeadlessJsTaskEventListener>) field.get(headlessJsTaskContext);
        for (HeadlessJsTaskEventListener listener: listeners) {
          // Matched by class name.
          if ("com.facebook.react.modules.core.TimingModule".equals(listener.getClass().getName())) {
            done = true;
            break;
          }
        }

        if (!done) {
          Log.d("Widget", "invokeStartTask " + count);
          Thread.sleep(10);
        }
      } catch (Exception e) {
        e.printStackTrace();
        break;
      }

      if (done) {
        break;
      }
    }

    // Registered before the task starts, so the start and finish callbacks for this task reach
    // this object.
    headlessJsTaskContext.addTaskEventListener(this);

    /** 实际性就是启动了一个主线程执行的操作; */
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The id is recorded only after the task has started on the UI thread.
        int taskId = headlessJsTaskContext.startTask(taskConfig);
        mActiveTasks.add(taskId);
      }
    });
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mContext.getApplicationContext()).getReactNativeHost();
  }

  /**
   * Does nothing when the host has no instance or no current context.
   */
  public void destroy() {
    if (getReactNativeHost().hasInstance()) {
      ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
      if (reactContext != null) {
        HeadlessJsTaskContext.getInstance(reactContext).removeTaskEventListener(this);
      }
    }
  }

  @Override
  public void onHeadlessJsTaskStart(int taskId) {
    Log.d("Widget", "onHeadlessJsTaskStart " + taskId);
  }

  @Override
  public void onHeadlessJsTaskFinish(int taskId) {
    Log.d("Widget", "onHeadlessJsTaskFinish " + taskId);

    mActiveTasks.remove(taskId);

    // The listener stays registered while any task is still running. For example, after two starts
    // and one finish, one id remains, so destroy is not called yet.
    if (mActiveTasks.size() == 0) {
      destroy();
    }
  }
}
