package com.bingzer.android.driven;

/**
 * Stand-in for Driven's Credential (the credential a provider signs in with): the project only names the type, so it holds nothing.
 */
public class Credential {
}
