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
<head><title>Change password</title>${lvh.cssUrl}</head>
<body>
<h1>Change password</h1>
<p id="message"><c:out value="${lvh.message}"/></p>
<form method="post" action="${pageContext.request.contextPath}/login/changepasswd">
  <c:if test="${mdb}"><p>Client <input name="clientId" value="<c:out value='${lvh.clientId}'/>"></p></c:if>
  <input type="hidden" name="appCode" value="<c:out value='${lvh.application}'/>">
  <p>User <input name="userId" value="<c:out value='${lvh.userId}'/>"></p>
  <p>Old password <input type="password" name="oldPassword" value="<c:out value='${lvh.password}'/>"></p>
  <p>New password <input type="password" name="newPassword1"></p>
  <p>Repeat new password <input type="password" name="newPassword2"></p>
  <p><input type="submit" value="Change"> <input type="submit" name="cancel" value="Cancel"></p>
</form>
</body>
</html>
