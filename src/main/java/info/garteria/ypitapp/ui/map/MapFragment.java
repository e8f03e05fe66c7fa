/*
 * Shows an osmdroid map with the device's location overlay, geocodes a typed address to drop a
 * pin, and draws a driving route between two typed addresses. onCreateView configures osmdroid,
 * the tile source and the location overlay, asks for missing permissions, centres the map, and
 * wires three buttons to searchAddress, centerOnMyLocation and calculateRoute. Geocoding and
 * routing run in AsyncTask subclasses that hold the fragment only through a WeakReference. Their
 * doInBackground does the Geocoder and HTTP work off the UI thread, and their onPostExecute calls
 * back into addPinOnMap, drawRoute or toast. Those callbacks share the fragment's map,
 * mapController, myLocationOverlay and roadOverlay.
 */
package info.garteria.ypitapp.ui.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import info.garteria.ypitapp.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapFragment extends Fragment {

    /**
     * Log tag shared by the fragment and both nested tasks.
     */
    private static final String TAG = "MapFragment";

    /* ── GraphHopper ────────────────────────────────────────────────── */
    private static final String GRAPHHOPPER_BASE =
            System.getProperty("graphhopper.url", "http://192.168.88.31:8989/route");

    /**
     * One OkHttp client per fragment; RoutingTask reaches it through its fragment reference, so
     * every route request goes through this client.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private MapViewModel mapViewModel;
    /**
     * Null until onCreateView assigns it; drawRoute, addPinOnMap and the lifecycle hooks skip
     * their work while it is null.
     */
    private MapView      map = null;

    private MyLocationNewOverlay myLocationOverlay;
    private IMapController       mapController;

    private EditText sourceInput;
    private EditText destinationInput;

    private EditText addressInput;

    /**
     * Route line currently on the map, kept so drawRoute can remove it before adding the next;
     * null until the first route is drawn.
     */
    private Polyline roadOverlay;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Read from the hosting activity's launch intent and null if that extra is absent; it is
        // only passed on to the view-model factory.
        String username = requireActivity().getIntent().getStringExtra("username");

        MapViewModel.MapViewModelFactory factory =
                new MapViewModel.MapViewModelFactory(requireActivity().getApplication(), username);
        // Scoping the provider to this fragment gives back the same MapViewModel across
        // configuration changes, and the factory supplies the constructor arguments.
        mapViewModel = new ViewModelProvider(this, factory).get(MapViewModel.class);

        View view = inflater.inflate(R.layout.fragment_map, container, false);

        Context ctx = requireActivity().getApplicationContext();
        // osmdroid's Configuration is loaded from the default shared preferences before the
        // MapView starts fetching tiles.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        // Tile servers see this package name as the client's user agent.
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());

        /* ───────── map setup ───────── */
        map = view.findViewById(R.id.map);
        // Tile source for 256-pixel PNG tiles at zoom levels 0 through 19, all from one base URL.
        ITileSource hotTiles = new XYTileSource(
                "YPIT OSM",
                0,
                19,
                256,
                ".png",
                new String[]{"http://map.tiles.example/hot/"}
        );
        map.setTileSource(hotTiles);
        map.setMultiTouchControls(true);
        mapController = map.getController();
        mapController.setZoom(15.0);

        // The overlay follows GPS fixes once enableMyLocation starts it; getMyLocation returns
        // null until the first fix arrives.
        myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(ctx), map);
        myLocationOverlay.enableMyLocation();
        map.getOverlays().add(myLocationOverlay);

        // Missing permissions are requested asynchronously, and the code below does not wait for
        // the user's answer.
        requestPermissionsIfNecessary(new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        });

        // If fine location was not already granted, the check inside returns at once because the
        // dialog is still open, and the map keeps its default centre.
        centerMapOnLastKnownLocation(ctx);

        /* ───────── UI widgets ───────── */
        sourceInput      = view.findViewById(R.id.source_location);
        destinationInput = view.findViewById(R.id.destination_location);
        addressInput     = view.findViewById(R.id.search_address);

        Button btnSearch     = view.findViewById(R.id.search_button);
        Button btnMyLocation = view.findViewById(R.id.my_location_button);
        Button btnNavigate   = view.findViewById(R.id.navigate_button);

        // Each button only starts work; results reach the map later through the tasks'
        // onPostExecute.
        btnSearch.setOnClickListener(v -> searchAddress());
        btnMyLocation.setOnClickListener(v -> centerOnMyLocation());
        btnNavigate.setOnClickListener(v -> calculateRoute());

        return view;
    }

    //search routine

    private void searchAddress() {
        // Trimming makes a field of only spaces count as empty.
        String address = addressInput.getText().toString().trim();
        if (address.isEmpty()) { toast("Please enter an address"); return; }
        // A new task per click; repeated searches each add a pin, since addPinOnMap keeps earlier
        // markers.
        new GeocodeTask(this).execute(address);
    }

    /** centre map on fix */
    private void centerOnMyLocation() {
        // Null until the overlay has had its first fix.
        GeoPoint p = myLocationOverlay.getMyLocation();
        if (p != null) mapController.animateTo(p);
        else toast("Location not ready yet");
    }

    /* ────────── routing + drawing ─────────────────────── */

    private void calculateRoute() {
        // An empty source is allowed: RoutingTask then starts the route at the current GPS fix.
        String fromAddr = sourceInput.getText().toString().trim();
        String toAddr   = destinationInput.getText().toString().trim();

        if (toAddr.isEmpty()) {
            toast("Please enter a destination");
            return;
        }
        // Arguments are positional: params[0] is the source text, params[1] the destination.
        new RoutingTask(this).execute(fromAddr, toAddr);
    }

    private void drawRoute(ArrayList<GeoPoint> points) {
        if (map == null) return;
        // Removing the previous polyline keeps at most one route on the map.
        if (roadOverlay != null) map.getOverlays().remove(roadOverlay);

        roadOverlay = new Polyline();
        roadOverlay.setPoints(points);
        roadOverlay.setColor(Color.BLUE);
        roadOverlay.setWidth(10f);

        map.getOverlays().add(roadOverlay);
        // invalidate redraws the map so the new line shows without waiting for a pan or zoom.
        map.invalidate();
    }

    private void addPinOnMap(GeoPoint loc) {
        if (map == null) return;
        // Pans to the found point, then adds a marker to the overlay list alongside any earlier
        // ones.
        mapController.animateTo(loc);

        Marker pin = new Marker(map);
        pin.setPosition(loc);
        // Bottom-centre anchoring puts the tip of the pin icon on the coordinate.
        pin.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        map.getOverlays().add(pin);
        map.invalidate();
    }

    private void toast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /* ────────── lifecycle & permissions ───────────────── */

    @Override
    public void onResume() {super.onResume(); if (map != null) map.onResume();}
    /**
     * Forwarding resume and pause lets the MapView start and stop its own work with the fragment;
     * the null check covers calls before the view exists.
     */
    @Override
    public void onPause()  {super.onPause();  if (map != null) map.onPause();}

    /**
     * Collects only permissions not yet granted, so when all are granted no dialog appears.
     */
    private void requestPermissionsIfNecessary(String[] permissions) {
        ArrayList<String> request = new ArrayList<>();
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(requireContext(), p) != PackageManager.PERMISSION_GRANTED)
                request.add(p);
        }
        // Request code 100 tags this request for the permission result callback.
        if (!request.isEmpty())
            ActivityCompat.requestPermissions(requireActivity(),
                    request.toArray(new String[0]), 100);
    }

    private void centerMapOnLastKnownLocation(Context ctx) {
        // getLastKnownLocation needs fine location, so without it the method returns and the map
        // keeps its default centre.
        if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's cached fix is used; it is null when GPS has reported nothing
        // yet.
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc != null)
            mapController.setCenter(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
        else
            myLocationOverlay.runOnFirstFix(() -> {
                // runOnFirstFix runs its runnable off the UI thread, hence the switch to the UI
                // thread; a null activity means the fragment was detached before the fix.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    GeoPoint pt = myLocationOverlay.getMyLocation();
                    if (pt != null && map != null) mapController.setCenter(pt);
                });
            });
    }

    /**
     * Resolves one address to the first geocoder match; the WeakReference lets a destroyed
     * fragment be collected during the lookup, and each callback returns early once it is cleared.
     */
    private static class GeocodeTask extends AsyncTask<String, Void, GeoPoint> {
        private final WeakReference<MapFragment> fragRef;

        GeocodeTask(MapFragment frag) {
            fragRef = new WeakReference<>(frag);
        }

        @Override
        protected GeoPoint doInBackground(String... params) {
            MapFragment frag = fragRef.get();
            // Returning null here makes onPostExecute report the address as not found if the
            // fragment is still referenced.
            if (frag == null || frag.getContext() == null) return null;

            Geocoder geocoder = new Geocoder(frag.getContext(), Locale.getDefault());
            try {
                // At most one match is requested; IOException covers an unavailable network or
                // geocoding service.
                List<Address> list = geocoder.getFromLocationName(params[0], 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    return new GeoPoint(a.getLatitude(), a.getLongitude());
                }
            } catch (IOException e) {
                Log.e(TAG, "Geocode failed", e);
            }
            // A failed lookup and an empty match list both end here, so the user sees "Address not
            // found" in either case.
            return null;
        }

        @Override
        protected void onPostExecute(GeoPoint loc) {
            MapFragment frag = fragRef.get();
            if (frag == null) return;
            if (loc == null) {
                frag.toast("Address not found");
                return;
            }
            frag.addPinOnMap(loc);
        }
    }

    /* ────────────────────────────── routing background task──────────────────────────────── */

    private static class RoutingTask extends AsyncTask<String, Void, ArrayList<GeoPoint>> {

        private final WeakReference<MapFragment> fragRef;
        /**
         * Set in doInBackground just before it returns null, so onPostExecute can show the
         * specific reason.
         */
        private String errorMsg = null;

        RoutingTask(MapFragment fragment) {
            fragRef = new WeakReference<>(fragment);
        }

        /**
         * Null or empty text returns the fallback without a lookup; otherwise the first match, or
         * null on no match or I/O error even when a fallback exists. Example: empty source with a
         * fix gives the fix, an unmatched source gives null.
         */
        private GeoPoint geocode(String addr, GeoPoint fallback, Context ctx) {
            if (addr == null || addr.isEmpty()) return fallback;
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            try {
                List<Address> result = geocoder.getFromLocationName(addr, 1);
                if (result != null && !result.isEmpty()) {
                    Address a = result.get(0);
                    return new GeoPoint(a.getLatitude(), a.getLongitude());
                }
            } catch (IOException ignored) { }
            return null;
        }

        @Override
        protected ArrayList<GeoPoint> doInBackground(String... params) {
            MapFragment fragment = fragRef.get();
            if (fragment == null || fragment.getContext() == null) return null;

            Context ctx  = fragment.getContext();
            String srcTxt = params[0];
            String dstTxt = params[1];

            // The fallback is itself null before the first GPS fix, so an empty source without a
            // fix fails to resolve.
            GeoPoint src = geocode(srcTxt, fragment.myLocationOverlay.getMyLocation(), ctx);
            // No fallback for the destination; calculateRoute has already rejected an empty one.
            GeoPoint dst = geocode(dstTxt, null, ctx);

            if (src == null || dst == null) {
                errorMsg = "Could not resolve one of the addresses";
                return null;
            }

            // Repeated "point" parameters give start then end as "lat,lon", e.g. point=52.5,13.4;
            // points_encoded=false asks for plain coordinate arrays instead of an encoded
            // polyline.
            HttpUrl url = HttpUrl.parse(GRAPHHOPPER_BASE).newBuilder()
                    .addQueryParameter("point", src.getLatitude() + "," + src.getLongitude())
                    .addQueryParameter("point", dst.getLatitude() + "," + dst.getLongitude())
                    .addQueryParameter("vehicle", "car")
                    .addQueryParameter("locale", "en")
                    .addQueryParameter("instructions", "true")
                    .addQueryParameter("points_encoded", "false")
                    .build();

            Request req = new Request.Builder()
                    .url(url)
                    .build();

            // try-with-resources closes the response on every path, including the early returns.
            try (Response resp = fragment.httpClient.newCall(req).execute()) {

                // A non-2xx status is reported with its code, e.g. "Server error: 400".
                if (!resp.isSuccessful()) {
                    errorMsg = "Server error: " + resp.code();
                    return null;
                }
                // Any exception from here on, including JSON parse errors, goes to the catch below
                // and is reported as a network error.
                String body = resp.body().string();
                JSONObject j = new JSONObject(body);

                // optJSONArray returns null instead of throwing, so a missing "paths" key and an
                // empty list both give "No route found".
                JSONArray paths = j.optJSONArray("paths");
                if (paths == null || paths.length() == 0) {
                    errorMsg = "No route found";
                    return null;
                }

                /* shape geometry: a GeoJSON LineString */
                JSONArray coords = paths.getJSONObject(0)
                        .getJSONObject("points")
                        .getJSONArray("coordinates");

                ArrayList<GeoPoint> pts = new ArrayList<>();
                for (int i = 0; i < coords.length(); i++) {
                    JSONArray ll = coords.getJSONArray(i);
                    // GeoJSON pairs are [lon, lat], so each one is swapped: [13.4, 52.5] becomes
                    // GeoPoint(52.5, 13.4).
                    double lon = ll.getDouble(0);
                    double lat = ll.getDouble(1);
                    pts.add(new GeoPoint(lat, lon));
                }
                return pts;

            } catch (Exception e) {
                Log.e(TAG, "Routing HTTP error", e);
                // getMessage can be null, which yields "Network error: null".
                errorMsg = "Network error: " + e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<GeoPoint> geoPoints) {
            MapFragment fragment = fragRef.get();
            if (fragment == null) return;

            if (geoPoints == null) {
                // The generic text covers the case where doInBackground returned null before
                // recording a reason, because the fragment or its context was gone.
                fragment.toast(errorMsg != null ? errorMsg : "Routing failed");
                return;
            }
            fragment.drawRoute(geoPoints);

            // Center map on midpoint
            if (!geoPoints.isEmpty()) {
                // Picks the middle element by index, not by distance: with 7 points, index 3.
                fragment.map.getController().setCenter(geoPoints.get(geoPoints.size()/2));
            }
        }
    }
}
