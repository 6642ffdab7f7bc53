/*
 * Hosts the Capacitor bridge's WebView as a TV shell: after the bridge loads, it creates one
 * WifiPlugin and one SystemPlugin and exposes the inner OfflineBridge to page scripts under the
 * name Android. Each bridge method forwards to one of those plugins and returns its JSON text, or
 * a fixed fallback string when the plugin field is null, so script callers always get something
 * parseable. The activity also owns remote-control behaviour: Back walks WebView history, HOME is
 * swallowed, and volume keys adjust the music stream here and report the new state back into the
 * page as a window event.
 */
package com.quaredex.tv.test;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor shell exposing TV-mode native bridges (Wi-Fi, system, volume)
 * to the WebView through the `Android` JavaScript interface.
 */
public class MainActivity extends BridgeActivity {

    /** Accessor so SystemPlugin can reach the live WebView. */
    WebView getCapacitorWebView() {
        // Returns null before the bridge exists or when it has no WebView;
        // SystemPlugin.clearAppCache calls this at the moment of clearing, so it sees whichever
        // WebView is live then.
        return bridge == null ? null : bridge.getWebView();
    }

    /**
     * Created in load() and read by every OfflineBridge Wi-Fi method; it stays null when load()
     * returns early, which is why those methods carry fallback JSON.
     */
    private WifiPlugin    wifiPlugin;
    /**
     * Set alongside wifiPlugin in load(); the device-control methods of OfflineBridge return
     * plugin_unavailable JSON while it is null.
     */
    private SystemPlugin  systemPlugin;

    @Override
    protected void load() {
        // The superclass load must run first because it creates the bridge and its WebView; the
        // check on the next line relies on that.
        super.load();
        // With no bridge or WebView nothing is registered, so neither plugin is created and the
        // page gets no Android object.
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();

        // Register the OfflineBridge methods under the `Android` interface name.
        wifiPlugin = new WifiPlugin(this);
        // SystemPlugin holds a reference to this Activity (NOT the WebView)
        // so clearAppCache() can resolve the WebView lazily via
        // MainActivity.getCapacitorWebView() at call-time, not init-time.
        systemPlugin = new SystemPlugin(this);
        // Page scripts see this as window.Android; only methods annotated with JavascriptInterface
        // are callable, and they run on a WebView background thread rather than the UI thread.
        webView.addJavascriptInterface(new OfflineBridge(), "Android");

        // Keep the WebView inspector closed.
        try {
            // The flag is process-wide, so it applies to every WebView in this app; any failure
            // setting it is ignored so startup continues.
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Throwable ignored) {
        }
    }

    /** True if the OS reports an active, internet-capable network. */
    private boolean isNetworkAvailable() {
        // Answers true only when all three steps succeed: a ConnectivityManager, an active
        // network, and capabilities that include internet access; a null at any step yields false.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network active = cm.getActiveNetwork();
        if (active == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void onBackPressed() {
        // Don't exit on back — navigate within the WebView history, or do
        // nothing if at root.
        if (bridge != null && bridge.getWebView() != null
                && bridge.getWebView().canGoBack()) {
            // At the history root the method does nothing and skips the superclass call, so Back
            // never finishes the activity.
            bridge.getWebView().goBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // TV remote: consume the HOME key if it arrives. The system keeps
        // HOME to itself and starts the home screen, which the manifest makes
        // this activity, so HOME never pulls the user out of this TV app.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Returning true marks the key as handled so the superclass never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Intercept hardware volume keys at the Activity level and:
     *   1. Adjust STREAM_MUSIC volume ourselves.
     *   2. Broadcast a `hoteliertv:volume-change` CustomEvent into the WebView
     *      with the new normalized volume (0–100) so the web app can reflect
     *      changes in its own volume indicator UI.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Every key other than the three volume keys takes the normal dispatch path unchanged.
        if (code != KeyEvent.KEYCODE_VOLUME_UP
                && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // Consume ACTION_UP too so the stock volume handling never runs
            return true;
        }
        AudioManager am =
                (AudioManager) getSystemService(AUDIO_SERVICE);
        // Without an AudioManager the key is still consumed, so no volume change happens and no
        // event reaches the page.
        if (am == null) return true;
        int adjustDirection;
        // UP raises, DOWN lowers and MUTE toggles mute; the flags argument of 0 below asks for no
        // system volume panel.
        if (code == KeyEvent.KEYCODE_VOLUME_UP)        adjustDirection = AudioManager.ADJUST_RAISE;
        else if (code == KeyEvent.KEYCODE_VOLUME_DOWN) adjustDirection = AudioManager.ADJUST_LOWER;
        else                                            adjustDirection = AudioManager.ADJUST_TOGGLE_MUTE;
        try {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    adjustDirection, 0);
        } catch (SecurityException ignored) {
            // Adjustment refused; still report the current state below
        }
        // Level and max are read after the adjustment, so the event carries the post-key state
        // even when the adjustment was refused.
        int level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max   = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        boolean muted;
        try {
            muted = am.isStreamMute(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {
            // If the mute query throws, a level of 0 is reported as muted.
            muted = (level == 0);
        }
        // Scales the stream's own step range to 0–100 with rounding; for example level 7 of max 15
        // gives round(46.67) = 47. A max of 0 yields 0 instead of dividing by zero.
        int pct = max > 0 ? Math.round(level * 100f / max) : 0;
        // The lambda needs an effectively final copy because muted is assigned in two branches.
        final boolean fMuted = muted;
        // dispatchKeyEvent already runs on the UI thread, where runOnUiThread executes the block
        // at once; the null check is repeated because the bridge is read again inside the block.
        runOnUiThread(() -> {
            if (bridge != null && bridge.getWebView() != null) {
                // The event detail holds volume (percent), level, max and muted as a JavaScript
                // object literal, built by concatenating only numbers and booleans.
                bridge.getWebView().evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('hoteliertv:volume-change',"
                    + "{detail:{volume:" + pct + ",level:" + level
                    + ",max:" + max + ",muted:" + (fMuted ? "true" : "false") + "}}));",
                    null);
            }
        });
        // Consumes the key down so the stock volume handling never runs.
        return true;
    }

    // ───────────────────────────────────────────────────────────────
    // OfflineBridge — the @JavascriptInterface surface.
    // ───────────────────────────────────────────────────────────────
    public final class OfflineBridge {

        /** Launch the OS Wi-Fi Settings panel, falling back to the main Settings. */
        @JavascriptInterface
        public void openWifiSettings() {
            // Bridge methods arrive off the UI thread, so the settings screen is started from the
            // UI thread.
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // If the Wi-Fi settings screen cannot be started, the general Settings screen
                    // is opened instead.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        /** "online" / "offline" — based on ConnectivityManager. */
        @JavascriptInterface
        public String getNetworkStatus() {
            // Always one of exactly two strings, decided by isNetworkAvailable.
            return isNetworkAvailable() ? "online" : "offline";
        }

        /** Wi-Fi scan result as a JSON array. */
        @JavascriptInterface
        public String scanWifiNetworks() {
            // "[]" keeps the JSON array shape the caller expects when no plugin exists.
            if (wifiPlugin == null) return "[]";
            return wifiPlugin.scanWifiNetworks();
        }

        /** Connect to an SSID. JSON result {success, mode, error?}. */
        @JavascriptInterface
        public String connectToWifi(String ssid, String passphrase) {
            // The fallback matches the plugin's {success, mode, error} shape so callers parse both
            // cases the same way.
            if (wifiPlugin == null) return "{\"success\":false,\"mode\":\"error\",\"error\":\"plugin_unavailable\"}";
            return wifiPlugin.connectToWifi(ssid, passphrase);
        }

        /** Current SSID + signal. */
        @JavascriptInterface
        public String getCurrentWifi() {
            if (wifiPlugin == null) return "{\"ssid\":null,\"signal\":null}";
            return wifiPlugin.getCurrentWifi();
        }

        /** Detailed connectivity info: {type, ssid, signal, hasInternet}. */
        @JavascriptInterface
        public String getDetailedConnectivity() {
            // Without the plugin, type is "unknown" when the OS reports internet and "none"
            // otherwise, hasInternet carries the same boolean, and ssid and signal are null.
            if (wifiPlugin == null) return "{\"type\":\"" + (isNetworkAvailable() ? "unknown" : "none") + "\",\"ssid\":null,\"signal\":null,\"hasInternet\":" + isNetworkAvailable() + "}";
            return wifiPlugin.getDetailedConnectivity();
        }

        /** Location permission state; "denied" when the plugin is unavailable. */
        @JavascriptInterface
        public String getLocationPermissionStatus() {
            if (wifiPlugin == null) return "denied";
            return wifiPlugin.getLocationPermissionStatus();
        }

        /** Asks the Wi-Fi plugin to request the location permission. */
        @JavascriptInterface
        public void requestLocationPermission() {
            // Without a plugin the request is dropped and nothing is reported back.
            if (wifiPlugin == null) return;
            wifiPlugin.requestLocationPermission();
        }

        /** Connectivity re-check hook; does nothing on the native side. */
        @JavascriptInterface
        public void checkConnection() {
        }

        // ── Device power / lifecycle ────────────────────────────────────
        /** Relaunches the app and terminates the current process. */
        @JavascriptInterface
        public String restartApp() {
            // Each system method below returns the same plugin_unavailable JSON when systemPlugin
            // is null; otherwise it passes the plugin's JSON through unchanged.
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.restartApp();
        }

        /** Requests device reboot. Requires the REBOOT permission. */
        @JavascriptInterface
        public String rebootDevice() {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.rebootDevice();
        }

        /** Clears WebView + local cache (deletes data, not cookies). */
        @JavascriptInterface
        public String clearAppCache() {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.clearAppCache();
        }

        /** Returns runtime system info (uptime, RAM, storage, network info). */
        @JavascriptInterface
        public String getSystemInfo() {
            // An empty object still parses, with every field absent.
            if (systemPlugin == null) return "{}";
            return systemPlugin.getSystemInfo();
        }

        /** Sets STREAM_MUSIC volume. Returns JSON {success, level, max}. */
        @JavascriptInterface
        public String setVolumeStream(int level) {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            // level is passed through as given; SystemPlugin.setVolumeStream clamps it to the
            // stream's range.
            return systemPlugin.setVolumeStream(level);
        }

        /** Toggles STREAM_MUSIC mute state. Returns JSON {success, muted}. */
        @JavascriptInterface
        public String toggleMute() {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.toggleMute();
        }

    }
}
