// Stand-in for Capacitor's Android bridge (com.getcapacitor.Bridge), which is published only as
// Gradle source whose resources Debian's aapt cannot link here. It holds the app's WebView; only
// the members that MainActivity calls.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

public class Bridge {

  private final WebView webView;

  Bridge(Activity activity) {
    webView = new WebView(activity);
  }

  public WebView getWebView() {
    return webView;
  }
}
