<%@ page contentType="text/html; charset=Windows-31J" pageEncoding="Windows-31J" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Links</title></head>
<body>
<html:form action="/link">
  <html:hidden property="id"/>
  <html:hidden property="method" value="regist"/>
  Title <html:text property="title"/><br>
  URL <html:text property="url"/><br>
  Comment <html:text property="comment"/><br>
  <html:submit/>
</html:form>
<table>
<logic:iterate id="row" name="linkList">
  <tr>
    <td><a href="<bean:write name="row" property="url"/>"><bean:write name="row" property="title"/></a></td>
    <td><bean:write name="row" property="comment"/></td>
    <td><bean:write name="row" property="lastupdate" format="yyyy/MM/dd HH:mm:ss"/></td>
    <td><html:link page="/link.do?method=view" paramId="id" paramName="row" paramProperty="id">view</html:link></td>
    <td><html:link page="/link.do?method=delete" paramId="id" paramName="row" paramProperty="id">delete</html:link></td>
  </tr>
</logic:iterate>
</table>
</body>
</html>
