package com.bingzer.android.driven.contracts;

/**
 * Stand-in for Driven's Sharing contract: the project's providers only name it as a return type
 * (they return null), so it declares nothing.
 */
public interface Sharing {
}
