package a.a.a.b;

import script.engine.runtime.api.CallContext;
import script.engine.runtime.api.NativeFunction;

/**
 * Stand-in for the script VM (over LuaJ): a Java function scripts can call, in the VM's own
 * terms. It returns the number of results it pushed with {@link b#a(Object)}.
 */
public interface a_2 extends NativeFunction {
   int a(b frame, int argumentCount);

   @Override
   default int call(CallContext context, int argumentCount) {
      return a((b) context, argumentCount);
   }
}
