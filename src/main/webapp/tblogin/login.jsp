<%@ page contentType="text/html; charset=UTF-8" import="com.teldemex.tblogin.client.LoginViewHelper, com.teldemex.tbutils.res.Resources" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
	LoginViewHelper lvh = LoginViewHelper.instance(session);
	if (lvh.getApplication() == null)
		lvh.setStandardApplication();
	pageContext.setAttribute("lvh", lvh);
	pageContext.setAttribute("mdb", Resources.instance().getOptionalBoolean("multiple.databases", false));
%>
<!DOCTYPE html>
<html>
<head><title>Login</title>${lvh.cssUrl}</head>
<body>
<h1>Login</h1>
<p id="message"><c:out value="${lvh.message}"/></p>
<c:if test="${lvh.maylogin}">
<form method="post" action="${pageContext.request.contextPath}/login${lvh.loginURL}">
  <c:if test="${mdb}"><p>Client <input name="clientId" value="<c:out value='${lvh.clientId}'/>"></p></c:if>
  <p>User <input name="userId" value="<c:out value='${lvh.userId}'/>"></p>
  <p>Password <input type="password" name="password"></p>
  <input type="hidden" name="appCode" value="<c:out value='${lvh.application}'/>">
  <p><label><input type="checkbox" name="changepasswd" value="change"> change password</label></p>
  <p><input type="submit" value="Login"></p>
</form>
</c:if>
</body>
</html>
