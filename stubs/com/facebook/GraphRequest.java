// Stand-in for the Facebook SDK Graph API request (com.facebook.GraphRequest). It serves the one request the
// app makes: DELETE /me/permissions, which revokes the app's access (the token stops being the current one).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        if (httpMethod != HttpMethod.DELETE || !graphPath.matches("/?me/permissions/?")) {
            throw new UnsupportedOperationException("Graph request not served: " + httpMethod + " " + graphPath);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null && accessToken != null && current.getToken().equals(accessToken.getToken())) {
                    AccessToken.setCurrentAccessToken(null);
                }
                if (callback != null) {
                    callback.onCompleted(new GraphResponse());
                }
            }
        });
    }
}
