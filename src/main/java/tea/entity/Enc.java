/*
 * Hashing, hex and integer byte conversion, link shortening over HTTP and a build driver that
 * compiles Java sources. Each hash method feeds bytes into a MessageDigest and hex-encodes the
 * digest with enc(byte[]). main hands a source root to javac, which builds one shared command list
 * and passes it to compileRecursively. That method walks the tree, compiles each stale .java file
 * into ../ROOT/WEB-INF/classes and keeps failing sources with their timestamps in javac.txt. A
 * failing source is not recompiled until its timestamp changes.
 */
package tea.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Enc {
  /**
   * Returns null when getInstance throws, because the exception is swallowed.
   */
  public static String MD5(byte[] b) {
    String s = null;
    try {
      MessageDigest mda = MessageDigest.getInstance("");
      mda.update(b);
      s = enc(mda.digest());
    } catch (NoSuchAlgorithmException ex) {
    }
    return s;
  }

  /**
   * Reads the file in 80 KB chunks so large files are never held whole in memory; any error is
   * printed and null is returned.
   */
  public static String MD5(File file) {
    String s = null;
    try {
      MessageDigest mda = MessageDigest.getInstance("");
      java.io.FileInputStream in = new java.io.FileInputStream(file);
      byte[] bu = new byte[80 * 1024];
      int len;
      while ((len = in.read(bu)) != -1) {
        mda.update(bu, 0, len);
      }
      in.close();
      s = enc(mda.digest());
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return s;
  }

  public static String MD5(String s) {
    return Enc.MD5(s.getBytes());
  }

  public static String SHA1(File file) {
    String s = null;
    try {
      MessageDigest mda = MessageDigest.getInstance("SHA1");
      java.io.FileInputStream in = new java.io.FileInputStream(file);
      byte[] bu = new byte[80 * 1024];
      int len;
      while ((len = in.read(bu)) != -1) {
        mda.update(bu, 0, len);
      }
      in.close();
      s = enc(mda.digest());
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return s;
  }

  public static String SHA1(String s) {
    try {
      MessageDigest mda = MessageDigest.getInstance("SHA1");
      mda.update(s.getBytes());
      s = enc(mda.digest());
    } catch (NoSuchAlgorithmException ex) {
    }
    return s;
  }

  /**
   * Masks each byte to 0..255 and left-pads single hex digits, so {10, -1} becomes "0aff".
   */
  public static String enc(byte b[]) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      String s = Integer.toHexString(b[i] & 0xFF);
      if (s.length() == 1) sb.append("0");
      sb.append(s);
    }
    return sb.toString();
  }

  /**
   * Reads two hex characters per byte; an odd trailing character is dropped because the length is
   * halved with floor division, so "0aff" gives {10, -1}.
   */
  public static byte[] dec(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(new StringBuffer().append(s.charAt(i * 2)).append(s.charAt(i * 2 + 1)).toString(), 16);
    return b;
  }

  /**
   * Big-endian split: 0x01020304 gives {1, 2, 3, 4}.
   */
  public static byte[] enc(int value) {
    byte[] b = new byte[4];
    b[0] = (byte) (value >>> 24);
    b[1] = (byte) (value >>> 16);
    b[2] = (byte) (value >>> 8);
    b[3] = (byte) value;
    return b;
  }

  /**
   * Inverse of enc(int), reading only the first four bytes; the 0xFF mask stops sign extension, so
   * a byte of -1 adds 0xFF rather than all ones.
   */
  public static int dec(byte[] b) {
    int i = 0;
    for (int j = 0; j < 4; j++) {
      i <<= 8;
      i |= b[j] & 0xFF;
    }
    return i;
  }

  /**
   * Tries the first service and takes its url_short field, then tries the second and takes tinyurl
   * with JSON backslash escapes stripped; if neither gives a match, the input is returned
   * unchanged.
   */
  public static String shortUrl(String value) throws Exception {
    String s = (String) Http.open("http://api.t.sina.com.cn/short_url/shorten.json?source=YOUR_APP_KEY&url_long=" + Http.enc(value), null);
    if (s != null) {
      Matcher m = Pattern.compile("\"url_short\":\"([^\"]+)\"").matcher(s);
      if (m.find()) return m.group(1);
    }
    s = (String) Http.open("", null, "url=" + Http.enc(value))[1];
    if (s != null) {
      Matcher m = Pattern.compile("\"tinyurl\":\"([^\"]+)\"").matcher(s);
      if (m.find()) return m.group(1).replace("\\", "");
    }
    return value;
  }

  /**
   * XORs each character with the key character at i modulo the key length, so applying it twice
   * restores the input.
   */
  public static String xor(String str) {
    char[] p = "".toCharArray();
    char[] s = str.toCharArray();
    for (int i = 0; i < s.length; i++) {
      s[i] = (char) (s[i] ^ p[i % p.length]);
    }
    return new String(s);
  }

  /**
   * Builds a ';'-separated classpath starting with "." from each <path>[...]</path> entry in
   * Servlet.library.
   */
  public static void javac(File root, File source, String mode) throws IOException, ClassNotFoundException {
    StringBuilder sp = new StringBuilder(".;");
    String jarPath = "jocky.jar";
    Pattern p = Pattern.compile("<path>\\[([^]]+)\\]</path>");
    Matcher m = p.matcher(Filex.read("Servlet.library", ""));
    while (m.find()) {
      String str = m.group(1);
      // An entry whose third character is '|' is a drive path, so "C|/lib/a.jar" becomes
      // "C:/lib/a.jar"; other entries are resolved against the parent of root.
      if (str.charAt(2) == '|') str = str.substring(0, 1) + ":" + str.substring(3);
      else str = root.getPath() + "/../" + str;
      // The jocky.jar entry becomes the jar to run rather than a classpath element.
      if (str.endsWith(jarPath)) jarPath = str;
      else sp.append(str).append(";");
    }

    // javac.txt maps relative source paths to the lastModified value at which they last failed.
    Properties props = new Properties();
    File javacFile = new File("javac.txt");
    if (javacFile.exists()) {
      FileInputStream in = new FileInputStream(javacFile);
      props.load(in);
      in.close();
    }
    ArrayList<String> cmds = new ArrayList<String>();
    // "debug" and "none" call javac directly; any other mode runs the jar with -scramble: and the
    // mode.
    if ("debug".equals(mode)) {
      cmds.add("javac");
      cmds.add("");
    }
    else if("none".equals(mode)){
      cmds.add("javac");
      cmds.add("-g:none");
    }
    else {
      cmds.add("java");
      cmds.add("-jar");
      cmds.add(jarPath);
      cmds.add("-scramble:" + mode);
    }
    cmds.add("-nowarn");
    cmds.add("-encoding");
    cmds.add("utf-8");
    cmds.add("");
    cmds.add(sp.toString());
    cmds.add("");
    cmds.add("../ROOT/WEB-INF/classes");
    // placeholder for the source file, set per compilation
    cmds.add(null);
    compileRecursively(root, source, cmds, props);
  }

  static void compileRecursively(File root, File source, ArrayList<String> cmds, Properties props) throws IOException {
    if (source.isDirectory()) {
      File[] fs = source.listFiles();
      for (int i = 0; i < fs.length; i++) {
        compileRecursively(root, fs[i], cmds, props);
        FileOutputStream out = new FileOutputStream("javac.txt");
        props.store(out, null);
        out.close();
      }
    }
    else if (source.getName().endsWith(".java")) {
      // Path relative to root, with the +1 skipping the separator.
      String classPath = source.getPath().substring(root.getPath().length() + 1);
      // Swaps the trailing "java" for "class", so "a/B.java" maps to "a/B.class".
      File target = new File(root, "../ROOT/WEB-INF/classes/" + classPath.substring(0, classPath.length() - 4) + "class");
      // Skips sources older than their class file, and failed sources whose timestamp is unchanged
      // since the failure.
      if (source.lastModified() < target.lastModified()
          || String.valueOf(source.lastModified()).equals(props.getProperty(classPath))) return;
      System.out.println("" + classPath);

      // Fills the trailing slot reserved for the source file.
      cmds.set(cmds.size() - 1, classPath);
      Process process = new ProcessBuilder(cmds).redirectErrorStream(true).directory(root).start();
      // Output is read to the end before waitFor so the child cannot block on a full pipe.
      String s = new String(Filex.read(process.getInputStream()));
      System.out.println("" + s);
      try {
        process.waitFor();
      } catch (InterruptedException e) {}
      process.destroy();
      System.out.println("" + process.exitValue());

      if (process.exitValue() == 0) props.remove(classPath);
      else {
        if (s.contains("package java.nio.file does not exist")) {
          // retry with a JDK 7 compiler
          ArrayList<String> jdk7cmds = (ArrayList<String>) cmds.clone();
          jdk7cmds.set(0, "D:/Program Files/Java/jdk1.7.0_67/bin/javac");
          while (jdk7cmds.size() > 9) jdk7cmds.remove(1);
          int p = jdk7cmds.size() - 2;
          jdk7cmds.set(p, jdk7cmds.get(p) + "7");
          compileRecursively(root, source, jdk7cmds, props);
        }
        else {
          // Records the failure so the unchanged source is skipped on later runs.
          props.setProperty(classPath, String.valueOf(source.lastModified()));
        }
      }
    }
  }

  /**
   * Expects "javac", a root directory and an optional mode (default "package"), then passes the
   * elapsed whole seconds to MT.ss.
   */
  public static void main(String[] args) throws IOException, ClassNotFoundException {
    if ("javac".equals(args[0])) {
      long time = System.currentTimeMillis();
      Enc.javac(new File(args[1]), new File(args[1]), args.length < 3 ? "package" : args[2]);
      System.out.println("" + MT.ss((int) ((System.currentTimeMillis() - time) / 1000)));
    }
  }
}
