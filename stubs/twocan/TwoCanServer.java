// Stand-in for the 2can card-payment API (test.api1.2can.ru, not to be had), written from the app's requests
// (CardReaderData, HTTPSender: multipart/form-data POSTs) and the replies JSONParser reads
// ({"Status":"Success","Model":{...}} or {"Status":"Error","Errors":"..."}). It keeps its own state: accounts
// with activation codes, activated devices, payments, signatures and the receipts it was asked to send.
// It also serves the card-reader SDK's update check (com.imagpay.utils.VersionUtils). Listens on 127.0.0.1.
package twocan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class TwoCanServer {
	public static final int VISA = 0, MASTERCARD = 1, MAESTRO = 2;
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	public static class Account {
		public final String code, company;
		public final int merchant;

		Account(String code, String company, int merchant) {
			this.code = code;
			this.company = company;
			this.merchant = merchant;
		}
	}

	public static class Payment {
		public int id, device, amount;
		public String authCode, lastFour, description;
		public byte[] sign;
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<Integer, String> deviceHashes = new HashMap<Integer, String>();
	private final Map<Integer, Payment> payments = new HashMap<Integer, Payment>();
	/** "phone;paymentId;amount" for each receipt sent. */
	public final List<String> receipts = new ArrayList<String>();
	private int nextId = 1;
	private int updateVersion = 0;
	private String updateName, updateToken;
	private byte[] updateApk;

	public TwoCanServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	/** Base URL to put in the "twoCanUrl" setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addAccount(String account, String activationCode, String company, int merchant) {
		accounts.put(account, new Account(activationCode, company, merchant));
	}

	public synchronized Payment payment(int id) {
		return payments.get(id);
	}

	/** Offers an update of the card-reader SDK's host app. */
	public synchronized void setUpdate(int version, String apkName, byte[] apk) {
		updateVersion = version;
		updateName = apkName;
		updateApk = apk;
		updateToken = Long.toHexString(random.nextLong());
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] reply;
		String type = "application/json; charset=utf-8";
		synchronized (this) {
			if (path.equals("/update/download")) {
				reply = updateApk != null && ("token=" + updateToken).equals(ex.getRequestURI().getQuery()) ? updateApk : new byte[0];
				type = "application/vnd.android.package-archive";
			} else if (path.equals("/update")) {
				reply = (updateVersion > 0 ? updateVersion + "," + updateToken + "," + updateName : "").getBytes("UTF-8");
				type = "text/plain";
			} else {
				Map<String, byte[]> form = parseForm(ex);
				String r;
				try {
					r = answer(path, form).toString();
				} catch (Exception e) {
					r = error(e.toString()).toString();
				}
				reply = r.getBytes("UTF-8");
				String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
				if (accept != null && accept.contains("gzip")) {	// compressed when asked, as the API's web server does
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream gz = new GZIPOutputStream(zipped);
					gz.write(reply);
					gz.close();
					reply = zipped.toByteArray();
					ex.getResponseHeaders().set("Content-Encoding", "gzip");
				}
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	private JSONObject answer(String path, Map<String, byte[]> form) throws Exception {
		if (path.equals("/activate/android")) {
			Account acc = accounts.get(field(form, "Account"));
			if (acc == null || !acc.code.equals(field(form, "ActivationCode")))
				return error("Неверный счёт или код активации");
			int id = nextId++;
			String hash = Long.toHexString(random.nextLong());
			deviceHashes.put(id, hash);
			return success(new JSONObject().put("Id", id).put("Hash", hash).put("Merchant", acc.merchant).put("Company", acc.company));
		}
		int device = Integer.parseInt(field(form, "Device"));
		if (!deviceHashes.containsKey(device))
			return error("Устройство не активировано");
		if (path.equals("/payments/sign")) {
			Payment p = payments.get(Integer.parseInt(field(form, "Payment")));
			if (p == null || p.device != device || !p.authCode.equals(field(form, "AuthCode")))
				return error("Платёж не найден");
			byte[] sign = form.get("Sign");
			if (sign == null || sign.length == 0)
				return error("Нет подписи");
			p.sign = sign;
			return success(new JSONObject().put("Id", p.id));
		}
		if (!deviceHashes.get(device).equals(field(form, "DeviceHash")))
			return error("Неверный хеш устройства");
		if (path.equals("/payments/confirmcard")) {
			String pan = pan(field(form, "Track"));
			if (pan == null)
				return error("Карта не прочитана");
			return success(new JSONObject().put("CardType", cardType(pan)).put("LastFourDigits", pan.substring(pan.length() - 4)));
		}
		if (path.equals("/payments/auth")) {
			String pan = pan(field(form, "Track"));
			int amount = Integer.parseInt(field(form, "Amount"));
			if (pan == null)
				return error("Карта не прочитана");
			if (amount <= 0)
				return error("Неверная сумма");
			Payment p = new Payment();
			p.id = nextId++;
			p.device = device;
			p.amount = amount;
			p.lastFour = pan.substring(pan.length() - 4);
			p.description = field(form, "Description");
			p.authCode = String.format("%06d", random.nextInt(1000000));
			payments.put(p.id, p);
			return success(new JSONObject().put("Id", p.id).put("AuthCode", p.authCode));
		}
		if (path.equals("/payments/receipt")) {
			Payment p = payments.get(Integer.parseInt(field(form, "Payment")));
			if (p == null || p.device != device || p.sign == null)
				return error("Платёж не подписан");
			if (!"SMS".equals(field(form, "Method")) || field(form, "Endpoint").equals(""))
				return error("Неверный способ отправки");
			receipts.add(field(form, "Endpoint") + ";" + p.id + ";" + p.amount);
			return success(new JSONObject().put("Id", p.id));
		}
		return error("Неизвестный запрос " + path);
	}

	/** The card number: the first run of 13-19 digits in the track's bytes read as text. */
	static String pan(String trackHex) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < trackHex.length(); i += 2)
			text.append((char) Integer.parseInt(trackHex.substring(i, i + 2), 16));
		Matcher m = Pattern.compile("\\d{13,19}").matcher(text);
		return m.find() ? m.group() : null;
	}

	static int cardType(String pan) {
		if (pan.startsWith("4"))
			return VISA;
		if (pan.charAt(0) == '2' || (pan.charAt(0) == '5' && pan.charAt(1) >= '1' && pan.charAt(1) <= '5'))
			return MASTERCARD;
		return MAESTRO;
	}

	private static JSONObject success(JSONObject model) throws Exception {
		return new JSONObject().put("Status", "Success").put("Model", model);
	}

	private static JSONObject error(String text) {
		try {
			return new JSONObject().put("Status", "Error").put("Errors", text);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String field(Map<String, byte[]> form, String name) throws Exception {
		byte[] v = form.get(name);
		if (v == null)
			throw new IllegalArgumentException("Нет поля " + name);
		return new String(v, "UTF-8");
	}

	/** multipart/form-data fields as bytes (text fields are UTF-8); a urlencoded body works too. */
	private static Map<String, byte[]> parseForm(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1)
			buf.write(b, 0, n);
		String body = new String(buf.toByteArray(), LATIN1);
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct == null || !ct.contains("boundary=")) {
			for (String pair : body.split("&"))
				if (pair.contains("="))
					form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8").getBytes("UTF-8"));
			return form;
		}
		String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !m.find() || m.start() > head)
				continue;
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			form.put(m.group(1), value.getBytes(LATIN1));
		}
		return form;
	}
}
