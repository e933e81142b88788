<%@ page contentType="text/html; charset=UTF-8" import="com.teldemex.tblogin.shared.StatusBean, com.teldemex.tblogin.core.TicketCache" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
	StatusBean status = new StatusBean();
	if (request.getParameter("anwendKz") != null)
		status.setAnwendKz(request.getParameter("anwendKz"));
	pageContext.setAttribute("status", status);
	TicketCache cache = (TicketCache) application.getAttribute(TicketCache.WEBKEY);
	if (cache != null)
		pageContext.setAttribute("tickets", cache.getEntries());
%>
<!DOCTYPE html>
<html>
<head><title>tbLogin status</title></head>
<body>
<h1>tbLogin status</h1>
<table border="1">
<tr><th>Home directory</th><td><c:out value="${status.repositoryDir}"/> <c:out value="${status.repositoryDirError}"/></td></tr>
<tr><th>Remote server</th><td><c:out value="${status.remoteServer}"/></td></tr>
<tr><th>App codes</th><td><c:forEach var="a" items="${status.anwKzList}">
  <a href="?anwendKz=${a.anwKz}"><c:out value="${a.anwKz} ${a.anwName}"/></a>
</c:forEach></td></tr>
<tr><th>Current app code</th><td><c:out value="${status.currentAnwKz.anwKz} ${status.currentAnwKz.anwName}"/></td></tr>
<tr><th>Properties</th><td><c:out value="${status.currentAnwKz.properties}"/> (found: ${status.currentAnwKz.propsFound})</td></tr>
<tr><th>Connect info</th><td><c:if test="${status.connectInfo != null}">
  datasource <c:out value="${status.connectInfo.dbDatasource}"/>, driver <c:out value="${status.connectInfo.dbDriver}"/>,
  url <c:out value="${status.connectInfo.dbUrl}"/>, user <c:out value="${status.connectInfo.dbUser}"/>,
  schema <c:out value="${status.connectInfo.staticSchema}"/></c:if></td></tr>
<tr><th>Multiple databases</th><td>${status.clientMode}
  <c:forEach var="db" items="${status.mdbList}"><br><c:out value="${db.name}: ${db.url} (${db.schema})"/></c:forEach></td></tr>
<tr><th>Database available</th><td id="database"><c:out value="${status.database}"/></td></tr>
<tr><th>Database</th><td><c:out value="${status.envInfo.databaseName}"/></td></tr>
<tr><th>Java</th><td><c:out value="${status.envInfo.javaName}"/></td></tr>
<tr><th>Operating system</th><td><c:out value="${status.envInfo.osName}"/></td></tr>
<tr><th>Exception</th><td><c:out value="${status.exception}"/></td></tr>
<tr><th>Tickets</th><td><c:forEach var="t" items="${tickets}">
  <c:out value="${t.name}"/>: ${t.seconds} s<br>
</c:forEach></td></tr>
</table>
</body>
</html>
