/*
 * Stand-in for the bookkeeping app's sync server, which cannot be had. JDK only, one file:
 *
 *     java stubs/server/SyncServer.java <port> <data dir>
 *
 * POST / takes the app's request XML and answers the response XML it parses. It keeps, per user
 * under <data dir>/users/<name>/: the MD5 of the password, the uploaded accounts and items
 * (replaced on each upload), the uploaded bill rows, the pictures (pics/<picid>.<suffix>) and the
 * reminders (schedules.json, a JSON array kept by hand). Globally: rates.txt (the rate table),
 * version.properties (version, note) and ydg.apk, served at /files/ydg.apk. /reg is a page that
 * registers a name and a password.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncServer {

	static final String DEFAULT_RATES = "[[人民币,CNY,￥,1],[美元,USD,$,6.5],[欧元,EUR,€,7.8],[英镑,GBP,£,8.9],[港币,HKD,HK$,0.83],[日元,JPY,J¥,0.065]]";

	final Path dir;
	final int port;

	SyncServer(int port, Path dir) {
		this.port = port;
		this.dir = dir;
	}

	public static void main(String[] args) throws Exception {
		new SyncServer(Integer.parseInt(args[0]), Path.of(args[1])).start();
	}

	public HttpServer start() throws IOException {
		Files.createDirectories(dir.resolve("users"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", ex -> serve(ex, this::message));
		http.createContext("/reg", ex -> serve(ex, this::register));
		http.createContext("/files/", ex -> serve(ex, e -> Files.readAllBytes(dir.resolve("ydg.apk"))));
		http.start();
		System.out.println("SyncServer on http://127.0.0.1:" + port + "/ with data in " + dir);
		return http;
	}

	interface Handler {
		byte[] handle(HttpExchange ex) throws Exception;
	}

	static void serve(HttpExchange ex, Handler h) throws IOException {
		byte[] out;
		int code = 200;
		try {
			out = h.handle(ex);
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	String read(Path p, String def) throws IOException {
		return Files.exists(p) ? Files.readString(p) : def;
	}

	/** GET shows the form; POST name and password creates the user. */
	byte[] register(HttpExchange ex) throws Exception {
		String page;
		if ("POST".equals(ex.getRequestMethod())) {
			Map<String, String> form = new HashMap<>();
			for (String kv : body(ex).split("&")) {
				String[] p = kv.split("=", 2);
				if (p.length == 2)
					form.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
			}
			String name = form.getOrDefault("name", "").trim(), password = form.getOrDefault("password", "");
			Path user = dir.resolve("users").resolve(name);
			if (name.isEmpty() || password.isEmpty() || name.contains("/") || name.contains(".."))
				page = "请输入用户名和密码";
			else if (Files.exists(user.resolve("password.md5")))
				page = "用户【" + name + "】已存在";
			else {
				Files.createDirectories(user);
				Files.writeString(user.resolve("password.md5"), md5(password));
				page = "注册成功：" + name;
			}
		} else {
			page = "<form method=\"post\">用户名 <input name=\"name\"> 密码 <input name=\"password\" type=\"password\"> <input type=\"submit\" value=\"注册\"></form>";
		}
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		return ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	byte[] message(HttpExchange ex) throws Exception {
		String xml = body(ex);
		Element msg = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("msg").item(0);
		String type = msg.getAttribute("type");
		Map<String, String> in = new HashMap<>();
		NodeList props = msg.getElementsByTagName("property");
		for (int i = 0; i < props.getLength(); i++) {
			Element prop = (Element) props.item(i);
			in.put(prop.getAttribute("name"), prop.getElementsByTagName("value").item(0).getTextContent());
		}
		Map<String, String> out = new LinkedHashMap<>();
		if ("getnewversion".equals(type)) {
			Properties v = new Properties();
			v.load(new StringReader(read(dir.resolve("version.properties"), "version=1.0\nnote=")));
			out.put("version", v.getProperty("version"));
			out.put("url", "http://127.0.0.1:" + port + "/files/ydg.apk");
			out.put("note", v.getProperty("note", "") + " ");
			return reply(type, "ok", true, out);
		}
		Path user = dir.resolve("users").resolve(in.getOrDefault("name", "").trim());
		Path pwd = user.resolve("password.md5");
		if (in.getOrDefault("name", "").trim().isEmpty() || !Files.exists(pwd)
				|| !Files.readString(pwd).equals(in.get("password")))
			return reply(type, "用户名或密码错误", false, out);
		switch (type) {
		case "uaccount":
			Files.writeString(user.resolve("accounts.txt"), in.getOrDefault("data", "[]"));
			break;
		case "uitem":
			Files.writeString(user.resolve("initems.txt"), in.getOrDefault("initemdata", "[]"));
			Files.writeString(user.resolve("outitems.txt"), in.getOrDefault("outitemdata", "[]"));
			break;
		case "uploadtransaction":
			StringBuilder rows = new StringBuilder();
			for (String[] row : rows(in.get("data")))
				rows.append(String.join(",", row)).append('\n');
			Files.writeString(user.resolve("bills.txt"), rows, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			break;
		case "upic":
			Files.createDirectories(user.resolve("pics"));
			String picid = in.get("picid");
			if (picid == null || !picid.matches("[A-Za-z0-9_-]+"))
				return reply(type, "图片编号不正确", false, out);
			Files.write(user.resolve("pics").resolve(picid + "." + in.get("suffix")),
					Base64.getMimeDecoder().decode(in.get("data")));
			break;
		case "downloadaccountitem":
			out.put("acctitle", "[账户编号,账户类型,账户名称,币种,序号,汇率,币种名称,账户类型名称]");
			out.put("accdata", accounts(read(user.resolve("accounts.txt"), "[]")));
			out.put("initemtitle", "[科目编号,科目名称,序号,父科目名称]");
			out.put("initemdata", items(read(user.resolve("initems.txt"), "[]")));
			out.put("outitemtitle", "[科目编号,科目名称,序号,父科目名称]");
			out.put("outitemdata", items(read(user.resolve("outitems.txt"), "[]")));
			break;
		case "downloadforexrate":
			out.put("title", "[币种名称,币种,符号,汇率]");
			out.put("data", rates());
			break;
		case "dschecdule":
			out.put("data", read(user.resolve("schedules.json"), "[]").trim());
			break;
		default:
			return reply(type, "无法识别的消息类型", false, out);
		}
		return reply(type, "ok", true, out);
	}

	/** "[[a,b],[c,d]]" as rows; "[]" or nothing gives none. */
	static List<String[]> rows(String data) {
		List<String[]> rows = new ArrayList<>();
		if (data == null || data.replaceAll("[\\[\\]\\s]", "").isEmpty())
			return rows;
		for (String row : data.trim().replaceAll("^\\[\\[|\\]\\]$", "").split("\\],\\["))
			rows.add(row.split(",", -1));
		return rows;
	}

	static String list(List<String[]> rows) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] row : rows)
			sb.append(sb.length() > 1 ? "," : "").append('[').append(String.join(",", row)).append(']');
		return sb.append(']').toString();
	}

	String rates() throws IOException {
		Path p = dir.resolve("rates.txt");
		if (!Files.exists(p))
			Files.writeString(p, DEFAULT_RATES);
		return Files.readString(p).trim();
	}

	/** [name,cName,currency,typeName] uploaded, served as [id,type,name,currency,seq,rate,cName,typeName]. */
	String accounts(String uploaded) throws IOException {
		Map<String, String[]> rateByName = new HashMap<>();
		for (String[] r : rows(rates()))
			rateByName.put(r[0], r);
		List<String[]> out = new ArrayList<>();
		for (String[] a : rows(uploaded)) {
			String[] rate = rateByName.getOrDefault(a[1], new String[] { a[1], a[2], "", "1" });
			String code = "null".equals(a[2]) || a[2].isEmpty() ? rate[1] : a[2];
			String type = "现金".equals(a[3]) ? "12" : "活期".equals(a[3]) ? "17" : "信用卡".equals(a[3]) ? "04" : "00";
			out.add(new String[] { a[0] + "_" + type + "_" + code, type, a[0], code, String.valueOf(out.size()), rate[3], a[1], a[3] });
		}
		return list(out);
	}

	/** [name,parentName] uploaded, served as [id,name,seq,parentName]. */
	static String items(String uploaded) {
		List<String[]> out = new ArrayList<>();
		for (String[] i : rows(uploaded))
			out.add(new String[] { String.valueOf(out.size() + 1), i[0], String.valueOf(out.size()), i[1] });
		return list(out);
	}

	static byte[] reply(String type, String description, boolean ok, Map<String, String> props) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><messages><msg type=\"" + type + "\">");
		Map<String, String> all = new LinkedHashMap<>();
		all.put("description", description);
		all.put("result", String.valueOf(ok));
		all.putAll(props);
		for (Map.Entry<String, String> e : all.entrySet())
			sb.append("<property name=\"").append(e.getKey()).append("\"><value>").append(escape(e.getValue())).append("</value></property>");
		return sb.append("</msg></messages>").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String escape(String value) {
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
