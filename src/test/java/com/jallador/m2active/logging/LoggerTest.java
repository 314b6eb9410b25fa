/*
 * Checks the script Logger library and AppLogger: which lines each level lets through, how
 * messages are formatted, and how levels follow the debug setting. Each test starts a CustomClient
 * activity for the script runtime and clears ShadowLog, so lines() returns only this test's
 * priority and text for a tag.
 */
package com.jallador.m2active.logging;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallador.m2active.client.core.Settings;
import com.jallador.m2active.client.custom.CustomClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
   @Before
   public void start() {
      Robolectric.buildActivity(CustomClient.class).setup();
      ShadowLog.clear();
   }


   static List<String> lines(String tag) {
      List<String> lines = new ArrayList<String>();
      for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
         // item.type is Android's log priority, from 3 for debug up to 7 for assert.
         lines.add(item.type + " " + item.msg);
      }
      return lines;
   }

   @Test
   public void scriptLogsFormattedLinesThatItsLevelAllows() {
      Object result = run("Logger.logLuaLineNumber = false\n"
         + "Logger.luaLogLevel = 2\n"
         + "Logger.error('e %1 and %2', 'a', 7)\n"
         + "Logger.warning('w %1', true)\n"
         + "Logger.info('i')\n"
         + "Logger.debug('d')\n"
         + "local before = Logger.luaLogLevel\n"
         + "Logger.luaLogLevel = 4\n"
         + "Logger.info('i %1', nil)\n"
         + "Logger.logLuaLineNumber = true\n"
         + "Logger.debug('d')\n"
         + "local ok, message = pcall(Logger.info)\n"
         + "return before .. ' ' .. Logger.luaLogLevel .. ' ' .. tostring(ok) .. ' ' .. message");
      assertEquals(List.of("6 e a and 7.0", "5 w true", "4 i nil", "3 d in test.lua: line 11"), lines("m2active.logger"));
      // The level reads back as it was set, and Logger.info with no argument fails with an
      // argument-count error.
      assertTrue(String.valueOf(result), String.valueOf(result).startsWith("2 4 false "));
      assertTrue(String.valueOf(result), String.valueOf(result).contains("Wrong number of arguments: expected 1, got 0"));
   }

   @Test
   public void runtimeMessagesPassTheRuntimeThreshold() {
      run("Logger.runtimeLogLevel = 3\nLogger.runtimeInfo()\nLogger.runtimeDebug()\nLogger.runtimeLogLevel = 9");
      // runtimeLogLevel sets AppLogger's level, and 9 leaves it at 3; at 3, runtimeInfo logs one
      // line with a stack trace and runtimeDebug logs nothing.
      assertEquals(3, AppLogger.getInstance().getLogLevel());
      List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("m2active");
      assertEquals(1, items.size());
      assertTrue(items.get(0).msg.startsWith("LuaLoggerLibrary: this is some runtime test info\njava.lang.Exception"));
   }

   @Test
   public void thresholdsFollowTheBuildKind() throws Exception {
      AppLogger logger = AppLogger.getInstance();
      // With debug true the defaults are log level 2 and logger level 4. At 2 warning passes but
      // info and fatal do not; at 5 fatal passes with priority 7, each line prefixed with its tag.
      assertEquals(2, logger.getLogLevel());
      assertEquals(4, logger.getLoggerLevel());
      AppLogger.info("t", "dropped");
      AppLogger.warning("t", "kept");
      AppLogger.fatal("t", "dropped");
      logger.setLogLevel(5);
      AppLogger.fatal("t", "kept");
      assertEquals(List.of("5 t: kept", "7 t: kept"), lines("m2active"));

      Field field = Settings.class.getDeclaredField("properties");
      field.setAccessible(true);
      Properties properties = (Properties)field.get(Settings.getInstance());
      // Settings is shared, so debug is set back to true in finally.
      properties.setProperty("debug", "false");
      try {
         logger.refreshLevels();
         // With debug false, refreshLevels puts both levels at 1, and the later setLoggerLevel(4)
         // leaves the logger level at 1.
         logger.setLoggerLevel(4);
         assertEquals(1, logger.getLogLevel());
         assertEquals(1, logger.getLoggerLevel());
      } finally {
         properties.setProperty("debug", "true");
      }
   }
}
