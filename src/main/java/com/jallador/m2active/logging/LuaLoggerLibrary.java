/*
 * Exposes a Logger object to scripts: register sets up level constants, per-level logging
 * functions, level and flag members and test functions, then creates the shared instance. Property
 * writes and reads go through the overrides here, which map runtimeLogLevel and luaLogLevel onto
 * AppLogger's two thresholds and logLuaLineNumber onto a static flag. formatMessage substitutes
 * numbered placeholders and, when the flag is set, appends the calling script location. register
 * has to run before any logging function is called, because formatting goes through instance.
 */
package com.jallador.m2active.logging;

import a.a.a.b.a_2;
import a.a.a.b.b;
import a.a.a.b.e;
import a.a.a.b.h;

import com.jallador.m2active.client.android.carousel.MethodInvoker;
import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.core.Settings;

import java.util.regex.Matcher;

public class LuaLoggerLibrary extends BridgeModule {
   /**
    * Null until register runs; LogLevelFunction reads it on every call.
    */
   static volatile LuaLoggerLibrary instance = null;
   /**
    * Read once at class load. In release builds only setBooleanProperty could change it, and it declines
    * to.
    */
   private static boolean logLuaLineNumbers = Settings.getInstance().isDebugBuild();
   static final String simpleName = LuaLoggerLibrary.class.getSimpleName();

   public static final void register() {
      registerClass("Logger", LuaLoggerLibrary.class);
      registerConstant("ERROR", Double.valueOf(1.0D));
      registerConstant("WARNING", Double.valueOf(2.0D));
      registerConstant("INFO", Double.valueOf(3.0D));
      registerConstant("DEBUG", Double.valueOf(4.0D));
      registerMember("error", levelFunction(1));
      registerMember("warning", levelFunction(2));
      registerMember("info", levelFunction(3));
      registerMember("debug", levelFunction(4));
      // These registered values are taken at registration. Later reads go through getProperty and
      // show the live level.
      registerMember("runtimeLogLevel", Double.valueOf(AppLogger.getInstance().getLogLevel()));
      registerMember("luaLogLevel", Double.valueOf(AppLogger.getInstance().getLoggerLevel()));
      // Registered as true, while reads through getProperty report the static flag, which is false
      // in release builds.
      registerFlag("logLuaLineNumber", Boolean.valueOf(true));
      registerMember("runtimeError", messageFunction(1, "this is a test runtime error"));
      registerMember("runtimeWarning", messageFunction(2, "this is a test runtime warning"));
      registerMember("runtimeInfo", messageFunction(3, "this is some runtime test info"));
      registerMember("runtimeDebug", messageFunction(4, "this is a debug runtime test"));
      instance = new LuaLoggerLibrary();
      registerInstance(instance);
   }

   @Override
   protected String getTypeName() {
      return "Logger";
   }

   @Override
   protected boolean setNumberProperty(String key, double value) {
      // Values outside 1 to 4 are not applied to AppLogger but still reach super; an in-range
      // value such as 2.7 is truncated to 2.
      if(key.equals("runtimeLogLevel") && value <= 4.0D && value >= 1.0D) {
         AppLogger.getInstance().setLogLevel((int)value);
      } else if(key.equals("luaLogLevel") && value <= 4.0D && value >= 1.0D) {
         // AppLogger applies this only in debug builds.
         AppLogger.getInstance().setLoggerLevel((int)value);
      }

      return super.setNumberProperty(key, value);
   }

   @Override
   protected boolean setBooleanProperty(String key, boolean value) {
      if(key.equals("logLuaLineNumber")) {
         if(Settings.getInstance().isDebugBuild()) {
            logLuaLineNumbers = value;
         } else if(value) {
            AppLogger.warning(this.getTypeName(), "Lua file and line number is only visible in debug builds. You can build your app in debug mode by specifying it using the settings file.");
         }
      }

      return super.setBooleanProperty(key, value);
   }

   @Override
   protected Object getProperty(String key) {
      // Returns live values for the three managed keys, so scripts see levels changed from host
      // code; other keys go to super.
      return key.equals("runtimeLogLevel")?Double.valueOf(AppLogger.getInstance().getLogLevel()):(key.equals("luaLogLevel")?Double.valueOf(AppLogger.getInstance().getLoggerLevel()):(key.equals("logLuaLineNumber")?Boolean.valueOf(logLuaLineNumbers):super.getProperty(key)));
   }

   // Replaces %1, %2, ... in the first argument with the following arguments.
   String formatMessage(b arguments, int numberOfArguments) {
      // Values of type h are converted with their a() method; other values use String.valueOf.
      String message = arguments.a(0) instanceof h?((h)arguments.a(0)).a():String.valueOf(arguments.a(0));

      for(int i = 1; i < numberOfArguments; ++i) {
         // Here a null substitute prints as nil.
         String elem = arguments.a(i) == null?"nil":(arguments.a(i) instanceof h?((h)arguments.a(i)).a():String.valueOf(arguments.a(i)));
         // A placeholder ends where its digits end, so the "%1" pass leaves "%10" alone.
         message = message.replaceAll(String.format("%%%d(?!\\d)", i), Matcher.quoteReplacement(elem));
      }

      if(logLuaLineNumbers) {
         message = message + this.currentLocation();
      }

      return message;
   }

   // Walks up the call frames until one with a program counter is found.
   private String currentLocation() {
      b frame = MethodInvoker.luaThread.e(1);
      int level = 1;
      // The loop ends at the first frame whose h is non-zero, or when e returns null, which leaves
      // an empty suffix.
      while(frame != null && frame.h == 0) {
         frame = MethodInvoker.luaThread.e(level);
         ++level;
      }

      String result;
      if(frame != null) {
         e proto = frame.g.a;
         int line = proto.k[frame.h - 1];
         result = String.format(" in %s: line %d", proto.j, line);
      } else {
         result = "";
      }

      return result;
   }

   private static a_2 levelFunction(int level) {
      return new LogLevelFunction(level);
   }

   private static a_2 messageFunction(int level, String message) {
      return new MessageFunction(level, message);
   }
}
