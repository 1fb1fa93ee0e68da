/*
 * Wraps one servlet request so pages get one view of the member, community, node and language,
 * plus typed access to parameters that also covers multipart form fields. The constructor takes
 * the member from the session or from a "member" cookie, then reads cookies, then parses any
 * multipart body, and then lets request parameters override the cookie values. Multipart parsing
 * saves each uploaded file under /res/<community>/ and records it as an Attch. Once par is built,
 * every get* call reads from it; otherwise they read the servlet parameters. Static settings
 * loaded once from db.properties control upload filtering, and the static open() method is a
 * separate HTTP client with retries, cookie capture and charset detection.
 */
package tea.entity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import sun.net.www.protocol.https.Handler;

import tea.entity.convert.Video;
import tea.entity.member.Profile;
import tea.entity.os.IpSec;

public class Http {

  /**
   * Goes three levels above the folder that holds db.properties. For example,
   * <root>/WEB-INF/classes/db.properties gives classes, then WEB-INF, then <root>. It is the
   * prefix for the absolute paths of the derived images and videos written during upload.
   */
  public static String REAL_PATH;
  /**
   * When false, an upload that has no attchname is stored under its numeric attachment id instead
   * of its cleaned original name.
   */
  public static boolean NAME;
  /**
   * Matches names that contain NUL or a colon, or that end in spaces, dots or slashes. A match
   * rejects the upload.
   */
  static Pattern illegalNamePattern;
  /**
   * Number of attempts made by open() before it gives up and returns nulls.
   */
  public static int RETRY;
  public static String TYPE, USER_AGENT;
  /**
   * Tested against each <%...%> (or <?...?>) block found inside uploaded file content. A match
   * deletes the file and stops parsing.
   */
  static Pattern contentPattern;

  public static String HOST;

  static {
    try {
      URL url = Http.class.getResource("/db.properties");
      REAL_PATH = new File(url.toURI()).getParentFile().getParentFile().getParent();

      Properties props = new Properties();
      if (url != null) {
        InputStream config = url.openStream();
        props.load(config);
        config.close();
      }
      // The default is "true", so original names are kept unless the property is set to any other
      // text.
      NAME = "true".equals(props.getProperty("http.name", "true"));

      // A regex of refused extensions. It is applied with find(), so it also matches inside longer
      // extensions: "js" rejects "json" and "jsp" rejects "jspf".
      TYPE = props.getProperty("http.type", "jsp|jspx|asp|aspx|php|html|htm|shtml|js|body|class");
      StringBuilder sb = new StringBuilder("java\\s*\\.\\s*io\\s*\\.|Runtime\\s*\\.\\s*getRuntime\\s*\\(\\s*\\)|"
        + "new\\s+ProcessBuilder\\s*\\(|\\.\\s*invoke\\s*\\(");
      String[] risks = "execute|executeglobal|vbscript.encode|eval|exec|passthru|system|shell_exec|proc_open|popen|phpinfo|php_uname|file_get_contents|curl_exec|fopen|fsockopen|copy|rename|move_uploaded_file|file_exists|mysqli?_p?connect|mysqli|mssql_p?connect|oci_p?connect|oci_new_connect|parse_ini_file|wscript.shell".split("[|]");
      for (int i = 0; i < risks.length; i++) {
        // Each risky word must be preceded by whitespace or one of ( = + % ; . @ ! and followed by
        // whitespace or "(". So " eval(" matches, but "medieval " does not, because "i" precedes
        // "eval".
        sb.append("|[\\s(=+%;.@!]" + risks[i] + "[\\s(]");
      }
      // An http.content property replaces the whole built pattern. Matching is case-insensitive
      // either way.
      contentPattern = Pattern.compile(props.getProperty("http.content", sb.toString()), Pattern.CASE_INSENSITIVE);

      HOST = props.getProperty("http.host", "");
      IpSec.WHITE = Pattern.compile(props.getProperty("http.white", "192\\.*|10\\.*|192\\.168\\.2\\.87"));
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // Set outside the try block so that it exists even when loading the properties fails.
    illegalNamePattern =
      Pattern.compile("[\0:]|[ ./\\\\]+$");
    RETRY = 3;
    USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; MT)";
  }

  /**
   * par stays null unless a multipart body was parsed. It then maps each name to an ArrayList of
   * values in arrival order. cook is filled lazily by the first getCook call.
   */
  public HashMap par, cook;
  public String community, key;
  public int member, node, language, status;
  public boolean flag, debug;
  public String username;
  /**
   * The request's encoding, or UTF-8 when the client sent none. decodeText uses it to re-decode
   * multipart text.
   */
  String charset;
  public HttpServletRequest request;
  public HttpServletResponse response;

  public Http(HttpServletRequest request) throws IOException {
    this(request, null);
  }

  /**
   * The order matters. Session, then cookie login, then cookies, then the multipart body, then
   * parameters, so each later source overrides the earlier one. The one-argument form leaves
   * response null, and setCook and read need a response.
   */
  public Http(HttpServletRequest request, HttpServletResponse response) throws IOException {
    this.request = request;
    this.response = response;
    charset = request.getCharacterEncoding();
    if (charset == null) {
      charset = "UTF-8";
      // Setting the encoding before any parameter is read makes the container decode parameters as
      // UTF-8.
      request.setCharacterEncoding("UTF-8");
    }
    if (response != null) {
      response.setHeader("Cache-Control", "no-store");
    }

    HttpSession session = request.getSession(false);
    if (session != null) {
      member = MT.f(session.getAttribute("member"), 0);
      community = (String) session.getAttribute("tea.Community");
      Integer sn = (Integer) session.getAttribute("tea.Node");
      // Node defaults to 1 when the session has no tea.Node. Without a session it stays 0 until a
      // parameter sets it.
      node = sn != null ? sn : 1;
    }
    // The cookie login is tried only when the session gave no positive member id.
    if (member < 1) {
      login();
    }
    if (member > 0) {
      try {
        username = Profile.find(member).getMember();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    community = getCook("community", community);
    // These are parsed without a guard, so a non-numeric language or status cookie throws
    // NumberFormatException out of the constructor.
    language = Integer.parseInt(getCook("language", "1"));
    status = Integer.parseInt(getCook("status", "0"));

    // Naming the thread with the member and referer tags any thread dumps or logs taken while this
    // request runs.
    Thread.currentThread().setName("{member:" + member
      + ",referer:" + Attch.cite(request.getHeader("Referer")) + "}");
    // Must run before the get calls below, so that community, node and language sent inside a
    // multipart body are visible through par.
    parseMultipart();
    community = get("community", community);
    try {
      // The lowercase "node" wins; "Node" is only a fallback.
      String sn = get("node");
      if (sn == null) {
        sn = get("Node");
      }
      node = sn == null ? node : Integer.parseInt(sn);
      sn = get("language");
      language = sn == null ? language : Integer.parseInt(sn);
    } catch (NumberFormatException e) {
      if (request.getAttribute("javax.servlet.error.exception") == null) {
        throw e;
      }
    }

    String ua = request.getHeader("user-agent");
    // Debug mode comes from a user-agent containing "Debug" or from the debug parameter matching
    // the fixed value.
    debug = ua != null && ua.indexOf("Debug") != -1;
    if (!debug) {
      debug = "v609".equals(get("debug"));
    }
    key = MT.dec(get("key"));
  }

  /**
   * Reads the "member" cookie, or else the raw cookmember parameter; par does not exist yet, so
   * get() cannot be used. The decoded value is split on "|" into at most three parts: the second
   * is a profile id and the third must equal that profile's password. On success the id goes into
   * both the session and the member field. Any failure, such as too few parts, a bad id or a
   * mismatch, is logged and member stays 0.
   */
  private void login() {
    String cookmember = getCook("member", request.getParameter("cookmember"));
    if (cookmember == null) {
      return;
    }
    try {
      String[] ua = MT.dec(cookmember).split("[|]", 3);
      Profile p = Profile.find(Integer.parseInt(ua[1]));
      if (!ua[2].equals(p.getPassword())) {
        throw new Exception("密码不相同！");
      }
      request.getSession().setAttribute("member", new Integer(member = p.getProfile()));
    } catch (Throwable e) {
      Filex.logs("Http.login.txt", "\r\n  内容：" + cookmember + "\r\n  错误：" + e.toString());
    }
  }

  /** 解析 multipart/form-data 请求，保存上传的文件 */
  private void parseMultipart() throws IOException {
    String contentType = request.getContentType();
    // Only a content type that starts with this exact prefix, compared in lowercase, is parsed.
    // Error dispatches are skipped.
    if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data; boundary=")
      || request.getAttribute("javax.servlet.error.request_uri") != null) {
      return;
    }
    // 30 is the length of "multipart/form-data; boundary=". Each delimiter line in the body is
    // "--" followed by the boundary.
    String boundary = "--" + contentType.substring(30), line;
    LimitedLineReader reader = new LimitedLineReader(request.getInputStream(), boundary, request.getContentLength());
    // Skips the preamble up to the first delimiter. If the body ends first, par stays null and all
    // lookups fall back to the servlet parameters.
    while (true) {
      line = reader.readLine();
      if (line == null) {
        return;
      }
      if (line.startsWith(boundary)) {
        break;
      }
    }

    // The servlet parameters are copied in first and multipart values are appended after them. So
    // when a name appears in both, get() returns the servlet value.
    par = new HashMap();
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement(), vals[] = request.getParameterValues(name);
      for (int i = 0; i < vals.length; i++) {
        addParam(name, vals[i]);
      }
    }

    // Each pass handles one part, starting at its Content-Disposition header line.
    for (boolean netdisk = String.valueOf(request.getHeader("User-Agent")).startsWith("netdisk;"); (line = reader.readLine()) != null;) {
      // The index 38 is the length of `Content-Disposition: form-data; name="`, so the field name
      // starts there. Searching from 39 requires a name of at least one character. Lines without
      // that shape are logged and skipped.
      int f = line.indexOf('"', 39);
      if (f == -1) {
        Filex.logs("Http_Up.log", "ReadLine：" + line);
        continue;
      }
      String name = line.substring(38, f), val;
      // Adding 13 skips the closing quote and `; filename="`. For a plain field the line ends at
      // the name's quote. For example, a 40-character line with the quote at 39 gives f = 52,
      // which is past the end, so val is null.
      f += 13;
      val = f > line.length() ? null : decodeText(line.substring(f, line.indexOf('"', f)));

      // A file part has a Content-Type line and then a blank line. A plain field goes straight to
      // the blank line, so the extra read happens only when this line is not empty.
      line = reader.readLine(); //Content-Type:
      if (line == null) {
        break;
      }
      if (line.length() > 0) {
        reader.readLine(); // \r\n
      }

      if (val != null) {
        String file = get("repository");
        // For a user-agent with that prefix, the file is stored in tmp under the "filename"
        // parameter plus ".yun".
        if (netdisk) {
          val = get("filename") + ".yun";
          file = "tmp";
        }
        // An empty file name means no file was chosen. The two reads skip the empty body line and
        // the next delimiter.
        if (val.length() < 1) {
          reader.readLine();
          reader.readLine();
          continue;
        }
        try {
          int foreign = getInt("attch");
          // A positive attch parameter reuses that id to replace an existing attachment. Otherwise
          // a new id comes from Seq.get().
          Attch attch = new Attch(foreign > 0 ? foreign : Seq.get());
          attch.member = member;
          attch.community = get("community", community);
          attch.node = node;
          attch.content = get("attchcontent");
          attch.trace = "URL: " + request.getRequestURI() + "?" + request.getQueryString() + "\r\n"
            + "IP: " + request.getRemoteAddr() + "\r\n"
            + "REF: " + request.getHeader("referer") + "\r\n"
            + "UA: " + request.getHeader("user-agent");
          if (attch.trace.length() > 1800) {
            attch.trace = attch.trace.substring(0, 1800) + "...";
          }
          attch.deleted = getBool("attchdeleted");
          attch.md5 = get("access2008_File_md5");

          attch.name = get("attchname");
          // clip is true when the form gave no attchname. The uploaded file name is then used, and
          // a free file name is looked for further on.
          boolean clip = attch.name == null || attch.name.length() < 1;
          if (clip) {
            attch.name = val;
          }
          // Strips client-side folders with either separator, so "C:\a\b.png" becomes "b.png".
          int i = Math.max(attch.name.lastIndexOf('/'), attch.name.lastIndexOf('\\'));
          if (i != -1) {
            attch.name = attch.name.substring(i + 1);
          }
          attch.name = attch.name.replaceAll("['%#]", "_");
          // The cleaned display name is exposed to pages as the parameter <field>Name.
          addParam(name + "Name", attch.name);
          val = attch.name.replaceAll("[ *?\"<>•]", "_").toLowerCase(); // 过滤特殊字符
          i = val.lastIndexOf('.');
          // With no extension, ".jpg" is added and i marks where its dot now sits, so the type
          // becomes "jpg".
          if (i == -1) {
            i = val.length();
            val += ".jpg";
          }

          attch.type = val.substring(i + 1);
          // Rejection returns from parseMultipart altogether, so later parts are not read or added
          // to par.
          if (illegalNamePattern.matcher(val).find() || Pattern.compile(TYPE).matcher(attch.type).find()) {
            logWarning("上传非法格式, VAL:" + attch.type);
            return;
          }
          // With no repository parameter, files go into a four-digit year-month folder. A
          // repository containing ".." or a missing community stops parsing.
          if (file == null) {
            file = new SimpleDateFormat("yyMM").format(new Date());
          } else if (file.indexOf("..") != -1 || attch.community == null) {
            return;
          }
          String folder = "/res/" + attch.community + "/" + file + "/";
          // In the "md5" repository, files are named by the client-sent md5, which must be at
          // least two word characters. They sit in a subfolder named after its first two
          // characters.
          if ("md5".equals(file)) {
            if (attch.md5 == null || !attch.md5.matches("\\w{2,}")) {
              return;
            }
            folder += attch.md5.substring(0, 2) + "/";
            val = attch.md5;
          } else {
            // The stored base name is the attachment id when no attchname was given and either
            // NAME is false or the folder is avatar. Otherwise it is the name without its
            // extension, cut to 40 characters, with a few accented characters replaced.
            val = clip && (!NAME || "avatar".equals(file)) ? String.valueOf(attch.attch) :
              /*替换易乱码的字符*/
              val.substring(0, i > 40 ? 40 : i).replace('²', '2').replace('³', '3').replace('â', 'a');
          }

          File f0 = new File(request.getRealPath(folder));
          f0.mkdirs();
          File f1 = new File(f0, val + "." + attch.type);
          if (clip) {
            // For flow and doc* folders, the file goes into the first numbered subfolder where the
            // name is free. If 1/x.pdf exists, it becomes 2/x.pdf, and val keeps that relative
            // path.
            if ("flow".equals(file) || file.startsWith("doc")) {
              int n = 0;
              do {
                f1 = new File(f0, ++n + "/" + val + "." + attch.type);
              } while (f1.exists());
              new File(f1.getParent()).mkdir();
              val = n + "/" + f1.getName();
            } else {
              // Other folders add "(1)", "(2)" and so on until the name is free. When attchname
              // was given, clip is false and an existing file of the same name is overwritten.
              int n = 1;
              while (f1.exists()) {
                f1 = new File(f0, val + "(" + n++ + ")." + attch.type);
              }
              val = f1.getName();
            }
          } else {
            val = f1.getName();
          }

          FileOutputStream os = new FileOutputStream(f1);
          try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            int len = 0, i1 = 0;
            byte buf[] = new byte[8192];
            for (boolean rn_ = false; (len = reader.readLine(buf, 0, buf.length)) != -1;) {
              String s = new String(buf, 0, len);
              if (s.startsWith(boundary)) {
                break;
              }
              // '?' becomes '%' only in the scanned copy, so "<?...?>" blocks are checked like
              // "<%...%>". The bytes written to disk keep the original characters.
              s = s.replace('?', '%');
              // When sb is empty, the scan looks for "<%" from i1. When sb holds an open block
              // from earlier lines, the scan resumes at 0 looking for its close. Each closed block
              // is tested against contentPattern. An unclosed tail is kept in sb for the next
              // line, and sb is dropped past 1 MB.
              while ((i1 = sb.length() < 1 ? s.indexOf("<%", i1) : 0) != -1) {
                if ((i = s.indexOf("%>", i1)) != -1) {
                  sb.append(s.substring(i1, i1 = i + 2));
                  if (contentPattern.matcher(sb).find()) {
                    logWarning("上传非法内容, VAL:" + f1 + "/" + sb.toString());
                    os.close();
                    f1.delete();
                    return;
                  }
                  sb.delete(0, sb.length());
                } else {
                  if (sb.length() > 1048576) { // 1M
                    sb.delete(0, sb.length());
                  }
                  sb.append(s.substring(i1));
                  i1 = 0;
                  break;
                }
              }
              // A line's trailing CRLF is held back until another content line arrives, because
              // the CRLF just before the delimiter belongs to the delimiter. For lines "ab\r\n",
              // "\r\n" and then the delimiter, the file ends up as "ab\r\n".
              if (rn_) {
                byte rn[] = {'\r', '\n'};
                os.write(rn);
                md.update(rn);
                rn_ = false;
              }
              if (len >= 2 && buf[len - 2] == '\r' && buf[len - 1] == '\n') {
                len -= 2;
                rn_ = true;
              }
              os.write(buf, 0, len);
              md.update(buf, 0, len);
            }
            // The md5 is recomputed over the bytes actually written, replacing any value the
            // client sent.
            attch.md5 = Enc.enc(md.digest());
          } finally {
            os.close();
          }
          attch.length = f1.length();
          // Empty files are deleted, and continue skips addParam, so the field gets no value.
          if (attch.length < 1) { // 忽略空文件
            f1.delete();
            continue;
          }

          attch.path = folder + val;
          attch.width = getInt("resize");
          int rotate = getInt("access2008_image_rotation");
          if ("|jpg|png|gif|bmp|".contains("|" + attch.type + "|")) {
            // The image is re-encoded only when a resize width is given or the rotation is
            // negative. Length and md5 are then refreshed from the new file.
            if (attch.width > 0 || rotate < 0) {
              Img img = new Img(f1);
              if (attch.width > 0) {
                img.width = img.height = attch.width;
              }
              img.rotate = rotate;
              img.start(f1);
              attch.length = f1.length();
              attch.md5 = Enc.MD5(f1);
            }
            // attchpath3 holds "WxH" and produces an extra thumbnail. The last four characters are
            // swapped for "_3.jpg", so "a.png" gives "a_3.jpg".
            String size = get("attchpath3");
            if (size != null) {
              String xy[] = size.split("x");
              Img img = new Img(f1);
              img.width = Integer.parseInt(xy[0]);
              img.height = Integer.parseInt(xy[1]);
              attch.path3 = folder + val.substring(0, val.length() - 4) + "_3.jpg";
              img.start(REAL_PATH + attch.path3);
            }
          } else if ("|mp4|flv|asx|asf|mpg|wmv|3gp|mov|avi|rm|rmvb|vob|mkv|divx|".contains("|" + attch.type + "|")) {
            // A resize width turns the video into an mp4 named by attachment id and height. The
            // original is deleted only when the conversion reports success.
            Video v = new Video(f1.getPath());
            if (attch.width > 0 && v.width > 0) {
              System.out.println(v.width + "x" + v.height);
              v.width = 0;
              v.height = attch.width;
              attch.path = folder + attch.attch + "_" + v.height + ".mp4";
              if (v.start(REAL_PATH + attch.path, new PrintWriter(System.out))) {
                f1.delete();
              }
            }
          }
          // From here on, the field's value is the stored web path, not the client file name.
          val = attch.path; // 新文件

          // When replacing, the old attachment is deleted if the new path differs. If the path is
          // the same, a note is put before the content instead. The time comes from the file's
          // modification time.
          if (foreign > 0) {
            Attch old = Attch.find(foreign);
            if (!old.deleted) {
              if (!attch.path.equals(old.path)) {
                old.delete();
              } else {
                attch.content = "文件已丢失(" + old.path + ")," + attch.content;
              }
            }
            attch.time = new Date(f1.lastModified());
          }
          attch.set();
          // <field>.attch holds the new attachment id for the page to link.
          addParam(name + ".attch", String.valueOf(attch.attch));
        } catch (Throwable ex) {
          ex.printStackTrace();
          continue;
        }
      } else {
        // Collects a plain field's lines up to the delimiter and then drops the final CRLF. An
        // empty value adds nothing.
        StringBuffer sb = new StringBuffer();
        while ((line = reader.readLine()) != null && !line.startsWith(boundary)) {
          sb.append(line + "\r\n");
        }
        if (sb.length() < 1) {
          continue;
        }
        sb.setLength(sb.length() - 2);
        val = decodeText(sb.toString());
      }
      addParam(name, val);
    }
  }

  private String decodeText(String s) throws IOException {
    // The reader yields raw bytes as ISO-8859-1 characters. Turning them back into bytes and
    // decoding with the request charset restores UTF-8 or other multibyte text.
    return charset != null ? new String(s.getBytes("ISO-8859-1"), charset) : s;
  }

  /**
   * Appends rather than replaces, so repeated names keep all their values in order.
   */
  private void addParam(String k, Object v) throws IOException {
    ArrayList list = (ArrayList) par.get(k);
    if (list == null) {
      par.put(k, list = new ArrayList());
    }
    list.add(v);
  }

  /**
   * Accepts a single text value, normalising its Chinese unit characters to "-", ":" and spaces.
   * Otherwise it joins the Year/Month/Day/Hour/Minute fields written by selects(). Results of five
   * characters or fewer give null.
   */
  public Date getDate(String s) {
    String k = get(s);
    s = k == null ? get(s + "Year") + "-" + get(s + "Month") + "-" + get(s + "Day") + " "
      + getInt(s + "Hour") + ":" + getInt(s + "Minute") : k.replaceAll("年|月", "-").replaceFirst("时", ":").replaceFirst("日|分", " ").trim();
    return (s == null || s.length() <= 5) ? null : MT.d(s);
  }

  /**
   * Uses par when a multipart body was parsed, and the servlet parameters otherwise. A missing
   * name gives null.
   */
  public String[] getValues(String s) {
    if (par != null) {
      ArrayList list = (ArrayList) par.get(s);
      if (list == null) {
        return null;
      } else {
        String[] ks = new String[list.size()];
        list.toArray(ks);
        return ks;
      }
    }
    return request.getParameterValues(s);
  }

  /**
   * NUL characters are logged and turned into spaces. A "community" value is also checked by
   * community().
   */
  public String get(String s) {
    String k = get(s, false);
    if (k != null) {
      if (k.indexOf('\0') != -1) {
        logWarning("提交非法参数,　VAL:" + s + "/" + k);
        k = k.replace('\0', ' ');
      }
      k = community(s, k);
    }
    return k;
  }

  /** 表单或Cookie提交的community有限制 */
  private String community(String s, String k) {
    // A community value with anything other than letters, digits, "_" or "-" is logged and
    // replaced by the literal "community".
    if ("community".equals(s) && Pattern.compile("[^A-Za-z0-9_-]").matcher(k).find()) {
      logWarning("提交非法参数,　VAL:" + s + "/" + k);
      k = s;
    }
    return k;
  }

  /**
   * Returns only the first value. With flag true, script elements and "javascript:" are removed.
   * Otherwise single-line values are trimmed and multi-line values are left untouched.
   */
  public String get(String s, boolean flag) {
    String k[] = getValues(s);
    if (k == null) {
      return null;
    }
    if (flag) {
      k[0] = Pattern.compile("<script[^>]*>(.|\r|\n)*</script[^>]*>", Pattern.CASE_INSENSITIVE).matcher(k[0]).replaceAll("");
      k[0] = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE).matcher(k[0]).replaceAll("");
    } else if (k[0].indexOf('\n') == -1) {
      k[0] = k[0].trim();
    }
    return k[0];
  }

  public String get(String s, String deft) {
    // A default of "|" returns every value wrapped in pipes: a and b give "|a|b|", and none gives
    // "|". This is the format checks() expects.
    if ("|".equals(deft)) {
      StringBuffer sb = new StringBuffer(deft);
      String k[] = getValues(s);
      if (k != null) {
        for (int i = 0; i < k.length; i++) {
          sb.append(k[i]).append(deft);
        }
      }
      return sb.toString();
    }
    String k = get(s);
    if (k == null || k.length() < 1) {
      return deft;
    }
    if ("nexturl".equals(s) && k.contains("//")) { // 去掉 nexturl 中的协议和主机
      int i = k.indexOf('/', 8);
      k = i == -1 ? "/" : k.substring(i);
    }
    return k.replaceAll("<", "&lt;");
  }

  public int getInt(String s) {
    return getInt(s, 0);
  }

  public int getInt(String s, int deft) {
    String k = get(s);
    try {
      // Thousands separators are removed, so "1,234" gives 1234. Any parse failure returns the
      // default instead of throwing.
      return k == null || k.length() < 1 ? deft : Integer.parseInt(k.replaceAll(",", ""));
    } catch (Throwable e) {
      return deft;
    }
  }

  public float getFloat(String s) {
    String k = get(s);
    // "无" counts as zero. Unlike getInt, a parse failure here throws.
    return k == null || k.length() < 1 || "无".equals(k) ? 0 : Float.parseFloat(k.replaceAll(",", ""));
  }

  public double getDouble(String s) {
    String k = get(s);
    return k == null || k.length() < 1 ? 0 : Double.parseDouble(k.replaceAll(",", ""));
  }

  public boolean getBool(String s) {
    String k = get(s);
    // Anything present other than "false" or "0" counts as true, including an empty string.
    return k != null && !"false".equals(k) && !"0".equals(k);
  }

  /**
   * With time > 0, the value is encrypted together with its expiry in milliseconds and prefixed
   * "enc|", and getCook drops it once it has expired. A time of -1 gives a session cookie. Other
   * values of 1 or less set the expiry at that many milliseconds from the epoch, which removes the
   * cookie.
   */
  public void setCook(String k, String v, int time) {
    StringBuilder sb = new StringBuilder();
    sb.append(k + "=" + (time > 0 ? "enc|" + MT.enc(System.currentTimeMillis() + time * 1000L + "|" + v) : enc(v)));
    sb.append("; path=/");
    if (time != -1) {
      sb.append("; expires=" + new Date(time < 1 ? time : (System.currentTimeMillis() + time * 1000L)).toGMTString());
    }
    if (!"community".equals(k)) {
      Matcher m = Pattern.compile("(.com.cn|.net.cn|.org.cn)$").matcher(request.getServerName());
      // Searching back from five characters before the end skips a dot and a three-letter suffix,
      // so w.name.tld gets domain .name.tld. Eight characters cover the two-part .com.cn style
      // suffixes.
      int i = request.getServerName().lastIndexOf(".", request.getServerName().length() - (m.find() ? 8 : 5));
      // The domain is set only when the host ends in a lowercase letter, so numeric addresses get
      // a host-only cookie. The community cookie is always host-only.
      if (i != -1 && request.getServerName().charAt(request.getServerName().length() - 1) > '`') {
        sb.append("; domain=" + request.getServerName().substring(i));
      }
    }
    if ("verify".equals(k)) {
      sb.append("; httponly");
    }
    response.addHeader("Set-Cookie", sb.toString());
  }

  /**
   * The first call decodes every cookie into cook. "enc|" values are decrypted and split into
   * expiry and value, and expired ones are skipped; all other values are URL-decoded. Malformed
   * cookies are silently ignored. The returned value is checked by community() and has "<"
   * escaped.
   */
  public String getCook(String k, String deft) {
    if (cook == null) {
      cook = new HashMap();
      Cookie cookies[] = request.getCookies();
      if (cookies == null) {
        return deft;
      }
      for (int i = 0; i < cookies.length; i++) {
        try {
          String v = cookies[i].getValue();
          if (v.startsWith("enc|")) {
            String ss[] = MT.dec(v.substring(4)).split("[|]", 2);
            if (Long.parseLong(ss[0]) < System.currentTimeMillis()) {
              continue;
            }
            v = ss[1];
          } else {
            v = URLDecoder.decode(v, "UTF-8");
          }

          cook.put(cookies[i].getName(), v);
        } catch (Throwable e) {
        }
      }
    }
    String v = (String) cook.get(k);
    return v == null ? deft : community(k, v).replaceAll("<", "&lt;");
  }

  /**
   * Null becomes "". Encoded "+" becomes %20, so spaces decode the same way where "+" is not read
   * as a space.
   */
  public static String enc(String k) {
    try {
      k = k == null ? "" : URLEncoder.encode(k, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    return k.replaceAll("[+]", "%20");
  }

  /**
   * Includes another resource and returns its output as a string. Text written through the writer
   * and bytes written to the stream are both captured, and bytes are decoded as UTF-8 one write
   * call at a time.
   */
  public String read(String href) throws IOException, ServletException {
    final StringWriter writer = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(writer);
    final ServletOutputStream out = new ServletOutputStream() {
      public void write(byte[] buf, int start, int len) {
        try {
          printWriter.write(new String(buf, start, len, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
      }

      public void write(int c) throws IOException {
        printWriter.write(c);
      }
    };
    request.getRequestDispatcher(href).include(request, new HttpServletResponseWrapper(response) {
      public PrintWriter getWriter() {
        return printWriter;
      }

      public ServletOutputStream getOutputStream() {
        return out;
      }
    });
    printWriter.close();
    return writer.toString();
  }


  public static Object open(String url, String cookie) throws IOException { // 自动判断charset
    return open(url, cookie, null)[1];
  }

  /**
   * Returns two things: first the response's cookie pairs, then the body or, for 301/302, the
   * Location header. The body is a String when a charset is found, and bytes otherwise or when the
   * cookie starts with "_charset=null; ". After RETRY failures both entries are null.
   */
  public static Object[] open(String url, String cookie, String req) throws IOException { // 自动判断charset
    Object ks[] = new Object[2];
    for (int i = 0; i < RETRY; i++) {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(null, url, url.startsWith("https://")
          ? new Handler() : new sun.net.www.protocol.http.Handler()).openConnection();
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(false); // 301/302: Location is handed back
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-excel, application/msword, application/x-shockwave-flash, */*");
        conn.setRequestProperty("Accept-Language", "zh-cn");
        conn.setRequestProperty("Referer", url);

        int j;
        if (cookie != null) {
          // An _xsrf cookie value is also sent as the X-XSRF-TOKEN header.
          if ((j = cookie.indexOf("_xsrf=")) != -1) {
            int e = cookie.indexOf(';', j);
            conn.setRequestProperty("X-XSRF-TOKEN", cookie.substring(j + 6, e == -1 ? cookie.length() : e));
          }
          conn.setRequestProperty("Cookie", cookie);
        }
        if (req != null) {
          // The body's prefix picks the content type. XML gets text/xml. A body starting with
          // "---" is multipart, with the boundary taken from its first line minus two dashes, so
          // "----X" gives "--X".
          if (req.startsWith("<?xml ")) { // soap
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
          } else if (req.startsWith("---")) {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + req.substring(2, req.indexOf('\r')));
          }
          conn.setDoOutput(true);
          OutputStream os;
          if (req.contains("=file://")) {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----MieTianHttpBoundarygd380UpL0XtnMh1");
            Matcher m = Pattern.compile("&?([^=]+)=([^&]*)").matcher(req);
            for (j = 13 + 31; m.find(); ) {
              j += m.group(1).length() + 87;
              String urn = URLDecoder.decode(m.group(2), "UTF-8");
              if (urn.startsWith("file://")) {
                File file = new File(urn.substring(7));
                j += file.length() + 13;
                urn = file.getName();
              }
              j += urn.getBytes("UTF-8").length;
            }
            conn.setFixedLengthStreamingMode(j);

            // The matcher is rewound so the write pass walks the same fields as the length pass.
            m.reset();
            os = conn.getOutputStream();
            while (m.find()) {
              os.write(("------MieTianHttpBoundarygd380UpL0XtnMh1\r\nContent-Disposition: form-data; name=\"" + m.group(1) + "\"").getBytes("UTF-8"));
              String urn = URLDecoder.decode(m.group(2), "UTF-8");
              if (urn.startsWith("file://")) {
                File file = new File(urn.substring(7));
                os.write(("; filename=\"" + file.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
                Filex.piped(new FileInputStream(file), os);
              } else {
                os.write(("\r\n\r\n" + urn).getBytes("UTF-8"));
              }
              os.write("\r\n".getBytes("UTF-8"));
            }
            os.write("------MieTianHttpBoundarygd380UpL0XtnMh1--\r\n".getBytes("UTF-8"));
          } else {
            os = conn.getOutputStream();
            os.write(req.getBytes("UTF-8"));
          }
          os.close();
        }

        j = conn.getResponseCode();
        // Codes of 400 and above are read from the error stream, so the error body is still
        // returned.
        byte buf[] = Filex.read(j < 400 ? conn.getInputStream() : conn.getErrorStream());
        if (buf == null) {
          throw new IOException("数据:NULL　状态码:" + j + "　长度:" + conn.getContentLength() + "　类型:" + conn.getContentType());
        }

        Map head = conn.getHeaderFields();
        List ss = (List) head.get("Set-Cookie");
        if (ss == null) {
          ss = (List) head.get("set-cookie");
        }
        if (ss != null) {
          // Keeps just the name=value part of each Set-Cookie, so the result, such as "a=1; b=2;
          // ", can be passed back as the cookie argument.
          StringBuilder sb = new StringBuilder();
          for (Iterator iter = ss.iterator(); iter.hasNext(); ) {
            String s = (String) iter.next();
            int k = s.indexOf(';');
            sb.append(k == -1 ? s : s.substring(0, k)).append("; ");
          }
          ks[0] = sb.toString();
        }

        // Redirects are not followed. The caller gets the Location value and can call open()
        // again.
        if (j == 301 || j == 302) {
          ks[1] = conn.getHeaderField("Location");
        } else {
          if ("gzip".equals(conn.getHeaderField("Content-Encoding"))) {
            buf = Filex.read(new GZIPInputStream(new ByteArrayInputStream(buf)));
          }
          if (cookie != null && cookie.startsWith("_charset=null; ")) {
            ks[1] = buf;
          } else {
            String contentType = conn.getContentType();
            // For an exact text/html or application/json type, or none at all, the charset is
            // searched in the first 1024 bytes plus the cookie string, so a caller can force one
            // through the cookie. HTML or JSON with no declared charset defaults to gbk. Images
            // are returned as bytes.
            boolean f = "text/html".equals(contentType) || "application/json".equals(contentType);
            if (contentType == null || f) {
              contentType = new String(buf, 0, Math.min(buf.length, 1024)).toLowerCase() + cookie;
            } else if (contentType.startsWith("image/")) {
              contentType = "";
            }

            Matcher m = Pattern.compile("(charset|encoding)=([^'\"> ;]+)").matcher(contentType);
            String charset = m.find() ? m.group(2) : f ? "gbk" : null;
            if ("gb2312".equals(charset)) {
              charset = "gbk";
            }
            ks[1] = charset == null ? buf : new String(buf, charset);
          }
        }
        break;
      } catch (Throwable e) {
        // Each failure is logged, and then the wait grows: 0, 1, 2 seconds for the default three
        // attempts.
        Filex.logs("Http.open.txt", "Http.open:" + url + ",　Retry:" + i + ",　Msg:" + MT.f(e));
        try {
          Thread.sleep(i * 1000);
        } catch (InterruptedException ie) {
        }
      }
    }
    return ks;
  }

  public String selects(String name, Date date) {
    return selects(name, date, false);
  }

  /**
   * Builds year, month, day and optional hour and minute selects preselected from the date, or
   * from now when date is null. The years run from 70 before to 15 after. The field names are the
   * ones getDate reads back.
   */
  public String selects(String name, Date date, boolean time) {
    Calendar c = Calendar.getInstance();
    if (date != null) {
      c.setTime(date);
    }
    int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1, day = c.get(Calendar.DAY_OF_MONTH),
      hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
    StringBuilder sb = new StringBuilder();
    sb.append("<select name='" + name + "Year'>");
    for (int i = year - 70; i < year + 16; i++) {
      sb.append("<option value='" + i + "'" + (i == year ? " selected" : "") + ">" + i);
    }
    sb.append("</select>年 ");
    sb.append("<select name='" + name + "Month'>");
    for (int i = 1; i < 13; i++) {
      sb.append("<option value='" + i + "'" + (i == month ? " selected" : "") + ">" + i);
    }
    sb.append("</select>月 ");
    sb.append("<select name='" + name + "Day'>");
    for (int i = 1; i < 32; i++) {
      sb.append("<option value='" + i + "'" + (i == day ? " selected" : "") + ">" + i);
    }
    sb.append("</select>日 ");
    if (time) {
      sb.append("<select name='" + name + "Hour'>");
      for (int i = 0; i < 24; i++) {
        sb.append("<option value='" + i + "'" + (i == hour ? " selected" : "") + ">" + i);
      }
      sb.append("</select>时 ");
      sb.append("<select name='" + name + "Minute'>");
      for (int i = 0; i < 60; i++) {
        sb.append("<option value='" + i + "'" + (i == minute ? " selected" : "") + ">" + i);
      }
      sb.append("</select>分 ");
    }
    return sb.toString();
  }

  /**
   * Option values are array indexes. Labels are translated for the current language, and an empty
   * key shows dashes as a separator.
   */
  public String options(String[] vs, int position) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < vs.length; i++) {
      sb.append("<option value=" + i);
      if (position == i) {
        sb.append(" selected=''");
      }
      sb.append(">" + Res.get(language, vs[i]));
      if (vs[i].length() < 1) {
        sb.append("----------");
      }
    }
    return sb.toString();
  }

  /**
   * A leading "--" key is skipped but the indexes are not shifted, so values still match the array
   * positions.
   */
  public String radios(String keys[], String name, int selected) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < keys.length; i++) {
      if (i == 0 && "--".equals(keys[i])) {
        continue;
      }
      sb.append("<input type='radio' name='" + name + "' value='" + i + "' id='" + name + i + "'");
      if (selected == i) {
        sb.append(" checked=''");
      }
      sb.append("><label for='" + name + i + "'>" + Res.get(language, keys[i]) + "</label> ");
    }
    return sb.toString();
  }

  /**
   * The values are the strings "true" and "false", which getBool reads back.
   */
  public String radios(String name, boolean checked) {
    String keys[] = {"是", "否"};
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < keys.length; i++) {
      sb.append("<input type='radio' name='" + name + "' value='" + (i == 0) + "' id='" + name + i + "'");
      if ((i == 0) == checked) {
        sb.append(" checked=''");
      }
      sb.append("><label for='" + name + i + "'>" + Res.get(language, keys[i]) + "</label> ");
    }
    return sb.toString();
  }

  /**
   * positions must be pipe-wrapped, as get(name, "|") returns, so "|0|2|" checks the first and
   * third boxes.
   */
  public String checks(String keys[], String name, String positions) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < keys.length; i++) {
      if (i == 0 && "--".equals(keys[i])) {
        continue;
      }
      sb.append("<input type='checkbox' name='" + name + "' value='" + i + "' id='" + name + i + "'");
      if (positions.indexOf("|" + i + "|") != -1) {
        sb.append(" checked=''");
      }
      sb.append("><label for='" + name + i + "'>" + Res.get(language, keys[i]) + "</label> ");
    }
    return sb.toString();
  }

  /**
   * A request with no Referer counts as illegal unless debug mode is on.
   */
  public boolean isIllegal() {
    return request.getHeader("Referer") == null && !debug;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{member:" + member);
    sb.append(",community:" + Attch.cite(community));
    sb.append(",status:" + status);
    sb.append(",url:" + Attch.cite(request.getRequestURI() + "?" + request.getQueryString()));
    sb.append("}");
    return sb.toString();
  }

  /**
   * The first X-Forwarded-For entry replaces the remote address as the IP given to IpSec.add. Its
   * result is appended to the log line.
   */
  void logWarning(String msg) {
    String ip = request.getRemoteAddr(),
      forwarded = request.getHeader("X-Forwarded-For");
    msg += ", IP:" + ip + ", URL:" + request.getRequestURI() + "?" + request.getQueryString() + ", REF:" + request.getHeader("Referer") + ", UA:" + request.getHeader("User-Agent") + ", XFF:" + forwarded;
    if (forwarded != null) {
      int i = forwarded.indexOf(',');
      ip = i < 0 ? forwarded : forwarded.substring(0, i);
    }
    try {
      Filex.logs("Http.log", msg + ", " + IpSec.add(ip, msg));
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Dumps the remote peer, session, headers, local addresses, request attributes, parameters,
   * environment and system properties as HTML tables. It creates a session if none exists.
   */
  public String info() {
    StringBuilder sb = new StringBuilder();
    sb.append("<meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><hr>");
    sb.append("<h3>Remote</h3><table border='1'>");
    sb.append("\r\n<tr><td>Addr<td>" + request.getRemoteAddr());
    sb.append("\r\n<tr><td>Host<td>" + request.getRemoteHost());
    sb.append("\r\n<tr><td>User<td>" + request.getRemoteUser());
    sb.append("\r\n<tr><td>Port<td>" + request.getRemotePort());
    sb.append("</table>");

    sb.append("<h3>Session</h3><table border='1'>");
    HttpSession session = request.getSession(true);
    for (Enumeration e = session.getAttributeNames(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      sb.append("\r\n<tr><td>" + name + "<td>" + session.getAttribute(name));
    }
    sb.append("\r\n<tr><td>isNew<td>" + session.isNew());
    sb.append("\r\n<tr><td>getId<td>" + session.getId());
    sb.append("\r\n<tr><td>getCreationTime<td title='" + session.getCreationTime() + "'>" + MT.f(new Date(session.getCreationTime()), 1));
    sb.append("\r\n<tr><td>getLastAccessedTime<td title='" + session.getLastAccessedTime() + "'>" + MT.f(new Date(session.getLastAccessedTime()), 1));
    sb.append("\r\n<tr><td>MaxInactiveInterval<td>" + session.getMaxInactiveInterval());
    sb.append("</table>");

    sb.append("<h3>Header</h3><table border='1'>");
    for (Enumeration e = request.getHeaderNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      sb.append("\r\n<tr><td>" + MT.f(key, "") + "<td>" + MT.f(request.getHeader(key), ""));
    }
    sb.append("\r\n<tr><td>Method<td>" + request.getMethod());
    sb.append("\r\n<tr><td>URL<td>" + MT.f(request.getRequestURL() + "?" + request.getQueryString(), ""));
    sb.append("\r\n<tr><td>Local<td>" + request.getLocalName() + " / " + request.getLocalAddr() + " : " + request.getLocalPort());
    try {
      InetAddress[] ips = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      for (int i = 0; i < ips.length; i++) {
        sb.append("\r\n<tr><td>Local[" + i + "]<td>" + ips[i].getHostName() + " / " + ips[i].getHostAddress());
      }
    } catch (Throwable e) {
      sb.append("\r\n<tr><td>Local[0]<td>" + e.toString());
    }
    sb.append("</table>");

    sb.append("<h3>Attribute</h3><table border='1'>");
    for (Enumeration e = request.getAttributeNames(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      Object obj = request.getAttribute(name);
      if (obj instanceof Throwable) {
        obj = MT.f(MT.f((Throwable) obj), "").replace("\n", "<br>");
      } else {
        obj = MT.f(String.valueOf(obj), "");
      }
      sb.append("\r\n<tr><td>" + name + "<td>" + obj);
    }
    sb.append("</table>");

    sb.append("<h3>Parameter</h3><table border='1'>");
    for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      sb.append("\r\n<tr><td>" + MT.f(key, "") + "<td>" + MT.f(request.getParameter(key), ""));
    }
    sb.append("</table>");

    sb.append("<h3>Env</h3><table border='1'>");
    Map<String, String> map = System.getenv();
    for (String key : map.keySet()) {
      sb.append("<tr><td>" + key + "<td>" + map.get(key));
    }
    sb.append("</table>");

    sb.append("<h3>Properties</h3><table border='1'>");
    Properties props = System.getProperties();
    for (Iterator iter = props.keySet().iterator(); iter.hasNext(); ) {
      String key = (String) iter.next();
      sb.append("<tr><td>" + key + "<td>" + props.get(key));
    }
    sb.append("</table>");

    return sb.toString();
  }

}
