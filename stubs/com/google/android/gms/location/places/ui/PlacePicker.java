// Stand-in for the Play services place picker (com.google.android.gms.location.places.ui.PlacePicker): the
// picker screen is started with the Intent the IntentBuilder makes, and its result Intent carries the chosen
// place's "latitude" and "longitude" (double extras).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    /** The place chosen in the picker, or null when the result carries none. */
    public static Place getPlace(Context context, Intent data) {
        if (data == null || !data.hasExtra("latitude") || !data.hasExtra("longitude")) {
            return null;
        }
        return new Place(new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
    }

    public static class IntentBuilder {

        /** The Intent that starts the picker screen. */
        public Intent build(Activity activity) {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
