/*
 * Called by HttpRequest.send after a 401, with the host and the user last set on the request.
 */
package com.jallador.m2active.client.net.http;

/**
 * Answers a server's authentication challenge: {user, password}, or null after aborting the
 * response. Asked on the main thread.
 */
public interface PushListener {
   String[] getCredentials(HttpResponse response, String host, String user);
}
