/*
 * Holds the values of one array as a resizable list, in their order.
 */
package tea.entity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * XMLObject中重复出现的元素
 */
public class XMLArray extends ArrayList {
	public XMLArray(Object[] values) {
		super(Arrays.asList(values));
	}
}
