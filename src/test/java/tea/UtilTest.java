package tea;

import static org.junit.Assert.*;

import org.junit.Test;

import tea.entity.Res;
import tea.entity.XMLObject;

public class UtilTest {

	@Test
	public void xmlObjectRepeatsAndAttributes() throws Exception {
		XMLObject x = new XMLObject("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><a id=\"1\">x</a><a>y</a><n>5</n></root>");
		XMLObject root = x.getXMLObject("root");
		assertEquals(2, root.getXMLArray("a").size());
		assertEquals("y", root.getXMLArray("a").get(1));
		assertEquals("1", ((XMLObject) root.get("a.attr")).getString("id"));
		assertEquals(5, root.getInt("n"));
		assertEquals(1, root.getXMLArray("n").size());
	}

	@Test
	public void resTraditionalChinese() {
		assertEquals("第{0}頁&nbsp;共{1}頁", Res.get(2, "第{0}页&nbsp;共{1}页"));
		assertEquals("第3頁&nbsp;共9頁", Res.get(2, "第{0}页&nbsp;共{1}页", new int[] { 3, 9 }));
	}
}
