/*
 * Turns an XML string into nested maps. The constructor takes the byte encoding from the text
 * before the first '>', parses with external entities and DTD loading turned off, and fills itself
 * from the document's first child. Each element becomes a key under its lower-cased name, and its
 * attributes go under name + ".attr". addValue collects repeated names into an XMLArray. The
 * getters cast stored values, and getXMLArray wraps a single value so callers can iterate in
 * either case.
 */
package tea.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLObject extends HashMap {
	private XMLObject() {
	}

	public XMLObject(String p_xml) throws Exception {
		// 第一个 '>' 是根节点结束的位置，也就是开始的过头。正好包含'<xml ... ... '之类的。
		String realHead = p_xml.substring(0, p_xml.indexOf('>'));
		// 获取XML文档中指定的编码方式
		int i = realHead.indexOf("encoding=\"");
		// Offset 10 skips past encoding=" so encoding="gbk" yields gbk. Without that attribute the
		// string is encoded as UTF-8.
		String encoding = (i == -1) ? "utf-8" : realHead.substring(i + 10,
				realHead.indexOf('\"', i + 12));
		InputStream in = new ByteArrayInputStream(p_xml.getBytes(encoding));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止加载外部实体和外部DTD
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Node doc = factory.newDocumentBuilder()
				.parse(in).getFirstChild();

		fillFromNode(this, doc);
	}

	public XMLArray getXMLArray(String p_key) {
		Object o = get(p_key);
		if (o == null)
			return null;
		if (o instanceof XMLArray)
			return (XMLArray) o;
		return new XMLArray(new Object[] { o });
	}

	public XMLObject getXMLObject(String p_key) {
		return (XMLObject) get(p_key);
	}

	public String getString(String p_key) {
		return (String) get(p_key);
	}

	public int getInt(String p_key) {
		return Integer.parseInt(getString(p_key));
	}

	// ------------------- 下面都是内部静态方法 -------------------

	private static void fillFromNode(XMLObject xmlo, Node p_node) {
		String nodeName = p_node.getNodeName().toLowerCase();

		// ----------- 位于同级别的属性 ------------
		NamedNodeMap attributes = p_node.getAttributes();
		if (attributes.getLength() > 0) {
			XMLObject attrs = new XMLObject();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node item = attributes.item(i);
				// ATTR不是子元素，也无法再获得，所以必须在这儿一开始就转换为String
				attrs.put(item.getNodeName(), item.getNodeValue());
			}
			xmlo.addValue(nodeName + ".attr", attrs);
		}
		// ----------- 下级：N个或单个下级 ------------
		NodeList nl = p_node.getChildNodes();
		// An empty element stores "" so its key still exists.
		if (nl.getLength() < 1) {
			xmlo.addValue(nodeName, "");// 相当于 def 属性（默认值）
			return;
		}
		XMLObject subXMLO = new XMLObject();
		for (int i = 0; i < nl.getLength(); i++) {
			Node item = nl.item(i);
			// nodeType==3的link仅返回字符串，==1的返回link数组
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				fillFromNode(subXMLO, item);
			} else if (nl.getLength() == 1) {
				xmlo.addValue(nodeName, item.getNodeValue());
				return;
			}
		}
		xmlo.addValue(nodeName, subXMLO);
	}

	private void addValue(String p_key, Object p_value) {
		Object k = get(p_key);
		if (k == null) {
			k = p_value;
		} else {
			if (k instanceof XMLArray) {
				((XMLArray) k).add(p_value);
			} else
				k = new XMLArray(new Object[] { k, p_value });
		}
		put(p_key, k);
	}
}
