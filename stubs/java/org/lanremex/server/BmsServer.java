// Stand-in for the account/key server (BMS) and the upload server, which can't be had here:
// JDK only, on 127.0.0.1. HTTPS :8445 /bms/ and HTTP :8080 /UploadFileServer/. Accounts live in memory;
// a verification code is printed on the console in place of an SMS.
package org.lanremex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BmsServer {
	private static final char[] STORE_PASSWORD = "lanremex".toCharArray();
	private static BmsServer running;

	/** identifier -> {passwd, public_key} */
	private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	public final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	private final File dataDir;
	private final SecureRandom random = new SecureRandom();

	public BmsServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts one server for this JVM (tests call it); dataDir holds server.p12, version.properties, apk/ and uploads. */
	public static synchronized BmsServer startOnce(File dataDir) throws Exception {
		if (running == null) {
			running = new BmsServer(dataDir);
			running.start();
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		new BmsServer(new File(args.length > 0 ? args[0] : "stubs/server")).start();
		System.out.println("BMS stand-in on https://127.0.0.1:8445/bms/ and http://127.0.0.1:8080/UploadFileServer/");
	}

	public void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(dataDir, "server.p12"));
		ks.load(in, STORE_PASSWORD);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8445), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/bms/", this::bms);
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.createContext("/UploadFileServer/upload", this::upload);
		http.start();
	}

	/** The last code sent to an identifier, as the SMS would carry it. */
	public String codeSentTo(String identifier) {
		return codes.get(identifier);
	}

	private void bms(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/bms/".length());
		if (path.startsWith("apk/")) {
			File apk = new File(new File(dataDir, "apk"), path.substring(4));
			if (!apk.isFile()) {
				send(ex, 404, "application/octet-stream", new byte[0]);
			} else {
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
			}
			return;
		}
		Map<String, String> p = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		String reply;
		try {
			reply = answer(path, p);
		} catch (Exception e) {
			e.printStackTrace();
			reply = failed("params_error");
		}
		send(ex, reply == null ? 404 : 200, "application/json;charset=utf-8",
				reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8));
	}

	private String answer(String path, Map<String, String> p) throws Exception {
		String id = p.get("identifier");
		switch (path) {
		case "account/check.do":
			if (accounts.containsKey(id)) return failed("identifier_exist");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(id, code);
			System.out.println("SMS to " + id + ": verification code " + code);
			return "{\"result\":\"success\"}";
		case "account/add.do":
			if (accounts.containsKey(id)) return failed("identifier_exist");
			String sent = codes.get(id);
			if (sent == null || !sent.equals(p.get("check_code"))) return failed("check_code_wrong");
			codes.remove(id);
			accounts.put(id, new String[] { p.get("passwd"), p.get("public_key").replaceAll("\\s", "") });
			return "{\"result\":\"success\"}";
		case "account/changepw.do":
			if (empty(id) || empty(p.get("old_passwd")) || empty(p.get("new_passwd"))) return failed("params_error");
			String[] acc = accounts.get(id);
			if (acc == null) return failed("identifier_wrong");
			if (!acc[0].equals(p.get("old_passwd"))) return failed("old_passwd_wrong");
			acc[0] = p.get("new_passwd");
			return "{\"result\":\"success\"}";
		case "key/getpk.do":
			String idI = p.get("initiator"), idR = p.get("responder");
			if (empty(idI) || empty(idR)) return failed("params_error");
			String[] i = accounts.get(idI), r = accounts.get(idR);
			if (i == null || r == null) return failed("wrong_id");
			return "{\"result\":\"success\",\"data\":{\"idI\":\"" + idI + "\",\"pkI\":\"" + i[1] + "\",\"vI\":\""
					+ verification(i[0], idI, i[1]) + "\",\"idR\":\"" + idR + "\",\"pkR\":\"" + r[1] + "\",\"vR\":\""
					+ verification(i[0], idR, r[1]) + "\"}}";
		case "feedback/add.do":
			synchronized (feedbacks) {
				feedbacks.add(p);
			}
			System.out.println("Feedback: " + p);
			return "{\"result\":\"success\"}";
		case "version/load.do":
			Properties v = new Properties();
			InputStream in = new FileInputStream(new File(dataDir, "version.properties"));
			v.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			in.close();
			return "{\"result\":\"success\",\"data\":{\"appname\":\"" + v.getProperty("appname") + "\",\"vercode\":"
					+ v.getProperty("vercode") + ",\"verinfo\":\"" + v.getProperty("verinfo") + "\",\"apkname\":\""
					+ v.getProperty("apkname") + "\"}}";
		default:
			return null;
		}
	}

	/** Base64(HMAC-SHA1(SHA1(initiator's password), id bytes followed by the decoded key)). */
	private static String verification(String initiatorPassword, String id, String publicKey) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-1").digest(initiatorPassword.getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		mac.update(id.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(mac.doFinal(Base64.getDecoder().decode(publicKey)));
	}

	/** Multipart upload: keeps the file part as picture/<time>---<name> or file/<time>---<name>; GET serves it back. */
	private void upload(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/UploadFileServer/upload".length());
		File root = new File(dataDir, "uploads");
		if ("GET".equals(ex.getRequestMethod())) {
			File f = new File(root, URLDecoder.decode(path, "UTF-8"));
			if (path.contains("..") || !f.isFile()) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			}
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		String result = "failure";
		if (type != null && type.contains("boundary=")) {
			Map<String, Object[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			Object[] time = parts.get("time");
			for (String kind : new String[] { "picture", "file" }) {
				Object[] part = parts.get("type_" + kind);
				if (part != null && time != null && part[0] != null) {
					String name = new File((String) part[0]).getName();
					File dir = new File(root, kind);
					dir.mkdirs();
					Files.write(new File(dir, new String((byte[]) time[1], StandardCharsets.UTF_8) + "---" + name).toPath(), (byte[]) part[1]);
					result = "success";
				}
			}
		}
		send(ex, 200, "text/plain", result.getBytes(StandardCharsets.UTF_8));
	}

	/** name -> {filename or null, content} */
	private static Map<String, Object[]> multipart(byte[] body, String boundary) {
		Map<String, Object[]> parts = new HashMap<String, Object[]>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String sep = "--" + boundary;
		for (String chunk : text.split(java.util.regex.Pattern.quote(sep))) {
			int headEnd = chunk.indexOf("\r\n\r\n");
			if (headEnd < 0) continue;
			String head = chunk.substring(0, headEnd);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!name.find()) continue;
			String content = chunk.substring(headEnd + 4, chunk.endsWith("\r\n") ? chunk.length() - 2 : chunk.length());
			parts.put(name.group(1), new Object[] { file.find() ? new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null,
					content.getBytes(StandardCharsets.ISO_8859_1) });
		}
		return parts;
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static String failed(String reason) {
		return "{\"result\":\"failed\",\"reason\":\"" + reason + "\"}";
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
