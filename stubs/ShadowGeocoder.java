package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoding service, which Robolectric does not answer for the
 * synchronous getFromLocationName that MapFragment calls: a shadow of Geocoder that answers names
 * from a small list of places. Registered in robolectric.properties for the start and the tests.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {

    private static final Map<String, double[]> PLACES = Map.of(
            "berlin", new double[]{52.5200, 13.4050},
            "potsdam", new double[]{52.3906, 13.0645},
            "hamburg", new double[]{53.5511, 9.9937},
            "new york", new double[]{40.7128, -74.0060});

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        double[] place = PLACES.get(locationName.trim().toLowerCase(Locale.ROOT));
        if (place == null) return Collections.emptyList();
        Address address = new Address(Locale.getDefault());
        address.setFeatureName(locationName);
        address.setLatitude(place[0]);
        address.setLongitude(place[1]);
        return Collections.singletonList(address);
    }
}
