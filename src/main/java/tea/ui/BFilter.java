/*
 * Screens each request before the rest of the filter chain. Requests lacking a user-agent header,
 * or carrying one listed agent string, get an empty response. Requests for server-page extensions
 * are logged and stopped. Other requests get cache, download and content-type headers from query
 * parameters and the filter's init parameters, then go down the chain. init must run first, since
 * doFilter reads the stored FilterConfig.
 */
package tea.ui;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tea.entity.Filex;
import tea.entity.Http;
import tea.entity.os.IpSec;

public class BFilter extends HttpServlet implements Filter {

	private FilterConfig filterConfig;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	/**
	 * find() matches anywhere in the extension, so "jspf" or "phps" also count as server pages.
	 */
	static Pattern serverPagePattern = Pattern.compile("jsp|jspx|asp|aspx|php");

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		try {
			String url = httpRequest.getRequestURI();
			// "/a/b.jsp" gives "jsp"; with no dot in the last part of the path there is no extension.
			int dot = url.lastIndexOf('.');
			String ext = dot < url.lastIndexOf('/') ? "" : url.substring(dot + 1);
			String agent = httpRequest.getHeader("user-agent");
			if (agent == null || "Baidu-YunGuanCe-Bot(ce.baidu.com)".equals(agent)) return;

			if (serverPagePattern.matcher(ext).find()) {
				File f = new File(Http.REAL_PATH + url);
				Filex.logs("BFilter.txt", "IP:" + httpRequest.getRemoteAddr() + ", URL:" + url + ", REF:" + httpRequest.getHeader("referer") + ", UA:" + agent + ", EXISTS:" + f.exists());
				// A file that exists answers 404; a missing one hands the client address and URL
				// to IpSec.doubt.
				if (f.exists()) httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, url);
				else IpSec.doubt(httpRequest.getRemoteAddr(), url);
				return;
			}

			String age = httpRequest.getParameter("max-age");
			// A query parameter overrides the init parameter.
			if (age == null) age = filterConfig.getInitParameter("max-age");
			if (age != null && !ext.equals("js") && !ext.equals("css")) {
				// The value counts hours: max-age=2 gives "max-age=7200".
				httpResponse.setHeader("Cache-Control", "max-age=" + (3600 * Integer.parseInt(age)));
			}

			// setFilename
			String filename = httpRequest.getParameter("filename");
			if (filename != null) {
				httpResponse.setHeader("Content-Disposition", "attachment; filename=\"" + Http.enc(filename) + "\"");
			}

			if ("txt".equals(ext)) {
				httpResponse.addHeader("X-Content-Type-Options", "nosniff");
				// MSIE below version 8 ignores nosniff, so force a download
				if (agent.startsWith("Mozilla/4.0 (compatible; MSIE ") && agent.charAt(30) - '0' < 8) {
					httpResponse.setHeader("Content-Disposition", "attachment");
				}
				httpResponse.setContentType("application/octet-stream");
			}

			chain.doFilter(httpRequest, httpResponse);
		}
		catch (ServletException se) {
			// Logs and rethrows, so the container still sees the failure.
			filterConfig.getServletContext().log(se.getMessage());
			throw se;
		}
		catch (IOException ie) {
			filterConfig.getServletContext().log(ie.getMessage());
			throw ie;
		}
	}

	public void destroy() {
	}
}
