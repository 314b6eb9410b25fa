/*
 * Runs two scripts on MethodInvoker.luaThread and checks values crossing between script and Java.
 * The same table object comes back, script numbers arrive as Double, and values put in from Java
 * keep their Java types.
 */
package a.a.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jallador.m2active.client.android.carousel.MethodInvoker;
import com.jallador.m2active.client.custom.CustomClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The conversions between Lua and Java values. */
@RunWith(RobolectricTestRunner.class)
public class VmTest {
   @Test
   public void valuesKeepTheirIdentityAcrossTheBoundary() {
      // Sets up the CustomClient activity before luaThread is used.
      Robolectric.buildActivity(CustomClient.class).setup();
      g table = (g)MethodInvoker.luaThread.run(new ByteArrayInputStream(
         "t = {n = 3, s = 'x'}\nreturn t".getBytes(StandardCharsets.UTF_8)), "test.lua");
      // The second script reads the global t set by the first. The function it returns is given to
      // d.call with 5, and the checks below expect t, Logger and 5 back.
      Object[] again = d.call(MethodInvoker.luaThread.run(new ByteArrayInputStream(
         "return function(v) return t, Logger, v end".getBytes(StandardCharsets.UTF_8)), "test.lua"), Integer.valueOf(5));
      assertSame(table, again[0]);
      assertEquals(Double.valueOf(3), table.e("n"));
      assertEquals("x", table.e("s"));
      // An Integer value put from Java is read back as an Integer, not turned into a Double.
      table.a(Double.valueOf(1), Integer.valueOf(9));
      assertEquals(Integer.valueOf(9), table.e(Double.valueOf(1)));
      assertEquals(Integer.valueOf(5), again[2]);
      assertEquals("LuaLoggerLibrary", again[1].getClass().getSimpleName());
   }
}
