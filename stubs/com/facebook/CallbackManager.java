// Stand-in for the Facebook SDK activity-result router (com.facebook.CallbackManager): it hands the sign-in
// screen's result to the login callback registered on it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
                }
            };
        }
    }
}
