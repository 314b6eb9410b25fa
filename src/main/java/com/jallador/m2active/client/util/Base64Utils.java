/*
 * Wraps java.util.Base64: MIME decoding, and encoding either on one line or in 64-character CRLF
 * lines.
 */
package com.jallador.m2active.client.util;

import java.util.Base64;

/**
 * Base64 text of bytes.
 */
public class Base64Utils {
   /** Line breaks and other characters outside the alphabet are skipped. */
   public static byte[] decode(String text) {
      return Base64.getMimeDecoder().decode(text);
   }

   /** {@code lines} breaks the text into lines of 64 characters with CRLF, as PEM has it. */
   public static String encode(byte[] data, boolean lines) {
      // No separator follows the last line: 49 bytes give 64 characters, CRLF, then 4.
      return (lines ? Base64.getMimeEncoder(64, new byte[]{'\r', '\n'}) : Base64.getEncoder()).encodeToString(data);
   }
}
