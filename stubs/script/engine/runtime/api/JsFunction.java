package script.engine.runtime.api;

/**
 * Stand-in for the script VM's readable API (over LuaJ): a script function value.
 */
public interface JsFunction {
}
