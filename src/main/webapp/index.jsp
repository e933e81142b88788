<%@ page contentType="text/html; charset=UTF-8" import="com.teldemex.tblogin.client.TBLogin" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="tbl" uri="http://www.teldemex.com/tblogin" %>
<%
	TBLogin login = TBLogin.instance(session);
	pageContext.setAttribute("login", login);
	StringBuffer roles = new StringBuffer();
	String[] known = { "tdiadmin", "tdiuser", "sironadmin", "sironuser", "ManagerGlobal",
			"MenuD/R", "MenuD/W", "Analyse/R", "Analyse/W" };
	for (int i = 0; login != null && i < known.length; i++)
		if (login.isUserInRole(known[i]))
			roles.append(known[i]).append(' ');
	pageContext.setAttribute("roles", roles.toString().trim());
%>
<!DOCTYPE html>
<html>
<head><title>Application</title></head>
<body>
<h1>Welcome <c:out value="${login.userName}"/></h1>
<p>User: <span id="user"><c:out value="${login.userId}"/></span></p>
<p>Roles: <span id="roles"><c:out value="${roles}"/></span></p>
<tbl:lastLogin/>
<p><a href="${pageContext.request.contextPath}/login/reset">Logout</a></p>
<tbl:checkLogout/>
</body>
</html>
