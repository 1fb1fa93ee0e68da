/*
 * Builds the HTML for a pager as a one-row table: a previous link, a localized "page X of Y" cell
 * and a next link. The first argument of the localized cell carries a page-number input and a Go
 * button. Links are urlPrefix followed by a row offset, so page n maps to offset (n-1)*pageSize.
 */
package tea.entity;

/**
 * 分页导航条，不足一页时不显示
 */
public class Page {

	/**
	 * 生成分页导航
	 * 
	 * @param lang
	 *            语言
	 * @param urlPrefix
	 *            链接前缀，后接偏移量
	 * @param offset
	 *            当前偏移
	 * @param total
	 *            总数
	 * @param pageSize
	 *            每页条数
	 * @return
	 */
	public static String S3(int lang, String urlPrefix, int offset,
			int total, int pageSize) {
		// Returns "" when total is less than pageSize. pageSize 0 throws ArithmeticException.
		int tot = total / pageSize;
		if (tot == 0) {
			return "";
		}
		// Rounds the page count up: total 25 with pageSize 10 gives 3 pages.
		if (total % pageSize != 0) {
			++tot;
		}
		StringBuilder bui = new StringBuilder();
		bui.append("<table class='Page'>");
		// The previous link is live (class PrevY) only when offset > 0; otherwise it is a dead
		// link with class PrevN.
		bui
				.append(
						new StringBuffer("<tr><td><a href='").append(
								offset > 0 ? urlPrefix + (offset - pageSize)
										: "javascript:;").append(
								"' class='Prev").append(offset > 0 ? "Y" : "N")
								.append("'></a></td>").toString())
				// v取位置,若不合理则变为1
				.append("<td>").append(
						Res
								.get(
										lang,
										"第{0}页&nbsp;共{1}页",
										new Object[] {
												new StringBuffer(
														"</td><td><input class='Pos' value='")
														.append(offset
																/ pageSize + 1)
														.append(
																"' mask='int' onkeydown='if(event.keyCode==13)parentNode.nextSibling.lastChild.onclick()' /></td><td> <input type='button' class='Go' onclick=\"var v=parseInt(parentNode.previousSibling.firstChild.value)||1;if(v<1)v=1;if(v>")
														.append(tot).append(")v=")
														.append(tot).append(
																";location='")
														.append(urlPrefix)
														.append("'+--v*")
														.append(pageSize)
														.append(";\"></td><td> ")
														.toString(),
												String.valueOf(tot) }))
				.append("</td>").append(
						new StringBuffer("<td><a href='").append(
								total > offset + pageSize ? urlPrefix
										+ (offset + pageSize)
										: "javascript:;").append("' class='Next")
								.append(
										total > offset + pageSize ? "Y" : "N")
								.append("'></a></td></tr>").toString());
		bui.append("</table>");
		return bui.toString();
	}
}
