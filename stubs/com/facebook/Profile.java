// Stand-in for the Facebook SDK user profile (com.facebook.Profile). The current profile belongs to the
// running Application: a new Application starts without one.
package com.facebook;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

public class Profile {
    private static Application owner;
    private static Profile current;

    private final String name;
    private final Uri pictureUri;

    public Profile(String name, Uri pictureUri) {
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public static Profile getCurrentProfile() {
        return owner == ActivityThread.currentApplication() ? current : null;
    }

    public static void setCurrentProfile(Profile profile) {
        owner = ActivityThread.currentApplication();
        current = profile;
    }

    public String getName() {
        return name;
    }

    /** Stand-in member: the picture URL the sign-in result carried, or null. */
    public Uri getPictureUri() {
        return pictureUri;
    }
}
