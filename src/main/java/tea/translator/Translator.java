/*
 * One shared instance converts text only from language 1 to 2, through ICU's Hans-Hant
 * transliterator; any other pair returns the text unchanged.
 */
package tea.translator;

import com.ibm.icu.text.Transliterator;

/**
 * 简繁转换：语言1(简体中文)到2(繁体中文)，由ICU4J完成
 */
public class Translator {
	private static Translator instance = new Translator();
	private final Transliterator hansHant = Transliterator.getInstance("Hans-Hant");

	public static Translator getInstance() {
		return instance;
	}

	public String translate(String text, int from, int to) {
		if (from == 1 && to == 2) {
			return hansHant.transliterate(text);
		}
		return text;
	}
}
