<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<jsp:useBean id="ldap" class="com.teldemex.tblogin.client.LdapViewHelper"/>
<% ldap.setContextPath(request.getContextPath() + "/"); %>
<!DOCTYPE html>
<html>
<head><title><c:out value="${ldap.pageTitle}"/></title></head>
<body style="background-image: url('${ldap.background}')">
<img src="${ldap.logo}" alt="">
<h1><c:out value="${ldap.loginTitle}"/></h1>
<c:if test="${param.error != null}"><p id="message"><c:out value="${ldap.error}"/></p></c:if>
<form method="post" action="j_security_check">
  <p>User <input name="j_username"></p>
  <p>Password <input type="password" name="j_password"></p>
  <p><input type="submit" value="Login"></p>
</form>
</body>
</html>
