/*
 * Maps a numeric level to an android.util.Log priority and prints one entry per message.
 */
package com.jallador.m2active.logging;

import android.util.Log;

/**
 * Writes to android.util.Log at the priority of the level, tagged with the application name.
 */
public class DefaultLogListener implements LogListener {
   private static final int[] PRIORITIES = {Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.ASSERT};

   @Override
   public void onLog(int level, String application, String message, Throwable throwable) {
      // Levels are clamped to 1..5, so 0 logs as ERROR and 9 as ASSERT. A throwable's stack trace
      // follows on a new line.
      Log.println(PRIORITIES[Math.max(1, Math.min(level, 5)) - 1], application, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
   }
}
