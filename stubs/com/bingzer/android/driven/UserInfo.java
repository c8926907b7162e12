package com.bingzer.android.driven;

/**
 * Stand-in for Driven's UserInfo (the signed-in user a provider describes): the project only names the type, so it holds nothing.
 */
public class UserInfo {
}
