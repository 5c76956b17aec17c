/*
 * Runs one bundle download through a single shared OkHttp client and streams a successful body
 * into the target file. The option fields are static and volatile. The CapgoUpdater constructor
 * writes them, and they are read on each call and on each redirect hop. Every 3xx hop that has a
 * Location header goes through Http3.redirectError. Any error it returns aborts the whole call.
 */
package ee.talteza.capacitor_updater;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

final class DownloadService {

  /** Only HTTPS URLs and redirect targets are allowed. */
  static volatile boolean httpsOnly;
  static volatile boolean allowHttpsToHttpRedirect;
  @Nullable
  static volatile Logger logger;

  /** Bundle downloads: HttpEngine where it serves the request, OkHttp otherwise. */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
    .addInterceptor(new Http3.EngineInterceptor())
    .addNetworkInterceptor(DownloadService::checkRedirect)
    .build();

  private DownloadService() {}

  static boolean isAllowHttpsToHttpRedirect() {
    return allowHttpsToHttpRedirect;
  }

  @Nullable
  static Logger logger() {
    return logger;
  }

  /** Holds the engine path's redirect rules on each OkHttp hop. */
  private static Response checkRedirect(Interceptor.Chain chain) throws IOException {
    Response response = chain.proceed(chain.request());
    String location = response.header("Location");
    if (response.isRedirect() && location != null) {
      // A relative Location such as /moved.zip resolves against the hop's own URL. If resolution
      // gives null, the raw header value is checked instead.
      HttpUrl target = response.request().url().resolve(location);
      IOException error = Http3.redirectError(response.request().url().toString(), target != null ? target.toString() : location);
      if (error != null) {
        // The hop's response is closed before the throw so that its connection is released. The
        // call then fails with this error instead of following the redirect.
        response.close();
        throw error;
      }
    }
    return response;
  }

  static void download(String url, File target) throws IOException {
    HttpUrl parsed = HttpUrl.parse(url);
    // When httpsOnly is set, a URL that does not parse is refused as well, with the same message.
    if (httpsOnly && (parsed == null || !parsed.isHttps())) {
      throw new IOException(CapgoUpdater.httpsOnlyMessage(url));
    }
    Request request = Http3.markDownload(new Request.Builder().url(url)).build();
    try (Response response = CLIENT.newCall(request).execute()) {
      // A non-2xx status throws before the sink is opened, so the target is never created or
      // touched. The test relies on this to check that missing.zip does not exist.
      if (!response.isSuccessful()) {
        throw new IOException("Download failed with HTTP " + response.code() + " for " + url);
      }
      // Okio.sink creates the target or truncates it, and bytes already written stay if the copy
      // fails midway.
      try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
        sink.writeAll(response.body().source());
      }
    }
  }

  /** An HTTPS to HTTP redirect while such redirects are not allowed. */
  static final class BlockedRedirectException extends IOException {

    BlockedRedirectException() {
      super("Redirect from HTTPS to HTTP blocked");
    }
  }
}
