/*
 * Routes log messages from two sources through one singleton: host code uses the static helpers or
 * log, and script-side logging uses logInternal. Each path filters by its own threshold, logLevel
 * or loggerLevel, where a message passes when its level is at or below the threshold. dispatch
 * then hands passing messages to the listeners. refreshLevels and setLoggerLevel consult Settings,
 * so both thresholds depend on whether this is a debug build.
 */
package com.jallador.m2active.logging;

import com.jallador.m2active.client.core.DeviceInfo;
import com.jallador.m2active.client.core.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLogger {
   /**
    * Created eagerly, so the default listener added by the constructor exists before any static
    * helper logs.
    */
   private static final AppLogger INSTANCE = new AppLogger();
   /**
    * Threshold for log(); with the default 1 only errors pass, and with 2 a warning (2) passes
    * while info (3), debug (4) and fatal (5) are dropped.
    */
   private int logLevel = 1;
   /**
    * Threshold for logInternal; setLoggerLevel changes it only in debug builds.
    */
   private int loggerLevel = 1;
   private String environment = "production";
   private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
   /**
    * The constructor sets this to true, so dispatch reads listener 0 and the list has to hold at
    * least one listener.
    */
   private boolean firstListenerOnly = true;

   public static AppLogger getInstance() {
      return INSTANCE;
   }

   private AppLogger() {
      this.listeners.add(new DefaultLogListener());
      this.firstListenerOnly = true;
   }

   /**
    * Debug builds pass host warnings and script messages up to debug (4); other builds pass only
    * errors on both paths.
    */
   public void refreshLevels() {
      if(Settings.getInstance().isDebugBuild()) {
         this.logLevel = 2;
         this.loggerLevel = 4;
      } else {
         this.logLevel = 1;
         this.loggerLevel = 1;
      }

   }

   /**
    * The notice names the current API level and appends a hint only for a non-null, non-empty
    * replacement; it is logged at warning level, so it is dropped while logLevel is 1.
    */
   public static void deprecated(String element, String kind, String replacement) {
      String msg = "The " + element + " " + kind + " is deprecated for M2Active API level " + DeviceInfo.getApiLevel() + ". You are strongly encouraged not to use it as it will be removed in next versions of the platform.";
      if(replacement != null && !replacement.equals("")) {
         msg = msg + " Use " + replacement + " instead.";
      }

      getInstance().log(2, "m2active.deprecated", msg, null);
   }

   public static void error(String sender, String message) {
      getInstance().log(1, sender, message, null);
   }

   public static void error(String sender, String message, Throwable throwable) {
      getInstance().log(1, sender, message, throwable);
   }

   public static void warning(String sender, String message) {
      getInstance().log(2, sender, message, null);
   }

   public static void warning(String sender, String message, Throwable throwable) {
      getInstance().log(2, sender, message, throwable);
   }

   public static void info(String sender, String message) {
      getInstance().log(3, sender, message, null);
   }

   public static void fatal(String sender, String message) {
      getInstance().log(5, sender, message, null);
   }

   public static void fatal(String sender, String message, Throwable throwable) {
      getInstance().log(5, sender, message, throwable);
   }

   public static void debug(String sender, String message) {
      getInstance().log(4, sender, message, null);
   }

   public static void debug(String sender, String message, Throwable throwable) {
      getInstance().log(4, sender, message, throwable);
   }

   /**
    * The sender is prefixed onto the message, and the application tag is always m2active on this
    * path.
    */
   public void log(int level, String sender, String message, Throwable throwable) {
      if(level <= this.logLevel) {
         this.dispatch(level, "m2active", sender + ": " + message, throwable);
      }

   }

   void logInternal(int level, String message) {
      if(level <= this.loggerLevel) {
         this.dispatch(level, "m2active.logger", message, null);
      }

   }

   // Either only the first listener receives the message, or all registered listeners do.
   private void dispatch(int level, String application, String message, Throwable throwable) {
      if(this.firstListenerOnly) {
         this.listeners.get(0).onLog(level, application, message, throwable);
      } else {
         for(int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).onLog(level, application, message, throwable);
         }
      }

   }

   public void setLogLevel(int level) {
      this.logLevel = level;
   }

   /**
    * Outside debug builds the call has no effect and script logging keeps its current threshold.
    */
   public void setLoggerLevel(int level) {
      if(Settings.getInstance().isDebugBuild()) {
         this.loggerLevel = level;
      }

   }

   public int getLoggerLevel() {
      return this.loggerLevel;
   }

   public int getLogLevel() {
      return this.logLevel;
   }

   public static class Kinds {
      public static String propertyKind = "property";
      public static String methodKind = "method";
      public static String callbackKind = "callback";
      public static String enumerationKind = "enumeration";
      public static String classKind = "class";
   }
}
