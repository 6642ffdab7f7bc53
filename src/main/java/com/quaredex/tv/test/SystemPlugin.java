/*
 * Performs device-level actions for the page bridge — process restart, reboot, cache wipe, status
 * readout, volume and mute — and reports each outcome as a JSON string built with JSONObject. The
 * failures each public method catches become success:false with the exception's simple class name
 * instead of propagating back through the bridge. The only shared state is the Activity passed in
 * at construction, used for system services, the UI thread and, in clearAppCache, the MainActivity
 * WebView accessor. getSystemInfo fills each field group in its own try block, so one failed
 * readout leaves the others in place.
 */
package com.quaredex.tv.test;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SystemPlugin — device/app-level controls exposed to the web page via the
 * `window.Android.*` @JavascriptInterface bridge in MainActivity.
 *
 * Every public method executes synchronously and returns a small JSON string
 * the JS side can parse with JSON.parse(…).
 *
 * Methods that are privileged (REBOOT) rely on PowerManager.reboot(null)
 * and require the APK to be signed with the platform key OR installed as
 * a system (/system/priv-app) app.  When those conditions aren't met the
 * SecurityException is caught and surfaced as {success:false, error:"…"}.
 *
 * Methods that are best-effort (ip/mac addresses, boot reason) return null
 * fields when the read fails.  We never throw to the JS side.
 */
public class SystemPlugin {

    private static final String TAG = "SystemPlugin";

    /**
     * Fixed at construction; every method reaches system services and the UI thread through it,
     * and clearAppCache also checks whether it is a MainActivity.
     */
    private final Activity activity;

    public SystemPlugin(Activity activity) {
        this.activity = activity;
    }

    // ── App restart ─────────────────────────────────────────────────────────
    /**
     * Relaunches the launcher activity in a fresh task and terminates the
     * current process.
     */
    public String restartApp() {
        JSONObject result = new JSONObject();
        try {
            // Uses the application context so the launch intent and new task are not tied to the
            // current activity instance.
            Context app = activity.getApplicationContext();
            // Asks the package manager for this package's own launcher intent; a null result is
            // reported as no_launch_intent.
            Intent launch = app.getPackageManager()
                    .getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                result.put("success", false);
                result.put("error", "no_launch_intent");
                return result.toString();
            }
            // NEW_TASK is required when starting from a non-activity context, and CLEAR_TASK
            // together with it replaces any existing task, so the relaunch starts from a fresh
            // stack.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The new activity is requested before anything is killed; the kill below runs on the
            // main looper 250 ms later.
            app.startActivity(launch);
            result.put("success", true);
            // Kill the current process after a short delay so the JS call
            // gets its response before the WebView is torn down.
            new Handler(activity.getMainLooper()).postDelayed(() -> {
                // Ends this process with killProcess on its own pid, followed by System.exit(0) in
                // the same runnable.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }, 250);
        } catch (Throwable t) {
            Log.w(TAG, "restartApp failed", t);
            try {
                result.put("success", false);
                // The error is the exception's simple class name, for example SecurityException,
                // the same convention the other methods use.
                result.put("error", t.getClass().getSimpleName());
            } catch (JSONException ignored) {}
        }
        return result.toString();
    }

    // ── Reboot ──────────────────────────────────────────────────────────────
    /**
     * Requests a device reboot via PowerManager.reboot(null).  Requires
     * android.permission.REBOOT — only granted to system/priv-app installs.
     * Returns success:false with error:"permission_denied" otherwise.
     */
    public String rebootDevice() {
        JSONObject result = new JSONObject();
        try {
            PowerManager pm = (PowerManager) activity.getSystemService(
                    Context.POWER_SERVICE);
            if (pm == null) {
                result.put("success", false);
                result.put("error", "power_manager_unavailable");
                return result.toString();
            }
            // reboot(null) = no specific reboot reason
            pm.reboot(null);
            result.put("success", true);
        } catch (SecurityException se) {
            // SecurityException is caught before the general Throwable, so a missing REBOOT
            // permission is reported as permission_denied with a hint rather than as a class name.
            Log.w(TAG, "REBOOT permission denied — not a privileged install", se);
            try {
                result.put("success", false);
                result.put("error", "permission_denied");
                result.put("hint", "Install as /system/priv-app or sign with platform key");
            } catch (JSONException ignored) {}
        } catch (Throwable t) {
            Log.w(TAG, "rebootDevice unexpected failure", t);
            try {
                result.put("success", false);
                result.put("error", t.getClass().getSimpleName());
            } catch (JSONException ignored) {}
        }
        return result.toString();
    }

    // ── Cache clear ─────────────────────────────────────────────────────────
    /**
     * Clears the WebView cache, history, form data and web storage, plus the
     * contents of cacheDir / externalCacheDir.  Does NOT touch cookies.
     *
     * Runs on the UI thread so the WebView calls are legal, and waits up to
     * 5 seconds for that work to finish before reporting.
     */
    public String clearAppCache() {
        JSONObject result = new JSONObject();
        // Run everything on the UI thread with a latch so we can report
        // success after disk deletion completes.
        final boolean[] done = { false };
        // done, thrown and lock are shared between the calling thread and the UI-thread task;
        // single-element arrays let the lambda write results the caller reads afterwards.
        final Object lock = new Object();
        final Throwable[] thrown = { null };
        // Posts the work to the UI thread; when this method is itself called on the UI thread,
        // runOnUiThread runs it immediately, before the wait below starts.
        activity.runOnUiThread(() -> {
            try {
                // Clear the Capacitor WebView cache, history and form data.
                if (activity instanceof MainActivity) {
                    // The WebView is resolved now, not at construction, so it reflects the current
                    // bridge; for any other Activity type the WebView steps are skipped but
                    // storage and cache folders are still wiped.
                    android.webkit.WebView wv = ((MainActivity) activity).getCapacitorWebView();
                    if (wv != null) {
                        // true also removes disk-cached files, not only the in-memory cache.
                        wv.clearCache(true);
                        wv.clearHistory();
                        wv.clearFormData();
                    }
                }
                // Drop all web storage (localStorage, IndexedDB, ...).
                android.webkit.WebStorage.getInstance().deleteAllData();
                // Recursive delete of cacheDir + externalCacheDir.
                File internal = activity.getApplicationContext().getCacheDir();
                // The cache directories themselves are kept and only their contents deleted,
                // because the root call passes isRoot = true.
                if (internal != null) deleteRecursive(internal, true);
                File external = activity.getApplicationContext().getExternalCacheDir();
                if (external != null) deleteRecursive(external, true);
            } catch (Throwable t) {
                // Any failure stops the remaining steps; the exception is stored for the caller
                // instead of being thrown on the UI thread.
                thrown[0] = t;
            } finally {
                // Setting done and notifying under the lock wakes the waiting caller, and the
                // finally block makes this happen after a failure too.
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });
        // Wait up to 5 seconds for the UI-thread work to finish.
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + 5000;
            // Looping on done guards against spurious wakeups, and remaining is recomputed each
            // pass so the total wait stays near 5000 ms; for example a wake at 1200 ms waits again
            // for at most 3800 ms.
            while (!done[0]) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                try { lock.wait(remaining); } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops waiting; the result then reports
                    // timeout unless the task had already finished.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        try {
            // A stored failure takes priority over the timeout check; only a finished task with no
            // failure reports success.
            if (thrown[0] != null) {
                result.put("success", false);
                result.put("error", thrown[0].getClass().getSimpleName());
            } else if (!done[0]) {
                result.put("success", false);
                result.put("error", "timeout");
            } else {
                result.put("success", true);
            }
        } catch (JSONException ignored) {}
        return result.toString();
    }

    /**
     * Deletes depth-first, children before their parent, because delete() only removes a folder
     * once it is empty; the result of each delete is ignored.
     */
    private static void deleteRecursive(File dir, boolean isRoot) {
        if (dir == null) return;
        // A plain file, or a path that does not exist, goes straight to delete().
        if (!dir.isDirectory()) {
            dir.delete();
            return;
        }
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error, in which case the children are skipped.
        if (children != null) {
            for (File child : children) deleteRecursive(child, false);
        }
        // Only the top-level call passes isRoot = true, so every nested folder is removed while
        // the starting folder stays.
        if (!isRoot) dir.delete();
    }

    // ── System info readout ─────────────────────────────────────────────────
    /**
     * Returns a JSON object summarising runtime system state: uptime, RAM,
     * storage, IP and MAC address, last boot reason and audio state.  All
     * values are best-effort; unreadable ip/mac/boot-reason fields are null.
     */
    public String getSystemInfo() {
        JSONObject o = new JSONObject();
        try {
            // ─ Uptime ────────────────────────────────────────────────────────
            o.put("uptimeMs", SystemClock.elapsedRealtime());

            // ─ RAM ───────────────────────────────────────────────────────────
            try {
                ActivityManager am = (ActivityManager) activity.getSystemService(
                        Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // availMem and totalMem are both in bytes.
                    o.put("freeRamBytes",  mi.availMem);
                    o.put("totalRamBytes", mi.totalMem);
                }
            } catch (Throwable t) {
                Log.w(TAG, "ram readout failed", t);
            }

            // ─ Storage ───────────────────────────────────────────────────────
            try {
                // Storage is measured on the volume holding the app's files directory, not across
                // all device volumes.
                File p = activity.getApplicationContext().getFilesDir();
                if (p != null) {
                    StatFs stat = new StatFs(p.getPath());
                    long bs    = stat.getBlockSizeLong();
                    long avail = stat.getAvailableBlocksLong();
                    long total = stat.getBlockCountLong();
                    // Bytes are blocks times block size; for example 1,000 free blocks of 4,096
                    // bytes report 4,096,000 bytes.
                    o.put("freeStorageBytes",  avail * bs);
                    o.put("totalStorageBytes", total * bs);
                }
            } catch (Throwable t) {
                Log.w(TAG, "storage readout failed", t);
            }

            // ─ Network ───────────────────────────────────────────────────────
            String ip = null;
            try {
                // Prefer the CONNECTIVITY_SERVICE LinkProperties.
                ConnectivityManager cm = (ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network net = cm.getActiveNetwork();
                    if (net != null) {
                        LinkProperties lp = cm.getLinkProperties(net);
                        if (lp != null) {
                            // Takes the first address that is neither loopback nor link-local and
                            // whose text has no colon, that is, the first IPv4 address; IPv6
                            // addresses are skipped.
                            for (LinkAddress la : lp.getLinkAddresses()) {
                                InetAddress a = la.getAddress();
                                if (a != null && !a.isLoopbackAddress()
                                        && !a.isLinkLocalAddress()) {
                                    String h = a.getHostAddress();
                                    if (h != null && !h.contains(":")) { // IPv4 only
                                        ip = h;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Fallback: WifiInfo for Wi-Fi.
                if (ip == null) {
                    // Reached when the active network gave no usable IPv4 address, including when
                    // there is no active network at all.
                    WifiManager wm = (WifiManager) activity.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    if (wm != null) {
                        WifiInfo info = wm.getConnectionInfo();
                        if (info != null) {
                            int s = info.getIpAddress();
                            // 0 means WifiInfo holds no address, so ip stays null; otherwise the
                            // lowest byte is printed first, for example s = 0x0100A8C0 formats as
                            // 192.168.0.1.
                            if (s != 0) {
                                // Android packs the IP address in little-endian order
                                ip = String.format("%d.%d.%d.%d",
                                        (s & 0xff), (s >> 8 & 0xff),
                                        (s >> 16 & 0xff), (s >> 24 & 0xff));
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "ipAddress lookup failed", t);
            }
            // Missing values are written as JSONObject.NULL so the key is always present, holding
            // a JSON null.
            o.put("ipAddress", ip == null ? JSONObject.NULL : ip);

            // MAC address — read via NetworkInterface, preferring the
            // interface of the active transport (eth0 on Ethernet, else wlan0).
            String mac = readMacAddress();
            // Same convention: the key is present with null when readMacAddress finds nothing.
            o.put("macAddress", mac == null ? JSONObject.NULL : mac);

            // Last-boot reason from Settings.Global, when the firmware sets it.
            String bootReason = null;
            try {
                // Read by its raw key name; an absent key gives null.
                bootReason = Settings.Global.getString(
                        activity.getContentResolver(), "last_boot_reason");
            } catch (Throwable ignored) {}
            o.put("lastBootReason", bootReason == null ? JSONObject.NULL : bootReason);

            // ─ Audio ─────────────────────────────────────────────────────────
            try {
                AudioManager am = (AudioManager) activity.getSystemService(
                        Context.AUDIO_SERVICE);
                if (am != null) {
                    // Raw stream steps, not a percentage, unlike the 0–100 value
                    // MainActivity.dispatchKeyEvent sends to the page.
                    o.put("audioLevel", am.getStreamVolume(AudioManager.STREAM_MUSIC));
                    o.put("audioMax",   am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    boolean muted;
                    try {
                        muted = am.isStreamMute(AudioManager.STREAM_MUSIC);
                    } catch (Throwable mt) {
                        // API <23 fallback — level == 0 means muted.
                        muted = am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
                    }
                    o.put("audioMuted", muted);
                }
            } catch (Throwable t) {
                Log.w(TAG, "audio readout failed", t);
            }

        } catch (JSONException e) {
            // A JSON failure ends the readout early; fields written before it are still returned.
            Log.w(TAG, "getSystemInfo JSON error", e);
        }
        return o.toString();
    }

    /**
     * Reads the MAC address of the device via NetworkInterface
     * enumeration.  Preference order:
     *   1. The interface of the active transport ("eth0" or "wlan0").
     *   2. The other one of "wlan0" / "eth0".
     * Returns null when no candidate yields a usable hardware address.
     */
    private String readMacAddress() {
        // Computed once and used by both passes.
        String preferred = preferredMacIfaceName();
        try {
            // 1st pass: only the preferred interface.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (name == null) continue;
                // The name comparison ignores case.
                if (!name.equalsIgnoreCase(preferred)) continue;
                String mac = formatHardwareAddress(ni);
                if (mac != null) return mac;
            }
            // 2nd pass: wlan0 / eth0, skipping the already tried preferred one.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (name == null) continue;
                if (name.equalsIgnoreCase("wlan0") || name.equalsIgnoreCase("eth0")) {
                    // Skips the preferred interface, which the first pass already tried; on
                    // Ethernet, for example, the first pass reads eth0 and, if that yields
                    // nothing, this pass reads only wlan0.
                    if (name.equalsIgnoreCase(preferred)) continue;
                    String mac = formatHardwareAddress(ni);
                    if (mac != null) return mac;
                }
            }
        } catch (Throwable t) {
            // Any enumeration error falls through to the null return.
            Log.w(TAG, "macAddress lookup failed", t);
        }
        // When privileged read is blocked the OS returns 02:00:00:00:00:00.
        // Log so the incident is traceable.
        Log.i(TAG, "mac_unavailable: privileged install required for real MAC");
        return null;
    }

    /**
     * Formats each byte as two uppercase hex digits joined by colons; Formatter treats a negative
     * byte as unsigned, so 0xAB prints AB rather than a negative number.
     */
    private static String formatHardwareAddress(NetworkInterface ni) {
        try {
            byte[] hw = ni.getHardwareAddress();
            // An interface without a hardware address gives null so the caller moves on.
            if (hw == null || hw.length == 0) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hw.length; i++) {
                if (i > 0) sb.append(":");
                sb.append(String.format("%02X", hw[i]));
            }
            String mac = sb.toString();
            // MAC_PLACEHOLDER is a static constant set when the class loads, so its place below
            // this method does not matter; both rejected values return null so the caller tries
            // the next interface.
            if (MAC_PLACEHOLDER.equalsIgnoreCase(mac)) return null;
            if ("00:00:00:00:00:00".equals(mac))       return null;
            return mac;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Placeholder MAC reported when the real hardware address is withheld. */
    private static final String MAC_PLACEHOLDER = "02:00:00:00:00:00";

    /**
     * Picks the interface to read from based on the active network transport:
     * "eth0" when the active transport is Ethernet, "wlan0" otherwise.
     */
    private String preferredMacIfaceName() {
        // Any lookup failure falls through to wlan0.
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network active = cm.getActiveNetwork();
                if (active != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                    if (caps != null) {
                        // Ethernet is checked first, so a network reporting both transports picks
                        // eth0.
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return "eth0";
                        }
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "wlan0";
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // wlan0 is also the answer for other transports and when there is no active network.
        return "wlan0";
    }

    // ── Volume control ──────────────────────────────────────────────────────
    /**
     * Sets STREAM_MUSIC volume to `level` (clamped to [0, max]) without
     * showing the system volume UI.  Returns {success, level, max}.
     */
    public String setVolumeStream(int level) {
        JSONObject o = new JSONObject();
        try {
            AudioManager am = (AudioManager) activity.getSystemService(
                    Context.AUDIO_SERVICE);
            if (am == null) {
                o.put("success", false);
                o.put("error", "audio_manager_unavailable");
                return o.toString();
            }
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Clamps to [0, max]; with max 15, for example, a request of 20 becomes 15 and -3
            // becomes 0.
            int safe = Math.max(0, Math.min(max, level));
            am.setStreamVolume(AudioManager.STREAM_MUSIC, safe, 0);
            o.put("success", true);
            // The level is read back after setting, so it shows what the system accepted rather
            // than the requested value.
            o.put("level",   am.getStreamVolume(AudioManager.STREAM_MUSIC));
            o.put("max",     max);
        } catch (Throwable t) {
            try {
                o.put("success", false);
                o.put("error", t.getClass().getSimpleName());
            } catch (JSONException ignored) {}
        }
        return o.toString();
    }

    // ── Mute toggle ─────────────────────────────────────────────────────────
    /**
     * Toggles AudioManager.adjustStreamVolume(STREAM_MUSIC, TOGGLE_MUTE, 0).
     * Returns {success, muted} reflecting the post-toggle state.
     */
    public String toggleMute() {
        JSONObject o = new JSONObject();
        try {
            AudioManager am = (AudioManager) activity.getSystemService(
                    Context.AUDIO_SERVICE);
            if (am == null) {
                o.put("success", false);
                o.put("error", "audio_manager_unavailable");
                return o.toString();
            }
            // Each call flips the current state, which is read back afterwards; two calls in a row
            // return the stream to where it started.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_TOGGLE_MUTE, 0);
            boolean muted;
            try {
                muted = am.isStreamMute(AudioManager.STREAM_MUSIC);
            } catch (Throwable ignored) {
                // When the mute query throws, a zero level counts as muted.
                muted = am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
            }
            o.put("success", true);
            o.put("muted",   muted);
        } catch (Throwable t) {
            try {
                o.put("success", false);
                o.put("error", t.getClass().getSimpleName());
            } catch (JSONException ignored) {}
        }
        return o.toString();
    }
}
