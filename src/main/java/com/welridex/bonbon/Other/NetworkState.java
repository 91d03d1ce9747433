package com.welridex.bonbon.Other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state shared by CheckForInternet's receiver: whether the device was last seen
 * online, and when the last accepted disconnect event happened (-1 before any).
 */
public class NetworkState {

    public static boolean connected = true;
    public static long lastEventTime = -1;

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
