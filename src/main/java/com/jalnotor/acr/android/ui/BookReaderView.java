/*
 * Declares an empty class with no fields or methods.
 */
package com.jalnotor.acr.android.ui;

public class BookReaderView {
}
