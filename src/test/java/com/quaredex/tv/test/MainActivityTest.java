/*
 * Drives the launched MainActivity through Robolectric the way the remote and the web page would:
 * key events go straight to the activity, and page calls go to the OfflineBridge object that the
 * activity registers on its WebView under the name "Android". launch() builds a fresh activity
 * before every test and fills the fields that the helpers and tests share. Helpers stage device
 * state in Robolectric shadows before the bridge is called: network capabilities, the connected
 * Wi-Fi, and the location permission. fromPage runs bridge calls on their own thread while the
 * main looper is pumped. DeviceAudioManager replaces the audio shadow so that mute toggles and
 * requested levels can be checked.
 */
package com.quaredex.tv.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;

/** The app's jobs, each reached as the page or the remote reaches it on the launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceAudioManager.class)
public class MainActivityTest {

    /**
     * Robolectric's AudioManager leaves ADJUST_TOGGLE_MUTE out and clamps levels itself; a device
     * toggles the mute, and this one also keeps the level that the app asked for.
     */
    @Implements(AudioManager.class)
    public static class DeviceAudioManager extends ShadowAudioManager {
        /**
         * Every setStreamVolume overwrites this, including the tests' own setup calls, so it must
         * be read right after the call under test; it stays 0 until the first call.
         */
        int requestedLevel;

        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            if (direction == AudioManager.ADJUST_TOGGLE_MUTE) {
                // Maps the toggle onto the two directions the superclass handles: an unmuted
                // stream gets ADJUST_MUTE, and the next toggle gets ADJUST_UNMUTE.
                direction = isStreamMute(stream) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE;
            }
            super.adjustStreamVolume(stream, direction, flags);
        }

        @Implementation
        @Override
        protected void setStreamVolume(int stream, int level, int flags) {
            requestedLevel = level;
            // The superclass is still called, so getStreamVolume reports the level after the
            // shadow's own clamp, while requestedLevel keeps the raw one.
            super.setStreamVolume(stream, level, flags);
        }
    }

    /**
     * System services, permissions and the started-activity record are staged and read on this
     * application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;
    private MainActivity.OfflineBridge android;
    private AudioManager audio;
    private WifiManager wifi;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // JavaScript interface exist before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getCapacitorWebView();
        // Gives null if nothing was registered under "Android"; launchRegistersAndroidInterface
        // checks for this, while the other tests would fail on a null pointer.
        android = (MainActivity.OfflineBridge) shadowOf(webView).getJavascriptInterface("Android");
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Calls the bridge as the page does, on the WebView's thread, running the main looper meanwhile. */
    private static <T> T fromPage(Callable<T> call) throws Exception {
        // No device step: the main looper is only idled while waiting.
        return fromPage(call, () -> { });
    }

    /**
     * Waits for the call without a timeout, so a bridge call that never returns hangs the test.
     */
    private static <T> T fromPage(Callable<T> call, Runnable device) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The test thread keeps idling the main looper every 5 ms, so work that the bridge posts
        // to the main thread can run; without this, a call that waits on the main thread would
        // never finish.
        while (!task.isDone()) {
            // Runs before each idle, so the device can change its state while the call is still
            // waiting (see connect).
            device.run();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after the call finishes, so that anything it posted last, such as starting
        // an activity, has run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
        // If the call threw, get() rethrows it wrapped in an ExecutionException.
        return task.get();
    }

    /**
     * Takes alternating key and value arguments; an odd count throws on the last missing value.
     */
    private static String json(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The expected strings are compared as text, so pairs must be given in the same order as
        // the keys the bridge writes.
        return o.toString();
    }

    /**
     * Sets the capabilities of the current active network; a second call replaces them instead of
     * adding to them.
     */
    private void activeNetwork(int... transports) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(caps).addTransportType(transport);
        // Both INTERNET and VALIDATED are added, so the network counts as having working internet.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private void connected(String ssid, int networkId, int rssi) {
        // The SSID is set as raw bytes without quotes; the tests expect the bridge to report it as
        // plain "Home".
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8))
                .setNetworkId(networkId)
                .setRssi(rssi)
                .build());
    }

    private void grantLocation() {
        // The bridge's permission status and the Wi-Fi scan both depend on this grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    // ── Launch and the remote's keys ────────────────────────────────────

    @Test
    public void launchRegistersAndroidInterface() {
        assertNotNull(android);
        // With no network staged, the default status is expected to be "offline".
        assertEquals("offline", android.getNetworkStatus());
    }

    /**
     * Two history entries: the first back press returns to home, and at home there is no history
     * left, so the second press must leave the URL unchanged and must not finish the activity.
     */
    @Test
    public void backKeyGoesBackInWebViewHistoryAndStaysOpenAtRoot() {
        shadowOf(webView).pushEntryToHistory("https://app.test/home");
        shadowOf(webView).pushEntryToHistory("https://app.test/settings");

        activity.onBackPressed();
        assertEquals("https://app.test/home", webView.getUrl());

        activity.onBackPressed();
        assertEquals("https://app.test/home", webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeKeyIsConsumed() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));

        // The system keeps HOME to itself and starts the home screen: that is this activity.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // This resolves only if the app's manifest gives MainActivity the HOME category.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(resolved);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
    }

    @Test
    public void volumeKeysMoveMusicStreamAndTellThePage() {
        // With a maximum of 15 and level 5, one press of the up key gives 6, and 6 × 100 / 15 = 40
        // is the percentage sent to the page.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("window.dispatchEvent(new CustomEvent('hoteliertv:volume-change',"
                + "{detail:{volume:40,level:6,max:15,muted:false}}));",
                shadowOf(webView).getLastEvaluatedJavascript());

        // The key-up event must be consumed too, so no other handler sees half of a volume key
        // press.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("muted:true"));
    }

    @Test
    public void keyThatIsNotAVolumeKeyPassesOn() {
        // BACK sent through dispatchKeyEvent must reach the normal back handling, move the volume
        // by nothing and evaluate no script.
        shadowOf(webView).pushEntryToHistory("https://app.test/home");
        shadowOf(webView).pushEntryToHistory("https://app.test/settings");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals("https://app.test/home", webView.getUrl());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    // ── Wi-Fi and network ────────────────────────────────────────────────

    @Test
    public void openWifiSettingsStartsTheWifiSettingsScreen() throws Exception {
        // Runs through fromPage because starting the settings screen may be posted to the main
        // thread.
        fromPage(() -> {
            android.openWifiSettings();
            return null;
        });
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void networkStatusIsOnlineWithAnInternetCapableNetwork() {
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("online", android.getNetworkStatus());
    }

    @Test
    public void checkConnectionDoesNothingNatively() {
        // Called directly: the test expects no activity start from this call.
        android.checkConnection();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void locationPermissionIsReportedAndRequestedWith4711() throws Exception {
        // Before the grant the status reads "denied"; the request must use code 4711 and ask for
        // fine location only.
        assertEquals("denied", android.getLocationPermissionStatus());
        fromPage(() -> {
            android.requestLocationPermission();
            return null;
        });
        assertEquals(4711, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grantLocation();
        assertEquals("granted", android.getLocationPermissionStatus());
    }

    @Test
    public void scanListsEachSsidAtItsStrongestSignalStrongestFirst() throws Exception {
        // Home is seen twice, so it must appear once, at its stronger reading of -55. The blank
        // SSID " " must be dropped even though its -30 is the strongest signal. The list is sorted
        // strongest first, and only the WPA2 entry needs a password.
        grantLocation();
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
                ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:02", "[ESS]", -60, 2437),
                ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:03", "[WPA2-PSK-CCMP][ESS]", -55, 5180),
                ShadowScanResult.newInstance(" ", "aa:aa:aa:aa:aa:04", "[ESS]", -30, 2462)));

        String result = fromPage(android::scanWifiNetworks);

        assertEquals("[" + json("ssid", "Home", "signal", -55, "requires_password", true) + ","
                + json("ssid", "Cafe", "signal", -60, "requires_password", false) + "]", result);
    }

    @Test
    public void scanWithoutLocationPermissionFailsAndLeavesWifiOff() throws Exception {
        // Without the location grant the scan returns one error object, and the test expects Wi-Fi
        // to stay off instead of being switched on.
        wifi.setWifiEnabled(false);
        assertEquals("[{\"error\":\"location_permission_denied\"}]", fromPage(android::scanWifiNetworks));
        assertFalse(wifi.isWifiEnabled());
    }

    /** Connects as the page does; the device joins the network that the app enabled. */
    private String connect(String ssid, String passphrase) throws Exception {
        // While connectToWifi waits, the device step checks whether a configuration for this SSID
        // has been added, then reports a connection with its network id at -50 dBm, so a bridge
        // that waits for the join sees it.
        return fromPage(() -> android.connectToWifi(ssid, passphrase), () -> {
            WifiConfiguration added = configured(ssid);
            if (added != null) connected(ssid, added.networkId, -50);
        });
    }

    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // Configured SSIDs are kept in the quoted form that WifiConfiguration uses for text
            // names.
            if (c.SSID.equals("\"" + ssid + "\"")) return c;
        }
        return null;
    }

    @Test
    public void connectJoinsWpaPskAndOpenNetworks() throws Exception {
        String joined = json("success", true, "mode", "privileged");

        assertEquals(joined, connect("Home", "secret"));
        // The passphrase is stored quoted and marked WPA_PSK; an empty passphrase makes an open
        // network with KeyMgmt.NONE.
        assertEquals("\"secret\"", configured("Home").preSharedKey);
        assertTrue(configured("Home").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        assertEquals(joined, connect("Cafe", ""));
        assertTrue(configured("Cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void connectWithEmptySsidIsInvalid() throws Exception {
        // The empty SSID must be rejected with invalid_ssid and never reach the Wi-Fi manager.
        assertEquals(json("success", false, "mode", "error", "error", "invalid_ssid"),
                android.connectToWifi("", "secret"));
    }

    @Test
    public void refusedConnectOpensTheSystemWifiPanelPreferringSettings() throws Exception {
        // Forces addNetwork to fail, then makes two packages answer the Wi-Fi panel intent; the
        // test expects the com.android.settings one even though the vendor package is added first.
        shadowOf(wifi).setAddNetworkFailure();
        Intent panel = new Intent(Settings.Panel.ACTION_WIFI);
        for (String pkg : new String[] { "com.vendor.settings", "com.android.settings" }) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".WifiPanel";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(panel, info);
        }

        // A refused add still counts as success, reported with mode system_panel.
        assertEquals(json("success", true, "mode", "system_panel"), fromPage(() -> android.connectToWifi("Home", "secret")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.Panel.ACTION_WIFI, started.getAction());
        assertEquals("com.android.settings", started.getComponent().getPackageName());
    }

    @Test
    public void currentWifiReportsSsidAndSignalOrNullWhenWifiIsOff() throws Exception {
        connected("Home", 3, -58);
        assertEquals(json("ssid", "Home", "signal", -58), android.getCurrentWifi());

        // With Wi-Fi off, both fields must be JSON nulls, not missing keys.
        wifi.setWifiEnabled(false);
        assertEquals("{\"ssid\":null,\"signal\":null}", android.getCurrentWifi());
    }

    @Test
    public void detailedConnectivityReportsTypeSsidSignalAndInternet() throws Exception {
        // With nothing staged, the type is "none" and internet is false.
        assertEquals("{\"type\":\"none\",\"ssid\":null,\"signal\":null,\"hasInternet\":false}",
                android.getDetailedConnectivity());

        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        connected("Home", 3, -58);
        assertEquals(json("type", "wifi", "ssid", "Home", "signal", -58, "hasInternet", true),
                android.getDetailedConnectivity());

        // With both transports present, ethernet is expected to win, and SSID and signal become
        // null even though a Wi-Fi connection is still set.
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("{\"type\":\"ethernet\",\"ssid\":null,\"signal\":null,\"hasInternet\":true}",
                android.getDetailedConnectivity());
    }

    // ── System ───────────────────────────────────────────────────────────

    @Test
    public void restartAppStartsTheLauncherActivityInANewTask() throws Exception {
        // The kill that restartApp posts 250 ms later would end this JVM: the main looper's clock
        // is not run past it.
        assertEquals(json("success", true), android.restartApp());

        // The restart is started from the application, not the activity, with NEW_TASK and
        // CLEAR_TASK both set.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void rebootDeviceAsksPowerManagerToReboot() throws Exception {
        assertEquals(json("success", true), android.rebootDevice());
        // Counted by the PowerManager shadow; no real reboot happens.
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void clearAppCacheClearsWebViewAndCacheDirContents() throws Exception {
        // A nested folder and a top-level file check that clearing goes down through subfolders,
        // and the cache folder itself must remain, empty.
        File nested = new File(app.getCacheDir(), "http/pages");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "page.bin").createNewFile());
        assertTrue(new File(app.getCacheDir(), "top.bin").createNewFile());

        assertEquals(json("success", true), fromPage(android::clearAppCache));

        // The WebView's cache, history and form data must all be cleared.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        assertTrue(app.getCacheDir().isDirectory());
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void systemInfoReportsUptimeMemoryStorageNetworkAndAudio() throws Exception {
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The boot reason is read from the global setting "last_boot_reason".
        Settings.Global.putString(app.getContentResolver(), "last_boot_reason", "reboot,ota");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("fe80::1/64"));
        link.addLinkAddress(new LinkAddress("2001:db8::5/64"));
        link.addLinkAddress(new LinkAddress("169.254.7.7/16"));
        link.addLinkAddress(new LinkAddress("192.0.2.5/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);

        JSONObject info = new JSONObject(android.getSystemInfo());

        // These values depend on the host, so only their presence is checked.
        for (String key : new String[] { "uptimeMs", "freeRamBytes", "totalRamBytes",
                "freeStorageBytes", "totalStorageBytes", "macAddress" }) {
            assertTrue(key, info.has(key));
        }
        assertEquals("192.0.2.5", info.get("ipAddress"));
        assertEquals("reboot,ota", info.get("lastBootReason"));
        assertEquals(7, info.getInt("audioLevel"));
        assertEquals(15, info.getInt("audioMax"));
        assertFalse(info.getBoolean("audioMuted"));
    }

    @Test
    public void setVolumeStreamSetsMusicStream() throws Exception {
        shadowOf(audio).setStreamMaxVolume(15);
        assertEquals(json("success", true, "level", 9, "max", 15), android.setVolumeStream(9));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void setVolumeStreamIsClampedAtBothEnds() throws Exception {
        shadowOf(audio).setStreamMaxVolume(15);
        DeviceAudioManager device = Shadow.extract(audio);
        // 99 is above the maximum of 15 and -3 is below 0. requestedLevel shows that the bridge
        // clamps these itself before calling setStreamVolume, instead of leaving it to the audio
        // manager.
        assertEquals(json("success", true, "level", 15, "max", 15), android.setVolumeStream(99));
        assertEquals(15, device.requestedLevel);
        assertEquals(json("success", true, "level", 0, "max", 15), android.setVolumeStream(-3));
        assertEquals(0, device.requestedLevel);
    }

    @Test
    public void toggleMuteFlipsTheMusicStreamMute() throws Exception {
        // The stream starts unmuted, so the first toggle reports muted true and the second reports
        // muted false.
        assertEquals(json("success", true, "muted", true), android.toggleMute());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(json("success", true, "muted", false), android.toggleMute());
    }
}
