package fr.brileto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  private static final String TAG = "BrileTo";

  /**
   * Active le rendu bord à bord : l'application s'étend sous les barres
   * système. Renvoie false si le réglage n'a pas pu être appliqué.
   */
  private boolean appliquerBordABord() {
    try {
      // Any Throwable here is caught, so edge-to-edge failure never stops the activity.
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
      return true;
    } catch (Throwable e) {
      Log.w(TAG, "Bord à bord non appliqué : " + e);
      return false;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // On ré-applique le mode à chaque reprise.
    appliquerBordABord();
  }

  @Override
  public void onWindowFocusChanged(boolean possedeLeFocus) {
    super.onWindowFocusChanged(possedeLeFocus);
    if (possedeLeFocus) {
      appliquerBordABord();
    }
  }

  /** Lit la version dans le manifeste installé, pour l'inscrire au verdict. */
  private String versionLisible() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Throwable e) {
      // Failures yield "inconnue" so the verdict always carries a version field.
      return "inconnue";
    }
  }

  /**
   * Branche l'ouverture des documents téléchargés par la WebView dans une
   * application externe, puis publie le verdict natif dans le journal et
   * dans l'en-tête User-Agent de la WebView.
   */
  @Override
  public void onCreate(Bundle instanceSauvegardee) {
    super.onCreate(instanceSauvegardee);
    // Le résultat du bord à bord entre dans le verdict.
    boolean bordABord = appliquerBordABord();
    boolean telechargementBranche = false;
    WebView vue = null;
    try {
      Bridge pont = getBridge();
      vue = pont != null ? pont.getWebView() : null;
      if (vue == null) {
        Log.w(TAG, "WebView indisponible : téléchargement des documents non branché.");
      } else {
        vue.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
          try {
            Intent visionneuse = new Intent(Intent.ACTION_VIEW);
            // A null or empty MIME type falls back to "application/pdf", so a document served
            // without a type still opens in a PDF viewer.
            visionneuse.setDataAndType(Uri.parse(url), mimeType == null || mimeType.isEmpty() ? "application/pdf" : mimeType);
            // Nouvelle tâche, avec droit de lecture sur l'URI.
            visionneuse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(visionneuse);
          } catch (Throwable e1) {
            // Repli : ouverture de l'URL sans type imposé.
            try {
              // The fallback drops both the MIME type and the read-grant flag, leaving only the
              // new-task flag.
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable e2) {
              Log.w(TAG, "Aucune application pour ouvrir le document : " + e2);
            }
          }
        });
        // This is set only after the listener is attached, so any earlier exception leaves the
        // verdict at "ko".
        telechargementBranche = true;
      }
    } catch (Throwable erreur) {
      Log.w(TAG, "Téléchargement des documents non branché : " + erreur);
    }
    // Le verdict : version du code natif et état des deux réglages, le bord
    // à bord et le téléchargement des documents. Il est publié dans le
    // journal et ajouté à l'en-tête User-Agent de la WebView.
    String etatBordABord = bordABord ? "ok" : "ko";
    String etatTelechargement = telechargementBranche ? "ok" : "ko";
    try {
      // Without a WebView, the User-Agent stays unchanged, but the log line is still written.
      if (vue != null) {
        String suffixe = " EM-Natif/" + versionLisible()
            + " (bordabord:" + etatBordABord + "; telechargement:" + etatTelechargement + ")";
        // The suffix is appended to the current User-Agent, giving for example "<existing UA>
        // EM-Natif/<version> (bordabord:ok; telechargement:ko)".
        vue.getSettings().setUserAgentString(vue.getSettings().getUserAgentString() + suffixe);
      }
      Log.i(TAG, "Natif " + versionLisible() + " — bord à bord : " + etatBordABord
          + ", téléchargement : " + etatTelechargement);
    } catch (Throwable e) {
      Log.w(TAG, "Verdict natif non publié : " + e);
    }
  }

}
