/*
 * Turns a response XML string into a typed response object. getResponse parses the text with kXML,
 * takes the msg element's first attribute as the type, and asks createEmptyRespone for the
 * matching subclass. It then walks the property children: description and result are stored here,
 * and every other name goes to the subclass's processNameValuePair. isOk then reports success from
 * the stored result.
 */
package com.synenor.message.base;

import com.synenor.message.Message;
import com.synenor.message.exception.UnknownTypeExcption;
import com.synenor.message.response.DAccountItemResponse;
import com.synenor.message.response.DRateResponse;
import com.synenor.message.response.DScheduleResponse;
import com.synenor.message.response.GetNewVersionResponse;
import com.synenor.message.response.UAccountResponse;
import com.synenor.message.response.UItemResponse;
import com.synenor.message.response.UPicResponse;
import com.synenor.message.response.UTransResponse;
import com.dravevex.utils.StringUtils;

import java.io.ByteArrayInputStream;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

public abstract class Response extends Message {

	protected String result;

	public Response() {

	}

	public static Response getResponse(String respXML) throws Exception {
		// 解析xml
		KXmlParser parser = new KXmlParser();
		parser.setInput(new ByteArrayInputStream(respXML.getBytes("UTF-8")),
				"UTF-8");
		parser.defineEntityReplacementText("&amp;","&");
		parser.defineEntityReplacementText("&gt;",">");
		parser.defineEntityReplacementText("&lt;","<");
		Document doc = new Document();
		doc.parse(parser);
		Element message = doc.getRootElement();
		Element msg = message.getElement(null, "msg");
		// The type is read by attribute position, not by name; for example, <msg type="upic">
		// yields "upic".
		String type = msg.getAttributeValue(0);
		Response resp = createEmptyRespone(type);
		Element prop;
		String name, value;
		int propCount = msg.getChildCount();
		// Children that are not elements, such as text between tags, come back null from
		// getElement and are skipped.
		for (int i = 0; i < propCount; i++) {
			prop = msg.getElement(i);
			if (prop != null && prop.getAttributeValue(0) != null) {
				// The property name is its first attribute, and the value is the trimmed first
				// text of its value child.
				name = prop.getAttributeValue(0);
				value = prop.getElement(null, "value").getText(0).trim();
				if ("description".equals(name)) {
					resp.setDescription(value);
				} else if ("result".equals(name)) {
					resp.setResult(value);
					// Once result is "false", later properties are not read, so the subclass sees
					// only the properties placed before result.
					if (RESULT_FAIL.equals(value)) {
						return resp;
					}
				}else {
					resp.processNameValuePair(name, value);
				}
			}
		}

		return resp;
	}
	
	/**
	 * Maps a type string to a fresh response subclass. Types with no branch here, such as login,
	 * exception or unknown, fall through to the throw.
	 */
	public static Response createEmptyRespone(String type) throws UnknownTypeExcption {
		Response resp;
		if(TYPE_UPLOAD_TRANS.equals(type)){
			resp=new UTransResponse();
		}else if(TYPE_UPLOAD_PIC.equals(type)){
			resp=new UPicResponse();
		}else if(TYPE_UPLOAD_ACCOUNT.equals(type)){
			resp=new UAccountResponse();
		}else if(TYPE_UPLOAD_ITEM.equals(type)){
			resp=new UItemResponse();
		}else if(TYPE_DOWNLOAD_ACCOUNT_ITEM.equals(type)){
			resp=new DAccountItemResponse();
		}else if (TYPE_DOWNLOAD_RATE.equals(type)) {
			resp = new DRateResponse();
		}else if (TYPE_DOWNLOAD_SCHEDULE.equals(type)) {
			resp = new DScheduleResponse();
		}else if(TYPE_GET_NEW_VERSION.equals(type)){
			resp=new GetNewVersionResponse();
		}else{
			throw new UnknownTypeExcption("无法识别的请求异常 type="+type);
		}
		return resp;
	}

	private void _processNameValuePair(String name, String value) {
		// 还原转义的特殊字符
		if(!StringUtils.isBlank(value)){
			value=value.replace("&amp;","&");
			value=value.replace("&gt;",">");
			value=value.replace("&lt;", "<");
		}
		processNameValuePair(name, value);
	}

	protected abstract void processNameValuePair(String name, String value);

	/**
	 * Only "true", ignoring surrounding spaces, counts as success; "false" or any other text gives
	 * false.
	 */
	public boolean isOk() {
		return RESULT_SUCCESS.equals(this.result.trim());
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
