/*
 * Checks the main screen's drawer and the map screen's address search, my-location button and
 * routing under Robolectric, with the services started once by StandIns.start. Each test opens a
 * new MainActivity for user ann with location and storage permissions granted beforehand. The
 * helpers type into fields, click and collect the toast, feed a GPS fix to the shadow
 * LocationManager, and pick map overlays by type. The coordinates asserted for place names such as
 * Berlin at 52.52, 13.405 are those the started services must return.
 */
package info.garteria.ypitapp;

import static info.garteria.ypitapp.TestSupport.toastAfter;
import static info.garteria.ypitapp.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import info.garteria.ypitapp.ui.media.MediaFragment;
import info.garteria.ypitapp.ui.media.MediaPlaybackService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StandIns;

/** Jobs 7 to 11: the main screen's drawer, and the map's search, my location and routes. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private MainActivity activity;
    private MapView map;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Started once for the class, as every test here queries the same services.
        StandIns.start();
    }

    @Before
    public void openMainScreen() {
        // Permissions are granted before the activity is built, so the map sees them as granted
        // from its first lifecycle call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The username extra matches what login passes when it opens this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("username", "ann");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        map = activity.findViewById(R.id.map);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String toastAfterClick(int id) {
        return toastAfter(() -> activity.findViewById(id).performClick());
    }

    /**
     * An accuracy of 5 m and the current time give a fresh, precise fix for the shadow
     * LocationManager to report.
     */
    private void simulateFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        until(() -> true);
    }

    /**
     * Keeps only overlays of the given type, in the map's own overlay order, so get(0) is the
     * first pin or route added.
     */
    private <T> List<T> overlays(Class<T> type) {
        return map.getOverlays().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * A tolerance of 1e-4 degrees is about 11 m of latitude, enough to allow for rounding in the
     * services' answers.
     */
    private static void assertAt(double lat, double lon, IGeoPoint point) {
        assertEquals(lat, point.getLatitude(), 1e-4);
        assertEquals(lon, point.getLongitude(), 1e-4);
    }

    @Test
    public void drawerShowsMapAndMediaAndHomeOpensHomeActivity() {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The map is the first destination the main screen shows.
        assertEquals(R.id.nav_map, Navigation.findNavController(activity, R.id.nav_host_fragment_content_main)
                .getCurrentDestination().getId());

        // The playback service is bound before Media opens, as MediaFragment connects to it; it is
        // destroyed at the end of the test.
        ServiceController<MediaPlaybackService> service = TestSupport.bindMediaService();
        drawer.getMenu().performIdentifierAction(R.id.nav_media, 0);
        // Media counts as open once the nav host's primary fragment is a MediaFragment.
        until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main)
                .getChildFragmentManager().getPrimaryNavigationFragment() instanceof MediaFragment);

        drawer.getMenu().performIdentifierAction(R.id.nav_home, 0);
        // Home is an activity destination, so choosing it starts HomeActivity instead of swapping
        // a fragment.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void searchedAddressGetsAPin() {
        type(R.id.search_address, "Berlin");
        activity.findViewById(R.id.search_button).performClick();
        until(() -> !overlays(Marker.class).isEmpty());
        assertAt(52.52, 13.405, overlays(Marker.class).get(0).getPosition());
    }

    @Test
    public void myLocationCentresOnTheFix() {
        simulateFix(52.4, 13.1);
        activity.findViewById(R.id.my_location_button).performClick();
        // The centre is polled rather than read once, because the map may move there over more
        // than one step.
        until(() -> Math.abs(map.getMapCenter().getLatitude() - 52.4) < 1e-4);
        assertAt(52.4, 13.1, map.getMapCenter());
    }

    @Test
    public void routeIsDrawnInBlueAndCentredOnItsMiddlePoint() {
        type(R.id.source_location, "Berlin");
        type(R.id.destination_location, "Potsdam");
        activity.findViewById(R.id.navigate_button).performClick();
        until(() -> !overlays(Polyline.class).isEmpty());

        Polyline route = overlays(Polyline.class).get(0);
        List<GeoPoint> points = route.getActualPoints();
        // The route must be drawn in blue, start at Berlin, end at Potsdam and leave the map
        // centred on the point at index size / 2, e.g. index 4 of 9 points.
        assertEquals(Color.BLUE, route.getOutlinePaint().getColor());
        assertAt(52.52, 13.405, points.get(0));
        assertAt(52.3906, 13.0645, points.get(points.size() - 1));
        assertAt(points.get(points.size() / 2).getLatitude(), points.get(points.size() / 2).getLongitude(), map.getMapCenter());
    }

    @Test
    public void routeStartsAtTheFixWhenTheSourceIsEmpty() {
        simulateFix(52.45, 13.3);
        type(R.id.destination_location, "Hamburg");
        activity.findViewById(R.id.navigate_button).performClick();
        until(() -> !overlays(Polyline.class).isEmpty());
        // With the source left empty the route begins at the simulated fix.
        assertAt(52.45, 13.3, overlays(Polyline.class).get(0).getActualPoints().get(0));
    }

    @Test
    public void missingOrUnknownPlacesAndServerErrorsAreToasted() {
        // No fix is simulated in this test, so the my-location button below must report that none
        // is ready.
        assertEquals("Please enter an address", toastAfterClick(R.id.search_button));
        type(R.id.search_address, "Atlantis");
        assertEquals("Address not found", toastAfterClick(R.id.search_button));
        assertEquals("Location not ready yet", toastAfterClick(R.id.my_location_button));

        assertEquals("Please enter a destination", toastAfterClick(R.id.navigate_button));
        type(R.id.destination_location, "Berlin");
        // A destination with an empty source and no fix cannot be resolved either.
        assertEquals("Could not resolve one of the addresses", toastAfterClick(R.id.navigate_button));
        type(R.id.source_location, "Atlantis");
        assertEquals("Could not resolve one of the addresses", toastAfterClick(R.id.navigate_button));
        type(R.id.source_location, "New York");
        // New York resolves, but the routing service answers 400, which is toasted with its code;
        // no route may be drawn after any of these failures.
        assertEquals("Server error: 400", toastAfterClick(R.id.navigate_button));
        assertTrue(overlays(Polyline.class).isEmpty());
    }
}
