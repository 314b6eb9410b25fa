package a.a.a.b;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import script.engine.runtime.api.NativeFunction;

/**
 * Stand-in for the script VM (over LuaJ): the Lua thread that runs the app's script, and the
 * conversions between Lua and Java values. Lua numbers reach Java as Double, strings as String,
 * booleans as Boolean, nil as null, tables as {@link g} (the same one for the same table),
 * functions as {@link c}; a script object's table gives its Java object; any other Java value
 * travels as itself.
 */
public class d {
   static final Map<LuaValue, WeakReference<Object>> wrappers = Collections.synchronizedMap(new WeakHashMap<LuaValue, WeakReference<Object>>());
   private static final LuaValue OWNER = LuaValue.valueOf("__owner");
   private final Globals globals = JsePlatform.debugGlobals();
   private final LuaValue getinfo = this.globals.get("debug").get("getinfo");

   /** Runs a chunk; returns its first result. */
   public Object run(InputStream chunk, String name) {
      return toJava(this.globals.load(chunk, "@" + name, "bt", this.globals).call());
   }

   public void setGlobal(String name, Object value) {
      this.globals.set(name, toLua(value));
   }

   /** The frame {@code level} calls up from the running native function, or null past the top. */
   public b e(int level) {
      LuaValue info = this.getinfo.call(LuaValue.valueOf(level), LuaValue.valueOf("Sl"));
      if(info.isnil()) {
         return null;
      }
      b frame = new b(new Object[0]);
      int line = info.get("currentline").toint();
      frame.h = line > 0 ? 1 : 0;
      frame.g = new c(LuaValue.NIL);
      frame.g.a = new e(info.get("short_src").tojstring(), new int[]{line});
      return frame;
   }

   /** Calls a script function with Java arguments; returns its results as Java values. */
   public static Object[] call(Object function, Object... arguments) {
      LuaValue[] values = new LuaValue[arguments == null ? 0 : arguments.length];
      for(int i = 0; i < values.length; ++i) {
         values[i] = toLua(arguments[i]);
      }
      Varargs results = toLua(function).invoke(LuaValue.varargsOf(values));
      Object[] out = new Object[results.narg()];
      for(int i = 0; i < out.length; ++i) {
         out[i] = toJava(results.arg(i + 1));
      }
      return out;
   }

   /**
    * A new table for a script object: reads ask {@code reader} first, then {@code fallback};
    * a write that {@code writer} does not take stays a plain field of the table.
    */
   public static g object(Object owner, final g fallback, final Function<String, Object> reader, final BiPredicate<String, Object> writer) {
      LuaTable meta = new LuaTable();
      meta.rawset(OWNER, LuaValue.userdataOf(owner));
      meta.rawset(LuaValue.INDEX, new TwoArgFunction() {
         @Override
         public LuaValue call(LuaValue self, LuaValue key) {
            Object value = key.type() == LuaValue.TSTRING ? reader.apply(key.tojstring().intern()) : null;
            return value != null ? toLua(value) : (fallback == null ? LuaValue.NIL : fallback.table.get(key));
         }
      });
      meta.rawset(LuaValue.NEWINDEX, new ThreeArgFunction() {
         @Override
         public LuaValue call(LuaValue self, LuaValue key, LuaValue value) {
            if(key.type() != LuaValue.TSTRING || !writer.test(key.tojstring().intern(), toJava(value))) {
               self.rawset(key, value);
            }
            return LuaValue.NONE;
         }
      });
      LuaTable table = new LuaTable();
      table.setmetatable(meta);
      return new h(table);
   }

   /** A table whose missing keys are looked up in {@code parent}. */
   public static void inherit(g child, g parent) {
      LuaTable meta = new LuaTable();
      meta.rawset(LuaValue.INDEX, parent.table);
      child.table.setmetatable(meta);
   }

   public static Object toJava(LuaValue value) {
      switch(value.type()) {
      case LuaValue.TNIL:
      case LuaValue.TNONE:
         return null;
      case LuaValue.TNUMBER:
         return Double.valueOf(value.todouble());
      case LuaValue.TSTRING:
         return value.tojstring();
      case LuaValue.TBOOLEAN:
         return Boolean.valueOf(value.toboolean());
      case LuaValue.TUSERDATA:
         return value.touserdata();
      case LuaValue.TTABLE:
         LuaValue meta = value.getmetatable();
         if(meta != null && meta.rawget(OWNER).isuserdata()) {
            return meta.rawget(OWNER).touserdata();
         }
      }
      synchronized(wrappers) {
         WeakReference<Object> known = wrappers.get(value);
         Object wrapper = known == null ? null : known.get();
         if(wrapper == null) {
            wrapper = value.istable() ? new h((LuaTable)value) : new c(value);
            wrappers.put(value, new WeakReference<Object>(wrapper));
         }
         return wrapper;
      }
   }

   public static LuaValue toLua(Object value) {
      if(value == null) {
         return LuaValue.NIL;
      } else if(value instanceof LuaValue) {
         return (LuaValue)value;
      } else if(value instanceof Double) {
         return LuaValue.valueOf(((Double)value).doubleValue());
      } else if(value instanceof String) {
         return LuaValue.valueOf((String)value);
      } else if(value instanceof Boolean) {
         return LuaValue.valueOf(((Boolean)value).booleanValue());
      } else if(value instanceof g) {
         return ((g)value).table;
      } else if(value instanceof c) {
         return ((c)value).function;
      } else if(value instanceof f) {
         return ((f)value).getScriptTable().table;
      } else if(value instanceof NativeFunction) {
         return function((NativeFunction)value);
      }
      return LuaValue.userdataOf(value);
   }

   private static LuaValue function(final NativeFunction function) {
      return new VarArgFunction() {
         @Override
         public Varargs invoke(Varargs args) {
            Object[] arguments = new Object[args.narg()];
            for(int i = 0; i < arguments.length; ++i) {
               arguments[i] = toJava(args.arg(i + 1));
            }
            b frame = new b(arguments);
            int count;
            try {
               count = function.call(frame, arguments.length);
            } catch (LuaError e) {
               throw e;
            } catch (RuntimeException e) {
               LuaError error = new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
               error.initCause(e);
               throw error;
            }
            LuaValue[] results = new LuaValue[count];
            for(int i = 0; i < count; ++i) {
               results[i] = i < frame.results.size() ? toLua(frame.results.get(i)) : LuaValue.NIL;
            }
            return LuaValue.varargsOf(results);
         }
      };
   }
}
