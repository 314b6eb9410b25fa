/*
 * Called by HttpRequest.execute with the response and the id it assigned.
 */
package com.jallador.m2active.client.net.http;

/**
 * Receives a request's response on the main thread, with the request's id.
 */
public interface HttpResponseListener {
   void onResponse(HttpResponse response, int requestId);
}
