/*
 * Test function that takes no arguments and logs its fixed message at its fixed level through
 * AppLogger.log, attaching a newly created Exception so listeners receive a stack trace. Any other
 * argument count throws RuntimeException; otherwise it returns 1.
 */
package com.jallador.m2active.logging;

import a.a.a.b.a_2;
import a.a.a.b.b;

import com.jallador.m2active.client.core.ResourceLoader;

import java.util.Properties;

final class MessageFunction implements a_2 {
   final int level;
   final String message;

   MessageFunction(int level, String message) {
      this.level = level;
      this.message = message;
   }

   @Override
   public int a(b arguments, int numberOfArguments) {
      if(numberOfArguments != 0) {
         throw new RuntimeException("Incorrect number of arguments, expecting 0 arguments");
      } else {
         // Loading a missing resource fails on purpose so that a test message with a stack trace is logged.
         try {
            Properties properties = new Properties();
            properties.load(ResourceLoader.openResource("/this_m2afile_does_not_exist.properties"));
         } catch (Exception e) {
            // Logging happens only on this exception path; if the resource loads, nothing is
            // logged.
            AppLogger.getInstance().log(this.level, LuaLoggerLibrary.simpleName, this.message, new Exception());
         }

         return 1;
      }
   }
}
