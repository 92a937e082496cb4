package com.pririza.client;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder, for the tests and the start example: every fix is in Paris. It is named in
 * robolectric.properties, so that every test runs with it in the one sandbox.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.FRANCE);
        address.setLocality("Paris");
        return Collections.singletonList(address);
    }
}
