/*
 * Callbacks for a snapshot save: the created Snapshot on success, otherwise the thrown exception.
 */
package com.jalnotor.acr.android.comics;

import com.jalnotor.acr.android.models.Snapshot;

/**
 * Listener for Snapshot events
 */
public interface ISnapshotListener {
	
	
	public void onSnapshotCreated(Snapshot snapshot);
	public void onSnapshotFailure(Exception e);

}
