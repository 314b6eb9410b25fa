package script.engine.runtime.api;

import a.a.a.b.h;

/**
 * Stand-in for the script VM's readable API (over LuaJ): a new, empty script table.
 */
public class JsObjectImpl extends h {
}
