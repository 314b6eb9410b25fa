package a.a.a.b;

import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaValue;

import script.engine.runtime.api.JsFunction;

/**
 * Stand-in for the script VM (over LuaJ): a script function, with its prototype {@code a} when
 * it is Lua code.
 */
public class c implements JsFunction {
   final LuaValue function;
   public e a;

   c(LuaValue function) {
      this.function = function;
      if(function instanceof LuaClosure) {
         this.a = new e(((LuaClosure)function).p.source.tojstring(), ((LuaClosure)function).p.lineinfo);
      }
   }
}
