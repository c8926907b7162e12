package com.bingzer.android.driven;

/**
 * Stand-in for Driven's Permission (the permissions of a remote file): the project only names the type, so it holds nothing.
 */
public class Permission {
}
