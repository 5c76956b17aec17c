/*
 * Each constructor call sets process-wide download options, and download() hands every request to
 * DownloadService. The options go into static fields of DownloadService and Http3, so the most
 * recently built instance decides them for all instances. Http3.init runs last, after the http3
 * option, the redirect flags and the logger are in place.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/** Applies the download options and downloads bundles. */
public class CapgoUpdater {

  static final String PREFERENCES = "updater";
  static final String HTTP3_PREFERENCE = "http3";

  /** A null http3 keeps the last explicit choice, saved in the app's preferences. */
  public CapgoUpdater(
    Context context,
    Logger logger,
    @Nullable Boolean http3,
    boolean httpsOnly,
    boolean allowHttpsToHttpRedirect
  ) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (http3 != null) {
      Http3.setEnabled(http3);
      preferences.edit().putBoolean(HTTP3_PREFERENCE, http3).apply();
    }
    // An explicit http3 value was saved just above, so this read returns it. With nothing ever
    // saved, the default is true.
    Http3.restoreSavedOption(preferences.getBoolean(HTTP3_PREFERENCE, true));
    DownloadService.httpsOnly = httpsOnly;
    DownloadService.allowHttpsToHttpRedirect = allowHttpsToHttpRedirect;
    DownloadService.logger = logger;
    Http3.init(context, logger);
  }

  public void download(String url, File target) throws IOException {
    DownloadService.download(url, target);
  }

  static String httpsOnlyMessage(String url) {
    return "Only HTTPS downloads are allowed, refused " + url;
  }
}
