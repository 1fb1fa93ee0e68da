/*
 * FtpServer: a replacement FTP server for tea.entity.Ftp's tests and tries, JDK only.
 * Serves a real folder on loopback: java stubs/FtpServer.java <port> <folder>  (port 0: any free one;
 * the port is printed on the first line). Answers USER, PASS, TYPE, OPTS, PASV, LIST, STOR, RETR and
 * QUIT, and 500 to anything else; a command may end in "\n" alone. LIST writes the fixed columns that
 * Ftp.list cuts: permissions 0-9, size right-aligned ending at 34, date at 36-47, name from 49.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class FtpServer {
  static File root;
  static InetAddress loopback = InetAddress.getLoopbackAddress();

  public static void main(String[] args) throws Exception {
    root = new File(args[1]).getCanonicalFile();
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
    System.out.println(server.getLocalPort());
    System.out.flush();
    while (true) {
      Socket s = server.accept();
      new Thread(() -> serve(s)).start();
    }
  }

  static void reply(Writer out, String line) throws IOException {
    out.write(line + "\r\n");
    out.flush();
  }

  static File file(String path) throws IOException {
    File f = new File(root, path.replaceFirst("^/+", "")).getCanonicalFile();
    if (!f.getPath().startsWith(root.getPath())) throw new FileNotFoundException(path);
    return f;
  }

  static String line(File f) {
    long t = f.lastModified();
    boolean thisYear = new SimpleDateFormat("yyyy").format(new Date(t)).equals(new SimpleDateFormat("yyyy").format(new Date()));
    String date = new SimpleDateFormat(thisYear ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US).format(new Date(t));
    return (f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 ftp ftp" + String.format("%15d", f.isDirectory() ? 0 : f.length()) + " " + date + " " + f.getName();
  }

  static void serve(Socket s) {
    try (s) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
      reply(out, "220 ready");
      ServerSocket pasv = null;
      for (String line; (line = in.readLine()) != null;) {
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(), arg = sp < 0 ? "" : line.substring(sp + 1);
        switch (cmd) {
        case "USER": reply(out, "331 password please"); break;
        // PASS answers 230 whatever the user and password, so any login succeeds, unlike a real
        // server, which checks them.
        case "PASS": reply(out, "230 logged in"); break;
        // TYPE and OPTS are acknowledged but change nothing: files always move as raw bytes,
        // whereas a real server would switch to ASCII mode on TYPE A.
        case "TYPE": case "OPTS": reply(out, "200 ok"); break;
        case "QUIT": reply(out, "221 bye"); return;
        case "PASV":
          pasv = new ServerSocket(0, 1, loopback);
          reply(out, "227 Entering Passive Mode (127,0,0,1," + pasv.getLocalPort() / 256 + "," + pasv.getLocalPort() % 256 + ")");
          break;
        case "LIST": case "RETR": case "STOR":
          if (pasv == null) { reply(out, "425 use PASV first"); break; }
          try (ServerSocket p = pasv) {
            pasv = null;
            File f = file(arg);
            if (cmd.equals("RETR") && !f.isFile() || cmd.equals("STOR") && !f.getParentFile().isDirectory() || cmd.equals("LIST") && !f.isDirectory()) {
              reply(out, "550 no such file or folder");
              break;
            }
            reply(out, "150 opening data connection");
            try (Socket d = p.accept()) {
              if (cmd.equals("LIST")) {
                StringBuilder sb = new StringBuilder();
                File[] fs = f.listFiles();
                Arrays.sort(fs);
                for (File x : fs) sb.append(line(x)).append("\r\n");
                d.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
              } else if (cmd.equals("RETR")) {
                try (InputStream fi = new FileInputStream(f)) { fi.transferTo(d.getOutputStream()); }
              } else {
                try (OutputStream fo = new FileOutputStream(f)) { d.getInputStream().transferTo(fo); }
              }
            }
            reply(out, "226 transfer complete");
          }
          break;
        default: reply(out, "500 unknown command");
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
