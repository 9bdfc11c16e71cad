/*
 * Stand-in for WeChat's HTTPS API servers at api.weixin.qq.com (server, see README "Stand-ins"):
 * the OAuth endpoints the app calls after the WeChat app approves a login. It serves HTTPS on
 * 127.0.0.1:443 (the runs map api.weixin.qq.com there with -Djdk.net.hosts.file) with a
 * self-signed certificate it makes at its first start (the JDK's keytool), and has the JVM trust
 * that certificate through javax.net.ssl.trustStore (a copy of the JDK's CA store plus this
 * certificate). It knows one registered app, the game's WXAPPID with its WXAPPKEY secret, and one
 * WeChat user (stable openid). Codes come from the WeChat app stand-in (WeChatApp), each usable
 * once; they become an access token and a refresh token, the refresh token gives new access
 * tokens, and an access token gives the user's profile. The account server stand-in checks a
 * WeChat login or bind against the access tokens issued here (issued). Answers hold only the
 * fields the app reads; errors are {"errcode":n,"errmsg":...} with this stand-in's own codes.
 */
package com.alritra.host;

import com.alritra.gamesdk.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.RuntimeEnvironment;

public class WeChatApi {
    private static final String HOST = "api.weixin.qq.com";
    /** The one WeChat user of this stand-in. */
    private static final String OPENID = "standin-openid-1";
    public static final String NICKNAME = "微信测试用户";
    public static final String HEADIMGURL = "https://head.wechat-standin.example/standin-openid-1";
    private static final int SEX = 1;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final char[] PASS = "standin".toCharArray();

    /** Shared with WeChatApp: code -> appid, removed when used. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** access_token -> openid, refresh_token -> appid the grant is for. */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final List<String> calls = new ArrayList<>();
    private static File keyDir;
    private static WeChatApi running;

    private final HttpsServer server;
    private final Map<String, String> secrets = new LinkedHashMap<>();

    private WeChatApi() throws Exception {
        secrets.put(RuntimeEnvironment.getApplication().getString(R.string.WXAPPID),
                RuntimeEnvironment.getApplication().getString(R.string.WXAPPKEY));
        // the first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own
        // TLS (SunJSSE) cannot start (its EC groups fail to initialize through Conscrypt)
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keyDir(), "server.p12"))) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        ssl.init(kmf.getKeyManagers(), null, null);
        server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** 127.0.0.1:443, waiting a little if another run still holds it. */
    private static HttpsServer bind() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Starts the server (stopping one left running) and makes the JVM trust its certificate. Call it
     * before the app builds its HTTP clients (before updateServer).
     */
    public static synchronized WeChatApi start() {
        if (running != null) {
            running.stop();
        }
        try {
            running = new WeChatApi();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        synchronized (calls) {
            calls.clear();
        }
        return running;
    }

    public void stop() {
        server.stop(0);
        synchronized (WeChatApi.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** The paths requested since start, in order. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** A new authorization code for appid (WeChatApp hands it to the app). */
    static String issueCode(String appId) {
        String code = AccountServer.hex(16);
        codes.put(code, appId == null ? "" : appId);
        return code;
    }

    /** Whether accessToken was issued here for openId (as a game server checks a WeChat login). */
    static boolean issued(String accessToken, String openId) {
        return accessToken != null && openId != null && openId.equals(accessTokens.get(accessToken));
    }

    // ---------------------------------------------------------------- certificate

    /** Makes the key pair once per JVM and points the JVM's trust store at a copy that trusts it. */
    private static synchronized File keyDir() throws Exception {
        if (keyDir != null) {
            return keyDir;
        }
        // one certificate per JVM, also across Robolectric sandboxes (each has its own statics)
        String made = System.getProperty("wechat.api.keydir");
        if (made != null && new File(made, "server.p12").isFile()) {
            keyDir = new File(made);
            return keyDir;
        }
        File dir = Files.createTempDirectory("wechat-api").toFile();
        dir.deleteOnExit();
        File p12 = new File(dir, "server.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST + ", O=WeChat API stand-in", "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", new String(PASS))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            keys.load(in, PASS);
        }
        Certificate cert = keys.getCertificate("api");

        // the CAs the JVM trusts now, plus this certificate
        KeyStore trust = KeyStore.getInstance("PKCS12");
        String current = System.getProperty("javax.net.ssl.trustStore");
        File cacerts = current != null ? new File(current) : new File(System.getProperty("java.home"), "lib/security/cacerts");
        try (InputStream in = new FileInputStream(cacerts)) {
            String pass = System.getProperty("javax.net.ssl.trustStorePassword");
            String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            KeyStore old = KeyStore.getInstance(type);
            old.load(in, pass == null ? null : pass.toCharArray());
            trust.load(null, null);
            for (String alias : java.util.Collections.list(old.aliases())) {
                if (old.isCertificateEntry(alias)) {
                    trust.setCertificateEntry(alias, old.getCertificate(alias));
                }
            }
        } catch (IOException e) {
            trust.load(null, null);
        }
        trust.setCertificateEntry("wechat-api-standin", cert);
        File trustFile = new File(dir, "trust.p12");
        try (OutputStream o = new FileOutputStream(trustFile)) {
            trust.store(o, PASS);
        }
        p12.deleteOnExit();
        trustFile.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("wechat.api.keydir", dir.getPath());
        keyDir = dir;
        return dir;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (calls) {
                calls.add(path);
            }
            Map<String, String> p = AccountServer.query(ex.getRequestURI().getRawQuery());
            Map<String, Object> answer = answer(path, p);
            byte[] body = GSON.toJson(answer == null ? error(9, "no such path") : answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> p) {
        switch (path) {
            case "/sns/oauth2/access_token": {
                String appId = p.get("appid");
                if (!secrets.containsKey(appId)) {
                    return error(1, "unknown app");
                }
                if (!secrets.get(appId).equals(p.get("secret"))) {
                    return error(2, "wrong secret");
                }
                String code = p.get("code");
                if (code == null || !appId.equals(codes.get(code)) || !codes.remove(code, appId)) {
                    return error(3, "unknown or used code");
                }
                String refresh = AccountServer.hex(32);
                refreshTokens.put(refresh, appId);
                Map<String, Object> m = grant();
                m.put("refresh_token", refresh);
                return m;
            }
            case "/sns/oauth2/refresh_token": {
                String appId = p.get("appid");
                if (!secrets.containsKey(appId)) {
                    return error(1, "unknown app");
                }
                String refresh = p.get("refresh_token");
                if (refresh == null || !appId.equals(refreshTokens.get(refresh))) {
                    return error(4, "unknown refresh token");
                }
                Map<String, Object> m = grant();
                m.put("refresh_token", refresh);
                return m;
            }
            case "/sns/userinfo": {
                if (!issued(p.get("access_token"), p.get("openid"))) {
                    return error(5, "unknown access token for this user");
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("nickname", NICKNAME);
                m.put("sex", SEX);
                m.put("headimgurl", HEADIMGURL);
                return m;
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> grant() {
        String access = AccountServer.hex(32);
        accessTokens.put(access, OPENID);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", access);
        m.put("openid", OPENID);
        return m;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", code);
        m.put("errmsg", msg);
        return m;
    }
}
