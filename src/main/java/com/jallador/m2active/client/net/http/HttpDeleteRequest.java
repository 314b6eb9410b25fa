/*
 * A DELETE with no body: the null body makes send skip both the output stream and the Content-Type
 * header.
 */
package com.jallador.m2active.client.net.http;

/**
 * A DELETE request.
 */
public class HttpDeleteRequest extends HttpRequest {
   public HttpDeleteRequest(String url) {
      super(url, "DELETE");
   }

   @Override
   byte[] body() {
      return null;
   }

   @Override
   String contentType() {
      return null;
   }
}
