/*
 * Maps string keys to string values with least-recently-used eviction; maxSize counts entries,
 * since sizeOf is not overridden.
 */
package com.jalnotor.acr.android.tools;

import android.support.v4.util.LruCache;

public class TempCache extends LruCache<String, String> {

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public TempCache(int maxSize) {
		super(maxSize);
	}

}
