package a.a.a.b;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

/**
 * Stand-in for the script VM (over LuaJ): the table implementation.
 */
public class h extends g {
   public h() {
      super(new LuaTable());
   }

   h(LuaTable table) {
      super(table);
   }

   /** The table as text, as {key=value, ...}. */
   public String a() {
      StringBuilder text = new StringBuilder("{");
      for(Varargs entry = this.table.next(LuaValue.NIL); !entry.arg1().isnil(); entry = this.table.next(entry.arg1())) {
         Object value = d.toJava(entry.arg(2));
         text.append(text.length() > 1 ? ", " : "").append(d.toJava(entry.arg1())).append('=')
            .append(value instanceof h && value != this ? ((h)value).a() : String.valueOf(value));
      }
      return text.append('}').toString();
   }
}
