package a.a.a.b;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import script.engine.runtime.api.JsObject;

/**
 * Stand-in for the script VM (over LuaJ): a script table. Reads and writes go through the
 * table's metatable, so a script object's table reaches its Java hooks.
 */
public abstract class g implements JsObject {
   final LuaTable table;

   g(LuaTable table) {
      this.table = table;
      d.wrappers.put(table, new java.lang.ref.WeakReference<Object>(this));
   }

   /** Put. */
   public void a(Object key, Object value) {
      this.table.set(d.toLua(key), d.toLua(value));
   }

   /** Get. */
   public Object e(Object key) {
      return d.toJava(this.table.get(d.toLua(key)));
   }

   /** Keys. */
   public Object[] an() {
      List<Object> keys = new ArrayList<Object>();
      for(Varargs entry = this.table.next(LuaValue.NIL); !entry.arg1().isnil(); entry = this.table.next(entry.arg1())) {
         keys.add(d.toJava(entry.arg1()));
      }
      return keys.toArray();
   }

   @Override
   public void put(String key, Object value) {
      this.a(key, value);
   }

   @Override
   public Object get(Object key) {
      return this.e(key);
   }

   @Override
   public Object[] getKeys() {
      return this.an();
   }
}
