package script.engine.runtime.api;

/**
 * Stand-in for the script VM's readable API (over LuaJ): a script table.
 */
public interface JsObject {
   void put(String key, Object value);

   Object get(Object key);

   Object[] getKeys();
}
