// Stand-in for the Facebook SDK access token (com.facebook.AccessToken). The current token belongs to the
// running Application: a new Application starts without one.
package com.facebook;

import android.app.ActivityThread;
import android.app.Application;

public class AccessToken {
    private static Application owner;
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return owner == ActivityThread.currentApplication() ? current : null;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        owner = ActivityThread.currentApplication();
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
