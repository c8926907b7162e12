package com.jalnotor.acr.android.api.gauntlet.box;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth token reply (Box and OneDrive). Gson reads it from the token call and from its JSON copy
 * in the preferences; creationTime is set when the reply arrives and kept in that copy, so the
 * expiry still holds after a reload.
 */
public class BoxAccessToken {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    public String error;

    /**
     * Lifetime in seconds; 0 when the reply gives none, and then the token never counts as
     * expired.
     */
    @SerializedName("expires_in")
    public long expiresIn;

    public long creationTime = System.currentTimeMillis();

    public boolean isExpired() {
        return expiresIn > 0 && System.currentTimeMillis() >= creationTime + expiresIn * 1000;
    }
}
