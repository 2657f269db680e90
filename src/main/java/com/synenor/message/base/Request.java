/*
 * Builds a request as XML text: the XML head, a messages/msg wrapper whose type attribute comes
 * from getType, then one property element per field. description, name and password are written
 * for every request, followed by the pairs each subclass returns from getNameValuePairs. validate
 * checks those same subclass pairs through Validator. Values are escaped by genPropString, so the
 * XML stays well formed when a value holds &, < or >.
 */
package com.synenor.message.base;

import com.synenor.message.Message;
import com.synenor.message.request.validate.ValidateResult;
import com.synenor.message.request.validate.Validator;

public abstract class Request extends Message {

	protected String name;
	protected String password;

	/**
	 * The element order is fixed: head, msg with its type, then description, name and password,
	 * then the subclass properties. UPicRequest searches this string for its data placeholder.
	 */
	public String getRequestXML() {
		StringBuffer sb = new StringBuffer(XML_HEAD);
		sb.append("<messages><msg type=");
		sb.append('"' + getType() + '"');
		sb.append(">");
		sb.append(genPropString("description", description));
		sb.append(genPropString("name", name));
		sb.append(genPropString("password", password));
		sb.append(getPropsXml());
		sb.append("</msg></messages>");
		return sb.toString();
	}

	/**
	 * Only the subclass pairs are validated; description, name and password are not passed to the
	 * Validator.
	 */
	public ValidateResult validate() {
		return Validator.validateAll(getNameValuePairs());
	}

	/**
	 * Pairs are written in array order. A null value is replaced by "" inside the returned array
	 * itself, so it becomes an empty value element.
	 */
	protected String getPropsXml() {
		String[][] namevalues = getNameValuePairs();
		StringBuffer sb = new StringBuffer("");
		String[] namevalue;
		for (int i = 0; i < namevalues.length; i++) {
			namevalue = namevalues[i];
			if (namevalue[1] == null)
				namevalue[1] = "";
			sb.append(genPropString(namevalue[0], namevalue[1]));
		}
		return sb.toString();
	}

	public abstract String[][] getNameValuePairs();

	/**
	 * A null value becomes an empty value element, e.g. <property
	 * name="x"><value></value></property>. "&", "<" and ">" in a value are escaped.
	 */
	public String genPropString(String propName, String propValue) {
		StringBuffer sb = new StringBuffer("<property name=\"" + propName
				+ "\">");
		sb.append("<value>" + (propValue == null ? "" : propValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				+ "</value></property>");
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
