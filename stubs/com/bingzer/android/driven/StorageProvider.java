package com.bingzer.android.driven;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bingzer.android.driven.contracts.Task;

import org.androidannotations.api.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for Driven's StorageProvider: a cloud storage the app browses and downloads from.
 * The asynchronous calls run the work off the UI thread (on AndroidAnnotations' background
 * executor, the one the app's own background work uses) and hand the result to the task on the
 * main thread; a failure goes to a WithErrorReporting task's onError, else it completes with
 * null (list) or false (download).
 */
public interface StorageProvider {

    boolean isAuthenticated();

    Result<DrivenException> clearSavedCredential(Context context);

    RemoteFile id(String id);

    /** A null folder is the root. */
    List<RemoteFile> list(RemoteFile folder);

    boolean download(RemoteFile remoteFile, LocalFile localFile);

    default void listAsync(final RemoteFile folder, Task<List<RemoteFile>> task) {
        runAsync(() -> list(folder), null, task);
    }

    default void downloadAsync(final RemoteFile remoteFile, final LocalFile localFile, Task<Boolean> task) {
        runAsync(() -> download(remoteFile, localFile), false, task);
    }

    private static <T> void runAsync(final Callable<T> work, final T failed, final Task<T> task) {
        BackgroundExecutor.execute(() -> {
            T result = failed;
            Throwable error = null;
            try {
                result = work.call();
            } catch (Throwable t) {
                error = t;
            }
            final T finalResult = result;
            final Throwable finalError = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalError != null && task instanceof Task.WithErrorReporting) {
                    ((Task.WithErrorReporting<T>) task).onError(finalError);
                } else {
                    task.onCompleted(finalResult);
                }
            });
        });
    }
}
