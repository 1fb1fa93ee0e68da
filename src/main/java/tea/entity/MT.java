/*
 * Static helpers used across the entity layer. They HTML-escape and truncate text, format numbers
 * and dates for display, do day arithmetic, encrypt ids with AES, parse Chinese numerals and
 * dates, highlight keywords, and read flat XML into a map. Most overloads of f turn null, empty,
 * zero or NaN into an empty string, so pages can print the result directly. The date helpers share
 * the per-thread DATE_FORMATS arrays. enc and dec both depend on AES_KEY, which the static
 * initializer loads or creates once when the class loads.
 */
package tea.entity;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MT {

	/**
	 * Indexed by number of decimal places; only slots 2, 4 and 6 hold a format. The instances are
	 * shared between threads, so f(float) clones DF[2] before formatting because DecimalFormat is
	 * not thread-safe.
	 */
	public static final DecimalFormat[] DF = { null, null,
			new DecimalFormat("#,##0.00"), null,
			new DecimalFormat("#,##0.0000"), null,
			new DecimalFormat("#,##0.000000") };

	/**
	 * Each thread gets its own array. Index 0 is date only and 1 adds hours and minutes; 2 and 3
	 * are the Chinese-style forms of the same two. f(Date, int) and d() pick a format by index.
	 */
	static final ThreadLocal<SimpleDateFormat[]> DATE_FORMATS = new ThreadLocal<SimpleDateFormat[]>() {
		protected SimpleDateFormat[] initialValue() {
			return new SimpleDateFormat[] { // 使用不同的对象避免线程安全问题
			new SimpleDateFormat("yyyy-MM-dd"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm"),
					new SimpleDateFormat("yyyy年MM月dd日"),
					new SimpleDateFormat("yyyy年MM月dd日HH时mm分") };
		}
	};

	/**
	 * AES全局密钥，启动时读取/生成，重启后不失效；存于用户目录，仅本用户可读写
	 */
	private static SecretKey AES_KEY;

	static {
		// The key is persisted so strings from enc can still be decoded after a restart. Any
		// failure is only printed, which leaves AES_KEY null; enc then returns "" and dec returns
		// null.
		try {
			File file = new File(System.getProperty("user.home"), ".aes.key");
			ObjectInputStream ois;
			if (file.exists()) {
				ois = new ObjectInputStream(new FileInputStream(file));
				AES_KEY = (SecretKey) ois.readObject();
				ois.close();
			} else {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				AES_KEY = keyGen.generateKey();
				file.createNewFile();
				// Permissions are set in this order before the key is written: first clear read
				// and write for everyone, then grant both back to the owner only.
				file.setReadable(false, false);
				file.setWritable(false, false);
				file.setReadable(true, true);
				file.setWritable(true, true);
				ObjectOutputStream oos = new ObjectOutputStream(
						new FileOutputStream(file));
				oos.writeObject(AES_KEY);
				oos.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当var存在时真。
	 * 
	 * @param var
	 * @return
	 */
	public static boolean e(String var) {
		return var != null && var.length() > 0;
	}

	/**
	 * 将|替换成ch，若|在最左边，删除它。
	 * 
	 * @param s
	 * @param ch
	 * @return
	 */
	public static String f(String s, char ch) {
		// Null or empty input gives "". Only one leading bar is dropped: "|a|b" with ',' becomes
		// "a,b".
		if (s == null || s.length() < 1) {
			return "";
		}
		if (s.charAt(0) == '|') {
			s = s.substring(1);
		}
		return s.replace('|', ch);
	}

	/**
	 * 转义输出到Html
	 * 
	 * @param str
	 * @param def
	 *            str为空或0长时的默认输出值
	 * @return
	 */
	public static String f(String str, String def) {
		if (str == null || str.length() < 1) {
			return def;
		}
		// "&" has to be replaced first; otherwise the entities added by the later replacements
		// would be escaped a second time.
		return str.replaceAll("&", "&amp;").replaceAll("\"", "&#34;")
				.replaceAll("<", "&#60;").replaceAll("'", "&#39;");
	}

	/**
	 * 转换成int，obj为null时取def。
	 * 
	 * @param obj
	 * @param def
	 * @return
	 */
	public static int f(Object obj, int def) {
		// A non-null obj must be an Integer, or the cast throws ClassCastException.
		return obj == null ? def : (Integer) obj;
	}

	/**
	 * 截取字符串并转义引号
	 * 
	 * @param content
	 * @param maxsize
	 * @return
	 */
	public static String f(String content, int maxsize) {
		if (content == null)
			return "";
		StringBuilder bui = new StringBuilder();
		int size = 0;// 累计长度,一个汉字计算为2个字符
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			// Characters above code 1024 count as two. With maxsize 5, "ab中文" counts 1, 2, 4 and
			// then 6, so the result is "ab中...".
			size += (c > 1024) ? 2 : 1;
			if (size > maxsize) {
				bui.append("...");
				break;
			}
			bui.append(c);
		}
		// Escaping is done after the cut, so truncation can never split an entity.
		return bui.toString().replaceAll("\"", "&#34;")
				.replaceAll("</", "&#60;/").replaceAll("'", "&#39;");
	}

	/**
	 * 转义输出到Html。 null或空串被转成""
	 * 
	 * @param str
	 * @return
	 */
	public static String f(String str) {
		return f(str, "");
	}

	/**
	 * 格式化日期
	 * 
	 * @param val
	 * @return 日期
	 */
	public static String f(Date val) {
		return f(val, 0);
	}

	/**
	 * 格式化日期，并可选是否在末尾加上时分
	 * 
	 * @param val
	 * @param time
	 *            true=不忽略时分
	 * @return
	 */
	public static String f(Date val, boolean time) {
		return f(val, time ? 1 : 0);
	}

	/**
	 * 格式化日期
	 * 
	 * @param val
	 * @param index
	 *            DATE_FORMATS数组的下标，0=忽略时分，1=不忽略时分
	 * @return
	 */
	public static String f(Date val, int index) {
		if (val == null) {
			return "";
		}
		// index must be 0 to 3, matching DATE_FORMATS.
		return DATE_FORMATS.get()[index].format(val);
	}

	/**
	 * val为0时返回空串
	 * 
	 * @param val
	 * @return
	 */
	public static String f(int val) {
		return val == 0 ? "" : String.valueOf(val);
	}

	/**
	 * 拼接，0长时返回0长String，逗号分隔
	 * 
	 * @param list
	 * @return
	 */
	public static String f(ArrayList list) {
		StringBuilder bui = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			bui.append(",").append(list.get(i));
		}
		// Each element is prefixed with a comma and the first comma is dropped, so an empty list
		// gives "".
		return bui.length() > 0 ? bui.substring(1) : "";
	}

	/**
	 * 打印枚举类型
	 * 
	 * @param em
	 * @return
	 */
	public static String f(Enumeration em) {
		StringBuilder bui = new StringBuilder();
		while (em.hasMoreElements()) {
			bui.append(",").append(em.nextElement());
		}
		// The leading comma is overwritten with "[": a and b give "[a,b ]", and an empty
		// enumeration gives "[]".
		bui.append(" ]");
		bui.setCharAt(0, '[');
		return bui.toString();
	}

	/**
	 * 以括号包裹，0时值为""
	 * 
	 * @param i
	 * @return
	 */
	public static String f(int i, char dummy) {
		return i == 0 ? "" : new StringBuffer("(").append(i).append(")")
				.toString();
	}

	/**
	 * 补零到位长，如果i的位长>=tot则原样返回
	 * 
	 * @param i
	 * @param tot
	 * @return
	 */
	public static String f(int i, int tot) {
		// Pads with zeros to tot characters: f(7, 3) gives "007", and f(1234, 3) gives "1234"
		// unchanged. A minus sign counts toward the length.
		StringBuilder bui = new StringBuilder(tot);
		int len = tot - String.valueOf(i).length();
		for (; len > 0; len--) {
			bui.append("0");
		}
		return bui.append(i).toString();
	}

	/**
	 * NaN或0输出""，否则四舍五入保留两位小数
	 * 
	 * @param f
	 * @return
	 */
	public static String f(float f) {
		return (Float.isNaN(f) || f == 0) ? "" : ((DecimalFormat) DF[2].clone()).format(
				new BigDecimal(f).setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * NaN或0输出""，否则按digits位四舍五入
	 * 
	 * @param f
	 * @param digits
	 *            舍入的精度
	 * @return
	 */
	public static String f(float f, int digits) {
		// Going through Float.toString keeps the short decimal form, so 0.1f rounds as 0.1 rather
		// than as its wider binary expansion.
		return f(Double.parseDouble(Float.toString(f)), digits);
	}

	/**
	 * 打印错误堆栈到字符串，包括Cause
	 * 
	 * @param err
	 * @return
	 */
	public static String f(Throwable err) {
		CharArrayWriter caw = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(caw);
		err.printStackTrace(pw);
		Throwable cause = err.getCause();
		if (cause != null) {
			pw.write("\r\n---Cause---");
			cause.printStackTrace(pw);
		}
		pw.close();
		return caw.toString();
	}

	/**
	 * NaN或0输出""，否则保留4位小数
	 * 
	 * @param d
	 * @return
	 */
	public static String f(double d) {
		return f(d, 4);
	}

	/**
	 * digits -1 prints whole values without a fraction and others with String.valueOf. digits 0
	 * uses "#,##0". Otherwise the value is rounded half-up to that many places: 1234.5 with 2
	 * gives "1,234.50". NaN and 0 give "".
	 */
	public static String f(double d, int digits) {
		return (Double.isNaN(d) || d == 0) ? "" : digits == -1 ? ((int) d == d ? String
				.valueOf((int) d) : String.valueOf(d))
				: new DecimalFormat(digits > 0 ? "#,##0." + "0".repeat(digits) : "#,##0").format(new BigDecimal(d).setScale(digits,
						BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * 四舍五入保留两位小数，NaN视为0
	 * 
	 * @param f
	 * @return
	 */
	public static float s2(float f) {
		// NaN is treated as 0 before rounding half-up to two places.
		return new BigDecimal(nanToZero(f)).setScale(2,
				BigDecimal.ROUND_HALF_UP).floatValue();
	}

	private static float nanToZero(float f) {
		return Float.isNaN(f) ? 0 : f;
	}

	/**
	 * 把a(b(c)+d)e替换成a b c d e
	 * 
	 * @param s
	 * @return
	 */
	public static String q(String s) {
		// Brackets and "+" become spaces, and a "-" at the start or after whitespace is removed.
		// So "-a(b+c)" becomes "a b c" after trimming.
		return (s == null || s.length() < 1) ? "" : s.replaceAll(
				"[()\\[\\]{}+]", " ").replaceAll("(\\s|^)-", "$1").trim();
	}

	/**
	 * 把text内的keywords标红
	 * 
	 * @param text
	 * @param keywords
	 *            以空格分隔，\和()被替换成空格
	 * @return
	 */
	public static String red(String text, String keywords) {
		if (text == null) {
			return "";
		}
		if (keywords.length() > 0) {
			// Backslashes and parentheses become spaces before splitting on runs of spaces. Each
			// word is still inserted into the regex as written.
			String[] words = keywords.replaceAll("[\\\\()]", " ").split(" +");// 避免非法的正则表达式
			for (int i = 0; i < words.length; i++) {
				try {
					// Groups 1 and 3 keep the surrounding non-word characters and matching ignores
					// case. With keyword "tea", "Tea time" becomes "<font color='red'>Tea</font>
					// time".
					text = Pattern
							.compile(
									new StringBuffer("(\\W+|^)(").append(
											words[i]).append(")(\\W+|$)")
											.toString(), Pattern.CASE_INSENSITIVE)
							.matcher(text).replaceAll(
									"$1<font color='red'>$2</font>$3");
				} catch (Throwable e) {
					// A word that still forms an invalid pattern is logged and skipped; text keeps
					// any highlighting from earlier words.
					Filex.logs("MT.red.txt", new StringBuffer("内容:").append(
							text).append("　关键字:").append(words[i]).append("　全部:")
							.append(keywords).toString());
				}
			}
		}
		return text;
	}

	/**
	 * 计算相隔日期，用于sql语句之外的日期比较
	 * 
	 * @param a
	 * @param b
	 * @return a - b的天数，不满一整天算零天
	 */
	public static int day(Date a, Date b) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(a);
		// The loop runs over the Calendar constants from HOUR_OF_DAY to MILLISECOND, zeroing the
		// time of day so only calendar days are compared.
		for (int i = Calendar.HOUR_OF_DAY; i <= Calendar.MILLISECOND; i++) {
			cal.set(i, 0);
		}
		long ma = cal.getTimeInMillis();
		cal.setTime(b);
		for (int i = Calendar.HOUR_OF_DAY; i <= Calendar.MILLISECOND; i++) {
			cal.set(i, 0);
		}
		// Both dates are taken at midnight, so a at 23:00 two days after b at 01:00 gives 2. The
		// result is negative when a is earlier.
		return (int) ((ma - cal.getTimeInMillis()) / 86400000L);
	}

	/**
	 * 取某日期在今年的岁数
	 * 
	 * @param d
	 * @return
	 */
	public static int age(Date d) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		cal.setTime(d);
		// Only the years are subtracted; month and day are ignored.
		return year - cal.get(Calendar.YEAR);
	}

	/**
	 * 当i<=9时前补0
	 * 
	 * @param i
	 * @return
	 */
	static String twoDigits(int i) {
		return new StringBuffer(i > 9 ? "" : "0").append(i).toString();
	}

	/**
	 * Splits seconds into hours, minutes and seconds: 3725 gives "01:02:05". Hours of 100 or more
	 * print with more digits.
	 */
	public static String ss(int sec) {
		int h = sec / 3600;
		sec -= 3600 * h;
		int m = sec / 60;
		sec -= 60 * m;
		return new StringBuffer().append(twoDigits(h)).append(':').append(
				twoDigits(m)).append(':').append(twoDigits(sec)).toString();
	}

	/**
	 * 将日期加/减若干天，更多功能看Calendar.add
	 * 
	 * @param d
	 * @param diff
	 * @return
	 */
	public static Date add(Date d, int diff) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.DATE, diff);
		return cal.getTime();
	}

	/**
	 * 加密编号
	 * 
	 * @param i
	 * @return
	 */
	public static String enc(int i) {
		return enc(String.valueOf(i));
	}

	/**
	 * null值返回""
	 * 
	 * @param s
	 * @return
	 */
	public static String enc(String s) {
		if (s == null) {
			return "";
		}
		try {
			// Uses the provider's default AES mode and the platform charset for the bytes. The
			// cipher output goes to Enc.enc to become text, and any error yields "".
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, AES_KEY);
			byte[] enbs = cipher.doFinal(s.getBytes());
			return Enc.enc(enbs);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 解密
	 * 
	 * @param s
	 * @return if s == null ? null : 信息，出错时为null
	 */
	public static String dec(String s) {
		if (s == null) {
			return s;
		}
		String decStr = null;
		try {
			// Reverses enc: Enc.dec turns the text back into bytes, which are then decrypted with
			// the same key. Any failure is printed and null is returned.
			byte[] desbs = Enc.dec(s);
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, AES_KEY);
			byte[] bs = cipher.doFinal(desbs);
			decStr = new String(bs);
		} catch (Throwable e) {
			System.out.println(e.toString());
		}
		return decStr;
	}

	/**
	 * 取字符串数组下标处的值，若下标非法则返回&lt;未知&gt;；若下标为0且以---开头则返回""
	 * 
	 * @param pool
	 * @param index
	 * @return
	 */
	public static String f(String[] pool, int index) {
		// An index out of range gives "<未知>", and entry 0 starting with "---" gives "".
		String ret = index < 0 || index >= pool.length ? "<未知>"
				: pool[index];
		return index == 0 && ret.startsWith("---") ? "" : ret;
	}

	/**
	 * 使用上面定义的模板解析日期
	 * 
	 * @param date
	 * @return
	 */
	public static Date d(String date) {
		// Strings longer than 12 characters are parsed as date plus time (format 1), others as a
		// date (format 0). A parse failure returns null; a null date throws before the try.
		int index = date.length() > 12 ? 1 : 0;
		try {
			return DATE_FORMATS.get()[index].parse(date);
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * 
	 * 只取中文数字转换后再调用Integer.parseInt，其他字符忽略，无中文数字则返回0
	 * 
	 * @param s
	 * @return
	 */
	public static int parseInt(String s) {
		StringBuffer bui = new StringBuffer();
		char[] arr = s.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			// Only Chinese digit characters are kept and everything else is skipped. "第二十三" gives
			// "23" because "十" is ignored, and "三五" gives 35. s must not be null.
			switch (arr[i]) {
			case '零':
				arr[i] = '0';
				break;
			case '一':
				arr[i] = '1';
				break;
			case '二':
			case '两':
				arr[i] = '2';
				break;
			case '三':
				arr[i] = '3';
				break;
			case '四':
				arr[i] = '4';
				break;
			case '五':
				arr[i] = '5';
				break;
			case '六':
				arr[i] = '6';
				break;
			case '七':
				arr[i] = '7';
				break;
			case '八':
				arr[i] = '8';
				break;
			case '九':
				arr[i] = '9';
				break;
			default:
				continue;
			}
			bui.append(arr[i]);
		}
		return bui.length() < 1 ? 0 : Integer.parseInt(bui.toString());
	}

	// 解析xml 转成HashMap
	public static HashMap xml(String xml) throws Exception {
		HashMap<String, String> data = new HashMap<String, String>();
		// 获取编码
		String enc = xml.substring(0, xml.indexOf('>'));
		// indexOf gives -1 when there is no encoding attribute, so ei becomes 9 and UTF-8 is used.
		int ei = enc.indexOf("encoding=\"") + 10;
		if (ei == 9) {
			enc = "utf-8";
		} else {
			// The name runs from just after encoding=" up to the next quote.
			enc = enc.substring(ei, enc.indexOf('"', ei + 2));
		}
		InputStream inStream = new ByteArrayInputStream(xml.getBytes(enc));
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE，防止外部实体注入
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = dbFactory.newDocumentBuilder();
		Document doc = builder.parse(inStream);
		// Only direct element children of the first node are read. Names are lowercased, the value
		// is all nested text, and a repeated name keeps the last value.
		NodeList nodeList = doc.getFirstChild().getChildNodes();
		for (int idx = 0; idx < nodeList.getLength(); idx++) {
			Node node = nodeList.item(idx);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				data.put(node.getNodeName().toLowerCase(), node.getTextContent());
			}
		}
		return data;
	}
}
