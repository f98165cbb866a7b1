// Stand-in for the maker's time-stamping server: a small RFC 3161 time-stamp authority on localhost.
package tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * An RFC 3161 time-stamp authority answering on free localhost ports over HTTP
 * (<code>application/timestamp-query</code>), over TCP (RFC 3161 3.3 framing) and over TLS
 * (the same framing). It signs real tokens with its own key; a request it cannot parse or does
 * not accept gets a rejection response.
 */
public class TimeStampAuthority {

  /** The policy of the issued tokens. */
  public static final String POLICY = "1.2.3.4.1";

  private static final char[] PASSWORD = "changeit".toCharArray();

  private final PrivateKey key_;

  private final iaik.x509.X509Certificate cert_;

  private final PrivateKey tlsKey_;

  private final iaik.x509.X509Certificate tlsCert_;

  private final HttpServer http_;

  private final ServerSocket tcp_;

  private final ServerSocket tls_;

  private volatile SSLContext tlsContext_;

  private volatile boolean needClientAuth_;

  private volatile Set acceptedDigests_ = TSPAlgorithms.ALLOWED;

  private BigInteger serial_ = BigInteger.ZERO;

  /**
   * Creates and starts a TSA with a new key and self-signed time-stamping certificate.
   */
  public TimeStampAuthority() throws GeneralSecurityException, IOException {
    this(newKeyPair());
  }

  private TimeStampAuthority(KeyPair keyPair) throws GeneralSecurityException, IOException {
    this(keyPair.getPrivate(), certificate(keyPair, "CN=Test TSA,O=Test,C=AT", KeyPurposeId.id_kp_timeStamping));
  }

  /**
   * Creates and starts a TSA signing with the given key and certificate; the certificate must
   * have a critical extended key usage timeStamping.
   */
  public TimeStampAuthority(PrivateKey key, X509Certificate cert) throws GeneralSecurityException, IOException {
    key_ = key;
    cert_ = new iaik.x509.X509Certificate(cert.getEncoded());
    KeyPair tls = newKeyPair();
    tlsKey_ = tls.getPrivate();
    tlsCert_ = certificate(tls, "CN=localhost,O=Test,C=AT", KeyPurposeId.id_kp_serverAuth);
    tlsContext_ = sslContext(null);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http_ = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    http_.createContext("/", this::serveHttp);
    http_.start();
    tcp_ = new ServerSocket(0, 50, loopback);
    tls_ = new ServerSocket(0, 50, loopback);
    listen(tcp_, false);
    listen(tls_, true);
  }

  /** Returns the URL for time-stamp requests over HTTP. */
  public String getHttpUrl() {
    return "http://127.0.0.1:" + http_.getAddress().getPort() + "/";
  }

  /** Returns the port for time-stamp requests over TCP. */
  public int getTcpPort() {
    return tcp_.getLocalPort();
  }

  /** Returns the port for time-stamp requests over TLS. */
  public int getTlsPort() {
    return tls_.getLocalPort();
  }

  /** Returns the certificate that signs the tokens. */
  public iaik.x509.X509Certificate getCertificate() {
    return cert_;
  }

  /** Returns the TLS server certificate (self-signed). */
  public iaik.x509.X509Certificate getTlsCertificate() {
    return tlsCert_;
  }

  /**
   * Sets the digest algorithms (object identifiers) whose requests are accepted; others are
   * rejected with badAlg. By default all common digests are accepted.
   */
  public void setAcceptedDigests(String[] oids) {
    Set set = new HashSet();
    for (int i = 0; i < oids.length; i++) {
      set.add(new ASN1ObjectIdentifier(oids[i]));
    }
    acceptedDigests_ = set;
  }

  /**
   * Makes the TLS port require a client certificate, accepting only the given one (or one it issued).
   */
  public void requireClientAuth(X509Certificate trustedClient) throws GeneralSecurityException, IOException {
    tlsContext_ = sslContext(trustedClient);
    needClientAuth_ = true;
  }

  /** Stops listening. */
  public void stop() throws IOException {
    http_.stop(0);
    tcp_.close();
    tls_.close();
  }

  /**
   * Answers a DER encoded time-stamp request with a DER encoded time-stamp response.
   */
  protected synchronized byte[] respond(byte[] request) throws IOException {
    TimeStampResponseGenerator generator;
    try {
      TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
          new JcaSimpleSignerInfoGeneratorBuilder().build(signatureAlgorithm(key_), key_, cert_),
          new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
          new ASN1ObjectIdentifier(POLICY));
      tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert_)));
      tokens.setResolution(TimeStampTokenGenerator.R_MILLISECONDS);
      tokens.setAccuracySeconds(1);
      tokens.setTSA(new GeneralName(X500Name.getInstance(cert_.getSubjectX500Principal().getEncoded())));
      generator = new TimeStampResponseGenerator(tokens, acceptedDigests_);
    } catch (Exception e) {
      throw new IOException("Cannot set up token generation: " + e.getMessage(), e);
    }
    try {
      TimeStampRequest parsed = new TimeStampRequest(request);
      serial_ = serial_.add(BigInteger.ONE);
      return generator.generate(parsed, serial_, new Date()).getEncoded();
    } catch (Exception e) {
      try {
        return generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
            "Malformed request: " + e.getMessage()).getEncoded();
      } catch (Exception e2) {
        throw new IOException(e2);
      }
    }
  }

  private void serveHttp(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
        return;
      }
      byte[] response = respond(exchange.getRequestBody().readAllBytes());
      exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.length);
      exchange.getResponseBody().write(response);
    } finally {
      exchange.close();
    }
  }

  private void listen(final ServerSocket server, final boolean tls) {
    Thread acceptor = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          final Socket socket = server.accept();
          Thread handler = new Thread(() -> serveTcp(socket, tls));
          handler.setDaemon(true);
          handler.start();
        } catch (IOException e) {
          // closed by stop()
        }
      }
    }, "tsa-" + (tls ? "tls" : "tcp"));
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** Serves one framed request: length (4 bytes), flag (1 byte, 0 = tsaMsg), message. */
  private void serveTcp(Socket plain, boolean tls) {
    try {
      Socket socket = plain;
      if (tls) {
        SSLSocket ssl = (SSLSocket) tlsContext_.getSocketFactory().createSocket(plain, null, true);
        ssl.setNeedClientAuth(needClientAuth_);
        ssl.startHandshake();
        socket = ssl;
      }
      socket.setSoTimeout(60000);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      int length = in.readInt();
      int flag = in.readUnsignedByte();
      byte[] reply;
      int replyFlag;
      if (flag != 0 || length < 1) {
        reply = ("Unsupported message, flag " + flag + ", length " + length).getBytes(StandardCharsets.UTF_8);
        replyFlag = 6; // errorMsgRep
      } else {
        byte[] request = new byte[length - 1];
        in.readFully(request);
        reply = respond(request);
        replyFlag = 5; // finalMsgRep
      }
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeInt(reply.length + 1);
      out.writeByte(replyFlag);
      out.write(reply);
      out.flush();
      socket.close();
    } catch (IOException e) {
      // the client went away or the TLS handshake failed
    } finally {
      try {
        plain.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  private SSLContext sslContext(X509Certificate trustedClient) throws GeneralSecurityException, IOException {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("tls", tlsKey_, PASSWORD, new Certificate[] { tlsCert_ });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    TrustManagerFactory tmf = null;
    if (trustedClient != null) {
      KeyStore trust = KeyStore.getInstance("PKCS12");
      trust.load(null, null);
      trust.setCertificateEntry("client", trustedClient);
      tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trust);
    }
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
    return context;
  }

  /** Creates a new EC (P-256) key pair. */
  public static KeyPair newKeyPair() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  /**
   * Creates a self-signed certificate valid for a year for the key pair, with an RFC 2253
   * subject name and, if a purpose is given, a critical extended key usage.
   */
  public static iaik.x509.X509Certificate certificate(KeyPair keyPair, String dn, KeyPurposeId purpose)
      throws GeneralSecurityException, IOException {
    X500Principal name = new X500Principal(dn);
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, new SecureRandom()),
        new Date(now - 3600000L), new Date(now + 365L * 86400000L), name, keyPair.getPublic());
    if (purpose != null) {
      builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
    }
    try {
      PrivateKey key = keyPair.getPrivate();
      return new iaik.x509.X509Certificate(
          builder.build(new JcaContentSignerBuilder(signatureAlgorithm(key)).build(key)).getEncoded());
    } catch (org.bouncycastle.operator.OperatorCreationException e) {
      throw new GeneralSecurityException(e);
    }
  }

  private static String signatureAlgorithm(PrivateKey key) {
    return "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
  }

  /**
   * Starts a TSA, prints where it listens and keeps running.
   */
  public static void main(String[] args) throws Exception {
    TimeStampAuthority tsa = new TimeStampAuthority();
    System.out.println("HTTP: " + tsa.getHttpUrl());
    System.out.println("TCP:  127.0.0.1:" + tsa.getTcpPort());
    System.out.println("TLS:  127.0.0.1:" + tsa.getTlsPort());
    System.out.println("TSA certificate: " + tsa.getCertificate().getSubjectDN());
    Thread.currentThread().join();
  }
}
