/*
 * Holds the message type strings and result values shared by requests and responses, plus the
 * description text that both carry. Each subclass reports its type through getType; requests write
 * it into the msg type attribute, and Response.createEmptyRespone maps eight of these types back
 * to response classes. RESULT_SUCCESS and RESULT_FAIL are the texts compared against a response's
 * result property.
 */
package com.synenor.message;

public abstract class Message {

	// 消息常量
	public static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	// 消息类型
	public static final String TYPE_EXCPTION = "exception"; // 异常消息
	public static final String TYPE_UNKNOWN = "unknown"; // 未知消息
	public static final String TYPE_LOGIN = "login"; // 登录消息
	public static final String TYPE_UPLOAD_PIC = "upic"; // 上传图片消息
	public static final String TYPE_UPLOAD_TRANS = "uploadtransaction"; // 上传交易消息
	public static final String TYPE_UPLOAD_ITEM = "uitem"; // 上传科目消息
	public static final String TYPE_UPLOAD_ACCOUNT = "uaccount"; // 上传账户消息
	public static final String TYPE_DOWNLOAD_ACCOUNT_ITEM = "downloadaccountitem"; // 下载账户科目消息
	public static final String TYPE_DOWNLOAD_RATE = "downloadforexrate"; // 下载汇率
	public static final String TYPE_DOWNLOAD_SCHEDULE = "dschecdule"; // 下载计划任务消息
	public static final String TYPE_GET_NEW_VERSION = "getnewversion";

	// 消息常量
	public static final String RESULT_SUCCESS="true";
	public static final String RESULT_FAIL="false";
	
	protected String description;// 描述
	public Message(){
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public abstract String getType() ;
}
