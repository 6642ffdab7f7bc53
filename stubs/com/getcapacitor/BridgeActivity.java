// Stand-in for Capacitor's BridgeActivity, which Maven Central does not serve: an Activity
// whose onCreate calls load(), and load() sets up the bridge and shows its WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    protected void load() {
        // Unlike Capacitor's bridge, which loads the app's web content, this WebView loads
        // nothing.
        bridge = new Bridge(new WebView(this));
        setContentView(bridge.getWebView());
    }
}
