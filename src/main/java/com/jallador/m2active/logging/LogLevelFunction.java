/*
 * Logging function bound to one level and registered by LuaLoggerLibrary: it needs at least a
 * format argument, formats the arguments through the library's shared instance, and sends the
 * result to AppLogger's script threshold, returning 0.
 */
package com.jallador.m2active.logging;

import a.a.a.b.a_2;
import a.a.a.b.b;

import com.jallador.m2active.client.script.errors.ArgumentCountException;

final class LogLevelFunction implements a_2 {
   final int level;

   LogLevelFunction(int level) {
      this.level = level;
   }

   @Override
   public int a(b arguments, int numberOfArguments) {
      if(numberOfArguments <= 0) {
         throw new ArgumentCountException(1, numberOfArguments, "format, [LuaObject...]");
      } else {
         String message = LuaLoggerLibrary.instance.formatMessage(arguments, numberOfArguments);
         AppLogger.getInstance().logInternal(this.level, message);
         return 0;
      }
   }
}
