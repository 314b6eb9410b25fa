/*
 * Routes every call from Java into the script. lookup reads a member of a script table, and
 * callMethod finds a named function on a target and calls it with the target as its first
 * argument. callAsMethod and call pass everything to d.call, and call catches RuntimeException so
 * script errors are logged instead of thrown.
 */
package com.jallador.m2active.client.android.carousel;

import a.a.a.b.c;
import a.a.a.b.d;
import a.a.a.b.f;
import a.a.a.b.g;

import com.jallador.m2active.logging.AppLogger;

import script.engine.runtime.api.JsObject;

/**
 * Member lookup on script objects and the one path by which Java calls into the script.
 */
public class MethodInvoker {
   /** The Lua thread running the app's script. */
   public static volatile d luaThread;

   /** The member {@code key} of a script table, or null. */
   public static Object lookup(JsObject table, String key) {
      return table == null ? null : table.get(key);
   }

   /** Calls {@code target:name(arguments...)} when the target has such a function; null otherwise. */
   public static Object[] callMethod(Object target, String name, Object... arguments) {
      // An f is looked up through its script table and a g directly; any other target, null
      // included, looks up in null and gives null.
      Object function = lookup(target instanceof f ? ((f)target).getScriptTable() : (target instanceof g ? (g)target : null), name);
      // Only a c is called, so a plain value stored under the name is ignored.
      return function instanceof c ? callAsMethod(function, target, arguments) : null;
   }

   /** Calls {@code function(self, arguments...)}. */
   public static Object[] callAsMethod(Object function, Object self, Object... arguments) {
      // Example: self with arguments (a, b) becomes [self, a, b]; a null arguments array gives
      // [self].
      Object[] all = new Object[arguments == null ? 1 : arguments.length + 1];
      all[0] = self;
      if(arguments != null) {
         System.arraycopy(arguments, 0, all, 1, arguments.length);
      }
      return call(function, all);
   }

   /** Calls a script function; a script error is logged and gives null. */
   public static Object[] call(Object function, Object... arguments) {
      try {
         return d.call(function, arguments);
      } catch (RuntimeException e) {
         // Only RuntimeException is caught; an Error still propagates to the caller.
         AppLogger.error(MethodInvoker.class.getSimpleName(), e.getMessage(), e);
         return null;
      }
   }
}
