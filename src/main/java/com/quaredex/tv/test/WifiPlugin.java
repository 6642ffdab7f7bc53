package com.quaredex.tv.test;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous Wi-Fi and connectivity helper whose public methods return
 * their results as JSON strings.
 *
 * <p>Scanning and connecting block the calling thread until a result is
 * available or a timeout elapses. Failures are reported as JSON error
 * values rather than exceptions where possible.
 */
@SuppressWarnings("MissingPermission")
public class WifiPlugin {

    /**
     * onRequestPermissionsResult matches on this request code.
     */
    public static final int LOCATION_REQUEST_CODE = 4711;

    private static final String TAG = "WifiPlugin";
    /** Wi-Fi scan timeout. */
    private static final long SCAN_TIMEOUT_MS = 8_000L;
    /** Maximum time to wait for a connection to the requested network. */
    private static final long CONNECT_TIMEOUT_MS = 20_000L;


    private final Activity activity;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WifiPlugin(Activity activity) {
        this.activity = activity;
        Context appContext = activity.getApplicationContext();
        // WifiManager is taken from the application context so it does not hold a reference to the
        // Activity.
        this.wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // ------------------------------------------------------------------
    // Permission helpers
    // ------------------------------------------------------------------

    /** @return "granted" or "denied". */
    public String getLocationPermissionStatus() {
        return hasLocationPermission() ? "granted" : "denied";
    }

    /**
     * Trigger the system permission dialog. Returns immediately — the
     * actual grant result is delivered to
     * {@code Activity.onRequestPermissionsResult}.
     */
    public void requestLocationPermission() {
        if (hasLocationPermission()) return;
        // The request is posted to the main thread, so this may be called from any thread; the
        // grant arrives with LOCATION_REQUEST_CODE.
        mainHandler.post(() -> {
            try {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        LOCATION_REQUEST_CODE
                );
            } catch (Exception e) {
                Log.w(TAG, "requestPermissions failed", e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Connectivity
    // ------------------------------------------------------------------

    /**
     * Connectivity + Wi-Fi info. Returns a JSON object string with
     * keys {@code type} ("wifi"|"ethernet"|"none"), {@code ssid}
     * (string|null), {@code signal} (number|null), {@code hasInternet}
     * (boolean).
     */
    public String getDetailedConnectivity() {
        String type = "none";
        String ssid = null;
        Integer signal = null;
        boolean hasInternet = false;

        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps != null) {
                    // Validation is also required, so a network that is connected but not
                    // validated, for example behind a captive portal, reports hasInternet false.
                    hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    // Ethernet is tested first, so it wins when both transports are present;
                    // cellular and other transports leave type as "none".
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        type = "ethernet";
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        type = "wifi";
                    }
                }
            }
        }

        if ("wifi".equals(type) && wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                ssid = stripQuotes(info.getSSID());
                // An empty SSID and "<unknown ssid>", which WifiManager reports when the name is
                // withheld, are both normalised to null.
                if (ssid != null && (ssid.isEmpty() || "<unknown ssid>".equals(ssid))) {
                    ssid = null;
                }
                // The RSSI is in dBm, typically negative, such as -60.
                signal = info.getRssi();
            }
        }

        JSONObject out = new JSONObject();
        try {
            out.put("type", type);
            out.put("ssid", ssid == null ? JSONObject.NULL : ssid);
            out.put("signal", signal == null ? JSONObject.NULL : signal);
            out.put("hasInternet", hasInternet);
        } catch (JSONException e) {
            Log.w(TAG, "getDetailedConnectivity JSON error", e);
        }
        return out.toString();
    }

    /**
     * Lightweight current-Wi-Fi probe.
     * Returns JSON {@code {ssid, signal}}; {@code ssid} may be null.
     */
    public String getCurrentWifi() {
        JSONObject out = new JSONObject();
        try {
            String ssid = null;
            Integer signal = null;
            // Unlike getDetailedConnectivity, this reports whenever Wi-Fi is enabled, even when
            // Wi-Fi is not the active network.
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    ssid = stripQuotes(info.getSSID());
                    if (ssid != null && (ssid.isEmpty() || "<unknown ssid>".equals(ssid))) {
                        ssid = null;
                    }
                    signal = info.getRssi();
                }
            }
            out.put("ssid", ssid == null ? JSONObject.NULL : ssid);
            out.put("signal", signal == null ? JSONObject.NULL : signal);
        } catch (JSONException e) {
            Log.w(TAG, "getCurrentWifi JSON error", e);
        }
        return out.toString();
    }

    // ------------------------------------------------------------------
    // Scan
    // ------------------------------------------------------------------

    /**
     * Scan for nearby Wi-Fi networks (best-effort).
     *
     * <p>Returns a JSON array of
     * {@code {ssid, signal, requires_password}}; callers should tolerate
     * an empty array when hardware is busy. On failure returns
     * {@code [{"error":"..."}]} so the caller can branch on the first
     * element.
     *
     * <p>This method is blocking — it may wait up to the scan timeout
     * for scan results to arrive.
     */
    public String scanWifiNetworks() {
        if (wifiManager == null) {
            return errorJsonArray("wifi_manager_unavailable");
        }
        // Permission is checked before Wi-Fi is switched on, so a denied caller does not change
        // the radio state.
        if (!hasLocationPermission()) {
            return errorJsonArray("location_permission_denied");
        }
        if (!wifiManager.isWifiEnabled()) {
            try {
                // The return value is ignored, and only a SecurityException stops the scan.
                // Otherwise scanning goes ahead even if Wi-Fi did not switch on.
                wifiManager.setWifiEnabled(true);
            } catch (SecurityException e) {
                Log.w(TAG, "setWifiEnabled denied; user must enable Wi-Fi manually", e);
                return errorJsonArray("wifi_disabled");
            }
        }

        final Object lock = new Object();
        final boolean[] received = { false };

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
                        .equals(intent.getAction())) {
                    synchronized (lock) {
                        received[0] = true;
                        lock.notifyAll();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Context.RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), so older
                // releases use the two-argument overload.
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            // A failed registration is only logged; the wait then runs until the timeout.
            Log.w(TAG, "registerReceiver failed", e);
        }

        // The receiver is registered before startScan so a results broadcast that arrives quickly
        // is not missed, and the flag is checked under the lock before each wait for the same
        // reason.
        boolean scanStarted;
        try {
            scanStarted = wifiManager.startScan();
        } catch (SecurityException e) {
            scanStarted = false;
        }

        // If the scan did not start, or the wait times out, the method still returns the cached
        // results from getScanResults rather than an error.
        if (scanStarted) {
            // onReceive is delivered on the main thread, so this wait must run on a background
            // thread; called from the main thread it always waits the full 8 s and then reads
            // whatever results are cached.
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + SCAN_TIMEOUT_MS;
                while (!received[0]) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) break;
                    try {
                        lock.wait(remaining);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        try {
            // This runs even if registration failed, which is why IllegalArgumentException is
            // caught.
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // already unregistered
        }

        List<ScanResult> scans;
        try {
            scans = wifiManager.getScanResults();
        } catch (SecurityException e) {
            return errorJsonArray("scan_results_denied");
        }

        // A null result becomes an empty list, so the method returns "[]" and not an error.
        if (scans == null) {
            scans = Collections.emptyList();
        }

        // Deduplicate by SSID, keep strongest signal
        Map<String, ScanResult> bySsid = new LinkedHashMap<>();
        for (ScanResult sr : scans) {
            if (sr == null) continue;
            String ssid = sr.SSID;
            // Blank or hidden SSIDs are dropped rather than reported as unnamed networks.
            if (ssid == null || ssid.trim().isEmpty()) continue;
            ScanResult existing = bySsid.get(ssid);
            // Ties keep the first entry seen. For example, two access points named "Home" at -70
            // and -55 dBm collapse to one entry at -55.
            if (existing == null || sr.level > existing.level) {
                bySsid.put(ssid, sr);
            }
        }

        List<ScanResult> unique = new ArrayList<>(bySsid.values());
        // Strongest signal first
        Collections.sort(unique, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult a, ScanResult b) {
                // The order is descending. Levels are negative dBm, so -40 sorts before -80.
                return Integer.compare(b.level, a.level);
            }
        });

        JSONArray arr = new JSONArray();
        for (ScanResult sr : unique) {
            JSONObject item = new JSONObject();
            try {
                item.put("ssid", sr.SSID);
                item.put("signal", sr.level);
                item.put("requires_password", requiresPassword(sr.capabilities));
                arr.put(item);
            } catch (JSONException ignored) {
                // skip malformed entry
            }
        }
        return arr.toString();
    }

    // ------------------------------------------------------------------
    // Connect
    // ------------------------------------------------------------------

    /**
     * Connect to a Wi-Fi network.
     *
     * <p>Tries the legacy configured-network path first. If that path is
     * rejected or throws, falls back to launching the system Wi-Fi panel.
     *
     * <p>Returns JSON {@code {success, mode, error?}} where
     * {@code mode} is one of
     * {@code "privileged" | "system_panel" | "error"}.
     */
    public String connectToWifi(String ssid, String password) {
        JSONObject out = new JSONObject();
        if (ssid == null || ssid.isEmpty()) {
            return errorJsonObject("invalid_ssid");
        }

        if (wifiManager == null) {
            return errorJsonObject("wifi_manager_unavailable");
        }

        // 1) Try the privileged path.
        try {
            // A null password becomes "", which selects an open (KeyMgmt.NONE) configuration.
            boolean ok = privilegedConnect(ssid, password == null ? "" : password);
            out.put("success", ok);
            out.put("mode", "privileged");
            if (!ok) out.put("error", "connect_failed");
            return out.toString();
        } catch (SecurityException se) {
            Log.w(TAG, "Privileged path unavailable, falling back to system panel", se);
        } catch (Throwable t) {
            // This also catches a JSONException from the puts above, which likewise falls through
            // to the panel.
            Log.w(TAG, "Privileged connect threw, falling back to system panel", t);
        }

        // 2) Fallback: open the system Wi-Fi panel.
        boolean ok = launchSystemWifiPanel();
        try {
            out.put("success", ok);
            out.put("mode", "system_panel");
            if (!ok) out.put("error", "panel_launch_failed");
        } catch (JSONException ignored) {
            // best-effort
        }
        return out.toString();
    }

    /**
     * Legacy connect path using {@link WifiManager#addNetwork},
     * {@link WifiManager#enableNetwork}, and {@link WifiManager#reconnect}.
     * Blocks until the active SSID changes to the requested network or the
     * timeout elapses. Throws {@link SecurityException} if no network id
     * could be obtained for the configuration.
     */
    private boolean privilegedConnect(String ssid, String password) {
        WifiConfiguration conf = new WifiConfiguration();
        // The SSID and key are wrapped in double quotes, which WifiConfiguration reads as ASCII
        // text; the reuse loop below compares configured SSIDs in the same quoted form.
        conf.SSID = "\"" + ssid + "\"";
        if (password == null || password.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            conf.preSharedKey = "\"" + password + "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        //noinspection deprecation
        int netId = wifiManager.addNetwork(conf);
        // addNetwork returns -1 on failure. The loop then reuses a saved configuration with the
        // same quoted SSID, and the password passed in is not applied to it.
        if (netId == -1) {
            // Reuse an existing configuration with the same SSID.
            List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
            if (configured != null) {
                for (WifiConfiguration c : configured) {
                    if (c.SSID != null && c.SSID.equals(conf.SSID)) {
                        netId = c.networkId;
                        break;
                    }
                }
            }
        }
        if (netId == -1) {
            throw new SecurityException("addNetwork returned -1");
        }

        // The disconnect happens first so enableNetwork(netId, true) starts a fresh attempt;
        // reconnect is called even when enabling fails.
        wifiManager.disconnect();
        boolean enabled = wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        if (!enabled) {
            return false;
        }

        // Wait briefly for the connection to materialise.
        long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        // This polls every 500 ms for up to 20 s, about 40 checks. Both the SSID and the network
        // id must match, so another saved entry with the same name does not count.
        while (System.currentTimeMillis() < deadline) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String active = stripQuotes(info.getSSID());
                if (active != null && active.equals(ssid)
                        && info.getNetworkId() == netId) {
                    return true;
                }
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the attempt is reported as failed.
                return false;
            }
        }
        return false;
    }

    /**
     * Open the system Wi-Fi panel on Android 10+, falling back to the
     * classic Wi-Fi settings page. Runs on the main thread; callers on
     * other threads wait briefly for the result.
     */
    private boolean launchSystemWifiPanel() {
        final boolean[] launched = { false };
        final Runnable body = () -> {
            boolean ok = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ok = launchExplicitlyResolved(
                        new Intent(Settings.Panel.ACTION_WIFI),
                        "system_wifi_panel");
            }
            if (!ok) {
                Intent settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK is set only on the settings intent, not on the panel
                // intent.
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ok = launchExplicitlyResolved(settings, "wifi_settings");
                if (!ok) {
                    // Nothing resolvable was found — try the implicit start once more.
                    Log.w(TAG, "No Wi-Fi settings activity resolved; falling back to default startActivity");
                    try {
                        // If resolution succeeded but startActivity threw, settings already
                        // carries the component set by launchExplicitlyResolved, so this retry
                        // targets that same component.
                        activity.startActivity(settings);
                        ok = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Wi-Fi settings unavailable entirely", e);
                    }
                }
            }
            launched[0] = ok;
        };
        // Off the main thread the body is posted and this thread waits at most 2 s; after a
        // timeout it returns false even if the panel opens later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            body.run();
        } else {
            Object lock = new Object();
            final boolean[] done = { false };
            mainHandler.post(() -> {
                // body.run() writes launched[0] before done is set under the lock, which is what
                // makes the result visible to the waiting thread.
                body.run();
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            });
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + 2_000L;
                while (!done[0]) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) break;
                    try {
                        lock.wait(remaining);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        return launched[0];
    }

    /**
     * Resolve {@code intent} via {@link PackageManager#queryIntentActivities},
     * preferring the {@code com.android.settings} package, and stamp the
     * package and class name on the intent so {@link Activity#startActivity}
     * targets that component explicitly. Returns whether the activity was
     * launched.
     */
    private boolean launchExplicitlyResolved(Intent intent, String tag) {
        PackageManager pm = activity.getPackageManager();
        if (pm == null) return false;
        List<ResolveInfo> matches;
        try {
            matches = pm.queryIntentActivities(intent, 0);
        } catch (Exception e) {
            Log.w(TAG, "queryIntentActivities failed for " + tag, e);
            return false;
        }
        if (matches == null || matches.isEmpty()) {
            Log.w(TAG, "No activity resolved for " + tag);
            return false;
        }
        ResolveInfo winner = null;
        // A com.android.settings match is preferred; otherwise the first resolved activity is
        // used.
        for (ResolveInfo ri : matches) {
            if (ri.activityInfo != null && ri.activityInfo.packageName != null
                    && "com.android.settings".equals(ri.activityInfo.packageName)) {
                winner = ri;
                break;
            }
        }
        if (winner == null) {
            winner = matches.get(0);
        }
        if (winner.activityInfo == null) return false;

        // This sets the component on the caller's Intent object, so the change remains visible
        // after the call returns.
        intent.setComponent(new ComponentName(
                winner.activityInfo.packageName,
                winner.activityInfo.name));
        Log.i(TAG, "Launching " + tag + " via explicit component "
                + winner.activityInfo.packageName + "/" + winner.activityInfo.name);
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "startActivity threw for " + tag, e);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean requiresPassword(String capabilities) {
        if (capabilities == null) return false;
        String upper = capabilities.toUpperCase();
        // This is a substring test on the capabilities text: "[WPA2-PSK-CCMP][ESS]" gives true,
        // "[ESS]" gives false, and null is treated as open.
        return upper.contains("WPA")
                || upper.contains("WEP")
                || upper.contains("PSK")
                || upper.contains("EAP");
    }

    private static String stripQuotes(String ssid) {
        if (ssid == null) return null;
        // For example, "\"Home\"" becomes "Home"; a lone quote character is returned unchanged.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static String errorJsonArray(String code) {
        try {
            JSONArray arr = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("error", code);
            arr.put(item);
            return arr.toString();
        } catch (JSONException e) {
            // Callers pass only fixed codes, so inserting the code unescaped still yields valid
            // JSON.
            return "[{\"error\":\"" + code + "\"}]";
        }
    }

    private static String errorJsonObject(String code) {
        try {
            JSONObject out = new JSONObject();
            out.put("success", false);
            out.put("mode", "error");
            out.put("error", code);
            return out.toString();
        } catch (JSONException e) {
            return "{\"success\":false,\"mode\":\"error\",\"error\":\"" + code + "\"}";
        }
    }
}
