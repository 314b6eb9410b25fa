package com.jallador.m2active.client.net.http;

/**
 * A GET request.
 */
public class HttpGetRequest extends HttpRequest {
   public HttpGetRequest(String url) {
      super(url, "GET");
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
