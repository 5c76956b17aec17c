package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.shadows.ShadowLog;

/** MockWebServer on localhost over HTTPS, with a certificate that the JVM's default trust holds. */
final class TestHttps {

  private static final HeldCertificate CERTIFICATE = trustedCertificate();

  private TestHttps() {}

  private static HeldCertificate trustedCertificate() {
    // The subject alternative name is localhost, which matches the host that url() forces.
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    try {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setCertificateEntry("localhost", certificate.certificate());
      File file = File.createTempFile("localhost", ".p12");
      file.deleteOnExit();
      try (OutputStream out = new FileOutputStream(file)) {
        store.store(out, "changeit".toCharArray());
      }
      // These properties replace the JVM's default trust store for the whole test run, not only
      // for these servers.
      System.setProperty("javax.net.ssl.trustStore", file.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    return certificate;
  }

  static MockWebServer start(boolean https) throws IOException {
    MockWebServer server = new MockWebServer();
    if (https) {
      // The false argument keeps the HTTP protocol from being tunnelled through a proxy.
      server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
    }
    // Port 0 picks a free port, and binding to the localhost address keeps the server local.
    server.start(InetAddress.getByName("localhost"), 0);
    return server;
  }

  static String url(MockWebServer server, String path) {
    // The host is forced to localhost so that it matches the certificate's name.
    return server.url(path).newBuilder().host("localhost").toString();
  }

  static long logged(String text) {
    // Counts messages under the "test" tag that contain the text.
    return ShadowLog.getLogsForTag("test").stream().filter(log -> log.msg.contains(text)).count();
  }
}
