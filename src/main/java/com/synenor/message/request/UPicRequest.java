/*
 * Uploads a picture by building the request XML on disk instead of in memory. postToServer
 * Base64-encodes the image into a .b64 file and writes the request XML, with a placeholder as the
 * data value, to a .data file. It then overwrites that file from the placeholder onward with the
 * encoded bytes and the rest of the XML, and posts the file through the application object. setPic
 * must be called first; without it, postToServer returns null.
 */
package com.synenor.message.request;

import android.util.Log;

import com.synenor.message.base.Request;
import com.synenor.ydg.base.ApplicationEx;

import it.sauronsoftware.base64.BASE64EncoderStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class UPicRequest extends Request {

	public static String TAG = "UPicRequest";
	/**
	 * Contains none of the characters genPropString escapes, so it appears unchanged in the XML
	 * and indexOf can find it.
	 */
	public static String DATA_HOLDER = "[[]]";
	public static int MERGE_BUFFER_SIZE = 4096;
	private String picid;
	private String data;
	private String suffix;
	private String picFileName;
	private String type = TYPE_UPLOAD_PIC;

	public String[][] getNameValuePairs() {
		return new String[][] { { "suffix", suffix }, { "data", data },
				{ "picid", picid } };
	}

	/**
	 * Only stores the name; the file is opened later in postToServer, relative to the picture
	 * directory.
	 */
	public void setPic(String picPath) throws Exception {
		this.picFileName = picPath;
	}

	/**
	 * Reads the source 4096 bytes at a time through a Base64 encoder that writes into des.
	 */
	private void encode(File src, File des) throws IOException {
		FileInputStream srcis = null;
		FileOutputStream desos = null;
		try {
			srcis = new FileInputStream(src);
			desos = new FileOutputStream(des);
			BASE64EncoderStream bes = new BASE64EncoderStream(desos);
			byte[] buffer = new byte[4096];
			int num;
			while ((num = srcis.read(buffer)) != -1) {
				bes.write(buffer, 0, num);
			}
			// 写出编码器中剩余的数据
			bes.close();
		} finally {
			IOUtils.closeQuietly(srcis);
			IOUtils.closeQuietly(desos);
		}
	}

	public String postToServer(ApplicationEx app) throws IOException {
		if (picFileName == null)
			return null;

		// For abc.jpg, suffix is jpg and picid is abc; picid also names the abc.b64 and abc.data
		// work files.
		suffix = FilenameUtils.getExtension(picFileName);
		picid = FilenameUtils.getBaseName(picFileName);

		data = DATA_HOLDER;
		long begin;

		String basePath = "/sdcard/ydg/img/";

		File picFile = new File(basePath + picFileName);
		File base64File = new File(basePath + picid + ".b64");

		FileUtils.touch(base64File);
		// 加密文件
		begin = System.currentTimeMillis();
		encode(picFile, base64File);
		Log.i(TAG, "base64 encode:" + (System.currentTimeMillis() - begin));

		File xmlFile = new File(basePath + picid + ".data");

		FileUtils.touch(xmlFile);
		// 生成requestxml
		String xml = this.getRequestXML();
		// The whole XML, placeholder included, is written first; the merge below overwrites it
		// from the placeholder position on.
		FileUtils.write(xmlFile, xml);

		// 合并request
		int index = xml.indexOf(DATA_HOLDER);
		String footerXML = xml.substring(index + DATA_HOLDER.length());
		xml = xml.substring(0, index);

		// Byte offset of the placeholder, measured with the same default charset that
		// FileUtils.write uses for the file.
		long position = xml.getBytes().length;

		begin = System.currentTimeMillis();
		RandomAccessFile file = null;
		FileInputStream fis = null;

		try {
			file = new RandomAccessFile(xmlFile, "rw");
			file.seek(position);

			fis = new FileInputStream(base64File);
			byte[] buffer = new byte[MERGE_BUFFER_SIZE];
			int num;
			while (true) {
				num = fis.read(buffer);
				if (num == -1) {
					// After the last encoded bytes, the footer (the XML after the placeholder)
					// closes the document.
					file.write(footerXML.getBytes());
					break;
				} else {
					file.write(buffer, 0, num);
				}
			}
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(file);
		}
		Log.i(TAG, "file merged:" + (System.currentTimeMillis() - begin));

		// 上传文件
		begin = System.currentTimeMillis();
		// Posts the merged .data file and returns the server's reply text unparsed.
		String responseStr = app.postHttpFile(xmlFile);

		Log.i(TAG, "file uploaded:" + (System.currentTimeMillis() - begin));

		return responseStr;
	}

	public String getType() {
		return this.type;
	}
}
