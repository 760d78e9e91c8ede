/*
 * Stand-in for the three servers the library talks to and that can't be had here: the ycya SMS
 * gateway (GET /ycya), the ums86 SMS gateway (POST /ums86) and JPush's push API (POST /v3/push).
 * It listens on 127.0.0.1 only, at a port it picks, checks its own credentials, records every
 * message it accepts and computes each answer from the request. Test code only.
 */
package com.ixvalia.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class MsgServersStub {

    public static final String YCYA_SN = "SDK-YCYA-0001";
    public static final String YCYA_PWD = "ycya-secret";
    public static final String UMS86_SP_CODE = "208812";
    public static final String UMS86_LOGIN = "ums86-login";
    public static final String UMS86_PWD = "ums86-secret";
    public static final String JPUSH_APP_KEY = "a14567fbf26d1c83e05d7d33";
    public static final String JPUSH_SECRET = "0f6df5d42b7a70f44f1d417a";

    /** Accepted messages: ycya and ums86 keep their decoded parameters; push keeps alias, alert, title, extras, msg_id. */
    public final List<Map<String, Object>> ycya = new CopyOnWriteArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> ums86 = new CopyOnWriteArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> push = new CopyOnWriteArrayList<Map<String, Object>>();

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(7000);

    public MsgServersStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ycya", ex -> answer(ex, 200, ycya(form(ex.getRequestURI().getRawQuery()))));
        server.createContext("/ums86", ex -> answer(ex, 200, ums86(form(new String(body(ex), StandardCharsets.ISO_8859_1)))));
        server.createContext("/v3/push", this::push);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private String ycya(Map<String, Object> p) {
        if (!YCYA_SN.equals(p.get("sn")) || !md5(YCYA_SN + YCYA_PWD).equals(p.get("pwd"))) {
            return "-2";
        }
        if (empty(p.get("mobile"))) {
            return "-4";
        }
        ycya.add(p);
        return String.valueOf(p.get("Rrid"));
    }

    private String ums86(Map<String, Object> p) {
        if (!UMS86_SP_CODE.equals(p.get("SpCode")) || !UMS86_LOGIN.equals(p.get("LoginName"))
                || !UMS86_PWD.equals(p.get("Password"))) {
            return "result=1&description=bad-login";
        }
        if (empty(p.get("UserNumber"))) {
            return "result=28&description=no-user-number";
        }
        ums86.add(p);
        // faillist names the numbers that were not taken: none here.
        return "result=0&description=accepted&taskid=" + ids.incrementAndGet() + "&faillist=";
    }

    private void push(HttpExchange ex) throws IOException {
        String auth = "Basic " + Base64.getEncoder().encodeToString(
                (JPUSH_APP_KEY + ":" + JPUSH_SECRET).getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer(ex, 401, "{\"error\":{\"code\":1004,\"message\":\"Authen failed\"}}");
            return;
        }
        JSONObject payload = JSON.parseObject(new String(body(ex), StandardCharsets.UTF_8));
        JSONObject audience = payload.getJSONObject("audience");
        JSONArray alias = audience == null ? null : audience.getJSONArray("alias");
        JSONObject notification = payload.getJSONObject("notification");
        if (alias == null || alias.isEmpty() || alias.contains("") || notification == null
                || empty(notification.getString("alert"))) {
            answer(ex, 400, "{\"error\":{\"code\":1003,\"message\":\"audience alias and alert are required\"}}");
            return;
        }
        JSONObject android = notification.getJSONObject("android");
        JSONObject ios = notification.getJSONObject("ios");
        Map<String, Object> record = new HashMap<String, Object>();
        // Only the first alias is recorded, although a JPush audience may list several aliases and
        // a real push reaches each of them.
        record.put("alias", alias.getString(0));
        record.put("alert", notification.getString("alert"));
        record.put("title", android == null ? null : android.getString("title"));
        record.put("extras", ios == null ? null : ios.getJSONObject("extras"));
        // msg_id comes from the counter that ums86 taskids also use, so it is a small sequential
        // number from 7001 upward, whereas JPush assigns msg_id itself.
        record.put("msg_id", ids.incrementAndGet());
        push.add(record);
        answer(ex, 200, "{\"sendno\":\"" + payload.getJSONObject("options").getString("sendno")
                + "\",\"msg_id\":\"" + record.get("msg_id") + "\"}");
    }

    private static Map<String, Object> form(String raw) throws IOException {
        Map<String, Object> p = new HashMap<String, Object>();
        for (String item : raw == null ? new String[0] : raw.split("&")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                p.put(item.substring(0, eq), URLDecoder.decode(item.substring(eq + 1), "GBK"));
            }
        }
        return p;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("GBK");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static boolean empty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
