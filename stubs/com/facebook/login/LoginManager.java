// Stand-in for the Facebook SDK sign-in manager (com.facebook.login.LoginManager). logInWithReadPermissions
// starts the Facebook sign-in screen ("com.facebook.LOGIN") for a result; that result's extras "id", "name",
// "token" and optional "picture" become the current AccessToken and Profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The Facebook SDK opens its own sign-in activity or a browser tab; in this stub the screen is
     * whatever handles this Intent action.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /** Stand-in member: CallbackManager.onActivityResult lands here. */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        String token = data == null ? null : data.getStringExtra("token");
        String id = data == null ? null : data.getStringExtra("id");
        if (token == null || id == null) {
            if (callback != null) {
                callback.onError(new FacebookException("The sign-in result carries no user id or token."));
            }
            return true;
        }
        String picture = data.getStringExtra("picture");
        AccessToken accessToken = new AccessToken(token, id);
        AccessToken.setCurrentAccessToken(accessToken);
        // Here the current Profile is set before onSuccess runs; the Facebook SDK fetches the
        // profile over the network after sign-in, so it may still be null there.
        Profile.setCurrentProfile(new Profile(data.getStringExtra("name"), picture == null ? null : Uri.parse(picture)));
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
