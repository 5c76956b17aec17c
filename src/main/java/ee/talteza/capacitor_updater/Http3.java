/*
 * Sends requests marked as bundle downloads through an optional HttpEngine transport from inside
 * an OkHttp interceptor, and sends all other requests down the normal OkHttp chain. State is
 * static and process-wide: the enabled option, a transport that init creates once, and two
 * cooldown deadlines. EngineInterceptor reads the transport on each call and checks
 * shouldUseEngine. On an engine stall or timeout it retries the same request through
 * chain.proceed, and a stall also suspends the engine for every download. Helpers map negotiated
 * protocol names, rebuild response headers and check redirect targets.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.os.Build;
import android.os.ext.SdkExtensions;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

final class Http3 {

  /** Cooldown applied after an HttpEngine stall is detected. */
  static final long STALL_COOLDOWN_MS = 60_000L;

  /** Stall threshold. */
  static final long STALL_MS = 500L;

  /**
   * Defaults to true and is volatile, so interceptor threads see setEnabled without taking
   * OPTION_LOCK.
   */
  private static volatile boolean enabled = true;
  private static volatile Transport transport;
  /**
   * Not volatile because it is only read and written inside the class-synchronized init and
   * resetForTest.
   */
  private static boolean initialized;
  /**
   * Guards suspendedUntilNanos, so the initial deadline of zero is never compared against
   * nanoTime.
   */
  private static volatile boolean stalledOnce;
  private static volatile long suspendedUntilNanos;
  // Set once a stall has been confirmed; the deadline tracks the confirmed-stall cooldown.
  private static volatile boolean stallConfirmedOnce;
  private static volatile long stallConfirmedUntilNanos;
  private static final Object COOLDOWN_LOCK = new Object();
  private static final Object OPTION_LOCK = new Object();
  /**
   * Set only by setEnabled, so a saved preference restored later cannot override an explicit
   * option.
   */
  private static volatile boolean configured;

  private Http3() {}

  /** Explicit option; takes precedence over the saved preference. */
  static void setEnabled(boolean enabledOption) {
    synchronized (OPTION_LOCK) {
      enabled = enabledOption;
      configured = true;
    }
  }

  /** Applies the saved preference unless an option was set explicitly. */
  static void restoreSavedOption(boolean enabledOption) {
    synchronized (OPTION_LOCK) {
      if (!configured) enabled = enabledOption;
    }
  }

  static boolean isEnabled() {
    return enabled;
  }

  /**
   * UPSIDE_DOWN_CAKE is API 34 and S is API 31. For example, API 33 with extension version 7
   * returns true, while API 30 returns false whatever the extension version.
   */
  static boolean isHttpEngineAvailable(int sdkInt, int httpEngineExtensionVersion) {
    return sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
      (sdkInt >= Build.VERSION_CODES.S && httpEngineExtensionVersion >= 7);
  }

  private static int sExtensionVersion() {
    // SdkExtensions is only usable from API 30 (R), so older devices report 0, and availability
    // then depends on sdkInt alone.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
      ? 0
      : SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
  }

  private static void debug(@Nullable Logger logger, String message) {
    if (logger != null) logger.debug(message);
  }

  /** Creates the HttpEngine client when available; start failures are logged. */
  static void init(Context context, @Nullable Logger logger) {
    // This unlocked fast path skips the synchronized overload once a transport exists. After an
    // unavailable or failed start the transport stays null, and the overload's initialized check
    // returns instead.
    if (transport != null || !enabled) return;
    int version = 0;
    try {
      version = sExtensionVersion();
    } catch (RuntimeException ignored) {
      // treated as unavailable
    }
    init(context, logger, Build.VERSION.SDK_INT, version, HttpEngineTransport::create);
  }

  interface Transport {
    Response execute(Request request, int connectTimeout, int readTimeout, Call call)
      throws IOException;
  }

  interface TransportFactory {
    Transport create(Context appContext, @Nullable Logger logger);
  }

  static synchronized void init(
    Context context,
    @Nullable Logger logger,
    int sdkInt,
    int httpEngineExtensionVersion,
    TransportFactory factory
  ) {
    // initialized is set before the availability check and before factory.create, so a failed or
    // unavailable start is never retried. A call made while disabled leaves it false, so a later
    // call after enabling can still create the transport.
    if (initialized || !enabled) return;
    initialized = true;
    if (!isHttpEngineAvailable(sdkInt, httpEngineExtensionVersion)) {
      debug(logger, "HttpEngine not available (API " + sdkInt + "), downloads stay on OkHttp");
      return;
    }
    try {
      // Passes the application context when there is one, so the transport keeps the
      // application-wide context rather than the caller's.
      Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      transport = factory.create(appContext, logger);
      debug(logger, "HttpEngine ready, HTTP/3 enabled for bundle downloads");
    } catch (RuntimeException | LinkageError e) {
      // Any failure keeps downloads on OkHttp.
      transport = null;
      // LinkageError is caught together with RuntimeException so that errors such as
      // NoClassDefFoundError also leave downloads on OkHttp instead of failing.
      if (logger != null) logger.warn("HttpEngine failed to start, downloads stay on OkHttp: " + e.getMessage());
    }
  }

  @Nullable
  static Transport transport() {
    return transport;
  }

  /** Suspends HttpEngine and marks the stall as confirmed for the cooldown. */
  static void suspendAfterStall(long nowNanos) {
    // With STALL_COOLDOWN_MS = 60000, the deadline is nowNanos + 60,000,000,000.
    long until = nowNanos + TimeUnit.MILLISECONDS.toNanos(STALL_COOLDOWN_MS);
    synchronized (COOLDOWN_LOCK) {
      extendSuspension(until);
      // The confirmed deadline only moves forward, so a call that computes an earlier deadline
      // cannot shorten a cooldown already running.
      if (!stallConfirmedOnce || until - stallConfirmedUntilNanos > 0) {
        stallConfirmedUntilNanos = until;
      }
      stallConfirmedOnce = true;
    }
  }

  /** Suspends HttpEngine only, without confirming a stall. */
  static void suspendAfterBodyTimeout(long nowNanos) {
    long until = nowNanos + TimeUnit.MILLISECONDS.toNanos(STALL_COOLDOWN_MS);
    synchronized (COOLDOWN_LOCK) {
      extendSuspension(until);
    }
  }

  private static void extendSuspension(long until) {
    // Deadlines are compared by subtraction, which stays correct if System.nanoTime wraps around.
    // A later deadline replaces the current one, and an earlier one is ignored.
    if (!stalledOnce || until - suspendedUntilNanos > 0) suspendedUntilNanos = until;
    stalledOnce = true;
  }

  /** Every package download moves to OkHttp while its suspension cooldown runs. */
  static boolean isSuspended(long nowNanos) {
    // Example: a deadline of 70s checked at 10s gives 10 - 70 < 0, so the engine is suspended. At
    // 70s or later it is not.
    return stalledOnce && (nowNanos - suspendedUntilNanos) < 0;
  }

  /** True while a confirmed stall's cooldown runs. */
  static boolean isStallConfirmed(long nowNanos) {
    return stallConfirmedOnce && (nowNanos - stallConfirmedUntilNanos) < 0;
  }

  /**
   * The nano deadlines are not cleared here, because the false once-flags make isSuspended and
   * isStallConfirmed ignore them.
   */
  static synchronized void resetForTest() {
    transport = null;
    initialized = false;
    stalledOnce = false;
    stallConfirmedOnce = false;
    synchronized (OPTION_LOCK) {
      enabled = true;
      configured = false;
    }
  }

  // ---------------------------------------------------------------------------
  // Interceptor
  // ---------------------------------------------------------------------------

  /** Marks a request as a bundle download. */
  static Request.Builder markDownload(Request.Builder requestBuilder) {
    // The tag is keyed by Download.class, which is how shouldUseEngine and the interceptor find it
    // with request.tag(Download.class).
    return requestBuilder.tag(Download.class, Download.TAG);
  }

  static boolean shouldUseEngine(Request request) {
    // All conditions must hold: enabled, tagged as a download, a GET with no body, HTTPS, and no
    // suspension running. If any one fails, the request stays on OkHttp.
    return enabled &&
      request.tag(Download.class) != null &&
      "GET".equals(request.method()) &&
      request.body() == null &&
      request.isHttps() &&
      !isSuspended(System.nanoTime());
  }

  /**
   * Examples: "h3-29" or "QUIC" map to QUIC, "H2" maps to HTTP_2, and null or an unrecognised
   * value such as "spdy/3" maps to HTTP_1_1.
   */
  static Protocol protocolFor(@Nullable String negotiatedProtocol) {
    if (negotiatedProtocol == null) return Protocol.HTTP_1_1;
    String protocol = negotiatedProtocol.toLowerCase(Locale.ROOT);
    if (protocol.startsWith("h3") || protocol.startsWith("quic")) return Protocol.QUIC;
    if (protocol.equals("h2")) return Protocol.HTTP_2;
    if (protocol.equals("http/1.0")) return Protocol.HTTP_1_0;
    return Protocol.HTTP_1_1;
  }

  static Headers responseHeaders(List<Map.Entry<String, String>> rawHeaders) {
    // The first pass only checks for a real content coding, because the second pass needs that
    // answer before it copies any header.
    boolean encodedBody = false;
    for (Map.Entry<String, String> header : rawHeaders) {
      if (header.getKey() != null &&
        header.getKey().equalsIgnoreCase("Content-Encoding") &&
        isContentCoding(header.getValue())) {
        encodedBody = true;
        break;
      }
    }
    Headers.Builder headers = new Headers.Builder();
    for (Map.Entry<String, String> header : rawHeaders) {
      String name = header.getKey();
      if (name == null || header.getValue() == null) continue;
      // When a coding is present, both Content-Encoding and Content-Length are dropped, so the
      // built headers state neither an encoding nor a length for the body.
      if (encodedBody && (name.equalsIgnoreCase("Content-Encoding") || name.equalsIgnoreCase("Content-Length"))) {
        continue;
      }
      // addUnsafeNonAscii accepts non-ASCII header values instead of throwing, as
      // Headers.Builder.add would.
      headers.addUnsafeNonAscii(name, header.getValue());
    }
    return headers.build();
  }

  private static boolean isContentCoding(@Nullable String value) {
    if (value == null) return false;
    String coding = value.trim();
    // " gzip " counts as a coding, while a blank value or "identity" in any letter case does not.
    return !coding.isEmpty() && !coding.equalsIgnoreCase("identity");
  }

  static String safeHost(@Nullable String url) {
    HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
    // Returns "unknown host" for a null or unparsable URL, so log messages never fail on a bad
    // URL.
    return parsed != null ? parsed.host() : "unknown host";
  }

  static String connectionKey(@Nullable String url) {
    HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
    return parsed != null ? (parsed.scheme() + "://" + parsed.host() + ":" + parsed.port()) : "unknown";
  }

  static IOException redirectError(@Nullable String fromUrl, @Nullable String toUrl) {
    // Reads the HTTPS-only and downgrade settings from DownloadService on each call.
    return redirectError(fromUrl, toUrl, DownloadService.httpsOnly, DownloadService.isAllowHttpsToHttpRedirect());
  }

  /**
   * Returns null when the redirect is allowed. Checks run in order: an unparsable target, then the
   * HTTPS-only rule, then an HTTPS-to-HTTP downgrade. A null or unparsable source skips the
   * downgrade check.
   */
  static IOException redirectError(@Nullable String fromUrl, @Nullable String toUrl, boolean requireHttpsRedirect, boolean allowHttpsToHttpRedirect) {
    HttpUrl target = toUrl == null ? null : HttpUrl.parse(toUrl);
    if (target == null) return new IOException("Invalid redirect location");
    if (requireHttpsRedirect && !target.isHttps()) {
      return new IOException(CapgoUpdater.httpsOnlyMessage(toUrl));
    }
    HttpUrl source = fromUrl == null ? null : HttpUrl.parse(fromUrl);
    if (source != null && source.isHttps() && !target.isHttps() && !allowHttpsToHttpRedirect) {
      return new DownloadService.BlockedRedirectException();
    }
    return null;
  }

  static void logProtocol(String client, @Nullable String protocol, HttpUrl url, int status) {
    // Logs nothing when DownloadService has no logger.
    Logger downloadLogger = DownloadService.logger();
    if (downloadLogger != null) {
      downloadLogger.debug(
        "Download protocol " +
        (protocol != null && !protocol.isEmpty() ? protocol : "unknown") +
        " via " +
        client +
        " (HTTP " +
        status +
        ") " +
        url.host() +
        url.encodedPath()
      );
    }
  }

  /** Marker tag on requests served by the engine. */
  static final class ServedByEngine {
    static final ServedByEngine TAG = new ServedByEngine();

    private ServedByEngine() {}
  }

  static boolean servedByEngine(@Nullable Response response) {
    // True only when the request behind the response carries the ServedByEngine tag.
    return response != null && response.request().tag(ServedByEngine.class) != null;
  }

  /** Marker attached to every plugin download request. */
  static final class Download {
    static final Download TAG = new Download();

    private Download() {}
  }

  /**
   * Runs on plugin downloads: bare HTTPS GETs go over HttpEngine, everything else keeps the
   * regular OkHttp path. Engine stalls suspend the engine process-wide; stalls and header
   * timeouts fall back to OkHttp.
   */
  static final class EngineInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request request = chain.request();
      // Reading the volatile field once means a concurrent reset cannot null the transport between
      // the check and execute.
      Transport currentTransport = transport;
      if (currentTransport == null || !shouldUseEngine(request)) {
        Response response = chain.proceed(request);
        // Only tagged downloads are logged on the OkHttp path.
        if (request.tag(Download.class) != null) {
          logProtocol("OkHttp", response.protocol().toString(), request.url(), response.code());
        }
        return response;
      }
      try {
        return currentTransport.execute(
          request,
          chain.connectTimeoutMillis(),
          chain.readTimeoutMillis(),
          chain.call()
        );
      } catch (EngineStalledException e) {
        suspendAfterStall(System.nanoTime());
        Logger downloadLogger = DownloadService.logger();
        if (downloadLogger != null) downloadLogger.warn(
          "HttpEngine stalled, download moved to OkHttp: " + e.getMessage()
        );
        Response response = chain.proceed(request);
        logProtocol("OkHttp", response.protocol().toString(), request.url(), response.code());
        return response;
      } catch (SocketTimeoutException e) {
        Logger downloadLogger = DownloadService.logger();
        if (downloadLogger != null) downloadLogger.warn(
          "HttpEngine header timeout, download moved to OkHttp: " + e.getMessage()
        );
        Response response = chain.proceed(request);
        logProtocol("OkHttp", response.protocol().toString(), request.url(), response.code());
        return response;
      }
    }
  }

  /** HttpEngine stalled; the download falls back to OkHttp and the engine is suspended. */
  static final class EngineStalledException extends SocketTimeoutException {

    EngineStalledException(String message) {
      super(message);
    }
  }

  /** HttpEngine did not return response headers in time; recoverable through OkHttp. */
  static final class EngineHeaderTimeoutException extends SocketTimeoutException {

    EngineHeaderTimeoutException(String message) {
      super(message);
    }
  }
}
