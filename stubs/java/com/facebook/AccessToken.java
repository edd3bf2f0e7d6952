// Stand-in for the Facebook SDK's AccessToken: nobody is signed in, so there is never a current token.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String token;
    private final Date dataAccessExpirationTime;

    AccessToken(String token, Date dataAccessExpirationTime) {
        this.token = token;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    /** With no current token there is nothing to refresh. */
    public static void refreshCurrentAccessTokenAsync() {
    }

    public String getToken() {
        return token;
    }

    public boolean isDataAccessExpired() {
        return new Date().after(dataAccessExpirationTime);
    }
}
