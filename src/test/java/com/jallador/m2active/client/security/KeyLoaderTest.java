/*
 * Checks that KeyLoader logs a failure and returns null when there is no m2active.key resource,
 * and returns the key from a file laid out as the test builds it.
 */
package com.jallador.m2active.client.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeyLoaderTest {
   @Test
   public void readsTheKeyWhereTheHeaderSays() throws Exception {
      assertNull(new KeyLoader().loadKey());
      assertEquals("KeyLoader: Failed to load m2active.key", ShadowLog.getLogsForTag("m2active").get(0).msg);

      byte[] key = new byte[32];
      Random random = new Random(7);
      random.nextBytes(key);
      byte[] file = new byte[2048];
      random.nextBytes(file);
      // Byte 13 holds the offset and byte 26 the key length; (byte)200 is -56 as a Java byte, so
      // the expected result needs it read as unsigned 200.
      file[13] = (byte)200;
      file[26] = (byte)key.length;
      for(int i = 0; i < key.length; ++i) {
         // Key byte i is stored XOR 0xAA at 1224 + i, that is 1024 bytes plus the offset.
         file[1024 + 200 + i] = (byte)(key[i] ^ 0xAA);
      }
      // The file is written beside robolectric.properties so it is on the test classpath, and
      // deleted in finally so the first check still finds no key on later runs.
      File resource = new File(KeyLoaderTest.class.getClassLoader().getResource("robolectric.properties").toURI()).getParentFile().toPath().resolve("m2active.key").toFile();
      try (OutputStream out = new FileOutputStream(resource)) {
         out.write(file);
      }
      try {
         assertArrayEquals(key, new KeyLoader().loadKey());
      } finally {
         resource.delete();
      }
   }
}
