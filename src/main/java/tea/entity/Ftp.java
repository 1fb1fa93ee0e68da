/*
 * Wraps sun.net.ftp.FtpClient so that each Ftp object stands for one remote path and shares the
 * client of the object it came from. open connects and logs in. list parses a fixed-column
 * directory listing into child objects with permissions, size and time. sync mirrors a local tree
 * by comparing entries with that listing and uploading what is new or changed. Call close when
 * done.
 */
package tea.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import sun.net.ftp.FtpClient;

public class Ftp {
  FtpClient client;

  /**
   * Supplies the year for listing dates that show a time instead of a year.
   */
  int year = Calendar.getInstance().get(Calendar.YEAR);

  public long length;

  public String chmod;

  public String name;

  public long lastModified;

  public String path = "";

  public boolean isFile() {
    return !"".equals(chmod) || length > 0;
  }

  Ftp(FtpClient client) {
    this.client = client;
  }

  /**
   * A path starting with '/' is absolute; otherwise it is appended to the base path, so base
   * "/www" with "img" gives "/www/img" named "img".
   */
  public Ftp(Ftp base, String path) {
    this.client = base.client;
    this.path = path.charAt(0) == '/' ? path : base.path + "/" + path;
    this.name = this.path.substring(this.path.lastIndexOf('/') + 1);
  }

  public static Ftp open(String url, String user, String password) throws IOException {
    int port = 21;
    // "host:2121" gives port 2121; without a colon the port is 21.
    int p = url.lastIndexOf(':');
    if (p != -1) {
      port = Integer.parseInt(url.substring(p + 1));
      url = url.substring(0, p);
    }
    Ftp ftp = new Ftp(new FtpClient(url, port));
    ftp.client.login(user, password);
    ftp.client.binary();
    ftp.sendCommand("OPTS UTF8 ON");
    return ftp;
  }

  /**
   * Returns the numeric reply code, which mkdirs and delete compare.
   */
  private int sendCommand(String cmd) throws IOException {
    client.sendServer(cmd + "\n");
    return client.readServerResponse();
  }

  public Ftp[] list() throws IOException {
    sendCommand("" + path);
    String dirs = new String(Filex.read(client.list()), "utf-8");
    if (dirs.length() < 1) return new Ftp[0];
    String[] ss = dirs.split("\r\n");
    Ftp[] files = new Ftp[ss.length];
    for (int i = 0; i < files.length; ++i) {
      // Fixed columns: permissions at 0-9, size at 21-34, date at 36-47, name from 49.
      files[i] = new Ftp(this, path + "/" + ss[i].substring(49));
      files[i].chmod = ss[i].substring(0, 10);
      files[i].length = Long.parseLong(ss[i].substring(21, 35).trim());
      String tt = ss[i].substring(36, 48);
      // A space at 43 means a year-style date, so "Jan 15  2020" loses its extra space; otherwise
      // a time like "Jan 15 10:30" gets the current year appended.
      if (ss[i].charAt(43) == ' ') {
        tt = tt.substring(0, 7) + tt.substring(8);
      }
      else {
        tt += " " + year;
      }
      files[i].lastModified = new Date(tt).getTime();
    }
    return files;
  }

  public void close() throws IOException {
    client.closeServer();
  }

  public void read(File file) throws IOException {
    InputStream in = client.get(path);
    Filex.piped(in, new FileOutputStream(file));
  }

  public void write(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    OutputStream out = client.put(path);
    Filex.piped(in, out);
    out.close(); // piped leaves a filter stream open
  }

  public boolean mkdirs() throws IOException {
    // 257 is the FTP reply for a created directory.
    return sendCommand("" + path) == 257;
  }

  public boolean delete() throws IOException {
    // If the first command doesn't get reply 250, DELE is tried.
    if (sendCommand("" + path) == 250) return true;
    return sendCommand("DELE " + path) == 250;
  }

  // returns the remote entry with the same name if it is up to date; a type mismatch deletes it
  private static Ftp findMatch(File file, Ftp[] fs) throws IOException {
    // Only the first entry with the same name is considered; a same-named directory is always
    // treated as up to date.
    for (int j = 0; j < fs.length; j++) {
      if (!file.getName().equals(fs[j].name)) continue;
      if (file.isFile() != fs[j].isFile()) {
        fs[j].delete();
        break;
      }
      else if (file.isDirectory() || file.length() == fs[j].length && fs[j].lastModified >= file.lastModified()) {
        return fs[j];
      }
      break;
    }
    return null;
  }

  public void sync(File file, String log) throws IOException {
    // The remote directory is listed once and reused for every local entry.
    File[] files = file.listFiles();
    Ftp[] fs = list();
    for (int i = 0; i < files.length; ++i) {
      String n = files[i].getName();
      // Unreadable entries and "_notes" are skipped, and a local Thumbs.db is deleted instead of
      // uploaded.
      if (!files[i].canRead() || "_notes".equals(n)) continue;
      if ("Thumbs.db".equals(n)) {
        files[i].delete();
        continue;
      }
      Ftp f = findMatch(files[i], fs);
      if (f == null) {
        f = new Ftp(this, n);
        Filex.logs(log, "" + f.path);
        if (files[i].isDirectory()) {
          f.mkdirs();
        }
        else {
          f.write(files[i]);
        }
      }
      // Directories are searched whether they were just created or already present.
      if (files[i].isDirectory()) {
        f.sync(files[i], log);
      }
    }
  }
}
