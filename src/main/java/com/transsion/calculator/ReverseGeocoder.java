package com.transsion.calculator;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

/**
 * The country of a place: its ISO code, such as "NG", from the platform's geocoder.
 */
public class ReverseGeocoder {
    private final Geocoder geocoder;

    public ReverseGeocoder(Context context) {
        geocoder = new Geocoder(context);
    }

    /** The country code of the place, or null when the geocoder knows none. */
    public String lookup(double latitude, double longitude) {
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getCountryCode();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
