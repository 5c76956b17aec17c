/*
 * Runs one real download configured by system properties and prints the saved size. ShadowLog is
 * routed to stdout so that the updater's log lines appear in the console. An absent http3 property
 * passes null, which keeps the saved choice. HTTPS to HTTP redirects are always refused here.
 */
package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a bundle download, run as the README shows: -Durl and -Dout, and optionally
 * -Dhttp3=true|false and -DhttpsOnly=true.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

  @Test
  public void download() throws IOException {
    ShadowLog.stream = System.out;
    String http3 = System.getProperty("http3");
    CapgoUpdater updater = new CapgoUpdater(
      RuntimeEnvironment.getApplication(),
      new Logger("Updater"),
      http3 != null ? Boolean.valueOf(http3) : null,
      Boolean.getBoolean("httpsOnly"),
      false
    );
    File out = new File(System.getProperty("out"));
    updater.download(System.getProperty("url"), out);
    System.out.println("Saved " + out.length() + " bytes to " + out.getAbsolutePath());
  }
}
