// Stand-in for Firebase Auth (com.google.firebase.auth.FacebookAuthProvider).
package com.google.firebase.auth;

public class FacebookAuthProvider {

    /**
     * A null or empty token is accepted in this stub, unlike Firebase, which throws
     * IllegalArgumentException.
     */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(null, null, accessToken);
    }
}
