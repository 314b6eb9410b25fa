/*
 * Checks the CustomCrypto functions exposed to Lua against values computed in Java or fixed in the
 * assertions. Keys and certificates come from the crypto-test.p12 resource loaded in @Before, and
 * certificates reach scripts as PEM text through globals set on MethodInvoker.luaThread. The tests
 * cover HMAC-SHA256, TOTP with three hash algorithms, an AES-CBC round trip, PBKDF2, certificate
 * parsing with trust and signature checks, a Diffie-Hellman exchange against a Java KeyAgreement,
 * fetching a server certificate over HTTPS from a local HttpsServer, and Base32 decoding.
 */
package com.jallador.m2active.client.custom;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.g;

import android.os.Looper;

import com.jallador.m2active.client.android.carousel.MethodInvoker;
import com.jallador.m2active.client.util.Base64Utils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CustomCryptoTest {
   private KeyStore keys;

   @Before
   public void start() throws Exception {
      Robolectric.buildActivity(CustomClient.class).setup();
      this.keys = KeyStore.getInstance("PKCS12");
      this.keys.load(this.getClass().getResourceAsStream("crypto-test.p12"), "12345678".toCharArray());
   }

   private String pem(String alias) throws Exception {
      // Builds PEM text with CRLF around the body; the HTTPS test compares the callback's pem to
      // this string, so the two formats must match exactly.
      return "-----BEGIN CERTIFICATE-----\r\n" + Base64Utils.encode(this.keys.getCertificate(alias).getEncoded(), true) + "\r\n-----END CERTIFICATE-----";
   }


   @Test
   public void scriptFunctionsComputeKnownValues() throws Exception {
      // Set before the script runs, so it can read serverPem and otherPem as globals.
      MethodInvoker.luaThread.setGlobal("serverPem", this.pem("server"));
      MethodInvoker.luaThread.setGlobal("otherPem", this.pem("other"));
      // Each field of r joins several results with spaces, so one assertion checks them all.
      g r = (g)run("local C = CustomCrypto\n"
         + "local r = {}\n"
         + "r.hmac = C.hmacSha256('SmVmZQ==', 'what do ya want for nothing?') .. ' ' .. C.hmacSha256('CwsLCwsLCwsLCwsLCwsLCwsLCws=', 'Hi There')\n"
         + "local k = 'GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ'\n"
         + "r.totp = C.totp(59, 'SHA1', 30, k, 8) .. ' ' .. C.totp(1111111109, 'SHA1', 30, k, 8) .. ' ' .. C.totp(1234567890, 'SHA1', 30, k, 8) .. ' ' .. C.totp(59, 'SHA1', 30, k)\n"
         + "r.totp2 = C.totp(59, 'SHA1', 30, 'UAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGBFFKTSL') .. ' ' .. C.totp(59, 'SHA256', 30, 'UAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGAYTE===') .. ' '"
         + " .. C.totp(59, 'SHA512', 30, 'UAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGAYTEMZUGU3DOOBZGAYTEMZU')\n"
         + "local e = C.aesCBCEncrypt('secret text', 'MDEyMzQ1Njc4OWFiY2RlZg==')\n"
         + "r.aes = C.aesCBCDecrypt(e.crypted, 'MDEyMzQ1Njc4OWFiY2RlZg==', e.iv) .. ' ' .. select('#', C.aesCBCDecrypt(e.crypted, 'MDEyMzQ1Njc4OQ==', e.iv))\n"
         + "r.pbkdf2 = C.pbkdf2('password', 20, 1, 'c2FsdA==') .. ' ' .. C.pbkdf2('password', 20, 2, 'c2FsdA==') .. ' ' .. C.pbkdf2('password', 20, 4096, 'c2FsdA==')\n"
         + "local fresh = C.pbkdf2('1234', 32, 10)\n"
         + "r.again = tostring(C.pbkdf2('1234', 32, 10, fresh.salt) == fresh.longPin)\n"
         + "r.server = C.parseX509Certificate(serverPem, 'ssl')\n"
         + "r.other = C.parseX509Certificate(otherPem, 'lsm')\n"
         + "r.garbage = C.parseX509Certificate('garbage').error\n"
         + "r.count = tostring(pcall(C.hmacSha256, 'SmVmZQ=='))\n"
         + "return r");
      assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM= sDRMYdjbOFNcqK/OrwvxK4gdwgDJgz2nJuk3bC4yz/c=", r.e("hmac"));
      // The last call omits the digit count and returns 287082, six digits, the tail of the
      // 8-digit 94287082 from the same inputs.
      assertEquals("94287082 07081804 89005924 287082", r.e("totp"));
      assertEquals("94287082 46119246 90693936", r.e("totp2"));
      // The right key gives the text back; a wrong key makes aesCBCDecrypt return no values, so
      // select('#') gives 0.
      assertEquals("secret text 0", r.e("aes"));
      // Iteration counts 1, 2 and 4096; each result is 28 base64 characters, 20 bytes, matching
      // the length argument.
      assertEquals("DGDID5YfDnHzqbUkr2ASBi/gN6Y= 6mwBTcctb4zNHtkqzh1B8NjeiVc= SwB5AbdlSJq+rUnZJvch0GWkKcE=", r.e("pbkdf2"));
      // Without a salt pbkdf2 returns a table holding a new salt and longPin; passing that salt
      // back reproduces longPin.
      assertEquals("true", r.e("again"));
      g server = (g)r.e("server");
      // Results come back as strings, so trust and validity read "true" and the version "3".
      assertEquals("true", server.e("trusted"));
      assertEquals("true", ((g)server.e("signature")).e("valid"));
      assertEquals("localhost", ((g)server.e("subject")).e("commonName"));
      assertEquals("M2Active Test CA", ((g)server.e("issuer")).e("commonName"));
      assertEquals("3", server.e("version"));
      // serialNumber is the serial in lowercase hex, as BigInteger.toString(16) produces it.
      assertEquals(((X509Certificate)this.keys.getCertificate("server")).getSerialNumber().toString(16), server.e("serialNumber"));
      g other = (g)r.e("other");
      // The other certificate, parsed with a different second argument, is neither trusted nor
      // validly signed.
      assertEquals("false", other.e("trusted"));
      assertEquals("false", ((g)other.e("signature")).e("valid"));
      // Unparsable input yields a table with an error field instead of raising.
      assertNotNull(r.e("garbage"));
      // hmacSha256 with only a key raises, so pcall returns false.
      assertEquals("false", r.e("count"));
   }

   @Test
   public void diffieHellmanAgreesWithTheOtherSide() throws Exception {
      // Needs the SC provider registered for the DH algorithm.
      KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "SC");
      generator.initialize(512);
      KeyPair other = generator.generateKeyPair();
      DHPublicKey otherPublic = (DHPublicKey)other.getPublic();
      // BigInteger.toByteArray gives two's complement bytes, which may begin with a zero byte.
      MethodInvoker.luaThread.setGlobal("p", Base64Utils.encode(otherPublic.getParams().getP().toByteArray(), false));
      MethodInvoker.luaThread.setGlobal("g", Base64Utils.encode(otherPublic.getParams().getG().toByteArray(), false));
      MethodInvoker.luaThread.setGlobal("y", Base64Utils.encode(otherPublic.getY().toByteArray(), false));
      // dhInit returns the script side's public value; dhSetOtherPublicKey returns the base64
      // SHA-256 of the agreed secret, as the assertion compares.
      g r = (g)run("return {ours = CustomCrypto:dhInit(p, g), secret = CustomCrypto:dhSetOtherPublicKey(y)}");
      KeyAgreement agreement = KeyAgreement.getInstance("DH", "SC");
      agreement.init(other.getPrivate());
      agreement.doPhase(java.security.KeyFactory.getInstance("DH", "SC").generatePublic(new DHPublicKeySpec(
         new BigInteger(1, Base64Utils.decode((String)r.e("ours"))), otherPublic.getParams().getP(), otherPublic.getParams().getG())), true);
      assertEquals(Base64Utils.encode(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), false), r.e("secret"));
   }

   @Test
   public void fetchesTheCertificateOfAnHttpsServer() throws Exception {
      KeyStore serverKeys = KeyStore.getInstance("PKCS12");
      // load(null, null) creates an empty store that then holds only the server's key entry.
      serverKeys.load(null, null);
      serverKeys.setEntry("server", this.keys.getEntry("server", new KeyStore.PasswordProtection("12345678".toCharArray())), new KeyStore.PasswordProtection("12345678".toCharArray()));
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(serverKeys, "12345678".toCharArray());
      SSLContext serverContext = SSLContext.getInstance("TLS");
      serverContext.init(keyManagers.getKeyManagers(), null, null);
      // Port 0 takes any free port, read back later through getAddress.
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
      server.createContext("/", exchange -> {
         // Only the root path answers 200; other paths get 404 with the same two-byte body.
         exchange.sendResponseHeaders("/".equals(exchange.getRequestURI().getPath()) ? 200 : 404, 2);
         exchange.getResponseBody().write("ok".getBytes());
         exchange.close();
      });
      server.start();

      KeyStore trust = KeyStore.getInstance("PKCS12");
      trust.load(null, null);
      // Trusts only element 1 of the server's chain, so the server certificate validates through
      // its issuer.
      trust.setCertificateEntry("ca", this.keys.getCertificateChain("server")[1]);
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(trust);
      SSLContext clientContext = SSLContext.getInstance("TLS");
      clientContext.init(null, trustManagers.getTrustManagers(), null);
      // The default socket factory is global to the process; the old one is kept and restored in
      // finally.
      SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
      HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
      // The background part of each fetch runs inline; results reach the callbacks once the main
      // looper is idled.
      ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
      try {
         MethodInvoker.luaThread.setGlobal("url", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
         run("got = {}\n"
            + "cb = {sslCertificateReceived = function(self, url, pem) got[#got + 1] = pem end,\n"
            + "      sslCertificateFailed = function(self, url, reason) got[#got + 1] = reason end}\n"
            + "CustomCrypto:fetchSSLCertificate(url, cb)\n"
            + "CustomCrypto:fetchSSLCertificate('https://unknown.invalid/', cb)\n"
            + "CustomCrypto:fetchSSLCertificate(url .. 'missing', cb)");
         shadowOf(Looper.getMainLooper()).idle();
         assertEquals(this.pem("server"), run("return got[1]"));
         // An unresolvable host reports the reason notconnected.
         assertEquals("notconnected", run("return got[2]"));
         // The 404 path still yields the certificate, so the status code does not decide the
         // outcome.
         assertEquals(this.pem("server"), run("return got[3]"));
      } finally {
         HttpsURLConnection.setDefaultSSLSocketFactory(before);
         server.stop(0);
      }
   }

   @Test
   public void base32RejectsIllegalCharacters() throws Exception {
      // Lower-case letters and a hyphen are accepted here.
      assertEquals("12345678901234567890", new String(Base32String.decode("gezdgnbvgy3tqojq-gezdgnbvgy3tqojq")));
      try {
         // The digit 1 is outside the Base32 alphabet, so decode must throw.
         Base32String.decode("GEZ1");
         throw new AssertionError("decoded an illegal character");
      } catch (Base32String.DecodingException expected) {
         // Only requires that a message, if present, is not empty.
         assertTrue(expected.getMessage() == null || !expected.getMessage().isEmpty());
      }
   }
}
