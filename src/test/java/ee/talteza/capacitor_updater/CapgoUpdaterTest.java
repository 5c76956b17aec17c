/*
 * Runs full downloads through CapgoUpdater against a local HTTPS MockWebServer under Robolectric.
 * It checks the files' contents and counts log lines under the "test" tag. Http3's static state is
 * reset before and after each test because every constructor and every stall changes it. Each
 * enqueued MockResponse answers exactly one request in order, so each queue spells out the hops
 * the tested path is expected to make.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads through CapgoUpdater, on OkHttp and on the stand-in HttpEngine of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CapgoUpdaterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private MockWebServer server;

  @Before
  public void start() throws IOException {
    Http3.resetForTest();
    server = TestHttps.start(true);
  }

  @After
  public void stop() throws IOException {
    server.shutdown();
    Http3.resetForTest();
  }

  private static CapgoUpdater updater(Boolean http3, boolean httpsOnly, boolean allowHttpsToHttpRedirect) {
    // The Robolectric application is the Context, so a non-null http3 option is saved in that
    // app's preferences.
    return new CapgoUpdater(RuntimeEnvironment.getApplication(), new Logger("test"), http3, httpsOnly, allowHttpsToHttpRedirect);
  }

  @Test
  public void downloadsOnOkHttpWhenHttp3IsOff() throws IOException {
    server.enqueue(new MockResponse().setBody("first bundle"));
    server.enqueue(new MockResponse().setBody("second bundle"));
    // Third in the queue, so the 404 answers the request for /3.zip.
    server.enqueue(new MockResponse().setResponseCode(404));
    CapgoUpdater updater = updater(false, false, false);
    File first = folder.newFile();
    File second = folder.newFile();
    updater.download(TestHttps.url(server, "/1.zip"), first);
    updater.download(TestHttps.url(server, "/2.zip"), second);
    assertEquals("first bundle", Files.readString(first.toPath()));
    assertEquals("second bundle", Files.readString(second.toPath()));
    // http3 is false, so both successful downloads log a via OkHttp line.
    assertEquals(2, TestHttps.logged("via OkHttp"));

    File missing = new File(folder.getRoot(), "missing.zip");
    assertThrows(IOException.class, () -> updater.download(TestHttps.url(server, "/3.zip"), missing));
    // The failing status throws before the sink opens, so no file appears.
    assertFalse(missing.exists());
  }

  @Test
  public void savedHttp3OptionHoldsWhenNoneIsGiven() {
    updater(false, false, false);
    // After the static reset, only the preference saved by the first call can still give false.
    // This shows that a null option reads that preference back.
    Http3.resetForTest();
    updater(null, false, false);
    assertFalse(Http3.isEnabled());
  }

  @Test
  public void redirectRulesOnOkHttp() throws IOException {
    // A plain HTTP server that serves as the downgrade target of the redirects.
    MockWebServer plain = TestHttps.start(false);
    plain.enqueue(new MockResponse().setBody("bundle over http"));
    String downgrade = TestHttps.url(plain, "/b.zip");
    // There are two identical redirects, one per attempt below. The first attempt is blocked on
    // the hop, and the second is followed because the downgrade is allowed.
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
    File target = folder.newFile();

    assertThrows(DownloadService.BlockedRedirectException.class,
      () -> updater(false, false, false).download(TestHttps.url(server, "/a.zip"), target));
    updater(false, false, true).download(TestHttps.url(server, "/a.zip"), target);
    assertEquals("bundle over http", Files.readString(target.toPath()));

    // With httpsOnly the plain URL fails the scheme check before any request is made, and the
    // message quotes that URL.
    IOException refused = assertThrows(IOException.class, () -> updater(false, true, false).download(downgrade, target));
    assertEquals(CapgoUpdater.httpsOnlyMessage(downgrade), refused.getMessage());
    plain.shutdown();
  }

  @Test
  public void engineServesDownloadsAcrossRedirects() throws IOException {
    // The relative redirect uses up the first response. The engine follows it to /moved.zip, which
    // gets the second response.
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/moved.zip"));
    server.enqueue(new MockResponse().setBody("first bundle"));
    server.enqueue(new MockResponse().setBody("second bundle"));
    CapgoUpdater updater = updater(true, false, false);
    File first = folder.newFile();
    File second = folder.newFile();
    updater.download(TestHttps.url(server, "/1.zip"), first);
    updater.download(TestHttps.url(server, "/2.zip"), second);
    assertEquals("first bundle", Files.readString(first.toPath()));
    assertEquals("second bundle", Files.readString(second.toPath()));
    // There are two via HttpEngine lines for two downloads, so the redirect hop is not logged as a
    // download of its own.
    assertEquals(2, TestHttps.logged("via HttpEngine"));
    assertEquals(0, TestHttps.logged("via OkHttp"));
  }

  @Test
  public void stallMovesDownloadToOkHttpAndSuspendsEngine() throws IOException {
    server.enqueue(new MockResponse().setBody("first bundle"));
    // Going by the logged stall, the 2 s header delay outlasts the engine's wait. The retry on
    // OkHttp then gets the next response, so /2.zip receives "second bundle".
    server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS).setBody("held back"));
    server.enqueue(new MockResponse().setBody("second bundle"));
    server.enqueue(new MockResponse().setBody("third bundle"));
    CapgoUpdater updater = updater(true, false, false);
    File second = folder.newFile();
    File third = folder.newFile();
    updater.download(TestHttps.url(server, "/1.zip"), folder.newFile());
    updater.download(TestHttps.url(server, "/2.zip"), second);
    assertEquals("second bundle", Files.readString(second.toPath()));
    // Right after the stall the engine is suspended, so the third download goes straight to
    // OkHttp.
    assertTrue(Http3.isSuspended(System.nanoTime()));
    updater.download(TestHttps.url(server, "/3.zip"), third);
    assertEquals("third bundle", Files.readString(third.toPath()));
    assertEquals(1, TestHttps.logged("HttpEngine stalled"));
    // Only the first download went through the engine. The stalled second download and the third
    // both count as OkHttp downloads.
    assertEquals(1, TestHttps.logged("via HttpEngine"));
    assertEquals(2, TestHttps.logged("via OkHttp"));
  }

  @Test
  public void redirectRulesOnEngine() throws IOException {
    // This URL is never contacted because both attempts stop at the redirect check.
    String downgrade = "http://localhost/moved.zip";
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", downgrade));
    File target = folder.newFile();
    assertThrows(DownloadService.BlockedRedirectException.class,
      () -> updater(true, false, false).download(TestHttps.url(server, "/a.zip"), target));
    IOException refused = assertThrows(IOException.class,
      () -> updater(true, true, false).download(TestHttps.url(server, "/a.zip"), target));
    // On the engine path, a refused redirect target gets the same httpsOnly message, quoting the
    // target URL.
    assertEquals(CapgoUpdater.httpsOnlyMessage(downgrade), refused.getMessage());
  }
}
