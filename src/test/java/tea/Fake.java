/*
 * A single InvocationHandler stands behind proxies for HttpServletRequest, HttpServletResponse and
 * HttpSession, built by as(). All proxies share this object's maps, so a session attribute set
 * through one proxy can be read through another. Calls are matched by method name only, whatever
 * the interface. Any other method returns false, 0 or 0L for those primitive types and null for
 * everything else.
 */
package tea;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import tea.entity.Filex;

/**
 * A request, its session and a response, for calling Http and Stat outside a servlet container; and
 * count, for the entries the code writes to its logs.
 */
class Fake implements InvocationHandler {
	Map<String, String[]> params = new HashMap<String, String[]>();
	/**
	 * Keys must be lower case, because getHeader lowercases the name it is asked for.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	Map<String, Object> attributes = new HashMap<String, Object>();
	List<Cookie> cookies = new ArrayList<Cookie>();
	List<String> sent = new ArrayList<String>(); // response headers, "name: value"

	Fake param(String name, String... values) {
		params.put(name, values);
		return this;
	}

	Fake cookie(String name, String value) {
		cookies.add(new Cookie(name, value));
		return this;
	}

	/** how often text stands in the log file */
	static int count(String log, String text) throws Exception {
		// With limit -1, trailing empty pieces are kept, so a match at the very end still counts.
		// For example, "xaxa" split on "a" gives three pieces, so the count is 2. quote makes the
		// text literal.
		return Filex.read(log, "UTF-8").split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	<T> T as(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, this));
	}

	public Object invoke(Object proxy, Method m, Object[] a) {
		switch (m.getName()) {
		case "getParameter":
			// Returns only the first of several values.
			return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
		case "getParameterValues":
			return params.get(a[0]);
		case "getParameterNames":
			return Collections.enumeration(params.keySet());
		case "getHeader":
			return headers.get(((String) a[0]).toLowerCase());
		case "getHeaderNames":
			return Collections.enumeration(headers.keySet());
		case "getCookies":
			// Null rather than an empty array when no cookies were added.
			return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
		case "getSession":
			// A call with no arguments has a null array and gets a session. getSession(false)
			// returns null until an attribute has been set.
			return a != null && !(Boolean) a[0] && attributes.isEmpty() ? null : as(HttpSession.class);
		case "getAttribute":
			return attributes.get(a[0]);
		case "setAttribute":
			return attributes.put((String) a[0], a[1]);
		case "getAttributeNames":
			return Collections.enumeration(attributes.keySet());
		case "addHeader":
		case "setHeader":
			// setHeader does not replace earlier entries; both calls append to sent.
			return sent.add(a[0] + ": " + a[1]);
		case "getServerName":
			return "www.example.com";
		case "getRequestURI":
			return "/page.jsp";
		case "getRemoteAddr":
			return "127.0.0.1";
		}
		Class<?> r = m.getReturnType();
		// The casts keep each branch an Object, so the results stay Boolean, Integer and Long.
		// Without them, 0 would be widened to a Long and could not be unboxed as an int.
		return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
	}
}
