// Stand-in for the AdMob ad request (com.google.android.gms.ads.AdRequest and its Builder):
// it holds the test devices and network extras it was built with.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    final List<String> testDevices;
    final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
