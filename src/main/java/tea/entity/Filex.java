/*
 * File and stream helpers. piped is the shared copy loop used to read streams and files into
 * bytes, to copy files and by Ftp for transfers. Other helpers write files after creating parent
 * directories, append timestamped log lines, delete, size and search directory trees, and move
 * files with a copy fallback. utf adds a UTF-8 URI encoding to Connector elements in server
 * configuration files under conf.
 */
package tea.entity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

public class Filex {
  public static BufferedImage read(byte[] bytes) {
    try {
      return ImageIO.read(new ByteArrayInputStream(bytes));
    } catch (IOException e) {
      return null;
    }
  }
  
  /**
   * Returns the whole stream as bytes and closes it through piped.
   */
  public static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    piped(in, out);
    return out.toByteArray();
  }

  /**
   * Leaves a ZipInputStream open so the caller can go on to the next entry. Leaves a
   * FilterOutputStream open so the stream it wraps stays usable. Closes all other streams.
   */
  public static void piped(InputStream in, OutputStream out) throws IOException {
    byte[] bu = new byte[8 * 1024];
    int len;
    while ((len = in.read(bu)) != -1) {
      out.write(bu, 0, len);
    }
    if (!(in instanceof ZipInputStream)) {
      in.close();
    }
    if (!(out instanceof FilterOutputStream)) {
      out.close();
    }
  }

  public static String read(String path, String charset) throws IOException {
    return new String(Filex.read(path), charset);
  }

  /**
   * A missing or unreadable file yields an empty array rather than an exception.
   */
  public static byte[] read(String path) throws IOException {
    File f = new File(path);
    if (!f.canRead()) return new byte[0];
    return read(new FileInputStream(f));
  }

  public static void write(String path, String str) throws IOException {
    write(path, str, "utf-8");
  }

  public static void write(String path, String contents, String charset) throws IOException {
    write(path, contents.getBytes(charset));
  }

  public static void write(String path, byte[] data) throws IOException {
    File file = new File(path);
    File dir = file.getParentFile();
    // getParentFile is null for a bare file name, so there is nothing to create.
    if (dir != null) dir.mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();
  }

  public static void logs(String path, Throwable e) {
    StringBuilder sb = new StringBuilder();
    sb.append(e.toString());
    StackTraceElement[] es = e.getStackTrace();
    // Keeps at most the first 20 frames.
    for (int i = 0; i < es.length && i < 20; i++) {
      sb.append("\r\n  ").append(es[i].toString());
    }
    logs(path, sb.toString());
  }

  public static void logs(String path, String message) {
    // A message ending in "===" gets the current stack appended. "====" starts at frame 0;
    // otherwise frames 0 to 2 are skipped. Frames stop before index 10.
    if (message.endsWith("===")) {
      StackTraceElement[] es = Thread.currentThread().getStackTrace();
      for (int i = message.endsWith("====") ? 0 : 3; i < es.length && i < 10; i++) {
        message += "\r\n  " + es[i].toString();
      }
    }
    try {
      // Opens in append mode so each call adds one line.
      FileOutputStream out = new FileOutputStream(path, true);
      out.write((new SimpleDateFormat("").format(new Date()) + ", " + message + "\r\n").getBytes("UTF-8"));
      out.close();
    } catch (IOException e) {
      System.out.println("Filex.java 90:" + e.getMessage() + "\u3000PATH:" + path + "" + message.length());
      e.printStackTrace(System.out);
    }
  }

  public static void delete(File file) {
    // Children are deleted first because a non-empty directory cannot be deleted.
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          delete(files[i]);
        }
      }
    }
    file.delete();
  }

  public static long size(File file) {
    long len = 0;
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      for (int i = 0; i < files.length; i++) {
        len += size(files[i]);
      }
    }
    else {
      len += file.length();
    }
    return len;
  }

  public static Iterator find(String path, String name) {
    ArrayList<File> files = new ArrayList<File>();
    find(new File(path), name, files);
    return files.iterator();
  }

  private static void find(File dir, String name, ArrayList<File> files) {
    File[] fs = dir.listFiles();
    for (int i = 0; i < fs.length; i++) {
      // Substring match; a matching directory is both added and searched.
      if (fs[i].getName().indexOf(name) != -1) {
        files.add(fs[i]);
      }
      if (fs[i].isDirectory()) {
        find(fs[i], name, files);
      }
    }
  }

  public static void rename(String from, String to) throws IOException {
    File fromFile = new File(from);
    File toFile = new File(to);
    if (!fromFile.exists()) return;
    toFile.getAbsoluteFile().getParentFile().mkdirs();
    // renameTo can fail, for example across file systems, and then the file is copied and the
    // source deleted.
    if (fromFile.renameTo(toFile)) return;
    Filex.copy(from, to);
    fromFile.delete();
  }

  public static void copy(String from, String to) throws IOException {
    File fromFile = new File(from);
    File toFile = new File(to);
    if (!fromFile.exists()) return;
    toFile.getAbsoluteFile().getParentFile().mkdirs();
    Filex.piped(new FileInputStream(fromFile), new FileOutputStream(toFile));
  }

  public static void utf() throws IOException {
    boolean done = false;
    Iterator it = find("conf", "server");
    while (it.hasNext()) {
      File f = (File) it.next();
      System.out.println(f.getPath());
      String s = read(f.getPath(), "UTF-8");
      // Stops at the first file that already sets URIEncoding.
      if (s.indexOf("URIEncoding=") != -1) return;
      // Removes the marker comment so the file is not treated as regenerable, and adds the
      // attribute to the first Connector only.
      s = s.replaceFirst("<!--This comment marks this file as generated, so it may be deleted and regenerated at any time. To preserve manual changes to this file, delete this comment.-->", "");
      s = s.replaceFirst("<Connector ", "<Connector URIEncoding=\"UTF-8\" ");
      write(f.getPath(), s);
      done = true;
    }
    // Exits with status 1 if any file was changed.
    if (done) {
      System.out.println("");
      System.exit(1);
    }
  }
}
