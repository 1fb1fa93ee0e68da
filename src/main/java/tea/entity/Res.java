/*
 * Looks up localized strings by integer language code in property bundles grouped under path
 * prefixes, and formats them with MessageFormat. add loads a prefix's bundles once into _cache,
 * and get searches every cached prefix for the key. Language 2 is produced by translating the slot
 * 1 text. The f methods pick a value from a per-language array with fallback.
 */
package tea.entity;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import tea.translator.Translator;

/**
 * i18n资源，语言<br/>
 * 只保证en有key, zh_CN若缺项则空串
 */
public class Res {

	/**
	 * 资源缓存，键为资源前缀
	 */
	public static Hashtable _cache = new Hashtable();

	static {
		add("/tea/Res");
	}

	/**
	 * 添加 i18n 资源文件
	 * 
	 * @param prefix
	 *            文件路径及名称，如: /tea/Res
	 */
	public static void add(String prefix) {
		ResourceBundle[] bundles = (ResourceBundle[]) _cache.get(prefix);
		// Each prefix is loaded only once.
		if (bundles != null) {
			return;
		}
		System.out.println("添加资源文件：" + prefix);
		bundles = new ResourceBundle[9];
		String[] names = { "_en", "_zh_CN", null, "_ja_JP", "_ko_KR", "_fr", null, "_de", "_es" };
		for (int i = 0; i < names.length; i++) {
			try {
				if (names[i] != null) {
					bundles[i] = ResourceBundle.getBundle(prefix + names[i]);
				}
			} catch (Exception e) {
				// 没有找到资源文件
			}
		}
		_cache.put(prefix, bundles);
	}

	/**
	 * 语言
	 * 
	 * @param lang
	 * @param key
	 * @param varList
	 * @return
	 */
	public static String get(int lang, String key, int[] varList) {
		// The numbers are turned into strings first, so MessageFormat prints them as given rather
		// than with digit grouping.
		String[] args = new String[varList.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(varList[i]);
		}
		return get(lang, key, args);
	}

	/**
	 * 
	 * args被格式化到{0}{1}...
	 * 
	 * @param lang
	 * @param key
	 * @param args
	 * @return
	 */
	public static String get(int lang, String key, Object[] args) {
		return MessageFormat.format(get(lang, key), args);
	}

	/**
	 * 
	 * 默认取第一条
	 * 
	 * @param lang
	 * @param key
	 * @return 如果没找到则返回key
	 */
	public static String get(int lang, String key) {
		String ret = key;
		String k = key;
		try {
			// 中文等非ISO-8859-1字符 UTF-8 -> ISO-8859-1
			key = new String(key.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException dummy) {
		}
		// Tries each cached prefix until one yields the key. A null slot or a missing key throws
		// and moves on. Hashtable order is not insertion order.
		Enumeration e = _cache.elements();
		while (e.hasMoreElements()) {
			ResourceBundle[] bundles = (ResourceBundle[]) e.nextElement();
			try {
				ret = new String(bundles[lang == 2 ? 1 : lang].getString(key)
						.getBytes("ISO-8859-1"), "UTF-8");
				break;
			} catch (Exception ee) {
			}
		}
		// Language 2 reads from slot 1 and then passes the result through Translator from 1 to 2.
		if (lang == 2) {
			ret = Translator.getInstance().translate(ret, 1, 2);
		}
		// A missing English key is printed as "key=" and the key itself is returned.
		if (lang == 0 && ret.equals(k)) {
			System.out.println(ret + "=");
		}
		return ret;
	}

	public String getImg(int lang, String key) {
		return "<img src='/res/lang/" + lang + "/" + key + ".gif' />";
	}

	/**
	 * 取不带html的本地化值(可能为空串)，找不到汉语则英语，找不到任何值则""
	 * 
	 * @param lang
	 *            语言映射
	 * @param items
	 *            两种语言的数据集
	 * @return
	 */
	public static String f(int lang, String[] items) {
		// items must have more than lang entries. Language 1 falls back to items[0], and any other
		// language to items[1].
		String ret = items[lang];
		// 汉语没有找英语，其他没有找汉语，都没有则返回""
		if (ret == null || ret.length() < 1) {
			ret = items[lang == 1 ? 0 : 1];
			if (ret == null) {
				ret = "";
			}
		}
		return ret;
	}

	/**
	 * 取截取后的内容，找不到汉语则英语，找不到任何值则""
	 * 
	 * @param lang
	 *            语言映射
	 * @param items
	 *            两种语言的数据集
	 * @param maxsize
	 * @return
	 */
	public static String f(int lang, String[] items,
			int maxsize) {
		// Chooses the localized text, then truncates and escapes it with MT.f.
		return MT.f(f(lang, items), maxsize);
	}
}
