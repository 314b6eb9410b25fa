/*
 * Wraps the Lua source as UTF-8 bytes and runs it on the shared luaThread as test.lua, returning
 * the chunk's result.
 */
package com.jallador.m2active;

import com.jallador.m2active.client.android.carousel.MethodInvoker;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Runs a Lua chunk on the running app's script thread, as test.lua. */
public class Scripts {
   public static Object run(String script) {
      return MethodInvoker.luaThread.run(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), "test.lua");
   }
}
