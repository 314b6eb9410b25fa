/*
 * Thrown by RegistrationStore.write whenever writing or renaming a file fails.
 */
package com.jallador.m2active.client.core.storage;

/**
 * The data could not be written.
 */
public class DataStoreFullException extends Exception {
   public DataStoreFullException(String message, Throwable cause) {
      super(message, cause);
   }
}
