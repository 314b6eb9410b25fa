/*
 * Keeps a static registry of script classes and gives each Java object a script table backed by
 * its own value map. Registration depends on order: registerClass sets the current class that the
 * other static register calls add to. Those calls must follow it and come before
 * finishRegistration or registerInstance, which clear it. install then publishes each class as a
 * global: either its bound instance, or a table of its members, built on first use, with a new
 * function and inheritance from its super class's table. At run time getScriptTable links an
 * instance to its class table and sends script reads and writes through getProperty and
 * setProperty.
 */
package com.jallador.m2active.client.core;

import a.a.a.b.c;
import a.a.a.b.d;
import a.a.a.b.f;
import a.a.a.b.g;
import a.a.a.b.h;

import android.content.res.Resources;

import com.jallador.m2active.client.android.carousel.MethodInvoker;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import script.engine.runtime.api.JsFunction;
import script.engine.runtime.api.JsObject;
import script.engine.runtime.api.NativeFunction;

/**
 * Base of every Java class that scripts see. A class registers itself with registerClass, then its
 * functions, constants, members and properties, and either binds its one instance with
 * registerInstance or closes with finishRegistration; scripts then make instances with X.new().
 * An instance is one script table: writes go to setProperty and the typed hooks, reads ask
 * getProperty, then the class's functions and members.
 */
public class BridgeModule implements f {
   /**
    * Keyed by script name in insertion order; registering the same name again replaces the earlier
    * entry but keeps its position.
    */
   private static final Map<String, ScriptClass> classes = new LinkedHashMap<String, ScriptClass>();
   /**
    * The target of the register calls; it is null outside a registration, and a register call at
    * that point throws NullPointerException.
    */
   private static ScriptClass current;
   /**
    * This instance's own store of the declared properties that scripts have written.
    */
   private final Map<String, Object> values = new HashMap<String, Object>();
   /**
    * Made once by getScriptTable and reused after that.
    */
   private g scriptTable;

   /** What a registration declared. */
   private static final class ScriptClass {
      final String name;
      final Class<?> type;
      /**
       * Functions, constants and members in registration order; a later entry under the same name
       * replaces the earlier one.
       */
      final Map<String, Object> members = new LinkedHashMap<String, Object>();
      /**
       * Names whose script writes are kept in the instance's value map; they include non-function
       * members.
       */
      final Set<String> properties = new HashSet<String>();
      String superName;
      /**
       * Set by registerInstance. install then publishes this object instead of a table, and the
       * table gets no new function.
       */
      Object instance;
      /**
       * Built once by table and reused, both for install and as the parent of subclasses' tables.
       */
      g table;

      ScriptClass(String name, Class<?> type) {
         this.name = name;
         this.type = type;
      }
   }

   protected static synchronized void registerClass(String name, Class<?> type) {
      current = new ScriptClass(name, type);
      classes.put(name, current);
   }

   protected static void setSuperClass(String name) {
      // The name is resolved only when a table is built or a property is checked, so the super
      // class may be registered after the subclass, as long as both come before install.
      current.superName = name;
   }

   protected static void registerProperty(String name) {
      current.properties.add(name);
   }

   protected static void registerFunction(String name, NativeFunction function) {
      current.members.put(name, function);
   }

   /** A property that takes a script function. */
   protected static void registerCallback(String name) {
      registerProperty(name);
   }

   protected static void registerConstant(String name, Object value) {
      current.members.put(name, value);
   }

   /** A value or function; a value is also a property of the instance. */
   protected static void registerMember(String name, Object value) {
      current.members.put(name, value);
      // A NativeFunction can only be called; any other value, such as a flag, also becomes a
      // writable property.
      if(!(value instanceof NativeFunction)) {
         current.properties.add(name);
      }
   }

   protected static void registerFlag(String name, Boolean value) {
      registerMember(name, value);
   }

   protected static void finishRegistration() {
      current = null;
   }

   /** Binds the class's global to this instance. */
   protected static void registerInstance(Object instance) {
      current.instance = instance;
      current = null;
   }

   /** Makes every registered class a global of the given script thread. */
   public static synchronized void install(d thread) {
      // Globals are set in registration order.
      for(ScriptClass type : classes.values()) {
         thread.setGlobal(type.name, type.instance != null ? type.instance : table(type));
      }
   }

   private static synchronized g table(final ScriptClass type) {
      // Built only once per class, on the first install or the first getScriptTable of an
      // instance, whichever comes first.
      if(type.table == null) {
         type.table = new h();
         for(Map.Entry<String, Object> member : type.members.entrySet()) {
            // This copy runs only when the table is first built, so members registered later are
            // not added to it.
            type.table.a(member.getKey(), member.getValue());
         }
         if(type.instance == null) {
            // new makes an instance through the no-argument constructor and runs initialize before
            // handing it to the script.
            type.table.a("new", (NativeFunction)(context, count) -> {
               BridgeModule made = (BridgeModule)newInstance(type.type);
               made.initialize();
               return context.setResult(made);
            });
         }
         // A super name that was never registered is ignored; otherwise the parent's table is
         // built first, through recursion.
         ScriptClass parent = type.superName == null ? null : classes.get(type.superName);
         if(parent != null) {
            d.inherit(type.table, table(parent));
         }
      }
      return type.table;
   }

   private static Object newInstance(Class<?> type) {
      try {
         // Needs a no-argument constructor, which setAccessible allows to be private. A missing
         // constructor, or one that throws, ends in IllegalStateException.
         Constructor<?> constructor = type.getDeclaredConstructor();
         constructor.setAccessible(true);
         return constructor.newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot create " + type.getName(), e);
      }
   }

   private ScriptClass scriptClass() {
      // Walks from the object's class up through its superclasses and returns the first registered
      // class whose type matches, e.g. an unregistered subclass of Container resolves to
      // ContainerView. Every step scans all registered classes.
      for(Class<?> type = this.getClass(); type != null; type = type.getSuperclass()) {
         for(ScriptClass known : classes.values()) {
            if(known.type == type) {
               return known;
            }
         }
      }
      return null;
   }

   private boolean isProperty(String key) {
      // Follows the superName links, so a property declared on View is also accepted on a
      // ContainerView.
      for(ScriptClass type = this.scriptClass(); type != null; type = type.superName == null ? null : classes.get(type.superName)) {
         if(type.properties.contains(key)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public synchronized g getScriptTable() {
      if(this.scriptTable == null) {
         ScriptClass type = this.scriptClass();
         // d.object receives this object, its class table (null when no registered class matches)
         // and the read and write hooks.
         this.scriptTable = d.object(this, type == null ? null : table(type), this::getProperty, this::setProperty);
      }
      return this.scriptTable;
   }

   /** Called once a script made this object with new(). */
   public void initialize() {
   }

   public static int dpToPx(double dp) {
      // Rounds to the nearest pixel, e.g. 1.5 dp at density 1.5 is 2.25, which becomes 2.
      return (int)Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
   }

   /** The name scripts know this class by. */
   protected String getTypeName() {
      return this.getClass().getSimpleName();
   }

   /** A script's write; false leaves the key a plain field of the script table. */
   protected boolean setProperty(String key, Object value) {
      // Script numbers arrive as Double, booleans as Boolean and functions as c. Each type goes to
      // its own hook, which subclasses override, and every other value goes to setObjectProperty.
      if(value instanceof Double) {
         return this.setNumberProperty(key, ((Double)value).doubleValue());
      } else if(value instanceof Boolean) {
         return this.setBooleanProperty(key, ((Boolean)value).booleanValue());
      } else if(value instanceof c) {
         return this.setCallbackProperty(key, (c)value);
      }
      return this.setObjectProperty(key, value);
   }

   protected boolean setNumberProperty(String key, double value) {
      return this.store(key, Double.valueOf(value));
   }

   protected boolean setBooleanProperty(String key, boolean value) {
      return this.store(key, Boolean.valueOf(value));
   }

   protected boolean setCallbackProperty(String key, c value) {
      return this.setFunctionProperty(key, value);
   }

   protected boolean setFunctionProperty(String key, JsFunction value) {
      return this.store(key, value);
   }

   protected boolean setObjectProperty(String key, Object value) {
      return this.store(key, value);
   }

   /** A declared property keeps the value; other keys are not taken. */
   private boolean store(String key, Object value) {
      // isProperty walks the super class chain on every write.
      if(!this.isProperty(key)) {
         return false;
      }
      this.values.put(key, value);
      return true;
   }

   /** A script's read; null passes it on to the class's functions and members. */
   protected Object getProperty(String key) {
      // Only values written through store are found; a declared property that was never written
      // gives null and falls through to the class members.
      return this.values.get(key);
   }

   /** Calls {@code delegate:name(arguments...)}. */
   protected void callDelegate(g delegate, String name, Object[] arguments) {
      MethodInvoker.callMethod(delegate, name, arguments);
   }

   /** Calls {@code target:name(arguments...)}. */
   public static void callMethod(Object target, String name, Object... arguments) {
      MethodInvoker.callMethod(target, name, arguments);
   }

   /** Calls {@code target:name(arguments...)}. */
   public static void invokeCallback(JsObject target, String name, Object[] arguments) {
      MethodInvoker.callMethod(target, name, arguments);
   }

   /** Calls a script function. */
   protected void invoke(JsFunction function, Object... arguments) {
      // A null function is skipped, and script errors are logged by MethodInvoker.call.
      if(function != null) {
         MethodInvoker.call(function, arguments);
      }
   }
}
