package com.bingzer.android.driven;

/**
 * Stand-in for Driven's DrivenException: the error of a storage provider.
 */
public class DrivenException extends Exception {

    public DrivenException(String message) {
        super(message);
    }
}
