/*
 * Tests Http3's static state and helpers directly. Time-based checks pass explicit nanoTime values
 * instead of waiting, and a fixed factory stands in for engine creation. Each test starts and ends
 * with a static reset, so an option or suspension set in one test cannot leak into the next.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Http3Test {

  /**
   * The cooldown in nanoseconds, compared against the nanoTime values passed below.
   */
  private static final long COOLDOWN_NANOS = Http3.STALL_COOLDOWN_MS * 1_000_000L;

  @Before
  @After
  public void reset() {
    Http3.resetForTest();
  }

  @Test
  public void explicitOptionBeatsSavedPreferenceWhicheverComesFirst() {
    // The explicit option wins whether it is set before or after the saved one. Only when no
    // explicit option is given does the saved value apply.
    Http3.setEnabled(false);
    Http3.restoreSavedOption(true);
    assertFalse(Http3.isEnabled());

    Http3.resetForTest();
    Http3.restoreSavedOption(false);
    Http3.setEnabled(true);
    assertTrue(Http3.isEnabled());

    Http3.resetForTest();
    Http3.restoreSavedOption(false);
    assertFalse(Http3.isEnabled());
  }

  @Test
  public void engineAvailabilityFollowsApiAndExtension() {
    // Going by these cases, API 33 needs extension level 7, API 34 needs none, and API 30 fails
    // even with level 7.
    assertFalse(Http3.isHttpEngineAvailable(33, 6));
    assertTrue(Http3.isHttpEngineAvailable(33, 7));
    assertTrue(Http3.isHttpEngineAvailable(34, 0));
    assertFalse(Http3.isHttpEngineAvailable(30, 7));
  }

  @Test
  public void failedEngineStartKeepsOkHttp() {
    // API 34 makes the engine eligible, but the factory throws. init must log the failure and
    // leave transport null.
    Http3.init(RuntimeEnvironment.getApplication(), new Logger("test"), 34, 0, (context, logger) -> {
      throw new IllegalStateException("no engine");
    });
    assertNull(Http3.transport());
    assertTrue(ShadowLog.getLogsForTag("test").stream()
      .anyMatch(log -> log.msg.equals("HttpEngine failed to start, downloads stay on OkHttp: no engine")));
  }

  @Test
  public void suspensionRunsForItsCooldownAcrossNanoTimeWrap() {
    // The start sits just below Long.MAX_VALUE, so start plus the cooldown wraps to a negative
    // number. The checks must therefore compare time differences, not raw values.
    long start = Long.MAX_VALUE - 1_000L;
    assertFalse(Http3.isSuspended(start));
    assertFalse(Http3.isStallConfirmed(start));

    Http3.suspendAfterStall(start);
    // A second stall with an earlier time does not pull the suspension's end back before start
    // plus the cooldown.
    Http3.suspendAfterStall(start - COOLDOWN_NANOS / 2);
    long during = start + COOLDOWN_NANOS - 1;
    assertTrue(Http3.isSuspended(during));
    assertTrue(Http3.isStallConfirmed(during));
    // At exactly start plus the cooldown, the suspension is over.
    assertFalse(Http3.isSuspended(start + COOLDOWN_NANOS));
    assertFalse(Http3.isStallConfirmed(start + COOLDOWN_NANOS));
  }

  @Test
  public void bodyTimeoutSuspendsWithoutConfirmingStall() {
    // The second call, made with an earlier time, does not move the end forward. The end stays at
    // 1 000 plus the cooldown, so the engine is suspended at the cooldown and free at cooldown
    // plus 1 000.
    Http3.suspendAfterBodyTimeout(1_000L);
    Http3.suspendAfterBodyTimeout(0L);
    assertTrue(Http3.isSuspended(COOLDOWN_NANOS));
    assertFalse(Http3.isStallConfirmed(COOLDOWN_NANOS));
    assertFalse(Http3.isSuspended(COOLDOWN_NANOS + 1_000L));
  }

  @Test
  public void protocolForNegotiatedNames() {
    // Any h3 name maps to QUIC and names match regardless of case. Unknown names and null fall
    // back to HTTP/1.1.
    assertEquals(Protocol.QUIC, Http3.protocolFor("h3-29"));
    assertEquals(Protocol.HTTP_2, Http3.protocolFor("H2"));
    assertEquals(Protocol.HTTP_1_0, Http3.protocolFor("http/1.0"));
    assertEquals(Protocol.HTTP_1_1, Http3.protocolFor("spdy/3"));
    assertEquals(Protocol.HTTP_1_1, Http3.protocolFor(null));
  }

  @Test
  public void responseHeadersDropLengthOfEncodedBodyOnly() {
    // Content-Length is dropped only alongside a non-identity Content-Encoding, and header names
    // are matched regardless of case. Other headers pass through unchanged.
    Headers gzip = Http3.responseHeaders(List.of(
      Map.entry("Content-Length", "10"), Map.entry("content-encoding", "gzip"), Map.entry("ETag", "a")));
    assertEquals(Headers.of("ETag", "a"), gzip);
    Headers identity = Http3.responseHeaders(List.of(
      Map.entry("Content-Length", "10"), Map.entry("Content-Encoding", "identity")));
    assertEquals(Headers.of("Content-Length", "10", "Content-Encoding", "identity"), identity);
  }

  @Test
  public void redirectErrorsInOrder() {
    String from = "https://localhost/a";
    // The checks run in order: an unparsable location first, then httpsOnly, then the downgrade
    // rule. The last two arguments are httpsOnly and allowHttpsToHttpRedirect.
    assertEquals("Invalid redirect location", Http3.redirectError(from, "::", true, false).getMessage());
    IOException httpsOnly = Http3.redirectError(from, "http://localhost/b", true, false);
    assertEquals(CapgoUpdater.httpsOnlyMessage("http://localhost/b"), httpsOnly.getMessage());
    assertTrue(Http3.redirectError(from, "http://localhost/b", false, false)
      instanceof DownloadService.BlockedRedirectException);
    assertNull(Http3.redirectError(from, "http://localhost/b", false, true));
  }
}
