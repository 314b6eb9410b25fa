/*
 * Checked exception that RegistrationStore.read throws when no file exists for the key.
 */
package com.jallador.m2active.client.core.storage;

/**
 * No data is stored under the key.
 */
public class DataNotFoundException extends Exception {
   public DataNotFoundException(String message, Throwable cause) {
      super(message, cause);
   }
}
