/*
 * Holds a POST body as text, sent as UTF-8 bytes, with one of two content types chosen by index.
 */
package com.jallador.m2active.client.net.http;

import java.nio.charset.StandardCharsets;

/**
 * A POST request with a text body.
 */
public class HttpPostRequest extends HttpRequest {
   /** Content types by number: 0 form data, 1 plain text. */
   private static final String[] CONTENT_TYPES = {"application/x-www-form-urlencoded", "text/plain; charset=UTF-8"};
   /**
    * Index into CONTENT_TYPES. It defaults to 0, form data, and must be 0 or 1.
    */
   private int contentType;
   private String body = "";

   public HttpPostRequest(String url) {
      super(url, "POST");
   }

   public void setContentType(int type) {
      this.contentType = type;
   }

   public void setBody(String body) {
      this.body = body;
   }

   @Override
   byte[] body() {
      // A null body is sent as zero bytes, still with its Content-Type.
      return this.body == null ? new byte[0] : this.body.getBytes(StandardCharsets.UTF_8);
   }

   @Override
   String contentType() {
      return CONTENT_TYPES[this.contentType];
   }
}
