/*
 * Runs the script PushRegister API against a local PushServer started with the settings' push URL
 * and credentials, checking what each call stores on the server and which script callback it
 * reaches. The callbacks append to a log table, and await polls that table while advancing the
 * main looper, since HTTP replies and broadcasts are handled off the test thread and posted back.
 * Further tests check how HttpPostRequest gives up on digest authentication, how JsonConverter
 * reads JSON, and that a missing push URL setting is reported.
 */
package com.jallador.m2active.client.push;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.g;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.c2dm.C2DMessaging;
import com.jallador.m2active.client.core.DeviceInfo;
import com.jallador.m2active.client.core.Settings;
import com.jallador.m2active.client.custom.CustomClient;
import com.jallador.m2active.client.net.http.HttpPostRequest;
import com.jallador.m2active.client.net.http.JsonConverter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import m2push.PushServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
   private CustomClient client;
   private PushServer server;


   @Before
   public void start() {
      // Installs a package named com.google.android.gsf in the shadow package manager before the
      // activity starts, so the client finds it on the device.
      PackageInfo services = new PackageInfo();
      services.packageName = "com.google.android.gsf";
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
      this.client = Robolectric.buildActivity(CustomClient.class).setup().get();
      // Each PushRegister callback is replaced by one that notes a short line, so a test reads
      // outcomes and failure reasons from log in the order they arrive.
      run("log = {}\nfunction note(s) log[#log + 1] = s end\n"
         + "PushRegister.registerForTokenOk = function() note('token ok') end\n"
         + "PushRegister.registerForTokenFailed = function(reason) note(reason) end\n"
         + "PushRegister.registerPreferenceOk = function(key) note('pref ' .. key) end\n"
         + "PushRegister.unRegisterPreferenceOk = function(key) note('unpref ' .. key) end\n"
         + "PushRegister.unRegisterPreferenceFailed = function(key, reason) note(key .. ' ' .. reason) end\n"
         + "PushRegister.unRegisterTokenOk = function() note('untoken ok') end");
   }

   @After
   public void stop() {
      // The server is started only inside the tests, so it is null if a test fails before that.
      if(this.server != null) {
         this.server.stop();
      }
   }

   /** The log once it holds {@code count} lines, or after five seconds. */
   private static String await(int count) throws InterruptedException {
      // The length of log comes back as a Double; after 250 rounds of 20 ms the loop gives up and
      // returns whatever the log holds.
      for(int wait = 0; wait < 250 && ((Double)run("return #log")).intValue() < count; ++wait) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         Thread.sleep(20);
      }
      return String.valueOf(run("return table.concat(log, ',')"));
   }

   private static void receive(String payload) {
      // The broadcast is limited to the app's package and carries the message JSON as the payload
      // extra; idling the looper runs the receiver.
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushReceiver.RECEIVE).setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("payload", payload));
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void registersSetsPreferencesAndDeliversMessages() throws Exception {
      Settings settings = Settings.getInstance();
      this.server = new PushServer(settings.getPushUrl(), settings.getPushUsername(), settings.getPushPassword());
      // The server keeps this device's entries under /m2push/, the service name and the device id.
      String device = "/m2push/" + settings.getPushServiceName() + "/" + DeviceInfo.getInstance().getDeviceId();
      run("PushRegister.registerForToken()");
      assertEquals("token ok", await(1));
      // stored returns a type and a value; element 1 is the registration id, which must match the
      // one C2DMessaging holds.
      assertEquals(C2DMessaging.getRegistrationId(this.client), this.server.stored(device + "/gcmregistrationid")[1]);
      run("PushRegister.registerStringPreference('lang', 'en')\nPushRegister.registerIntegerPreference('age', 42)");
      // The two preference requests can finish in either order, so the replace puts them in one
      // order before comparing.
      assertEquals("token ok,pref lang,pref age", await(3).replace("pref age,pref lang", "pref lang,pref age"));
      assertArrayEquals(new String[]{"STRING", "en"}, this.server.stored(device + "/preference/lang"));
      assertArrayEquals(new String[]{"INTEGER", "42"}, this.server.stored(device + "/preference/age"));
      run("log = {}\nPushRegister.unRegisterPreference('lang')");
      assertEquals("unpref lang", await(1));
      assertNull(this.server.stored(device + "/preference/lang"));
      run("PushRegister.unRegisterPreference('none')");
      // Removing a preference the server does not have fails with HTTP status 404, passed to
      // unRegisterPreferenceFailed along with the key.
      assertEquals("unpref lang,none HTTP status 404", await(2));
      run("PushRegister.unRegisterToken()");
      assertEquals("unpref lang,none HTTP status 404,untoken ok", await(3));
      assertNull(this.server.stored(device + "/gcmregistrationid"));
      run("PushRegister.registerForToken()");
      assertEquals("unpref lang,none HTTP status 404,untoken ok,token ok", await(4));
      assertEquals(C2DMessaging.getRegistrationId(this.client), this.server.stored(device + "/gcmregistrationid")[1]);
      // A string preference without a value raises a script error.
      assertEquals(Boolean.FALSE, run("return pcall(PushRegister.registerStringPreference, 'k')"));

      run("log = {}");
      // Two messages arrive while no notificationHandler is set; the final log shows they are held
      // and delivered, in order, once the handler is assigned.
      receive("{\"alert\":\"hi\"}");
      receive("{\"alert\":\"there\"}");
      run("PushRegister.notificationHandler = function(message) note(message.alert) end");
      receive("{\"alert\":\"again\"}");
      assertEquals("hi,there,again", await(3));
   }

   @Test
   public void wrongPasswordIsGivenUpAfterThreeAttempts() throws Exception {
      Settings settings = Settings.getInstance();
      this.server = new PushServer(settings.getPushUrl(), settings.getPushUsername(), "another password");
      run("PushRegister.registerForToken()");
      // With the server expecting another password, registration fails with this reason instead of
      // token ok.
      assertEquals("Can't register with M2Push, digest authentication failed for host: 127.0.0.1", await(1));

      final List<Integer> attempts = new ArrayList<Integer>();
      HttpPostRequest request = new HttpPostRequest(settings.getPushUrl() + "/x/y/registrationid");
      // Records getAuthAttempts on each challenge and offers wrong credentials for attempts 0 to
      // 2, then null; the listener would add -1 if it were called.
      request.setCredentialsProvider((response, host, user) -> {
         attempts.add(response.getAuthAttempts());
         return response.getAuthAttempts() < 3 ? new String[]{"m2active", "wrong"} : null;
      });
      request.setListener((response, id) -> attempts.add(-1));
      request.execute();
      // Waits for four recorded attempts; the extra sleep and looper pass after the loop give a
      // late listener call time to show up.
      for(int wait = 0; wait < 250 && attempts.size() < 4; ++wait) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      // Exactly attempts 0 to 3 and no -1: once the provider returns null, the request ends
      // without calling the listener.
      assertEquals(List.of(0, 1, 2, 3), attempts);
   }

   @Test
   public void jsonBecomesScriptTablesAndSettingsAreChecked() throws Exception {
      // JSON numbers come back as Double, array elements sit at keys from 1, nested objects are
      // read the same way, and a JSON null reads as null.
      g table = (g)JsonConverter.fromJson(new JSONObject("{\"n\": 3, \"list\": [\"a\", {\"b\": true}], \"none\": null}"));
      assertEquals(Double.valueOf(3), table.e("n"));
      assertEquals("a", ((g)table.e("list")).e(Double.valueOf(1)));
      assertEquals(Boolean.TRUE, ((g)((g)table.e("list")).e(Double.valueOf(2))).e("b"));
      assertEquals(null, table.e("none"));

      // Reaches the private properties of the shared Settings instance, so the test can remove
      // m2push_url and put it back in finally.
      Field field = Settings.class.getDeclaredField("properties");
      field.setAccessible(true);
      Properties properties = (Properties)field.get(Settings.getInstance());
      String url = properties.getProperty("m2push_url");
      properties.remove("m2push_url");
      try {
         new PushClient().setStringPreference("k", "v");
         // AssertionError is an Error, not a RuntimeException, so if no exception is thrown this
         // escapes the catch and fails the test.
         throw new AssertionError("configured without a push URL");
      } catch (RuntimeException expected) {
         assertTrue(expected.getMessage().contains("m2push_url"));
      } finally {
         properties.setProperty("m2push_url", url);
      }
   }
}
