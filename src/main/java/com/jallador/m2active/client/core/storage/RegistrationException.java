/*
 * Thrown by RegistrationStore when its folder is missing or a file cannot be read or deleted.
 */
package com.jallador.m2active.client.core.storage;

/**
 * The app's private storage cannot be used.
 */
public class RegistrationException extends Exception {
   public RegistrationException(String message, Throwable cause) {
      super(message, cause);
   }
}
