/*
 * Robolectric tests that launch MainActivity and check what the tests expect of it: the window
 * drawn edge to edge, a download listener on the bridge's WebView, and a status line that is both
 * logged under the "BrileTo" tag and appended to the user agent. Each test builds a fresh activity
 * through setup(), so onCreate, onStart and onResume have all run before any assertion. The
 * download tests call the listener directly and read the resulting intent from the application
 * shadow. The last test makes WebView construction throw, so the bridge stays null and the status
 * must report the download as ko.
 */
package fr.brileto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String URL = "https://brileto.fr/documents/bulletin";

  /**
   * Reads the window's private field by reflection, so this helper only works while Robolectric's
   * window keeps a field with this exact name.
   */
  private static boolean fitsSystemWindows(MainActivity activity) {
    return ReflectionHelpers.getField(activity.getWindow(), "mDecorFitsSystemWindows");
  }

  /**
   * Returns the newest message under the tag. If nothing was logged, the list is empty and get(-1)
   * throws.
   */
  private static String lastLog() {
    java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BrileTo");
    return logs.get(logs.size() - 1).msg;
  }

  private static DownloadListener downloadListener(MainActivity activity) {
    return shadowOf(activity.getBridge().getWebView()).getDownloadListener();
  }

  @Test
  public void launchTurnsEdgeToEdgeOnAndPublishesTheVerdict() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView vue = activity.getBridge().getWebView();

    assertFalse(fitsSystemWindows(activity));
    assertNotNull(shadowOf(vue).getDownloadListener());
    assertEquals("Natif 1.0 — bord à bord : ok, téléchargement : ok", lastLog());
    // A freshly built WebView gives the default agent string. The bridge's agent must be that
    // string followed by exactly one space and the status suffix.
    assertEquals(new WebView(activity).getSettings().getUserAgentString()
        + " EM-Natif/1.0 (bordabord:ok; telechargement:ok)", vue.getSettings().getUserAgentString());
  }

  @Test
  public void edgeToEdgeComesBackOnResumeAndOnGainingFocus() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    activity.getWindow().setDecorFitsSystemWindows(true);
    // Pausing and resuming alone must turn edge-to-edge back on after something else has reset it.
    controller.pause().resume();
    assertFalse(fitsSystemWindows(activity));

    activity.getWindow().setDecorFitsSystemWindows(true);
    // Losing focus must leave the window untouched. Only gaining focus reapplies edge-to-edge.
    activity.onWindowFocusChanged(false);
    assertTrue(fitsSystemWindows(activity));
    activity.onWindowFocusChanged(true);
    assertFalse(fitsSystemWindows(activity));
  }

  @Test
  public void downloadOpensTheDocumentInAnOutsideApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    downloadListener(activity).onDownloadStart(URL, "UA", "", "text/csv", 12);
    Intent ouverte = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, ouverte.getAction());
    assertEquals(URL, ouverte.getDataString());
    assertEquals("text/csv", ouverte.getType());
    // Both flags are expected when a MIME type is known. Compare the untyped fallback below, where
    // only FLAG_ACTIVITY_NEW_TASK is set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, ouverte.getFlags());

    // An empty MIME type must be replaced by application/pdf rather than left blank.
    downloadListener(activity).onDownloadStart(URL, "UA", "", "", 12);
    assertEquals("application/pdf", shadowOf(activity.getApplication()).getNextStartedActivity().getType());
  }

  @Test
  public void downloadFallsBackToAnUntypedViewThenToAWarning() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With activity checking on, an intent that no registered activity resolves is not recorded as
    // started.
    shadowOf(activity.getApplication()).checkActivities(true);

    // With a null type and no matching handler, nothing may start, and the activity must log a
    // warning instead of throwing.
    downloadListener(activity).onDownloadStart(URL, "UA", "", null, 12);
    assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    assertTrue(lastLog().startsWith("Aucune application pour ouvrir le document"));

    // Registers a handler for https VIEW intents with no type, so the untyped fallback has
    // somewhere to go.
    ComponentName navigateur = new ComponentName("org.exemple.navigateur", "Navigateur");
    IntentFilter filtre = new IntentFilter(Intent.ACTION_VIEW);
    filtre.addCategory(Intent.CATEGORY_DEFAULT);
    filtre.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(navigateur);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(navigateur, filtre);

    downloadListener(activity).onDownloadStart(URL, "UA", "", null, 12);
    Intent ouverte = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(URL, ouverte.getDataString());
    assertNull(ouverte.getType());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ouverte.getFlags());
  }

  /** A WebView that cannot be made, as on a device without a WebView provider. */
  @Implements(WebView.class)
  public static class ShadowMissingWebView extends ShadowWebView {
    @Implementation
    protected void __constructor__(android.content.Context context) {
      // Thrown on every WebView construction. BridgeActivity catches it, leaving its bridge null.
      throw new IllegalStateException("no WebView provider");
    }
  }

  @Test
  @Config(shadows = ShadowMissingWebView.class)
  public void withoutWebViewTheVerdictSaysDownloadKo() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    // Even without a bridge, the activity must still go edge to edge and log the download check as
    // ko.
    assertNull(activity.getBridge());
    assertFalse(fitsSystemWindows(activity));
    assertEquals("Natif 1.0 — bord à bord : ok, téléchargement : ko", lastLog());
  }
}
