package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's online score server, which is not rebuilt. It runs on this machine and
 * keeps what is submitted in memory only (gone when it stops). It answers any base path (the game
 * uses the system property scoreserver.url, e.g. http://127.0.0.1:8765/ranking) with:
 * <ul>
 * <li>POST base/submit, body "name#code#circuit#time#tyre#car#": stores a score, answers "id#".</li>
 * <li>POST base/run?id=N, body the 1500-byte run (500 big-endian frames, then 500 actions).</li>
 * <li>GET base/top?circuit=C: "n#total#" then n rows "id#name#time#tyre#car#", fastest first, n &lt;= 10.</li>
 * <li>GET base/run?id=N: the 1500 bytes stored for that score; 404 when there are none.</li>
 * </ul>
 * Usage: java scoreserver.ScoreServer [port] (default 8765, loopback only).
 */
public class ScoreServer implements HttpHandler {

   private final List<String[]> scores = new ArrayList<String[]>();
   private final List<byte[]> runs = new ArrayList<byte[]>();
   private HttpServer server;

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
      new ScoreServer().start(port);
      System.out.println("Score server stand-in on http://127.0.0.1:" + port + "/ranking");
   }

   /** Starts serving on the loopback port (0 picks a free one) and returns the port. */
   public int start(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this);
      server.start();
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   public synchronized void handle(HttpExchange exchange) throws IOException {
      String query = exchange.getRequestURI().getQuery();
      byte[] reply;
      try {
         reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
               query == null ? "" : query.substring(query.indexOf('=') + 1), readAll(exchange.getRequestBody()));
      } catch (RuntimeException e) {
         reply = null; // a malformed request or an unknown id
      }
      exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
      if (reply != null && reply.length > 0) {
         OutputStream out = exchange.getResponseBody();
         out.write(reply);
         out.close();
      }
      exchange.close();
   }

   /** The reply to one request, or null for 404. */
   private byte[] answer(String method, String path, String arg, byte[] body) throws IOException {
      if (path.endsWith("/submit")) {
         String[] fields = new String(body, "UTF-8").split("#");
         // id, name, time, tyre, car (the row the game reads), then circuit and code; numbers are checked
         scores.add(new String[]{"" + scores.size(), fields[0], "" + Integer.parseInt(fields[3]),
               "" + Integer.parseInt(fields[4]), "" + Integer.parseInt(fields[5]), "" + Integer.parseInt(fields[2]),
               fields[1]});
         runs.add(null);
         return (scores.size() - 1 + "#").getBytes("UTF-8");
      }
      if (path.endsWith("/run") && "POST".equals(method)) {
         runs.set(Integer.parseInt(arg), body);
         return new byte[0];
      }
      if (path.endsWith("/run")) {
         return runs.get(Integer.parseInt(arg));
      }
      if (path.endsWith("/top")) {
         List<String[]> top = new ArrayList<String[]>();
         for (String[] s : scores) {
            if (s[5].equals(arg)) {
               top.add(s);
            }
         }
         top.sort((a, b) -> Integer.parseInt(a[2]) - Integer.parseInt(b[2]));
         int n = Math.min(10, top.size());
         StringBuilder text = new StringBuilder().append(n).append('#').append(top.size()).append('#');
         for (int i = 0; i < n; i++) {
            for (int j = 0; j < 5; j++) {
               text.append(top.get(i)[j]).append('#');
            }
         }
         return text.toString().getBytes("UTF-8");
      }
      return null;
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1500];
      for (int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }
}
