package com.quaredex.tv.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private MainActivity.OfflineBridge android;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android = (MainActivity.OfflineBridge)
                shadowOf(activity.getCapacitorWebView()).getJavascriptInterface("Android");
    }

    @Test
    public void launchRegistersAndroidInterface() {
        assertNotNull(android);
        assertEquals("offline", android.getNetworkStatus());
    }
}
