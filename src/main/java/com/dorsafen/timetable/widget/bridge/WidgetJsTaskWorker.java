/*
 * Runs the same "WidgetTask" headless JS task from a WorkManager worker. It converts the work's
 * input Data key-value map into the task's argument map, with a 15000 ms timeout and foreground
 * runs allowed. Null input yields no task.
 */
package com.dorsafen.timetable.widget.bridge;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

/**
 * 用于后台任务
 */
public class WidgetJsTaskWorker extends HeadlessJsTaskWorker {
    public WidgetJsTaskWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Data data) {
        if (data != null) {
            return new HeadlessJsTaskConfig(
                    "WidgetTask",
                    Arguments.makeNativeMap(data.getKeyValueMap()),
                    15000,
                    true
            );
        }
        return null;
    }
}
