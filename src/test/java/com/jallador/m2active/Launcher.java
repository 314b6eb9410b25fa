/*
 * Runs the client as one long Robolectric test: it creates a PushServer from the push URL and
 * credentials in Settings, registers a package named com.google.android.gsf, sets up CustomClient
 * and then pumps the main looper until the time runs out. The server is stopped in the finally
 * block even when activity setup throws.
 */
package com.jallador.m2active;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jallador.m2active.client.core.Settings;
import com.jallador.m2active.client.custom.CustomClient;

import java.io.IOException;
import java.time.Duration;

import m2push.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * README's start command: the host's part. Starts the push server stand-in that the settings
 * point at, builds CustomClient on a device with Google's services, lets the main looper run for
 * a few seconds (-Dseconds=N) and prints the log to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
   @Test
   public void start() throws InterruptedException, IOException {
      // Set before anything logs, so the activity's startup messages reach stdout too.
      ShadowLog.stream = System.out;
      Settings settings = Settings.getInstance();
      PushServer server = new PushServer(settings.getPushUrl(), settings.getPushUsername(), settings.getPushPassword());
      PackageInfo services = new PackageInfo();
      services.packageName = "com.google.android.gsf";
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
      try {
         Robolectric.buildActivity(CustomClient.class).setup();
         // Long.getLong falls back to 3 when the seconds property is absent or unparsable, giving
         // a 3000 ms run.
         long end = System.currentTimeMillis() + Long.getLong("seconds", 3) * 1000;
         while(System.currentTimeMillis() < end) {
            // Idling the shadow looper runs the posted work due in the next 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
         }
      } finally {
         server.stop();
      }
   }
}
