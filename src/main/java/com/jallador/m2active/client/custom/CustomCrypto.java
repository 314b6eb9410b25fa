/*
 * Exposes cryptographic helpers to a script engine as native functions registered in the static
 * block: AES-CBC encryption and decryption, HMAC-SHA256, PBKDF2 key derivation, TOTP codes,
 * Diffie-Hellman key agreement, X.509 parsing with truststore checks, and fetching a server's TLS
 * certificate. Each function reads its arguments from the call context, usually decoding Base64
 * strings, calls a helper and hands back a Base64 string or a JS object. The Diffie-Hellman pair
 * is stateful: dhInit stores parameters and a key pair on the instance passed as first argument,
 * and dhSetOtherPublicKey must then be called on that same instance. Certificate fetching runs on
 * an AsyncTask and answers through callbacks on a script object.
 */
package com.jallador.m2active.client.custom;

import script.engine.runtime.api.CallContext;
import script.engine.runtime.api.JsObject;
import script.engine.runtime.api.JsObjectImpl;
import script.engine.runtime.api.NativeFunction;

import android.os.AsyncTask;

import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.util.Base64Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.CertException;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcContentVerifierProviderBuilder;
import org.spongycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Hex;

/**
 * The instance registered in the static block is what the DH functions receive as their first
 * argument, so its two fields carry key-agreement state from one script call to the next.
 */
public class CustomCrypto extends BridgeModule {

  private static final String         TAG          = CustomCrypto.class.getSimpleName();
  /**
   * Set by dhInit and read by dhSharedSecret; while it is null, dhSharedSecret fails inside its
   * try block and returns null.
   */
  private KeyPair                     keyPair;
  /**
   * Prime p and generator g from the latest dhInit, reused to rebuild the peer's public key from
   * its bare value.
   */
  private DHParameterSpec             dhParameters;

  static {
    // Registers the Spongy Castle provider ("SC") used for the DH operations.
    Security.addProvider(new BouncyCastleProvider());

    // The static block runs once, when the class is first initialized, so the provider is added
    // before any lookup that names "SC".
    registerClass(TAG, CustomCrypto.class);

    registerFunction("parseX509Certificate", new ParseX509CertificateFunction());
    registerFunction("fetchSSLCertificate", new FetchSSLCertificateFunction());
    registerFunction("hmacSha256", new HmacSha256Function());
    registerFunction("dhInit", new DHInitFunction());
    registerFunction("dhSetOtherPublicKey", new DHSetOtherPublicKeyFunction());
    registerFunction("totp", new TotpFunction());
    registerFunction("aesCBCEncrypt", new AesCBCEncryptFunction());
    registerFunction("aesCBCDecrypt", new AesCBCDecryptFunction());
    registerFunction("pbkdf2", new Pbkdf2Function());

    // DHInitFunction and DHSetOtherPublicKeyFunction cast argument 0 to CustomCrypto, so scripts
    // pass this instance back in.
    registerInstance(new CustomCrypto());
  }

  public CustomCrypto() {
  }
  
  /**
   * Pairs the ciphertext with its random IV, because decryption needs both and the IV is not
   * derivable from the key.
   */
  public static class AESEncryptResult {

    private byte[] crypted;
    private byte[] iv;

    public AESEncryptResult(byte[] crypted, byte[] iv) {
      setCrypted(crypted);
      setIv(iv);
    }

    public void setCrypted(byte[] crypted) {
      this.crypted = crypted;
    }

    public byte[] getCrypted() {
      return crypted;
    }

    public void setIv(byte[] iv) {
      this.iv = iv;
    }

    public byte[] getIv() {
      return iv;
    }
  }

  /**
   * Each call draws a fresh 16-byte IV from SecureRandom, so encrypting the same data twice gives
   * different output. PKCS5 padding rounds the length up to the next multiple of 16, and a full
   * block is added when the input is already aligned: 20 bytes give 32, 16 bytes give 32. A key
   * that is not a valid AES length makes init throw; the exception is printed and null is
   * returned.
   */
  public static AESEncryptResult encryptAesCbc(byte[] rawData, byte[] rawKey) {

    SecureRandom secureRandom = new SecureRandom();
    SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
    IvParameterSpec ivSpec = new IvParameterSpec(secureRandom.generateSeed(16));

    // Stays null if any cipher step throws.
    AESEncryptResult result = null;

    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

      byte[] crypted = cipher.doFinal(rawData);

      result = new AESEncryptResult(crypted, ivSpec.getIV());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Hashes the given bytes and returns the 32-byte SHA-256 digest; a missing algorithm is rethrown
   * unchecked instead of returning null.
   */
  private static byte[] sha256(byte[] digest) {
    byte[] result = null;

    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      result = messageDigest.digest(digest);
    } catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException("NoSuchAlgorithmException while computing sha256: " + nsae.getMessage(), nsae);
    }

    return result;
  }

  /**
   * A wrong key length, an IV that is not 16 bytes, or bad padding from a wrong key all end in the
   * catch block, which logs nothing, so callers only see null.
   */
  public static byte[] decryptAesCbc(byte[] encrypted, byte[] rawKey, byte[] iv) {
    SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
    IvParameterSpec ivSpec = new IvParameterSpec(iv);

    byte[] result = null;
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

      result = cipher.doFinal(encrypted);
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Integer division counts whole steps: timestamp 59 with step 30 gives steps 1, and timestamp 60
   * gives 2. The digit count defaults to 6 and may later be replaced by the key's leading byte.
   */
  private static String totp(long timestamp, String algorithm, int step, String key, Integer digitsInput) {
    // Number of time steps since the epoch.
    long steps = timestamp / (long) step;
    int digits = digitsInput != null ? digitsInput : 6;

    try {
      // The key is upper-cased before Base32 decoding, so lower-case key text decodes the same; a
      // decoding failure lands in the DecodingException catch and yields null.
      byte[] decodedKey = Base32String.decode(key.toUpperCase());

      // Get the HMAC algorithm name.
      String hmacAlgorithmName;
      // Only the exact strings "SHA1", "SHA256" and "SHA512" are accepted; the match is
      // case-sensitive and anything else returns null at once.
      if (algorithm.equals("SHA1")) {
        hmacAlgorithmName = "HMacSHA1";
      } else if (algorithm.equals("SHA256")) {
        hmacAlgorithmName = "HMacSHA256";
      } else if (algorithm.equals("SHA512")) {
        hmacAlgorithmName = "HMacSHA512";
      } else {
        System.out.println("Invalid algorithm: " + algorithm);
        return null;
      }

      // Instantiate the HMAC algorithm.
      Mac hmac = Mac.getInstance(hmacAlgorithmName);

      // Get the HMAC key length. For a SHA1 HMAC, the key length would be
      // 20.
      int hmacKeyLength = hmac.getMacLength();

      // A 25 byte SHA1 key is cut to 21 bytes and a SHA256 key to 33 bytes.
      // Such keys carry a leading byte with the digit count and the trailer
      // offset, which is removed before use.
      boolean hasExtraByte = false;
      // For SHA1, hmacKeyLength is 20; only a 25-byte key is cut to 21 bytes and marked as
      // carrying the leading byte, while 20- and 21-byte keys are used exactly as decoded.
      if (algorithm.equals("SHA1")) if (decodedKey.length == hmacKeyLength + 5) {
        decodedKey = Arrays.copyOfRange(decodedKey, 0, hmacKeyLength + 1);
        hasExtraByte = true;
      }
      if (algorithm.equals("SHA256")) {
        // Every SHA256 key is cut to its first 33 bytes and is always treated as carrying the
        // leading byte.
        decodedKey = Arrays.copyOfRange(decodedKey, 0, hmacKeyLength + 1);
        hasExtraByte = true;
      } else if (algorithm.equals("SHA512")) {
        // A SHA512 key is never cut, but is always treated as carrying the leading byte, so it
        // must decode to 64 or 65 bytes to pass the length check below, and its first byte is
        // stripped.
        hasExtraByte = true;
      }

      // The key byte array for SecretKeySpec must be equal to the HMAC key
      // length.
      if (decodedKey.length != hmacKeyLength && decodedKey.length != hmacKeyLength + 1) {
        System.out.println("Invalid key length, expected " + hmacKeyLength + ", got " + decodedKey.length);
        return null;
      }

      // The trailer offset stays 0 when the key has no leading byte, which selects the low nibble
      // of the last MAC byte below.
      int tr = 0;
      if (hasExtraByte) {
        tr = decodedKey[0];
        // The top three bits of the leading byte hold the digit count minus 3 and the low five
        // bits hold the trailer. Example: byte 0x83 is -125 as a Java byte; -125 >> 5 is -4, and
        // -4 & 0x07 is 4, so digits is 7; -125 & 0x1F is 3, so tr is 3. When the three bits are
        // zero, the count would be 3 and is replaced by 6.
        digits = (tr >> 5 & 0x07) + 3;
        tr = tr & 0x1F;
        if (digits == 3) digits = 6;
        // Dropping the leading byte leaves the HMAC key one byte shorter than the length that was
        // checked.
        decodedKey = Arrays.copyOfRange(decodedKey, 1, decodedKey.length);
      }

      SecretKeySpec signingKey = new SecretKeySpec(decodedKey, hmacAlgorithmName);
      hmac.init(signingKey);

      // Convert the Steps to Big Endian byte array. This is the challenge.
      ByteBuffer buffer = ByteBuffer.allocate(8);
      // The step counter becomes the 8-byte big-endian challenge: steps 1 gives seven zero bytes
      // followed by 0x01.
      buffer.putLong(steps);
      byte[] bst = buffer.array();

      byte[] hash = hmac.doFinal(bst);

      // The offset nibble is taken from the MAC, moved back by the trailer
      // value.
      int start = hash[hmacKeyLength - 1 - (tr / 2)];
      // The trailer counts nibbles back from the end of the MAC, two per byte: an even tr takes
      // the low nibble of the selected byte and an odd tr the high one. With tr 0 this is the low
      // nibble of the last byte; with tr 3 it is the high nibble of byte hmacKeyLength - 2. The
      // offset is always 0 to 15, so four bytes from it fit in a 20-byte MAC.
      if (tr % 2 == 0) {
        start = start & 0x0f;
      } else {
        start = (start >> 4) & 0x0f;
      }

      // Take four bytes of the MAC from the offset.
      byte[] temp = Arrays.copyOfRange(hash, start, start + 4);

      // Mask the MSB bit

      ByteBuffer bb = ByteBuffer.wrap(temp);
      // Clearing the sign bit makes the four bytes a non-negative 31-bit number.
      int v = bb.getInt() & 0x7fffffff;
      // The value is reduced modulo 10 to the digit count through a double: 1234567890 with 6
      // digits gives 567890. The format string built on the next line zero-pads, so 42 with 6
      // digits becomes "000042".
      v = (int) ((double) v % Math.pow(10, digits));

      // Add leading zeros if necessary.
      return String.format(String.format("%%0%dd", digits), v);
    } catch (NoSuchAlgorithmException nsae) {
      System.err.println("Invalid algorithm specified: " + algorithm);
    } catch (InvalidKeyException ike) {
      System.err.println("Invalid key specified");
    } catch (Base32String.DecodingException de) {
      System.err.println("Cannot base32 decode key");
    }

    // Every failure path ends here or at an earlier return, with null, which TotpFunction passes
    // to the script unchanged.
    return null;
  }

  /**
   * Rebuilds the peer's public key from its value and the stored p and g, runs one DH phase with
   * the stored private key, and returns Base64 of the SHA-256 of the raw secret. The result always
   * encodes 32 bytes whatever the size of p. Any exception, including calling this before dhInit,
   * is printed and gives null.
   */
  private String dhSharedSecret(String otherPublicKeyBase64) {
    String result = null;
    byte[] otherPublicKeyBytes;
    BigInteger bi;
    PublicKey dhPublicKey;

    try {

      otherPublicKeyBytes = Base64Utils.decode(otherPublicKeyBase64);

      // Signum 1 reads the bytes as unsigned, so a peer value whose first byte has its top bit set
      // does not turn negative.
      bi = new BigInteger(1, otherPublicKeyBytes);

      KeyFactory keyFactory = KeyFactory.getInstance("DH", "SC");
      dhPublicKey = keyFactory.generatePublic(new DHPublicKeySpec(bi, dhParameters.getP(), dhParameters.getG()));

      KeyAgreement ka = KeyAgreement.getInstance("DH", "SC");
      ka.init(keyPair.getPrivate());
      ka.doPhase(dhPublicKey, true);

      byte[] sharedSecret = ka.generateSecret();

      result = Base64Utils.encode(sha256(sharedSecret), false);
    } catch (Exception e) {
      System.out.println("DH problem: " + e);
    }

    return result;
  }

  /**
   * p and g arrive as Base64 of unsigned big-endian numbers. Each call generates a new key pair
   * and overwrites both fields, so the shared secret must be computed on the same instance after
   * the latest dhInit. Decoding happens before the try block, so a Base64 error from p or g is not
   * caught here. Returns Base64 of the public value Y, or null if generation fails.
   */
  private String dhInit(String p, String g) {
    String result = null;

    byte[] pByte = Base64Utils.decode(p);
    byte[] gByte = Base64Utils.decode(g);

    BigInteger pBi = new BigInteger(1, pByte);
    BigInteger gBi = new BigInteger(1, gByte);
    try {
      dhParameters = new DHParameterSpec(pBi, gBi);

      KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH", "SC");
      keyGen.initialize(dhParameters, new SecureRandom());
      keyPair = keyGen.generateKeyPair();

      if (keyPair.getPublic() instanceof DHPublicKey) {

        // toByteArray gives two's complement and adds a leading zero byte when Y's top bit is set;
        // a peer that decodes unsigned, as dhSharedSecret does, reads the same value either way.
        byte[] publicKey = ((DHPublicKey) keyPair.getPublic()).getY().toByteArray();

        result = Base64Utils.encode(publicKey, false);


      } else {
        System.out.println("Not a DH key");
      }
    } catch (Exception e) {
      System.out.println("DH problem:" + e);

    }

    return result;
  }

  /**
   * Unlike the AES and TOTP helpers, every failure here is rethrown as a RuntimeException rather
   * than returned as null. The output is always 32 bytes. An empty key makes SecretKeySpec throw
   * IllegalArgumentException, which is not caught.
   */
  private static byte[] hmacSha256(byte[] key, byte[] data) {
    byte[] hmacBytes = null;

    Mac mac;
    try {
      mac = Mac.getInstance("HMacSHA256");
      mac.init(new SecretKeySpec(key, "HMacSHA256"));
      hmacBytes = mac.doFinal(data);
    } catch (InvalidKeyException ike) {
      throw new RuntimeException("InvalidKeyException while computing hmacSha256: " + ike.getMessage(), ike);
    } catch (NoSuchAlgorithmException nsa) {
      throw new RuntimeException("NoSuchAlgorithmException while computing hmacSha256: " + nsa.getMessage(), nsa);
    } catch (IllegalStateException ise) {
      throw new RuntimeException("IllegalStateException while computing hmacSha256: " + ise.getMessage(), ise);
    }

    return hmacBytes;
  }

  /**
   * Returns the same simple class name that the static block passed to registerClass.
   */
  @Override
  protected String getTypeName() {
    return TAG;
  }

  // ### Native Functions ###

  private static class Pbkdf2Function implements NativeFunction {
    /**
     * Arguments are the PIN, key length in bytes, iteration count and an optional Base64 salt;
     * numbers arrive as doubles and are truncated to int. A key length of 32 requests 256 bits.
     * Returns 1 with a result set, or 0 with no result when derivation throws or the key is not a
     * PBEKey.
     */
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount < 3) {
        throw new RuntimeException("Incorrect number of arguments (expected: 3, actual: " + providedArgCount + ").");
      }

      String longPin = (String) callContext.getArgument(0);
      double keyLength = (double) callContext.getArgument(1);
      double iterations = (double) callContext.getArgument(2);
      byte[] saltBytes;

      // Only exactly four arguments use the supplied salt; with three, or with more than four, a
      // random 16-byte salt is generated and returned so the caller can keep it for later
      // derivations.
      if (providedArgCount == 4) {
        saltBytes = Base64Utils.decode((String) callContext.getArgument(3));
      } else {
        SecureRandom secureRandom = new SecureRandom();
        saltBytes = secureRandom.generateSeed(16);
      }

      int retVal = 0;
      try {
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The key length argument is given in bytes.
        SecretKey secretKey =
            skf.generateSecret(new PBEKeySpec(longPin.toCharArray(), saltBytes, (int) iterations, (int) keyLength * 8));
        if (secretKey instanceof PBEKey) {
          if (providedArgCount == 4) {
            callContext.setResult(Base64Utils.encode(secretKey.getEncoded(), false));
          } else {
            // Without a supplied salt the caller gets both the derived key and the new salt, since
            // the key cannot be derived again without that salt.
            JsObject result = new JsObjectImpl();
            result.put("longPin", Base64Utils.encode(secretKey.getEncoded(), false));
            result.put("salt", Base64Utils.encode(saltBytes, false));
            callContext.setResult(result);
          }
          retVal = 1;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return retVal;
    }

  }

  /**
   * Arguments are the Base64 ciphertext, key and IV, matching the "crypted" and "iv" fields that
   * aesCBCEncrypt returns. The plaintext is decoded as UTF-8. When decryption fails, no result is
   * set and 0 is returned.
   */
  private static class AesCBCDecryptFunction implements NativeFunction {
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount < 3) {
        throw new RuntimeException("Incorrect number of arguments (expected: 3, actual: " + providedArgCount + ").");
      }

      int retVal = 0;

      String in = (String) callContext.getArgument(0);
      String key = (String) callContext.getArgument(1);
      String iv = (String) callContext.getArgument(2);

      byte[] inBytes = Base64Utils.decode(in);
      byte[] keyBytes = Base64Utils.decode(key);
      byte[] ivBytes = Base64Utils.decode(iv);

      byte[] result = CustomCrypto.decryptAesCbc(inBytes, keyBytes, ivBytes);

      if (result != null) {
        retVal = 1;
        callContext.setResult(new String(result, Charset.forName("UTF8")));
      }

      return retVal;
    }

  }

  /**
   * Encodes the plaintext as UTF-8 and the key from Base64, then returns an object holding the
   * Base64 ciphertext and IV. Returns 0 with no result when encryption fails.
   */
  private static class AesCBCEncryptFunction implements NativeFunction {
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount < 2) {
        throw new RuntimeException("Incorrect number of arguments (expected: 2, actual: " + providedArgCount + ").");
      }

      String in = (String) callContext.getArgument(0);
      String key = (String) callContext.getArgument(1);

      byte[] inBytes = in.getBytes(Charset.forName("UTF8"));
      byte[] keyBytes = Base64Utils.decode(key);

      AESEncryptResult encryptResult = CustomCrypto.encryptAesCbc(inBytes, keyBytes);
      if (encryptResult == null) {
        return 0;
      }

      JsObject result = new JsObjectImpl();
      result.put("crypted", Base64Utils.encode(encryptResult.getCrypted(), false));
      result.put("iv", Base64Utils.encode(encryptResult.getIv(), false));

      callContext.setResult(result);

      return 1;
    }

  }

  /**
   * Arguments are timestamp, algorithm name, step, Base32 key and, only when exactly five are
   * given, a digit count. Returns 1 even when totp produced null, so scripts must check the result
   * itself. A leading byte in the key overrides the digit count passed here.
   */
  private static class TotpFunction implements NativeFunction {
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount < 4) {
        throw new RuntimeException("Incorrect number of arguments (expected: 1, actual: " + providedArgCount + ").");
      }

      double timestampDouble = (double) callContext.getArgument(0);
      // The cast drops any fraction: 1234.9 becomes 1234.
      long timestamp = (long) timestampDouble;
      String algorithm = (String) callContext.getArgument(1);
      int step = (int) ((double) callContext.getArgument(2));
      String key = (String) callContext.getArgument(3);
      Integer digits = providedArgCount == 5 ? (int) ((double) callContext.getArgument(4)) : null;

      String result = CustomCrypto.totp(timestamp, algorithm, step, key, digits);

      callContext.setResult(result);

      return 1;
    }
  }

  /**
   * Argument 0 is the CustomCrypto instance that ran dhInit and argument 1 the peer's Base64
   * public value; the result is the Base64 hashed secret, or null on failure, and 1 is always
   * returned.
   */
  private static class DHSetOtherPublicKeyFunction implements NativeFunction {
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount != 2) {
        throw new RuntimeException("Incorrect number of arguments (expected: 1, actual: " + providedArgCount + ").");
      }

      CustomCrypto customCrypto = (CustomCrypto) callContext.getArgument(0);
      String secret = customCrypto.dhSharedSecret((String) callContext.getArgument(1));

      callContext.setResult(secret);

      return 1;
    }
  }

  /**
   * Argument 0 is the instance that will hold the key pair, and arguments 1 and 2 are Base64 p and
   * g; the result is this side's Base64 public value, or null.
   */
  private static class DHInitFunction implements NativeFunction {
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount != 3) {
        throw new RuntimeException("Incorrect number of arguments (expected: 2, actual: " + providedArgCount + ").");
      }

      CustomCrypto customCrypto = (CustomCrypto) callContext.getArgument(0);
      String publicKey = customCrypto.dhInit((String) callContext.getArgument(1), (String) callContext.getArgument(2));

      callContext.setResult(publicKey);

      return 1;
    }
  }

  /**
   * The key is Base64 and the data is a plain string whose bytes come from the platform default
   * charset; the result is Base64 of the 32-byte MAC, and the return value is whatever setResult
   * returns.
   */
  private static class HmacSha256Function implements NativeFunction {
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount != 2) {
        throw new RuntimeException("Incorrect number of arguments (expected: 2, actual: " + providedArgCount + ").");
      }

      String key = (String) callContext.getArgument(0);
      String data = (String) callContext.getArgument(1);

      return callContext.setResult(Base64Utils.encode(hmacSha256(Base64Utils.decode(key), data.getBytes()), false));
    }
  }

  /**
   * Parses one certificate into a JS object of strings and, when a truststore name is given,
   * checks it against the bundled store for that name.
   */
  private static class ParseX509CertificateFunction implements NativeFunction {
    /**
     * The two caught exceptions can only come from parsing and from building the holder, both
     * before any field is put, so an object with "error" carries no other fields. Unchecked
     * exceptions from the later steps are not caught.
     */
    private JsObject parseCertificate(String certificateBase64, String trustStore) {
      JsObject parsedCertificate = new JsObjectImpl();

      try {
        X509Certificate certificate =
            (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(toInputStream(certificateBase64));

        JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(certificate);

        // All values are strings: the version in decimal, the serial number in lower-case hex,
        // booleans via Boolean.toString.
        parsedCertificate.put("version", Integer.toString(certHolder.getVersionNumber()));
        parsedCertificate.put("serialNumber", certHolder.getSerialNumber().toString(16));
        parsedCertificate.put("subject", subjectInfo(certHolder.getSubject()));
        parsedCertificate.put("issuer", subjectInfo(certHolder.getIssuer()));
        parsedCertificate.put("validity", validityInfo(certHolder));
        parsedCertificate.put("publicKey", encodePublicKey(certHolder.getSubjectPublicKeyInfo()));
        parsedCertificate.put("signature", signatureInfo(certificate, certHolder, trustStore));
        parsedCertificate.put("trusted", Boolean.toString(isChainTrusted(certificate, trustStore)));
      } catch (CertificateEncodingException cee) {
        parsedCertificate.put("error", "CertificateEncodingException while parsing certificate: " + cee.getMessage());
      } catch (CertificateException ce) {
        parsedCertificate.put("error", "CertificateException while parsing certificate: " + ce.getMessage());
      }

      return parsedCertificate;
    }

    /**
     * The algorithm name comes from the JCA certificate and the signature bytes are hex-encoded;
     * "valid" is false whenever no truststore was named.
     */
    private JsObject signatureInfo(X509Certificate certificate, JcaX509CertificateHolder certHolder, String trustStore) {
      JsObject object = new JsObjectImpl();
      object.put("algorithm", certificate.getSigAlgName());
      object.put("signature", new String(Hex.encode(certHolder.getSignature())));
      object.put("valid", Boolean.toString(isSignatureValid(certHolder, trustStore)));

      return object;
    }

    /**
     * Each attribute maps to its first value, or to an empty string when the name lacks it.
     */
    private JsObject subjectInfo(X500Name subject) {
      JsObject object = new JsObjectImpl();

      object.put("countryCode", getRdnValue(subject, BCStyle.C));
      object.put("province", getRdnValue(subject, BCStyle.ST));
      object.put("organization", getRdnValue(subject, BCStyle.O));
      object.put("organizationalUnit", getRdnValue(subject, BCStyle.OU));
      object.put("commonName", getRdnValue(subject, BCStyle.CN));

      return object;
    }

    private JsObject validityInfo(JcaX509CertificateHolder certHolder) {
      JsObject object = new JsObjectImpl();

      // Times are formatted to the minute in the device's default time zone; "valid" checks the
      // current time against the validity window.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      object.put("notBefore", sdf.format(certHolder.getNotBefore()));
      object.put("notAfter", sdf.format(certHolder.getNotAfter()));
      object.put("valid", Boolean.toString(certHolder.isValidOn(new Date())));

      return object;
    }

    private InputStream toInputStream(String text) {
      return new ByteArrayInputStream(text.getBytes());
    }

    /**
     * Only the first RDN of the type, and only its first attribute, is read: a subject with two OU
     * entries reports the first.
     */
    private String getRdnValue(X500Name x500name, ASN1ObjectIdentifier objectId) {
      String value = "";
      RDN[] rdns = x500name.getRDNs(objectId);
      if (rdns != null && rdns.length > 0) {
        RDN rdn = rdns[0];
        if (rdn != null && rdn.getFirst() != null) {
          value = IETFUtils.valueToString(rdn.getFirst().getValue());
        }
      }

      return value;
    }

    /**
     * Returns Base64 of the DER-encoded SubjectPublicKeyInfo, algorithm identifier included; an
     * encoding failure is rethrown unchecked.
     */
    private String encodePublicKey(SubjectPublicKeyInfo subjectPublicKeyInfo) {
      try {
        return Base64Utils.encode(subjectPublicKeyInfo.getEncoded("DER"), false);
      } catch (IOException ioe) {
        throw new RuntimeException("Error while converting private key to PKCS1 format (base64 encoded): " + ioe.getMessage(),
            ioe);
      }
    }

    /**
     * Checks the certificate alone as a one-element chain, with auth type "RSA", against the trust
     * managers built from the named store. The result becomes true once an X509 trust manager
     * accepts it; a rejection throws CertificateException, which ends the loop and keeps the value
     * reached so far. With no truststore the answer is false.
     */
    private boolean isChainTrusted(X509Certificate certificate, String trustStore) {
      boolean result = false;

      if (trustStore != null) {
        // Load the truststore.
        try {
          String algorithm = TrustManagerFactory.getDefaultAlgorithm();
          TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
          KeyStore ks = loadTrustStore(trustStore);
          tmf.init(ks);

          for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
              X509TrustManager x509TrustManager = (X509TrustManager) trustManager;

              X509Certificate certChain[] = { certificate };

              x509TrustManager.checkServerTrusted(certChain, "RSA");
              result = true;
            }
          }
        } catch (NoSuchAlgorithmException nsae) {

        } catch (KeyStoreException kse) {

        } catch (CertificateException ce) {

        }
      }

      return result;
    }

    /**
     * Tries the public key of every certificate in the named store as an RSA verifier and stops at
     * the first that validates the signature, so only direct issuance by a store certificate
     * counts. Any caught exception ends the search with the value reached so far, and no
     * truststore means false.
     */
    private boolean isSignatureValid(JcaX509CertificateHolder certHolder, String trustStore) {
      boolean result = false;
      if (trustStore != null) {
        try {
          BcContentVerifierProviderBuilder verifierProviderBuilder =
              new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder());

          KeyStore ks = loadTrustStore(trustStore);
          // iterates over trusted CAs
          for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
            String alias = (String) aliases.nextElement();

            Certificate trustedCert = ks.getCertificate(alias);

            // Checks whether the certificate was signed with the key of the
            // trusted certificate.
            boolean signatureValid = certHolder.isSignatureValid(
                verifierProviderBuilder.build(new JcaX509CertificateHolder((X509Certificate) trustedCert)));

            if (signatureValid) {
              result = true;
              break;
            }
          }
        } catch (CertificateEncodingException cee) {
        } catch (KeyStoreException kse) {
        } catch (OperatorCreationException oce) {
        } catch (CertException ce) {
        }
      }

      return result;
    }

    /**
     * Loads the bundled resource that the name maps to, as the platform's default keystore type
     * with a fixed password. Every failure is rethrown unchecked, so a store that cannot be loaded
     * aborts the native call instead of yielding false.
     */
    private KeyStore loadTrustStore(String trustStore) {
      KeyStore keyStore = null;
      try {
        String trustStoreFile = getTrustStoreFileName(trustStore);
        InputStream inputStream = getClass().getResourceAsStream(trustStoreFile);
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(inputStream, "12345678".toCharArray());

      } catch (KeyStoreException kse) {
        throw new RuntimeException("KeyStoreException while loading truststore: " + kse.getMessage(), kse);
      } catch (NoSuchAlgorithmException nsae) {
        throw new RuntimeException("NoSuchAlgorithmException while loading truststore: " + nsae.getMessage(), nsae);
      } catch (CertificateException ce) {
        throw new RuntimeException("CertificateException while loading truststore: " + ce.getMessage(), ce);
      } catch (IOException ioe) {
        throw new RuntimeException("IOException while loading truststore: " + ioe.getMessage(), ioe);
      }

      return keyStore;
    }

    /**
     * Maps the three known names "lsm", "ssl" and "ssl_pp" to resource files; any other name gives
     * an empty string.
     */
    private String getTrustStoreFileName(String trustStore) {
      String fileName = "";
      if ("lsm".equals(trustStore)) {
        fileName = "lsm_truststore.bks";
      } else if ("ssl".equals(trustStore)) {
        fileName = "ssl_truststore.bks";
      } else if ("ssl_pp".equals(trustStore)) {
        fileName = "ssl_truststore_pp.bks";
      }

      return fileName;
    }

    /**
     * Argument 0 is the certificate text; a truststore name is read only when exactly two
     * arguments are given, otherwise the trust and signature flags come back false.
     */
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount < 1) {
        throw new RuntimeException("Incorrect number of arguments (expected: 2, actual: " + providedArgCount + ").");
      }

      String certificate = (String) callContext.getArgument(0);
      String trustStore = null;
      if (providedArgCount == 2) {
        trustStore = (String) callContext.getArgument(1);
      }
      JsObject parsedCertificate = parseCertificate(certificate, trustStore);

      return callContext.setResult(parsedCertificate);
    }
  }

  /**
   * Carries the URL and the script callback into the background task.
   */
  private static class FetchURLConnectionParam {
    public String   url;
    public JsObject callback;
  }
  
  /**
   * For an https URL, at most one of the two fields is set; when the URL is not https or the chain
   * is empty, both stay null and the failure callback gets a null reason.
   */
  private static class FetchURLConnectionResult {
    public String certificate;
    public String error;
  }

  /**
   * doInBackground runs fetchCertificate off the main thread, and onPostExecute then hands its
   * result to notifyResult on the main thread; AsyncTask orders the two, so the param field set in
   * the first is visible in the second.
   */
  private static class FetchURLConnectionTask extends AsyncTask {

    FetchURLConnectionParam param;

    @Override
    protected void onPreExecute() {
    }

    protected FetchURLConnectionResult fetchCertificate(FetchURLConnectionParam... params) {
      // Kept in a field because notifyResult later needs the URL and the callback.
      param = params[0];

      FetchURLConnectionResult result = new FetchURLConnectionResult();

      if (param.url.startsWith("https://")) {

        try {
          URL url = new URL(param.url);

          HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
          urlConnection.setDoInput(true);
          // The 10-second limit covers connecting only; no read timeout is set.
          urlConnection.setConnectTimeout(10000);
          // Connecting performs the TLS handshake, whatever status the server then answers.
          // getServerCertificates throws if the connection is not yet made.
          urlConnection.connect();

          Certificate[] certificateChain = urlConnection.getServerCertificates();
          if (certificateChain.length > 0) {
            // The first entry of the chain is the server's own certificate; the intermediates are
            // ignored.
            X509Certificate certificate = (X509Certificate) certificateChain[0];

            byte[] encodedCertificate = certificate.getEncoded();
            // The DER bytes are Base64-encoded and wrapped in PEM armor lines joined with CRLF.
            String certPem = "-----BEGIN CERTIFICATE-----\r\n";
            certPem += Base64Utils.encode(encodedCertificate, true);
            certPem += "\r\n-----END CERTIFICATE-----";
            result.certificate = certPem;
          }

          urlConnection.disconnect();
        } catch (UnknownHostException e) {
          // Error codes are "notconnected" for an unresolvable host, "timeout" for a socket
          // timeout and "other" for anything else.
          result.error = "notconnected";
          System.err.println(e);
        } catch (SocketTimeoutException e) {
          result.error = "timeout";
          System.err.println(e);
        } catch (Exception e) {
          result.error = "other";
          System.err.println("********** doInBackground:" + e);
        }
      }

      return result;
    }

    /**
     * Calls "sslCertificateReceived" with the URL and PEM text when a certificate was read,
     * otherwise "sslCertificateFailed" with the URL and error code.
     */
    protected void notifyResult(FetchURLConnectionResult result) {
      if (result.certificate != null) {
        Object[] parameters = { param.url, result.certificate };
        invokeCallback(param.callback, "sslCertificateReceived", parameters);
      } else {
        Object[] parameters = { param.url, result.error };
        invokeCallback(param.callback, "sslCertificateFailed", parameters);
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchCertificate((FetchURLConnectionParam[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      notifyResult((FetchURLConnectionResult) result);
    }
  }

  /**
   * Arguments are the instance (ignored), the URL and a callback object. The call returns 0 at
   * once with no result; the answer arrives later through one of the two callbacks.
   */
  private static class FetchSSLCertificateFunction implements NativeFunction {
    @Override
    public int call(CallContext callContext, int providedArgCount) {
      if (providedArgCount != 3) {
        throw new RuntimeException("Incorrect number of arguments (expected: 3, actual: " + providedArgCount + ").");
      }

      // The first argument is the instance, not needed
      String url = (String) callContext.getArgument(1);
      JsObject callback = (JsObject) callContext.getArgument(2);

      FetchURLConnectionParam param = new FetchURLConnectionParam();
      param.url = url;
      param.callback = callback;

      // Each call creates a new task, since an AsyncTask can run only once.
      new FetchURLConnectionTask().execute(new FetchURLConnectionParam[] { param });

      return 0;
    }
  }

}
