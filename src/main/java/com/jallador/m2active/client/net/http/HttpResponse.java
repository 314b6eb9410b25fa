/*
 * Holds a request's result. HttpRequest writes the package-private fields from its worker thread.
 */
package com.jallador.m2active.client.net.http;

/**
 * The outcome of an HTTP request: its status code, and how many times it was sent with
 * credentials. A credentials provider may abort the request instead of answering a challenge.
 */
public class HttpResponse {
   int statusCode;
   int authAttempts;
   /**
    * Volatile because abort is called on the main thread while send reads the flag on the worker.
    */
   volatile boolean aborted;

   public int getStatusCode() {
      return this.statusCode;
   }

   public int getAuthAttempts() {
      return this.authAttempts;
   }

   /** Ends the request: the listener hears nothing more. */
   public void abort() {
      this.aborted = true;
   }
}
