// Stand-in for Capacitor's Android bridge activity (com.getcapacitor.BridgeActivity), which is
// published only as Gradle source whose resources Debian's aapt cannot link here. It makes the
// Bridge and shows its WebView; when no WebView can be made, the bridge stays null and the
// activity still starts.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BridgeActivity extends Activity {

  private Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      bridge = new Bridge(this);
      setContentView(bridge.getWebView());
    } catch (Throwable e) {
      Log.e("Capacitor", "WebView could not be made: " + e);
    }
  }

  public Bridge getBridge() {
    return bridge;
  }
}
