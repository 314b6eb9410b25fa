package script.engine.runtime.api;

/**
 * Stand-in for the script VM's readable API (over LuaJ): the call frame a native function gets.
 */
public interface CallContext {
   /** Argument i (0-based) as a Java value, null when missing. */
   Object getArgument(int i);

   /** Pushes one result; returns the count of results it added, for {@code return setResult(x)}. */
   int setResult(Object result);
}
