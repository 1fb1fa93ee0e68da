/*
 * Stand-in for the old JDK's sun.net.ftp.FtpClient, which tea.entity.Ftp calls and which the JDK no
 * longer has: a plain FTP client over sockets, with the JDK alone. It is patched into java.base
 * (--patch-module java.base=target/stubs), so it can see no library.
 */
package sun.net.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class FtpClient {
  private final Socket socket;
  private final BufferedReader in;
  private final OutputStream out;
  // a transfer's closing reply (226) that has not been read yet
  private boolean pending;

  public FtpClient(String host, int port) throws IOException {
    socket = new Socket(host, port);
    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    out = socket.getOutputStream();
    readReply();
  }

  public void login(String user, String password) throws IOException {
    command("USER " + user);
    if (command("PASS " + password) >= 400) throw new IOException("login failed: " + user);
  }

  public void binary() throws IOException {
    command("TYPE I");
  }

  public void sendServer(String cmd) throws IOException {
    out.write(cmd.getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  public int readServerResponse() throws IOException {
    if (pending) {
      pending = false;
      readReply();
    }
    return readReply();
  }

  public InputStream list() throws IOException {
    return transfer("LIST").getInputStream();
  }

  public InputStream get(String path) throws IOException {
    return transfer("RETR " + path).getInputStream();
  }

  public OutputStream put(String path) throws IOException {
    return transfer("STOR " + path).getOutputStream();
  }

  public void closeServer() throws IOException {
    command("QUIT");
    socket.close();
  }

  private int command(String cmd) throws IOException {
    sendServer(cmd + "\r\n");
    return readServerResponse();
  }

  private String reply;

  private int readReply() throws IOException {
    String line = in.readLine();
    if (line == null || line.length() < 3) throw new IOException("FTP connection closed");
    // a multi-line reply runs from "xyz-" to "xyz "
    if (line.length() > 3 && line.charAt(3) == '-') {
      String end = line.substring(0, 3) + " ";
      while (!line.startsWith(end)) {
        line = in.readLine();
        if (line == null) throw new IOException("FTP connection closed");
      }
    }
    reply = line;
    return Integer.parseInt(line.substring(0, 3));
  }

  // opens a passive data connection and sends the transfer command on it
  private Socket transfer(String cmd) throws IOException {
    if (command("PASV") != 227) throw new IOException(reply);
    String[] n = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')')).split(",");
    Socket data = new Socket(n[0] + "." + n[1] + "." + n[2] + "." + n[3],
        Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
    int code = command(cmd);
    if (code >= 400) {
      data.close();
      throw new IOException(reply);
    }
    pending = code < 200;
    return data;
  }
}
