/*
 * Master: a stand-in for the cluster's master node, which tea.entity.cluster.Cluster syncs from. JDK only.
 *   java stubs/Master.java <port> <sync.json> <folder>   (port 0: any free one; printed on the first line)
 * /Clusters.do?act=sync answers the JSON file ({"sql":[{"sql":id,"opid":..,"content":".."}],
 * "attch":[{"attch":id,"path":".."}]}) with a charset in its Content-Type, and prints the form each node
 * posts (what it ran: sqls=0,1,2&attchs=0,5) and leaves what was reported out of later answers; any
 * other path is a file under <folder>.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Master {
  public static void main(String[] args) throws Exception {
    File json = new File(args[1]), folder = new File(args[2]).getCanonicalFile();
    Set<String> ran = new HashSet<String>(); // "sql11", "attch7": reported as run
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", x -> {
      // Cluster asks for "http://host/" + path, and the path begins with "/"
      String path = URLDecoder.decode(x.getRequestURI().toString().replaceFirst("[?].*", "").replaceFirst("^/+", ""), "UTF-8");
      if (path.equals("Clusters.do")) {
        String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("sync: " + form);
        System.out.flush();
        for (String kv : URLDecoder.decode(form, "UTF-8").split("&"))
          for (String id : kv.substring(kv.indexOf('=') + 1).split(","))
            ran.add(kv.substring(0, kv.indexOf('=') - 1) + id);
        Matcher m = Pattern.compile("\\{\"(sql|attch)\":(\\d+)[^{}]*\\},?").matcher(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        StringBuffer sb = new StringBuffer();
        while (m.find())
          m.appendReplacement(sb, ran.contains(m.group(1) + m.group(2)) ? "" : Matcher.quoteReplacement(m.group()));
        m.appendTail(sb);
        send(x, 200, "application/json; charset=utf-8", sb.toString().replace(",]", "]").getBytes(StandardCharsets.UTF_8));
        return;
      }
      File f = new File(folder, path).getCanonicalFile();
      if (f.isFile() && f.getPath().startsWith(folder.getPath())) send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
      else send(x, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    });
    server.start();
    System.out.println(server.getAddress().getPort());
    System.out.flush();
  }

  static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, body.length);
    x.getResponseBody().write(body);
    x.close();
  }
}
