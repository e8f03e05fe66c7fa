package info.garteria.ypitapp.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(5, TimeUnit.SECONDS)
            .build();

    private static boolean isLocalNetwork(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) return false;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) return false;

        return Formatter.formatIpAddress(wifiInfo.getIpAddress()).startsWith("192.168.88.");
    }

    private static String attemptConnection(String urlString) {
        Request request = new Request.Builder().url(urlString).head().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String finalUrl = response.request().url().toString();
                if (!finalUrl.endsWith("/")) finalUrl += "/";
                Log.i(TAG, "SUCCESS: Server found. Final URL is " + finalUrl + " (Original: " + urlString + ")");
                return finalUrl;
            } else {
                Log.w(TAG, "Server responded with code " + response.code() + " at " + urlString);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to connect to " + urlString + ". Reason: " + e.getMessage());
        }
        return null;
    }

    public static String findServerUrl(Context context) {
        Log.i(TAG, "Starting intelligent server discovery with OkHttp...");

        final String lanUrl = "http://app-server.example";
        final String publicUrl = "https://app-server.example:4434";

        if (isLocalNetwork(context)) {
            Log.d(TAG, "On LAN. Prioritizing local FQDN.");
            String foundUrl = attemptConnection(lanUrl);
            if (foundUrl != null) return foundUrl;
            Log.w(TAG, "LAN discovery failed. This may indicate a server or local DNS issue.");
        } else {
            Log.d(TAG, "Not on LAN. Testing public hostname.");
        }

        String foundUrl = attemptConnection(publicUrl);
        if (foundUrl != null) return foundUrl;

        Log.e(TAG, "FAILURE: No server was found after trying all candidates.");
        return null;
    }

    /**
     * Gets the database URL based on the network context.
     * It uses a direct IP for LAN and a public FQDN for WAN, reached over TLS with a checked
     * server certificate.
     * @param context The application context.
     * @return The appropriate database URL for the current network.
     */
    public static String getDatabaseUrl(Context context) {
        String selectedHost;
        String security;
        if (isLocalNetwork(context)) {
            // Use the direct IP for the database on the LAN.
            selectedHost = "192.168.88.24";
            security = "useSSL=false&allowPublicKeyRetrieval=true";
        } else {
            // Use the public DNS name when not on the local network.
            selectedHost = "db-host.example";
            security = "sslMode=VERIFY_IDENTITY";
        }
        Log.d(TAG, "Database host selected: " + selectedHost);

        // Build the full JDBC connection string with port and parameters.
        String jdbcUrl = "jdbc:mysql://" + selectedHost + ":3306/ypit?" + security + "&connectTimeout=5000";
        Log.i(TAG, "Constructed Database URL: " + jdbcUrl);
        return jdbcUrl;
    }
}
