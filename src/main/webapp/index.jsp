<%@ page contentType="text/html; charset=UTF-8" import="tea.entity.*" %><%
Http h = new Http(request, response);
String attch = h.get("file.attch");
%><!DOCTYPE html>
<html><head><title>tea</title></head><body>
<p>member: <%=h.member%> <%=MT.f(h.username)%>, community: <%=MT.f(h.community)%>, language: <%=h.language%></p>
<% if (attch != null) { %>
<p id="attch"><%=Attch.f(Integer.parseInt(attch))%> <span id="path"><%=Attch.find(Integer.parseInt(attch)).path%></span></p>
<% } %>
<form method="post" enctype="multipart/form-data">
community <input name="community" value="<%=MT.f(h.community, "home")%>" />
repository <input name="repository" />
resize <input name="resize" />
attchpath3 <input name="attchpath3" placeholder="WxH" />
<input type="file" name="file" />
<p><%=h.radios("public", true)%></p>
<input type="submit" />
</form>
<%=Page.S3(h.language, "?language=" + h.language + "&pos=", h.getInt("pos"), 35, 10)%>
<%=h.getBool("info") ? h.info() : ""%>
</body></html>
