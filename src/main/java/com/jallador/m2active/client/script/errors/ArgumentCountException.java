/*
 * Unchecked, so a native function's call can throw it without declaring it.
 */
package com.jallador.m2active.client.script.errors;

/**
 * A script called a function with the wrong number of arguments.
 */
public class ArgumentCountException extends RuntimeException {
   public ArgumentCountException(int expected, int actual, String signature) {
      // (1, 2, "scan(delegate)") gives "Wrong number of arguments: expected 1, got 2
      // (scan(delegate))".
      super("Wrong number of arguments: expected " + expected + ", got " + actual + " (" + signature + ")");
   }

   public ArgumentCountException(String message) {
      super(message);
   }
}
