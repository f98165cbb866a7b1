/*
 * Time-stamps a fixed byte string with each processor (HTTP, plain TCP, TLS, TLS with a client
 * certificate, TLS through a SOCKS proxy) against a local TimeStampAuthority, and checks each
 * returned token with the shared check method. Most tests share one TSA that is started before all
 * tests and stopped after them. Tests that change TSA settings start their own and stop it in
 * finally. The failure tests expect a rejected request or an unreachable port to surface as
 * TimeStampException.
 */
package iaik.xml.crypto.xades.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.x509.X509Certificate;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.xml.crypto.OctetStreamData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsa.TimeStampAuthority;

/**
 * Time-stamps data with each processor against a local TSA.
 */
class TimeStampProcessorsTest {

  /**
   * Every successful test time-stamps exactly these bytes, and check validates the token's hash
   * against them.
   */
  private static final byte[] DATA = "data to time-stamp".getBytes(StandardCharsets.UTF_8);

  private static final String MICROSOCKS = "/usr/bin/microsocks";

  private static TimeStampAuthority tsa;

  @BeforeAll
  static void startTsa() throws Exception {
    tsa = new TimeStampAuthority();
  }

  @AfterAll
  static void stopTsa() throws Exception {
    tsa.stop();
  }

  /**
   * A ByteArrayInputStream is used up once read, so each processor or validation call gets its own
   * unread stream.
   */
  private static OctetStreamData data(byte[] bytes) {
    return new OctetStreamData(new ByteArrayInputStream(bytes));
  }

  /** Checks a token that the given TSA has just issued for DATA. */
  private static void check(TimeStampToken token, TimeStampAuthority issuer) throws Exception {
    // The token's generation time must lie within 60000 ms of now, before or after, because of
    // Math.abs.
    assertTrue(Math.abs(token.getTime().getTime() - System.currentTimeMillis()) < 60000);
    assertTrue(token.validateHashValue(data(DATA)));
    // Validating different bytes must fail, which shows that the hash check really compares the
    // imprint.
    assertFalse(token.validateHashValue(data("other data".getBytes(StandardCharsets.UTF_8))));
    assertTrue(token.validateSignature(issuer.getCertificate()));
    // The same TSA's TLS certificate must not verify the signature, so validation is bound to the
    // signing certificate.
    assertFalse(token.validateSignature(issuer.getTlsCertificate()));
  }

  /**
   * Port 0 makes the OS choose a free port. The socket closes before returning, so the port is
   * only likely free and has no listener, which nothingListening relies on.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  void http() throws Exception {
    check(new HTTPTSPTimeStampProcessor(tsa.getHttpUrl()).timeStamp(data(DATA)), tsa);
  }

  @Test
  void tcp() throws Exception {
    check(new TCPTSPTimeStampProcessor("127.0.0.1", tsa.getTcpPort()).timeStamp(data(DATA)), tsa);
  }

  @Test
  void tls() throws Exception {
    TCPTLSTimeStampProcessor processor = new TCPTLSTimeStampProcessor("127.0.0.1", tsa.getTlsPort());
    processor.addTrustedServerCert(tsa.getTlsCertificate());
    check(processor.timeStamp(data(DATA)), tsa);
  }

  @Test
  void tlsWithClientCertificate() throws Exception {
    TimeStampAuthority own = new TimeStampAuthority();
    try {
      KeyPair keys = TimeStampAuthority.newKeyPair();
      X509Certificate client = TimeStampAuthority.certificate(keys, "CN=Client,O=Test,C=AT", null);
      // This TSA now demands the generated client certificate, so a processor without credentials
      // must fail the handshake.
      own.requireClientAuth(client);
      TCPTLSTimeStampProcessor anonymous = new TCPTLSTimeStampProcessor("127.0.0.1", own.getTlsPort());
      anonymous.addTrustedServerCert(own.getTlsCertificate());
      assertThrows(TimeStampException.class, () -> anonymous.timeStamp(data(DATA)));

      TCPTLSTimeStampProcessor processor = new TCPTLSTimeStampProcessor("127.0.0.1", own.getTlsPort());
      processor.addTrustedServerCert(own.getTlsCertificate());
      processor.addClientKeyAndCert(new X509Certificate[] { client }, keys.getPrivate());
      check(processor.timeStamp(data(DATA)), own);
    } finally {
      own.stop();
    }
  }

  @Test
  void tlsThroughSocksProxy() throws Exception {
    int port = freePort();
    Process proxy = new ProcessBuilder(MICROSOCKS, "-i", "127.0.0.1", "-p", String.valueOf(port))
        .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
    try {
      // Polls until the proxy accepts connections. The assert fails on the 101st failed attempt,
      // after 100 sleeps of 50 ms (about 5 s).
      for (int i = 0;; i++) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
          break;
        } catch (IOException e) {
          assertTrue(i < 100, "proxy did not start");
          Thread.sleep(50);
        }
      }
      TCPTLSProxyTimeStampProcessor15 processor = new TCPTLSProxyTimeStampProcessor15("127.0.0.1", port, 10000,
          "127.0.0.1", tsa.getTlsPort(), 10000);
      processor.addTrustedServerCert(tsa.getTlsCertificate());
      check(processor.timeStamp(data(DATA)), tsa);
    } finally {
      // waitFor after destroy makes sure the proxy process has ended before the test returns.
      proxy.destroy();
      proxy.waitFor();
    }
  }

  @Test
  void rejectedRequest() throws Exception {
    TimeStampAuthority own = new TimeStampAuthority();
    try {
      // accept SHA-256 only; the processors send SHA-1 imprints
      own.setAcceptedDigests(new String[] { "2.16.840.1.101.3.4.2.1" });
      TimeStampException e = assertThrows(TimeStampException.class,
          () -> new HTTPTSPTimeStampProcessor(own.getHttpUrl()).timeStamp(data(DATA)));
      // The exception message must carry the failure-info name that the TSA returned.
      assertTrue(e.getMessage().contains("badAlg"), e.getMessage());
      // For TCP, only the exception type is checked, not its message.
      assertThrows(TimeStampException.class,
          () -> new TCPTSPTimeStampProcessor("127.0.0.1", own.getTcpPort()).timeStamp(data(DATA)));
    } finally {
      own.stop();
    }
  }

  @Test
  void nothingListening() throws Exception {
    // Nothing listens on this port, so each processor's connection attempt fails and must be
    // reported as TimeStampException.
    int port = freePort();
    assertThrows(TimeStampException.class,
        () -> new HTTPTSPTimeStampProcessor("http://127.0.0.1:" + port + "/").timeStamp(data(DATA)));
    assertThrows(TimeStampException.class,
        () -> new TCPTSPTimeStampProcessor("127.0.0.1", port).timeStamp(data(DATA)));
    assertThrows(TimeStampException.class,
        () -> new TCPTLSTimeStampProcessor("127.0.0.1", port).timeStamp(data(DATA)));
  }
}
