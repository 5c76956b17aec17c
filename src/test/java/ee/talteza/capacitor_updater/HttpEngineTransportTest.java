/*
 * Plain JUnit tests, without Robolectric, for HttpEngineTransport's mappings and budgets and for
 * EngineCall's wait loop. TestClock replaces real time. Each poll advances the clock by the whole
 * timeout and then returns whatever is queued, so waits end at exact, checkable instants without
 * sleeping.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;

public class HttpEngineTransportTest {

  private static final String URL = "https://localhost/bundle.zip";

  /** Time moves only while the monitor waits for an event. */
  private static final class TestClock implements HttpEngineTransport.Clock {
    long now = 1_000_000_000L;

    @Override
    public long nanoTime() {
      return now;
    }

    @Override
    public Object poll(BlockingQueue<Object> events, long timeoutMs) {
      // The clock advances by the full timeout even if an event is already queued.
      now += TimeUnit.MILLISECONDS.toNanos(timeoutMs);
      return events.poll();
    }
  }

  @Test
  public void networkErrorTypeFollowsCode() {
    Throwable cause = new IOException("engine");
    // Row i lists the error codes that must become types[i]. Codes 0 and 11 fall back to plain
    // IOException.
    int[][] groups = {{1}, {4, 6}, {7}, {2, 3, 5, 8, 9, 10}, {0, 11}};
    Class<?>[] types = {UnknownHostException.class, SocketTimeoutException.class, ConnectException.class,
      SocketException.class, IOException.class};
    for (int i = 0; i < groups.length; i++) {
      for (int code : groups[i]) {
        IOException error = HttpEngineTransport.networkError(code, "detail", cause);
        assertEquals("code " + code, types[i], error.getClass());
        // Every error keeps the engine's exception as its cause.
        assertSame(cause, error.getCause());
      }
    }
  }

  @Test
  public void waitBudgetsAtTheirEdges() {
    // A zero connect or read timeout gives no header budget. Otherwise the budget is the sum, 10
    // 000 + 30 000 = 40 000 ms, capped at 600 000 ms. The Integer.MAX_VALUE case shows the sum
    // does not overflow.
    assertEquals(0L, HttpEngineTransport.headerWaitBudgetMs(0, 30_000));
    assertEquals(0L, HttpEngineTransport.headerWaitBudgetMs(10_000, 0));
    assertEquals(40_000L, HttpEngineTransport.headerWaitBudgetMs(10_000, 30_000));
    assertEquals(600_000L, HttpEngineTransport.headerWaitBudgetMs(Integer.MAX_VALUE, Integer.MAX_VALUE));
    // The body read timeout passes through unchanged, up to the same 600 000 ms cap.
    assertEquals(0, HttpEngineTransport.bodyReadTimeoutMs(0));
    assertEquals(30_000, HttpEngineTransport.bodyReadTimeoutMs(30_000));
    assertEquals(600_000, HttpEngineTransport.bodyReadTimeoutMs(700_000));
  }

  @Test
  public void coldHopWaitsToItsDeadline() {
    TestClock clock = new TestClock();
    long start = clock.now;
    HttpEngineTransport.EngineCall call =
      new HttpEngineTransport.EngineCall(URL, null, new HttpEngineTransport.Liveness(clock), 500L);
    assertThrows(Http3.EngineHeaderTimeoutException.class, () -> call.awaitResponse(2_000L));
    assertEquals(TimeUnit.SECONDS.toNanos(2), clock.now - start);
  }

  @Test
  public void warmHopSilentForStallWindowStalls() {
    TestClock clock = new TestClock();
    HttpEngineTransport.Liveness liveness = new HttpEngineTransport.Liveness(clock);
    // Marking the connection key makes the hop warm. Silence for the 500 ms window then counts as
    // a stall, well before the 10 000 ms deadline.
    liveness.mark(Http3.connectionKey(URL));
    long start = clock.now;
    HttpEngineTransport.EngineCall call = new HttpEngineTransport.EngineCall(URL, null, liveness, 500L);
    assertThrows(Http3.EngineStalledException.class, () -> call.awaitResponse(10_000L));
    assertEquals(TimeUnit.MILLISECONDS.toNanos(500), clock.now - start);
  }

  @Test
  public void cancelledCallEndsTheWait() {
    Call okHttpCall = new OkHttpClient().newCall(new Request.Builder().url(URL).build());
    // The call is cancelled before the wait starts. The wait then ends with an IOException whose
    // message is "Canceled".
    okHttpCall.cancel();
    HttpEngineTransport.EngineCall call =
      new HttpEngineTransport.EngineCall(URL, okHttpCall, new HttpEngineTransport.Liveness(new TestClock()), 500L);
    IOException error = assertThrows(IOException.class, () -> call.awaitResponse(0L));
    assertEquals("Canceled", error.getMessage());
  }
}
