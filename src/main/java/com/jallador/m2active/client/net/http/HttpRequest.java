/*
 * Runs each request on a shared cached thread pool and posts the response, with its id, to
 * M2ActiveClient.mainHandler. send opens a new connection on each pass. On a 401 with a
 * credentials provider set, it asks the provider on the main thread while the worker waits, then
 * sends again with basic credentials. Subclasses supply the body and its content type.
 */
package com.jallador.m2active.client.net.http;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP request that runs off the main thread and reports its response on it. A 401 challenge
 * is answered with basic credentials from the credentials provider, or with those set up front.
 */
abstract class HttpRequest {
   private static final Executor WORKERS = Executors.newCachedThreadPool();
   /**
    * Shared by all requests, so ids are unique in the process. execute takes one before the work
    * starts, and the listener gets it back.
    */
   private static final AtomicInteger ids = new AtomicInteger();
   private final String url;
   private final String method;
   private PushListener credentialsProvider;
   private String user, password;
   private boolean sendCredentials;
   private HttpResponseListener listener;

   HttpRequest(String url, String method) {
      this.url = url;
      this.method = method;
   }

   public void setCredentialsProvider(PushListener provider) {
      this.credentialsProvider = provider;
   }

   public void setCredentials(String user, String password) {
      this.user = user;
      this.password = password;
   }

   /** Sends the credentials with the first attempt instead of waiting for a challenge. */
   public void setSendCredentials(boolean send) {
      this.sendCredentials = send;
   }

   public void setListener(HttpResponseListener listener) {
      this.listener = listener;
   }

   /** The body to send and its content type, or null. */
   abstract byte[] body();

   abstract String contentType();

   public void execute() {
      final int id = ids.incrementAndGet();
      WORKERS.execute(() -> {
         HttpResponse response = this.send();
         // Nothing is posted when send returns null, after a provider declined, or when no
         // listener is set.
         if(response != null && this.listener != null) {
            M2ActiveClient.mainHandler.post(() -> this.listener.onResponse(response, id));
         }
      });
   }

   /** Null when the credentials provider ended the request. */
   private HttpResponse send() {
      HttpResponse response = new HttpResponse();
      // Example without setSendCredentials: a first 401 gets {u, p} from the provider, the retry
      // returns 200, and the response holds 200 with authAttempts 1.
      boolean withCredentials = this.sendCredentials;
      try {
         while(true) {
            HttpURLConnection connection = (HttpURLConnection)new URL(this.url).openConnection();
            connection.setRequestMethod(this.method);
            if(withCredentials) {
               connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((this.user + ":" + this.password).getBytes(StandardCharsets.UTF_8)));
               ++response.authAttempts;
            }
            byte[] body = this.body();
            if(body != null) {
               connection.setDoOutput(true);
               connection.setRequestProperty("Content-Type", this.contentType());
               try (OutputStream out = connection.getOutputStream()) {
                  out.write(body);
               }
            }
            response.statusCode = connection.getResponseCode();
            // The body is read fully and discarded. Error statuses carry it on the error stream,
            // which may be null.
            try (InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
               if(in != null) {
                  in.readAllBytes();
               }
            }
            // A 401 with no provider is returned to the listener as it is.
            if(response.statusCode != 401 || this.credentialsProvider == null) {
               return response;
            }
            String[] credentials = this.askCredentials(response, connection.getURL().getHost());
            // aborted is read here, after the provider has answered, so abort takes effect when
            // called from getCredentials.
            if(credentials == null || response.aborted) {
               return null;
            }
            this.user = credentials[0];
            this.password = credentials[1];
            withCredentials = true;
         }
      } catch (IOException e) {
         // Any I/O failure, including a failed credentials question, reports status 0.
         response.statusCode = 0;
         return response;
      }
   }

   private String[] askCredentials(HttpResponse response, String host) throws IOException {
      // Must run off the main thread, since get waits until the main thread has run the question.
      FutureTask<String[]> question = new FutureTask<String[]>(() -> this.credentialsProvider.getCredentials(response, host, this.user));
      M2ActiveClient.mainHandler.post(question);
      try {
         return question.get();
      } catch (Exception e) {
         throw new IOException(e);
      }
   }
}
