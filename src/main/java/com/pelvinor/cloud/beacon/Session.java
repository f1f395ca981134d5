/*
 * Mutable holder for an access token, a refresh token and a logged-in flag. The tokens start null
 * and loggedIn starts false, and each setter changes only its own field, so setting tokens does
 * not mark the session as logged in.
 */
package com.pelvinor.cloud.beacon;

public class Session {
    private String accessToken;
    private boolean loggedIn = false;
    private String refreshToken;

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void setAccessToken(String paramString) {
        this.accessToken = paramString;
    }

    public void setRefreshToken(String paramString) {
        this.refreshToken = paramString;
    }

    public void setLoggedIn(boolean paramBoolean) {
        this.loggedIn = paramBoolean;
    }
}
