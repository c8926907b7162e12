package com.bingzer.android.driven.contracts;

/**
 * Stand-in for Driven's Task: the callback of an asynchronous provider call. A WithErrorReporting
 * task is also told when the call fails.
 */
public interface Task<T> {

    void onCompleted(T result);

    interface WithErrorReporting<T> extends Task<T> {

        void onError(Throwable error);
    }
}
