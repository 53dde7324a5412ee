package com.dorsafen.timetable.widget.bridge;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Runs the headless JS task that getTaskConfig gives for the work's input data, and succeeds when
 * the task ends. Without a task config the work fails.
 */
public abstract class HeadlessJsTaskWorker extends ListenableWorker {

    public HeadlessJsTaskWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            HeadlessJsTaskConfig taskConfig = getTaskConfig(getInputData());
            if (taskConfig == null) {
                completer.set(Result.failure());
            } else {
                // HeadlessJsTaskLocal calls destroy() once its tasks have ended.
                new HeadlessJsTaskLocal(getApplicationContext()) {
                    @Override
                    public void destroy() {
                        super.destroy();
                        completer.set(Result.success());
                    }
                }.startTask(taskConfig);
            }
            return "HeadlessJsTaskWorker";
        });
    }

    protected abstract HeadlessJsTaskConfig getTaskConfig(Data data);
}
