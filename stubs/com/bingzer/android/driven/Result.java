package com.bingzer.android.driven;

/**
 * Stand-in for Driven's Result (the outcome of a provider call, T being its error type): the
 * project only names the type, so it holds nothing.
 */
public interface Result<T> {
}
