package com.jallador.m2active;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallador.m2active.client.custom.CustomClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * README's start command: the host's part. Builds CustomClient, lets the main looper run for a
 * few seconds (-Dseconds=N) and prints the log to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
   @Test
   public void start() throws InterruptedException {
      ShadowLog.stream = System.out;
      Robolectric.buildActivity(CustomClient.class).setup();
      long end = System.currentTimeMillis() + Long.getLong("seconds", 3) * 1000;
      while(System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
   }
}
