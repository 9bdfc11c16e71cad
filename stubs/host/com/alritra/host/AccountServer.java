/*
 * Stand-in for the game's account server (a game's server that can't be had here), run in-process
 * over HTTP on 127.0.0.1 for tests and the script runner. It keeps, in memory: users (id, name,
 * mobile, password, avatar, sex, password-change count, authorCode, bound snsIds, guest device),
 * tokens, the last SMS code per phone, orders, submitted push tokens and push feedback reports.
 * Every answer is built from that state. An order is paid only when a test's own call to paid()
 * says so (the pay provider's notice to the game server), and only a paid order can be consumed.
 * A WeChat id (wx:openid) logs in or binds only with an access token that WeChatApi issued for it. Each request must carry the `code` query parameter that
 * ApiUtil computes over its other query parameters; a request without a matching code is refused.
 */
package com.alritra.host;

import com.alritra.gamesdk.util.AlriTraUtil;
import com.alritra.gamesdk.util.MD5Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AccountServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> SMS_TYPES = new LinkedHashSet<>(Arrays.asList("regist", "pwd_reset", "login", "bind"));
    private static final String API = "open/v5/";
    private static final Set<String> PATHS = new LinkedHashSet<>(Arrays.asList("open/v3/push/submitPushToken",
            "clog/report", API + "user/createGuest", API + "user/getTokenByPassword",
            API + "user/getTokenBySmsVerifyCode", API + "user/getTokenBySnsId", API + "user/getLoginInfo",
            API + "user/sendSmsCode", API + "user/isRegistered", API + "user/registByMobile", API + "user/bindSns",
            API + "user/resetPassword", API + "user/setAvatar", API + "user/uploadAvatar", API + "user/getUserList",
            API + "pay/createOrder", API + "pay/consume"));

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String wxAppId;
    private final String wxPartnerId;
    private final String aliAppId;
    private final HttpServer server;
    private HttpServer feedback;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> createTokens = new LinkedHashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private String lastSms;
    private int nextUserId = 10001;
    private int nextOrder = 1;

    private static class User {
        String id;
        String userName;
        String mobile = "";
        String password = "";
        String purl = "";
        String sex = "0";
        int changePwdCount;
        String authorCode;
        String deviceId = "";
        final Set<String> sns = new LinkedHashSet<>();
    }

    private static class Order {
        String id;
        String userId;
        Map<String, String> params;
        boolean paid;
        boolean consumed;
    }

    /** A refused request: answered as {"error":{"code":code,"info":info}}. */
    private static class Fail extends Exception {
        final int code;

        Fail(int code, String info) {
            super(info);
            this.code = code;
        }
    }

    private AccountServer(String wxAppId) throws IOException {
        this.wxAppId = wxAppId == null ? "" : wxAppId;
        wxPartnerId = "partner-" + hex(4);
        aliAppId = "ali-" + hex(4);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AccountServer start(String wxAppId) {
        try {
            return new AccountServer(wxAppId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Also answers on 127.0.0.1:80, where the push feedback host resolves. */
    public synchronized void listenFeedback() {
        if (feedback != null) {
            return;
        }
        try {
            feedback = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        feedback.createContext("/", this::handle);
        feedback.start();
    }

    public void stop() {
        server.stop(0);
        synchronized (this) {
            if (feedback != null) {
                feedback.stop(0);
                feedback = null;
            }
        }
    }

    public synchronized String lastSms() {
        return lastSms;
    }

    public synchronized byte[] avatarBytes(String userId) {
        byte[] b = avatars.get(userId);
        return b == null ? null : b.clone();
    }

    public synchronized String purlOf(String userId) {
        User u = users.get(userId);
        return u == null ? null : u.purl;
    }

    public synchronized List<String> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /** Marks the order paid, as the pay provider's notice to the game server does; for tests. */
    public synchronized void paid(String orderId) {
        Order o = orders.get(orderId);
        if (o != null) {
            o.paid = true;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/") ? path.substring(1) : path;
            if (path.startsWith("avatar/") && path.endsWith(".jpg")) {
                byte[] pic = avatarBytes(path.substring(7, path.length() - 4));
                if (pic == null || !"GET".equals(ex.getRequestMethod())) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/jpeg", pic);
                }
                return;
            }
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Object answer;
            try {
                answer = answer(path, p, ex.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (Fail f) {
                answer = map("error", map("code", f.code, "info", f.getMessage()));
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters as OkHttp reads them: decoded, first value of a name, no "=" gives null. */
    static Map<String, String> query(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw == null) {
            return p;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = decode(eq < 0 ? part : part.substring(0, eq));
            p.putIfAbsent(name, eq < 0 ? null : decode(part.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** What ApiUtil sends as `code` for these parameters. */
    private static String codeOf(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!"code".equals(e.getKey())) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return MD5Util.MD5(AlriTraUtil.encode(sb.toString()));
    }

    private synchronized Object answer(String path, Map<String, String> p, String type, byte[] body) throws Fail {
        if (!PATHS.contains(path)) {
            return null;
        }
        String code = p.get("code");
        if (code == null || !code.equals(codeOf(p))) {
            throw new Fail(1001, "校验码错误");
        }
        switch (path.startsWith(API) ? path.substring(API.length()) : path) {
            case "user/createGuest": {
                String device = need(p, "deviceId");
                for (User u : users.values()) {
                    if (device.equals(u.deviceId)) {
                        return tokenAnswer(u, false);
                    }
                }
                User u = newUser();
                u.deviceId = device;
                return tokenAnswer(u, true);
            }
            case "user/getTokenByPassword": {
                User u = byMobile(need(p, "mobile"));
                if (u == null) {
                    throw new Fail(1004, "账号不存在");
                }
                String pwd = p.get("password");
                if (u.password.isEmpty() || !u.password.equals(pwd)) {
                    throw new Fail(1003, "密码错误");
                }
                return tokenAnswer(u, false);
            }
            case "user/getTokenBySmsVerifyCode": {
                String mobile = phoneOf(need(p, "snsId"));
                useSms(mobile, need(p, "vcode"), null);
                User u = byMobile(mobile);
                boolean create = u == null;
                if (create) {
                    u = newUser();
                    u.mobile = mobile;
                }
                return tokenAnswer(u, create);
            }
            case "user/getTokenBySnsId": {
                String sns = need(p, "snsId");
                checkSnsToken(sns, need(p, "snsToken"));
                if (sns.startsWith("mobile:") || sns.indexOf(':') <= 0 || sns.endsWith(":")) {
                    throw new Fail(1002, "snsId 无效");
                }
                User u = bySns(sns);
                boolean create = u == null;
                if (create) {
                    u = newUser();
                    u.sns.add(sns);
                }
                return tokenAnswer(u, create);
            }
            case "user/getLoginInfo":
                return ok(loginInfo(userOf(p), p.get("token")));
            case "user/sendSmsCode": {
                String mobile = need(p, "mobile");
                if (!mobile.matches("\\d{11}") || !SMS_TYPES.contains(p.get("type"))) {
                    throw new Fail(1002, "手机号或类型无效");
                }
                String sms = String.format("%06d", RANDOM.nextInt(1000000));
                smsCodes.put(mobile, sms);
                lastSms = sms;
                System.out.println("[account-server] SMS to " + mobile + ": " + sms);
                return ok(null);
            }
            case "user/isRegistered": {
                String sns = need(p, "snsId");
                List<Object> list = new ArrayList<>();
                for (User u : users.values()) {
                    if (sns.startsWith("mobile:") ? !u.mobile.isEmpty() && u.mobile.equals(sns.substring(7)) : u.sns.contains(sns)) {
                        list.add(loginInfo(u, null));
                    }
                }
                return ok(map("users", list));
            }
            case "user/registByMobile": {
                String mobile = need(p, "mobile");
                useSms(mobile, need(p, "vcode"), byMobile(mobile) != null ? new Fail(1006, "手机号已注册") : null);
                User u = newUser();
                u.mobile = mobile;
                u.password = p.get("password") == null ? "" : p.get("password");
                return tokenAnswer(u, true);
            }
            case "user/bindSns": {
                String uid = need(p, "userId");
                User u = userOf(p);
                if (!u.id.equals(uid)) {
                    throw new Fail(2001, "token 无效");
                }
                String sns = need(p, "snsId");
                if (sns.startsWith("mobile:")) {
                    String mobile = phoneOf(sns);
                    User other = byMobile(mobile);
                    useSms(mobile, need(p, "vcode"), other != null && other != u ? new Fail(1007, "手机号已绑定其他账号") : null);
                    u.mobile = mobile;
                } else {
                    checkSnsToken(sns, need(p, "snsToken"));
                    User other = bySns(sns);
                    if (other != null && other != u) {
                        throw new Fail(1007, "该账号已绑定其他用户");
                    }
                    u.sns.add(sns);
                }
                return ok(null);
            }
            case "user/resetPassword": {
                String mobile = need(p, "mobile");
                String vcode = need(p, "vcode");
                String pwd = need(p, "password");
                User u = byMobile(mobile);
                useSms(mobile, vcode, u == null ? new Fail(1004, "账号不存在") : null);
                u.password = pwd;
                u.changePwdCount++;
                return ok(map("userId", u.id, "mobile", u.mobile));
            }
            case "user/setAvatar": {
                User u = userOf(p);
                u.purl = p.get("purl") == null ? "" : p.get("purl");
                return ok(loginInfo(u, p.get("token")));
            }
            case "user/uploadAvatar": {
                User u = userOf(p);
                byte[] pic = filePart(type, body);
                if (pic == null) {
                    throw new Fail(1002, "缺少 file");
                }
                avatars.put(u.id, pic);
                u.purl = url() + "avatar/" + u.id + ".jpg";
                return ok(loginInfo(u, p.get("token")));
            }
            case "user/getUserList": {
                User me = userOf(p);
                List<Object> list = new ArrayList<>();
                for (User u : users.values()) {
                    if (u == me || !me.mobile.isEmpty() && me.mobile.equals(u.mobile)) {
                        list.add(loginInfo(u, u == me ? p.get("token") : null));
                    }
                }
                return ok(map("users", list));
            }
            case "pay/createOrder":
                return createOrder(userOf(p), p);
            case "pay/consume": {
                User u = userOf(p);
                Order o = orders.get(need(p, "platformOrderId"));
                if (o == null || !o.userId.equals(u.id)) {
                    throw new Fail(3001, "订单不存在");
                }
                if (o.consumed) {
                    throw new Fail(3002, "订单已消费");
                }
                if (!o.paid) {
                    throw new Fail(3003, "订单未支付");
                }
                o.consumed = true;
                return ok(null);
            }
            case "open/v3/push/submitPushToken": {
                User u = users.get(p.get("userId"));
                if (u == null || !u.authorCode.equals(p.get("authorCode"))) {
                    throw new Fail(4001, "推送用户不匹配");
                }
                pushTokens.add(need(p, "token"));
                return ok(null);
            }
            case "clog/report":
                reports.add(p.get("eventid") + ":" + p.get("param1"));
                return map("result", map("ok", "1"));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- state helpers

    private static String need(Map<String, String> p, String name) throws Fail {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fail(1002, "缺少参数 " + name);
        }
        return v;
    }

    private static String phoneOf(String snsId) throws Fail {
        if (!snsId.startsWith("mobile:") || snsId.length() == 7) {
            throw new Fail(1002, "snsId 不是手机号");
        }
        return snsId.substring(7);
    }

    /** Checks the phone's last code, then `after` (if any); the code is used up only when both pass. */
    private void useSms(String mobile, String vcode, Fail after) throws Fail {
        if (!vcode.equals(smsCodes.get(mobile))) {
            throw new Fail(1005, "验证码错误");
        }
        if (after != null) {
            throw after;
        }
        smsCodes.remove(mobile);
    }

    /** A WeChat id's token must be an access token WeChatApi issued for that openid. */
    private static void checkSnsToken(String sns, String snsToken) throws Fail {
        if (sns.startsWith("wx:") && !WeChatApi.issued(snsToken, sns.substring(3))) {
            throw new Fail(1008, "微信授权无效");
        }
    }

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.userName = "user" + u.id;
        u.authorCode = hex(16);
        users.put(u.id, u);
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (!u.mobile.isEmpty() && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private User bySns(String sns) {
        for (User u : users.values()) {
            if (u.sns.contains(sns)) {
                return u;
            }
        }
        return null;
    }

    private User userOf(Map<String, String> p) throws Fail {
        String uid = tokens.get(need(p, "token"));
        if (uid == null) {
            throw new Fail(2001, "token 无效");
        }
        return users.get(uid);
    }

    private Map<String, Object> tokenAnswer(User u, boolean create) {
        String token = hex(16);
        tokens.put(token, u.id);
        if (create) {
            createTokens.add(token);
        }
        return ok(map("token", token, "userId", u.id, "isCreate", create ? "1" : "0"));
    }

    /** LoginInfo fields; token and authorCode only when answering for the caller's own token. */
    private Map<String, Object> loginInfo(User u, String token) {
        return map("userId", u.id, "userName", u.userName, "userEmail", "", "userPwd", "", "mobile", u.mobile,
                "authorCode", token == null ? "" : u.authorCode, "token", token == null ? "" : token,
                "isCreate", createTokens.contains(token) ? "1" : "0", "changePwdCount", String.valueOf(u.changePwdCount),
                "connectTimeOut", "20", "heartBeat", "6", "purl", u.purl, "sex", u.sex);
    }

    private Map<String, Object> createOrder(User u, Map<String, String> p) {
        Order o = new Order();
        o.id = "AO" + System.currentTimeMillis() + String.format("%04d", nextOrder++);
        o.userId = u.id;
        o.params = new LinkedHashMap<>(p);
        orders.put(o.id, o);
        String chargeType = p.get("chargeType") == null ? "" : p.get("chargeType");
        Map<String, Object> data = new LinkedHashMap<>();
        switch (chargeType) {
            case "weixin": {
                Map<String, String> wx = new TreeMap<>();
                wx.put("appid", wxAppId);
                wx.put("partnerid", wxPartnerId);
                wx.put("prepayid", "wx" + hex(14));
                wx.put("package", "Sign=WXPay");
                wx.put("noncestr", hex(16));
                wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                data.putAll(wx);
                data.put("sign", MD5Util.MD5(join(wx)).toUpperCase());
                break;
            }
            case "wxh5":
                data.put("mweb_url", url() + "pay/h5?order=" + o.id);
                break;
            case "tuyou.ali": {
                String biz = GSON.toJson(map("out_trade_no", o.id, "total_amount", p.get("price"),
                        "subject", p.get("productName")));
                String unsigned = "app_id=" + aliAppId + "&biz_content=" + URLEncoder.encode(biz, StandardCharsets.UTF_8);
                data.put("ali_config", unsigned + "&sign=" + MD5Util.MD5(unsigned));
                break;
            }
            case "unionpay": {
                StringBuilder tn = new StringBuilder().append(1 + RANDOM.nextInt(9));
                while (tn.length() < 21) {
                    tn.append(RANDOM.nextInt(10));
                }
                data.put("tn", tn.toString());
                break;
            }
            default:
                break;
        }
        return ok(map("chargeInfo", map("platformOrderId", o.id, "chargeType", chargeType, "chargeData", data)));
    }

    private static String join(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(String type, byte[] body) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0 || !type.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int at = s.indexOf(delim);
        while (at >= 0) {
            int headStart = at + delim.length();
            if (s.startsWith("--", headStart)) {
                return null;
            }
            int headEnd = s.indexOf("\r\n\r\n", headStart);
            int next = s.indexOf("\r\n" + delim, headStart);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                return null;
            }
            String head = s.substring(headStart, headEnd);
            if (head.matches("(?is).*content-disposition:[^\r\n]*;\\s*name=\"?file\"?(;|\\s|$).*")) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }

    /** Random bytes as hex; also WeChatApi's codes and tokens. */
    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static Map<String, Object> ok(Map<String, Object> fields) {
        Map<String, Object> r = map("code", 0, "info", "ok");
        if (fields != null) {
            r.putAll(fields);
        }
        return map("result", r);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
