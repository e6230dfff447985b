/*
 * Stands for the app's servers: the HTTP API (service.example), the upload server (upload.example),
 * the service config file (files.example) and the chat server (im.example, MQTT) with its service
 * dispatcher, the SMS gateway (codes are printed) and the customer-service console.
 * All data is kept in memory. HTTP listens on port 80, MQTT on 1883.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import fi.iki.elonen.NanoHTTPD;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
	static final String UPLOAD_SERVER = "http://upload.example";
	static final int PAGE = 10;
	static Backend shared;

	/** uid to user, companyId to company, orderId to order, suggestResultId to the service card page it names */
	public final Map<String, JSONObject> users = new LinkedHashMap<>(), companies = new LinkedHashMap<>(),
			orders = new LinkedHashMap<>(), suggestions = new HashMap<>();
	/** customer-service accounts (uid to on duty) */
	public final Map<String, Boolean> staff = new LinkedHashMap<>();
	/** messages that reached the staff's topics, company applications, uploads, device/add calls */
	public final List<JSONObject> received = new ArrayList<>(), applications = new ArrayList<>(),
			uploads = new ArrayList<>(), devices = new ArrayList<>();
	public String androidMinVersion = "1.0.0";
	public File softconfig = new File(System.getProperty("stub.softconfig", "stubs/server/softconfig.json"));
	final Map<String, String> sessions = new HashMap<>(), smsCodes = new HashMap<>(), requests = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Random random = new Random();
	long seq, lastSt;
	NanoHTTPD http;
	Server broker;

	Backend() {
		staff.put("9000000001", true);
		staff.put("9000000002", true);
	}

	public static Backend start() {
		Backend b = new Backend();
		try {
			// Serves where the hosts file points the code's host names.
			String host = InetAddress.getByName("service.example").getHostAddress();
			Properties p = new Properties();
			p.setProperty("host", host);
			p.setProperty("port", "1883");
			p.setProperty("allow_anonymous", "true");
			p.setProperty("persistence_enabled", "false");
			p.setProperty("telemetry_enabled", "false");
			b.broker = new Server();
			b.broker.startServer(new MemoryConfig(p), Collections.singletonList(b.new Interceptor()));
			b.http = new NanoHTTPD(host, 80) {
				@Override
				public Response serve(IHTTPSession s) {
					return b.serve(s);
				}
			};
			b.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			b.stop();
			throw new UncheckedIOException(e);
		}
		return b;
	}

	/** Starts once per JVM and keeps running. */
	public static synchronized Backend shared() {
		if (shared == null) shared = start();
		return shared;
	}

	public void stop() {
		synchronized (Backend.class) {
			if (shared == this) shared = null;
		}
		if (http != null) http.stop();
		if (broker != null) broker.stopServer();
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static String text(Object o) {
		return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
	}

	static JSONObject answer(int code, JSONObject data) {
		return obj("code", code, "data", data == null ? new JSONObject() : data);
	}

	String id(long base) {
		return String.valueOf(base + ++seq);
	}

	// ---------------------------------------------------------------- HTTP

	NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession s) {
		String path = s.getUri();
		try {
			if (path.startsWith("/files/")) {
				byte[] b;
				synchronized (this) {
					b = files.get(path.substring(7));
				}
				if (b == null) return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "");
				return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
						path.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg", new ByteArrayInputStream(b), b.length);
			}
			if (path.equals("/softconfig/softconfig.json.zip")) {
				JSONObject cfg = JSON.parseObject(new String(Files.readAllBytes(softconfig.toPath()), UTF_8), Feature.AllowComment);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (ZipOutputStream z = new ZipOutputStream(out)) {
					z.putNextEntry(new ZipEntry("softconfig.json"));
					z.write(cfg.toJSONString().getBytes(UTF_8));
				}
				return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/zip",
						new ByteArrayInputStream(out.toByteArray()), out.size());
			}
			String token = s.getHeaders().get("authorization");
			JSONObject res;
			if (path.startsWith("/upload/")) {
				Map<String, String> tmp = new HashMap<>();
				s.parseBody(tmp);
				synchronized (this) {
					res = upload(path, tmp, s.getParms(), token);
				}
			} else {
				String len = s.getHeaders().get("content-length");
				byte[] body = new byte[len == null ? 0 : Integer.parseInt(len)];
				for (int n = 0, r; n < body.length && (r = s.getInputStream().read(body, n, body.length - n)) > 0; n += r) ;
				JSONObject b = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, UTF_8));
				synchronized (this) {
					res = api(path.substring(1).split("/"), b, s.getParms().get("start"), token);
				}
			}
			int code = res.getIntValue("code");
			// an upload that failed is no 200, so the app does not send an empty url
			return NanoHTTPD.newFixedLengthResponse(code == 0 || !path.startsWith("/upload/") ? NanoHTTPD.Response.Status.OK
					: code == -3 ? NanoHTTPD.Response.Status.UNAUTHORIZED : NanoHTTPD.Response.Status.BAD_REQUEST,
					"application/json; charset=utf-8", text(res));
		} catch (Exception e) {
			e.printStackTrace();
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8",
					answer(-1, null).toJSONString());
		}
	}

	JSONObject upload(String path, Map<String, String> tmp, Map<String, String> parms, String token) throws IOException {
		if (token == null || !sessions.containsKey(token)) return answer(-3, null);
		tmp.remove("postData");
		if (tmp.isEmpty()) return answer(-201, null);
		byte[] data = Files.readAllBytes(Paths.get(tmp.values().iterator().next()));
		String name = id(0) + (path.endsWith("audio") ? ".mp3" : ".jpg");
		files.put(name, data);
		String url = UPLOAD_SERVER + "/files/" + name;
		uploads.add(obj("url", url, "uid", parms.get("uid"), "module", parms.get("module"), "size", data.length));
		return answer(0, obj("url", url));
	}

	JSONObject api(String[] p, JSONObject b, String start, String token) {
		String op = p[0] + "/" + (p.length > 1 ? p[1] : "");
		switch (op) {
			case "user/login": {
				JSONObject u = userByPhone(b.getString("loginId"));
				if (u == null) return answer(-101, null);
				if (!u.getString("password").equalsIgnoreCase(b.getString("password"))) return answer(-104, null);
				for (String k : new String[]{"pushType", "pushToken", "lastDevice", "longitude", "latitude"})
					if (b.containsKey(k)) u.put(k, b.get(k));
				return answer(0, session(u));
			}
			case "user/logout":
				sessions.values().remove(b.getString("uid"));
				return answer(0, null);
			case "sms/sendcode": {
				String phone = b.getString("mobilePhone");
				if ("findpwd".equals(b.getString("module")) && userByPhone(phone) == null) return answer(-101, null);
				String code = String.format("%06d", random.nextInt(1000000));
				smsCodes.put(phone, code);
				System.out.println("[sms] " + phone + " " + b.getString("module") + " code " + code);
				return answer(0, null);
			}
			case "user/register": {
				String phone = b.getString("mobilePhone");
				if (!String.valueOf(b.getString("smsCode")).equals(smsCodes.get(phone))) return answer(-401, null);
				if (userByPhone(phone) != null) return answer(-105, null);
				String companyId = id(200000);
				JSONObject u = newUser(phone, b.getString("username"), b.getString("password"), companyId, 1, 1, dutyStaff(null));
				companies.put(companyId, obj("companyId", companyId, "name", b.getString("companyName"), "status", 0,
						"qinmiPay", 0L, "addr", "", "secretaryUid", u.getString("uid")));
				u.put("deviceId", b.getString("deviceId"));
				System.out.println("[register] " + phone + " uid " + u.getString("uid") + " company " + companyId);
				return answer(0, session(u));
			}
			case "user/findpwd": {
				String phone = b.getString("mobilePhone");
				JSONObject u = userByPhone(phone);
				if (u == null) return answer(-101, null);
				if (!String.valueOf(b.getString("smsCode")).equals(smsCodes.get(phone))) return answer(-401, null);
				u.put("password", b.getString("newPassword"));
				return answer(0, null);
			}
			case "company/apply":
				applications.add(b);
				System.out.println("[apply] " + b);
				return answer(0, null);
		}
		JSONObject me = users.get(sessions.get(token));
		if (me == null) return answer(-3, null);
		switch (op) {
			case "user/chgpwd": {
				JSONObject u = users.get(b.getString("uid"));
				if (u == null) return answer(-101, obj("msg", "用户不存在"));
				if (!u.getString("password").equalsIgnoreCase(b.getString("oldPassword"))) return answer(-104, obj("msg", "原密码错误"));
				u.put("password", b.getString("newPassword"));
				u.put("status", 1);
				return answer(0, session(u));
			}
			case "user/info": {
				JSONObject u = users.get(p[2]);
				if (u == null) return answer(-101, null);
				JSONObject c = companies.get(u.getString("companyId"));
				return answer(0, obj("uid", u.get("uid"), "username", u.get("username"), "mobilePhone", u.get("mobilePhone"),
						"companyName", c.get("name"), "companyAddr", c.get("addr")));
			}
			case "company/brief": {
				JSONObject c = companies.get(p[2]);
				if (c == null) return answer(-2, null);
				return answer(0, obj("companyId", c.get("companyId"), "name", c.get("name"), "status", c.get("status"), "qinmiPay", c.get("qinmiPay")));
			}
			case "company/update": {
				JSONObject c = companies.get(b.getString("companyId"));
				if (c == null) return answer(-2, null);
				if (b.containsKey("licenseUrl")) {
					c.put("licenseUrl", b.getString("licenseUrl"));
					c.put("size", b.getString("size"));
					c.put("status", 1);
				}
				if (b.containsKey("addr")) c.put("addr", b.getString("addr"));
				return answer(0, null);
			}
			case "company/addmember": {
				JSONObject c = companies.get(b.getString("companyId"));
				if (c == null) return answer(-2, null);
				if (userByPhone(b.getString("mobilePhone")) != null) return answer(-105, null);
				JSONObject u = newUser(b.getString("mobilePhone"), b.getString("username"), b.getString("password"),
						c.getString("companyId"), b.getIntValue("staffType"), 0, me.getString("customServiceUid"));
				return answer(0, obj("uid", u.get("uid")));
			}
			case "company/listmember": {
				List<Object> list = new ArrayList<>();
				for (JSONObject u : users.values())
					if (u.getString("companyId").equals(p[2]))
						list.add(obj("uid", u.get("uid"), "username", u.get("username"), "mobilePhone", u.get("mobilePhone"), "staffType", u.get("staffType")));
				return page(list, start, "staff");
			}
			case "order/submit":
				return submit(b);
			case "order/list": {
				List<Object> list = new ArrayList<>();
				for (JSONObject o : orders.values())
					if (o.getString("companyId").equals(p[3]) && (me.getIntValue("staffType") == 1 || o.getString("uid").equals(me.getString("uid"))))
						list.add(0, o);
				return page(list, start, "orders");
			}
			case "bill/info":
				return page(bills(p[3]), start, "bills");
			case "order/feedback": {
				JSONObject o = orders.get(b.getString("orderId"));
				if (o == null) return answer(-302, null);
				o.put("evaluatedService", b.getIntValue("evaluatedService"));
				return answer(0, null);
			}
			case "wxpay/payquery": {
				JSONObject o = orders.get(p[2]);
				if (o == null) return answer(-302, null);
				int st = o.getIntValue("status");
				return answer(st == 2 || st == 3 ? 0 : -303, obj("orderId", o.get("orderId"), "status", st));
			}
			case "device/add":
				me.put("pushToken", b.getString("pushToken"));
				devices.add(b);
				return answer(0, null);
		}
		return answer(-2, null);
	}

	JSONObject newUser(String phone, String name, String password, String companyId, int staffType, int status, String cs) {
		JSONObject u = obj("uid", id(100000), "mobilePhone", phone, "username", name, "password", password,
				"companyId", companyId, "staffType", staffType, "status", status, "customServiceUid", cs);
		users.put(u.getString("uid"), u);
		return u;
	}

	/** Gives the user a new session token (ending the previous one) and answers the login data. */
	JSONObject session(JSONObject u) {
		String token = UUID.randomUUID().toString();
		sessions.values().remove(u.getString("uid"));
		sessions.put(token, u.getString("uid"));
		JSONObject c = companies.get(u.getString("companyId"));
		return obj("uid", u.get("uid"), "sessionToken", token, "companyId", u.get("companyId"), "company", c.get("name"),
				"username", u.get("username"), "staffType", u.get("staffType"), "customServiceUid", u.get("customServiceUid"),
				"status", u.get("status"), "androidMinVersion", androidMinVersion);
	}

	JSONObject page(List<Object> list, String start, String key) {
		int from = start == null || start.isEmpty() ? 0 : Integer.parseInt(start);
		boolean more = from + PAGE < list.size();
		JSONObject r = answer(0, obj(key, new JSONArray(list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size())))));
		r.put("more", more ? 1 : 0);
		r.put("start", more ? String.valueOf(from + PAGE) : "");
		return r;
	}

	JSONObject submit(JSONObject b) {
		JSONObject s = suggestions.get(b.getString("suggestResultId"));
		JSONObject c = companies.get(b.getString("companyId"));
		if (s == null || c == null) return answer(-301, null);
		int payType = b.getIntValue("payType");
		long price = s.getLongValue("price");
		if (payType == 5) {
			if (price > c.getLongValue("qinmiPay")) return answer(-301, null);
			c.put("qinmiPay", c.getLongValue("qinmiPay") - price);
		}
		String orderId = id(300000);
		orders.put(orderId, obj("orderId", orderId, "uid", b.get("uid"), "companyId", c.get("companyId"),
				"serviceType", b.getIntValue("serviceType"), "serviceName", s.get("name"), "serviceRequestId", b.get("serviceRequestId"),
				"suggestResultId", b.get("suggestResultId"), "payType", payType, "orderPrice", price,
				"createTime", System.currentTimeMillis() / 1000, "status", payType == 5 ? 2 : 1, "suggestContent", s.get("page")));
		JSONObject d = obj("orderId", orderId, "orderPrice", price);
		if (payType == 1) d.put("orderInfo", "out_trade_no=" + orderId + "&subject=" + s.get("name") + "&total_fee=" + price / 100.0);
		if (payType == 2) {
			String nonce = UUID.randomUUID().toString().replace("-", ""), ts = String.valueOf(System.currentTimeMillis() / 1000);
			// The sign here is only the hex hash code of orderId, nonce and timestamp joined, with
			// appid and partnerId fixed to "stub". WeChat Pay's app payment instead expects a
			// signature computed over these call parameters with the merchant's key, and real
			// WeChat app credentials.
			d.putAll(obj("appid", "stub", "partnerId", "stub", "prepayId", orderId, "nonceStr", nonce, "packageValue", "Sign=WXPay",
					"timeStamp", ts, "sign", Integer.toHexString((orderId + nonce + ts).hashCode())));
		}
		return answer(0, d);
	}

	/** One entry a month (newest first) of the company's paid, on-delivery and company-paid orders. */
	List<Object> bills(String companyId) {
		Map<String, JSONObject> months = new LinkedHashMap<>();
		SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月");
		List<JSONObject> list = new ArrayList<>(orders.values());
		Collections.reverse(list);
		for (JSONObject o : list) {
			int st = o.getIntValue("status"), pay = o.getIntValue("payType");
			if (!o.getString("companyId").equals(companyId) || !(pay == 4 || pay == 5 || st == 2 || st == 3)) continue;
			String month = f.format(new Date(o.getLongValue("createTime") * 1000));
			JSONObject m = months.computeIfAbsent(month, k -> obj("month", k, "category", new JSONArray(), "totalPay", 0L, "totalQinmiPay", 0L, "total", 0L));
			JSONObject cat = null;
			for (Object x : m.getJSONArray("category"))
				if (((JSONObject) x).getIntValue("serviceType") == o.getIntValue("serviceType")) cat = (JSONObject) x;
			if (cat == null) m.getJSONArray("category").add(cat = obj("serviceType", o.getIntValue("serviceType"),
					"serviceName", o.get("serviceName"), "payPrice", 0L, "qinmiPayPrice", 0L, "totalPrice", 0L));
			long price = o.getLongValue("orderPrice");
			String k = pay == 5 ? "qinmiPayPrice" : "payPrice", t = pay == 5 ? "totalQinmiPay" : "totalPay";
			cat.put(k, cat.getLongValue(k) + price);
			cat.put("totalPrice", cat.getLongValue("totalPrice") + price);
			m.put(t, m.getLongValue(t) + price);
			m.put("total", m.getLongValue("total") + price);
		}
		return new ArrayList<>(months.values());
	}

	public synchronized JSONObject userByPhone(String phone) {
		for (JSONObject u : users.values())
			if (u.getString("mobilePhone").equals(phone)) return u;
		return null;
	}

	/** The last SMS code made for the phone. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	// ---------------------------------------------------------------- MQTT: dispatcher and console

	class Interceptor extends AbstractInterceptHandler {
		@Override
		public String getID() {
			return "backend";
		}

		@Override
		public void onPublish(InterceptPublishMessage msg) {
			try {
				onMqtt(msg.getTopicName(), msg.getPayload().toString(UTF_8));
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				msg.getPayload().release();
			}
		}

		@Override
		public void onSessionLoopError(Throwable e) {
			e.printStackTrace();
		}
	}

	synchronized void onMqtt(String topic, String text) {
		String[] t = topic.split("/");
		if (topic.startsWith("/qinmi/category/")) {
			JSONObject m = JSON.parseObject(text), d = m.getJSONObject("data");
			String uid = m.getString("from"), exclude = d == null ? null : d.getString("excludeUid");
			JSONObject u = users.get(uid);
			String cs = u != null && staff.getOrDefault(u.getString("customServiceUid"), false)
					&& !u.getString("customServiceUid").equals(exclude) ? u.getString("customServiceUid") : dutyStaff(exclude);
			boolean none = !staff.getOrDefault(cs, false);
			if (!none && u != null) u.put("customServiceUid", cs);
			JSONObject answer = message(2, "system", uid, obj("serviceType", m.getIntValue("to"), "staffUid", none ? "" : cs));
			answer.put("code", none ? 1 : 0);
			System.out.println("[dispatch] " + uid + " service " + m.get("to") + " -> " + (none ? "none on duty" : cs));
			publish(uid, answer);
		} else if (topic.startsWith("/qinmi/chat/") && t.length > 3 && staff.containsKey(t[3])) {
			received.add(obj("topic", topic, "message", JSON.parse(text)));
			System.out.println("[staff " + t[3] + "] " + text);
		}
	}

	/** An on-duty customer-service uid other than exclude, or the first account when none is on duty. */
	String dutyStaff(String exclude) {
		for (Map.Entry<String, Boolean> e : staff.entrySet())
			if (e.getValue() && !e.getKey().equals(exclude)) return e.getKey();
		return staff.keySet().iterator().next();
	}

	JSONObject message(int type, String from, String to, JSONObject data) {
		lastSt = Math.max(System.currentTimeMillis(), lastSt + 1);
		return obj("type", type, "from", from, "to", to, "id", lastSt, "st", lastSt, "data", data);
	}

	void publish(String uid, JSONObject msg) {
		String topic = "/qinmi/chat/" + uid + "/" + uid.substring(uid.length() - 2);
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(text(msg), UTF_8)).build(), "backend");
	}

	String staffOf(String uid) {
		JSONObject u = users.get(uid);
		return u == null ? dutyStaff(null) : u.getString("customServiceUid");
	}

	/** Sends a text (type 10001) from the user's customer-service account. */
	public synchronized JSONObject sendText(String uid, String text) {
		JSONObject m = message(10001, staffOf(uid), uid, obj("uid", staffOf(uid), "text", text));
		publish(uid, m);
		return m;
	}

	/** Sends a demand card (11003); attrs are [{key, name, dataType, value}]. */
	public synchronized JSONObject sendDemandCard(String uid, int serviceType, String name, JSONArray attrs) {
		String requestId = "R" + id(0);
		requests.put(uid + "/" + serviceType, requestId);
		JSONObject m = message(11003, staffOf(uid), uid, obj("name", name, "serviceType", serviceType,
				"serviceRequestId", requestId, "serviceContent", attrs));
		publish(uid, m);
		return m;
	}

	/**
	 * Sends a service card (11005); pages are arrays of attrs, each with a "price" attr (value in
	 * cents). Each page gets a suggestResultId attr and is recorded so that order/submit can price it.
	 */
	public synchronized JSONObject sendServiceCard(String uid, int serviceType, String name, JSONArray pages) {
		String requestId = requests.computeIfAbsent(uid + "/" + serviceType, k -> "R" + id(0));
		for (Object pg : pages) {
			JSONArray page = (JSONArray) pg;
			String sid = null;
			long price = 0;
			for (Object a : page) {
				JSONObject attr = (JSONObject) a;
				if ("suggestResultId".equals(attr.getString("key"))) sid = attr.getString("value");
				if ("price".equals(attr.getString("key"))) price = attr.getLongValue("value");
			}
			if (sid == null) page.add(obj("key", "suggestResultId", "name", "方案编号", "dataType", "string", "value", sid = "S" + id(0)));
			suggestions.put(sid, obj("price", price, "page", page, "name", name, "serviceType", serviceType, "serviceRequestId", requestId));
		}
		JSONObject m = message(11005, staffOf(uid), uid, obj("name", name, "serviceType", serviceType,
				"serviceRequestId", requestId, "suggestContent", pages));
		publish(uid, m);
		return m;
	}

	/** Hands the user to a customer-service account (type 5); an empty staffUid makes the app ask the dispatcher again. */
	public synchronized JSONObject assignStaff(String uid, String staffUid, int serviceType) {
		if (!staffUid.isEmpty() && users.containsKey(uid)) users.get(uid).put("customServiceUid", staffUid);
		JSONObject m = message(5, "system", uid, obj("staffUid", staffUid, "serviceType", serviceType));
		publish(uid, m);
		return m;
	}

	public synchronized void setVerifyStatus(String companyId, int status) {
		companies.get(companyId).put("status", status);
	}

	public synchronized void setPayLimit(String companyId, long cents) {
		companies.get(companyId).put("qinmiPay", cents);
	}

	public synchronized void setOnDuty(String staffUid, boolean onDuty) {
		staff.put(staffUid, onDuty);
	}

	static JSONArray attrs(String spec) {
		if (spec.startsWith("[")) return JSON.parseArray(spec);
		JSONArray a = new JSONArray();
		for (String s : spec.split("\\|")) {
			String[] f = s.split(":", 4);
			JSONObject attr = obj("key", f[0], "name", f[1], "dataType", f[2]);
			if (f.length > 3) attr.put("value", f[2].matches("int|price|date|datetime|checkbox") ? (Object) Long.parseLong(f[3]) : f[3]);
			a.add(attr);
		}
		return a;
	}

	/** Runs one console line and answers what to print. */
	public String command(String line) {
		String[] a = line.trim().split("\\s+", 5);
		try {
			switch (a[0]) {
				case "text":
					return text(sendText(a[1], line.trim().split("\\s+", 3)[2]));
				case "demand":
					return text(sendDemandCard(a[1], Integer.parseInt(a[2]), a[3], attrs(a[4])));
				case "card": {
					JSONArray pages = new JSONArray();
					if (a[4].startsWith("[")) pages = JSON.parseArray(a[4]);
					else for (String pg : a[4].split("\\|")) {
						String[] f = pg.split(":", 2);
						pages.add(new JSONArray(new ArrayList<>(List.of(obj("key", "content", "name", "服务内容", "dataType", "string", "value", f[1]),
								obj("key", "price", "name", "价格", "dataType", "price", "value", Long.parseLong(f[0]))))));
					}
					return text(sendServiceCard(a[1], Integer.parseInt(a[2]), a[3], pages));
				}
				case "assign":
					return text(assignStaff(a[1], a.length > 2 ? a[2] : "", a.length > 3 ? Integer.parseInt(a[3]) : 0));
				case "verify":
					setVerifyStatus(a[1], Integer.parseInt(a[2]));
					return "ok";
				case "limit":
					setPayLimit(a[1], Long.parseLong(a[2]));
					return "ok";
				case "duty":
					setOnDuty(a[1], a[2].equals("on"));
					return "ok";
				case "minversion":
					androidMinVersion = a[1];
					return "ok";
				case "sms":
					return String.valueOf(smsCode(a[1]));
				case "show":
					synchronized (this) {
						Map<String, Object> all = obj("users", users, "companies", companies, "orders", orders, "staff", staff,
								"received", received, "applications", applications, "uploads", uploads, "devices", devices);
						return JSON.toJSONString(all.get(a[1]), SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
					}
			}
		} catch (RuntimeException e) {
			return "error: " + e;
		}
		return "commands: text UID TEXT | demand UID TYPE NAME key:name:dataType[:value]|... | card UID TYPE NAME price:text|...\n"
				+ "  (demand/card also take a JSON array) | assign UID [STAFF [TYPE]] | verify COMPANY STATUS | limit COMPANY CENTS\n"
				+ "  | duty STAFF on|off | minversion V | sms PHONE | show users|companies|orders|staff|received|applications|uploads|devices";
	}

	public static void main(String[] args) throws Exception {
		Backend b = start();
		System.out.println("backend: HTTP on 80, MQTT on 1883; customer service " + b.staff.keySet() + "; type help");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().equals("quit")) {
				b.stop();
				return;
			}
			if (!line.trim().isEmpty()) System.out.println(b.command(line));
		}
		Thread.currentThread().join();
	}
}
