package script.engine.runtime.api;

/**
 * Stand-in for the script VM's readable API (over LuaJ): a Java function scripts can call. It
 * returns the number of results it pushed.
 */
public interface NativeFunction {
   int call(CallContext context, int argumentCount);
}
