package m2push;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push server: a small HTTP server on loopback that asks for basic
 * authentication with the given user and password. Per service and device it keeps the
 * registration id posted to .../registrationid (or .../gcmregistrationid) and the preferences
 * posted to .../preference/KEY?type=T. A DELETE of such a path removes it and answers 200, or 404
 * when there is none.
 */
public class PushServer {
   private final HttpServer server;
   private final Map<String, String[]> stored = new ConcurrentHashMap<String, String[]>();

   /** Listens on the port of {@code url}, on loopback. */
   public PushServer(String url, final String user, final String password) throws IOException {
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
      this.server.createContext("/", this::handle).setAuthenticator(new BasicAuthenticator("m2push") {
         @Override
         public boolean checkCredentials(String givenUser, String givenPassword) {
            return user.equals(givenUser) && password.equals(givenPassword);
         }
      });
      this.server.start();
   }

   public void stop() {
      this.server.stop(0);
   }

   /** {type, value} stored under a path, or null. */
   public String[] stored(String path) {
      return this.stored.get(path);
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getQuery();
      boolean known = path.endsWith("/registrationid") || path.endsWith("/gcmregistrationid") || path.contains("/preference/");
      int status = 404;
      if(known && "POST".equals(exchange.getRequestMethod())) {
         String type = query != null && query.startsWith("type=") ? query.substring(5) : null;
         this.stored.put(path, new String[]{type, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
         status = 200;
      } else if(known && "DELETE".equals(exchange.getRequestMethod()) && this.stored.remove(path) != null) {
         status = 200;
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
   }
}
