package a.a.a.b;

/**
 * Stand-in for the script VM (over LuaJ): a Java object that scripts see as a table of its own.
 * Passing the object to a script passes that table; passing the table back gives the object.
 */
public interface f {
   g getScriptTable();
}
