package a.a.a.b;

import java.util.ArrayList;
import java.util.List;

import script.engine.runtime.api.CallContext;

/**
 * Stand-in for the script VM (over LuaJ): a call frame. A native call's frame holds its
 * arguments and collects its results; a frame read from the running script ({@link d#e(int)})
 * has its program counter {@code h} (0 outside Lua code) and its closure {@code g}.
 */
public class b implements CallContext {
   private final Object[] arguments;
   final List<Object> results = new ArrayList<Object>();
   public int h;
   public c g;

   public b(Object[] arguments) {
      this.arguments = arguments;
   }

   public Object a(int i) {
      return i >= 0 && i < this.arguments.length ? this.arguments[i] : null;
   }

   public void a(Object result) {
      this.results.add(result);
   }

   @Override
   public Object getArgument(int i) {
      return this.a(i);
   }

   @Override
   public int setResult(Object result) {
      this.a(result);
      return 1;
   }
}
