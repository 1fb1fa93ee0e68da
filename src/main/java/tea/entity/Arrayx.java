/*
 * Static helpers over arrays, plus a key/value pair type. Arrayx pairs are sorted ascending by
 * their float value in place, string arrays are searched by equality or by prefix, byte arrays are
 * searched for a subsequence, and string arrays are parsed into numbers after commas are stripped.
 */
package tea.entity;

import java.util.ArrayList;

public class Arrayx {
	public Object key;
	public float value;

	public Arrayx(Object key, float value) {
		this.key = key;
		this.value = value;
	}

	// 升序排序
	public static Arrayx[] sort(ArrayList list) {
		Arrayx[] values = new Arrayx[list.size()];
		list.toArray(values);
		sort(values);
		return values;
	}

	/**
	 * Exchange sort: for each position i, every later element with a smaller value is swapped in,
	 * so the smallest remaining value ends at i; equal values are not swapped. Example: values
	 * 3,1,2 become 1,3,2 and then 1,2,3.
	 */
	public static void sort(Arrayx[] values) {
		for (int i = 0, l = values.length; i < l; i++) {
			for (int k = i + 1; k < l; k++) {
				if (values[i].value > values[k].value) {
					Arrayx t = values[k];
					values[k] = values[i];
					values[i] = t;
				}
			}
		}
	}

	/**
	 * 查找项的值在一集合中的索引
	 * @param array
	 * @param value
	 * @return -1 无匹配, >=0 有匹配
	 */
	public static int indexOf(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (value.equals(array[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 查找项的多个值在其它项的值中的索引
	 * @param array
	 * @param value
	 * @return -1 无匹配, >=0 有匹配
	 */
	public static int startsWith(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			// Returns the first index whose entry is a prefix of value, so with {"ab","a"} and
			// "abc" the result is 0.
			if (value.startsWith(array[i])) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(byte[] b, byte[] subb, int a) {
		// Tries start positions from a up to the last place where subb still fits, and returns the
		// first full match found at or after a.
		for (int i = a; i <= b.length - subb.length; i++) {
			int m = i;
			for (int k = 0; k < subb.length; k++) {
				if (b[m++] != subb[k]) {
					break;
				} else if (k + 1 == subb.length) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int sum(int[] value, int begin, int end) {
		int sum = 0;
		// Sums the half-open range begin..end-1, clipped to the array length, so sum({1,2,3},1,9)
		// is 5.
		for (int i = begin; i < end && i < value.length; i++) {
			sum += value[i];
		}
		return sum;
	}

	public static int[] parseInt(String[] value) {
		if (value == null) {
			return null;
		} else {
			int[] v = new int[value.length];
			for (int i = 0; i < v.length; i++) {
				try {
					// Commas are removed first, so "1,234" parses as 1234; an entry that is null
					// or fails to parse stays 0.
					v[i] = Integer.parseInt(value[i].replaceAll(",", ""));
				} catch (Exception ex) {
				}
			}
			return v;
		}
	}

	public static float[] parseFloat(String[] value) {
		float[] v = new float[value.length];
		for (int i = 0; i < v.length; i++) {
			try {
				// Entries are trimmed as well as stripped of commas; any entry that fails to parse
				// stays 0.0.
				v[i] = Float.parseFloat(value[i].replaceAll(",", "").trim());
			} catch (Exception ex) {
			}
		}
		return v;
	}
}
