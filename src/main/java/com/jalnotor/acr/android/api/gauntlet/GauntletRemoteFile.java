package com.jalnotor.acr.android.api.gauntlet;

/**
 * A remote folder marked for sync, as GauntletHelper stores it. The id is handed back to the
 * provider's id() to reach the folder again.
 */
public class GauntletRemoteFile {

    public String remoteFileId;
    public String name;

    public GauntletRemoteFile(String remoteFileId, String name) {
        this.remoteFileId = remoteFileId;
        this.name = name;
    }
}
