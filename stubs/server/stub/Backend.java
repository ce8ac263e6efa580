/*
 * One instance per class loader creates a self-signed localhost key with the JDK's keytool in
 * target/stub-tls on the first run, points the JVM-wide trust store properties at its certificate,
 * and listens on a free port. Every request goes through the synchronized serve method. Paths
 * under /avatar/ return a fixed PNG. Any other request body is parsed as JSON and routed by path
 * in handle, which answers with rc, msg and optional data. The dot, SMS-code and sign-in paths
 * need no gameToken; every other API looks up the account by gameToken and answers rc 20003 when
 * the token is unknown. Each sign-in replaces the account's previous gameToken, and an SMS code or
 * ggtoken works only once.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's backend, a sign-in and billing service that can't be had here. It serves
 * the SDK's JSON API over HTTPS on localhost and keeps accounts, SMS codes, orders, messages and
 * reported events in memory. Orders are never marked paid.
 */
public class Backend {
    private static final String PASS = "changeit";
    private static Backend instance;

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> ggTokens = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private Account assistantAccount;
    private int nextId = 100001;

    static class Account {
        int showId;
        String phone;
        String gameToken;
        final List<JSONObject> orders = new ArrayList<>();
        final List<JSONObject> msgs = new ArrayList<>();
    }

    /**
     * Starts the stand-in once per class loader and makes this JVM trust its certificate.
     */
    public static synchronized Backend start() throws Exception {
        if (instance == null) {
            instance = new Backend();
        }
        return instance;
    }

    private Backend() throws Exception {
        File dir = new File("target/stub-tls");
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        if (!trust.exists()) {
            dir.mkdirs();
            keys.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("localhost", load(keys).getCertificate("localhost"));
            try (FileOutputStream out = new FileOutputStream(trust)) {
                trustStore.store(out, PASS.toCharArray());
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keys), PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASS.toCharArray());
        }
        return keyStore;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** The last code sent to the phone, as the SMS would carry it. */
    public synchronized String lastCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The gameToken of the phone's account. */
    public synchronized String tokenOf(String phone) {
        return byPhone.get(phone).gameToken;
    }

    /** Bodies posted to /api/v1/dot, oldest first. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Signs the assistant app's own account in and gives it a new ggtoken for the game. */
    public synchronized String signInAssistant() {
        if (assistantAccount == null) {
            assistantAccount = newAccount(null);
        }
        String ggtoken = UUID.randomUUID().toString();
        ggTokens.put(ggtoken, assistantAccount);
        return ggtoken;
    }

    private synchronized void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.startsWith("/avatar/")) {
                body = Files.readAllBytes(Paths.get("src/main/res/drawable/gg_plugin_icon.png"));
                exchange.getResponseHeaders().add("Content-Type", "image/png");
            } else {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = handle(path, new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject handle(String path, JSONObject req) throws Exception {
        if (path.equals("/api/v1/dot")) {
            events.add(req);
            return reply(0, "ok", null);
        }
        if (path.equals("/api/v1/user/get_sms_code")) {
            String phone = req.optString("telephone");
            if (!phone.matches("1\\d{10}")) {
                return reply(1, "bad telephone", null);
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return reply(0, "ok", null);
        }
        if (path.equals("/api/v1/user/login")) {
            Account account;
            if (req.optString("type").equals("ggtoken")) {
                account = ggTokens.remove(req.optString("ggtoken"));
            } else {
                String phone = req.optString("telephone");
                if (!smsCodes.remove(phone, req.optString("verCode"))) {
                    return reply(1, "wrong code", null);
                }
                account = byPhone.get(phone);
                if (account == null) {
                    account = newAccount(phone);
                }
            }
            if (account == null) {
                return reply(1, "unknown ggtoken", null);
            }
            return reply(0, "ok", signIn(account));
        }
        if (path.equals("/api/v1/user/quick_login")) {
            Account account = newAccount(null);
            return reply(0, "ok", signIn(account).put("quickId", "quick" + account.showId));
        }

        Account account = byToken.get(req.optString("gameToken"));
        if (account == null) {
            return reply(20003, "token expired", null);
        }
        if (path.equals("/api/v1/user/bind")) {
            String phone = req.optString("telephone");
            if (!smsCodes.remove(phone, req.optString("verCode"))) {
                return reply(1, "wrong code", null);
            }
            Account owner = byPhone.get(phone);
            if (owner != null && owner != account) {
                return reply(90002, "phone bound to another account", new JSONObject().put("profile", profile(owner)));
            }
            account.phone = phone;
            byPhone.put(phone, account);
            message(account, "手机绑定", "已绑定手机 " + phone);
            return reply(0, "ok", new JSONObject().put("gameToken", account.gameToken).put("profile", profile(account)));
        }
        if (path.equals("/api/v1/order/submit")) {
            JSONObject order = new JSONObject();
            for (String key : new String[]{"item", "price", "amount", "cnt", "cpOrderId", "reserved"}) {
                order.put(key, req.opt(key));
            }
            order.put("orderId", "O" + System.nanoTime()).put("transId", UUID.randomUUID().toString()).put("status", "unpaid");
            account.orders.add(order);
            message(account, "订单已提交", "订单 " + order.getString("orderId") + " " + order.optString("item") + " 价格 " + order.optString("price"));
            return reply(0, "ok", new JSONObject().put("orderId", order.get("orderId"))
                    .put("transId", order.get("transId")).put("order_info", order.toString()));
        }
        if (path.equals("/api/v1/order/get_list")) {
            return reply(0, "ok", new JSONObject().put("orders", new JSONArray(page(account.orders, req))));
        }
        if (path.equals("/api/v1/order/query")) {
            for (JSONObject order : account.orders) {
                if (order.getString("orderId").equals(req.optString("orderId"))) {
                    return reply(0, "ok", new JSONObject().put("order", order));
                }
            }
            return reply(1, "no such order", null);
        }
        if (path.equals("/api/v1/msg/news")) {
            int unread = 0;
            for (JSONObject msg : account.msgs) {
                unread += msg.getBoolean("read") ? 0 : 1;
            }
            return reply(0, "ok", new JSONObject().put("news", unread).put("lastTs", System.currentTimeMillis() / 1000));
        }
        if (path.equals("/api/v1/msg/get_list")) {
            List<JSONObject> newestFirst = new ArrayList<>(account.msgs);
            java.util.Collections.reverse(newestFirst);
            JSONArray msgs = new JSONArray();
            for (JSONObject msg : page(newestFirst, req)) {
                msg.put("read", true);
                msgs.put(msg);
            }
            return reply(0, "ok", new JSONObject().put("msgs", msgs));
        }
        return reply(404, "unknown api " + path, null);
    }

    private static List<JSONObject> page(List<JSONObject> all, JSONObject req) {
        int size = req.optInt("page", 10);
        int from = Math.min(all.size(), Math.max(0, req.optInt("offset", 1) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private Account newAccount(String phone) {
        Account account = new Account();
        account.showId = nextId++;
        account.phone = phone;
        if (phone != null) {
            byPhone.put(phone, account);
        }
        return account;
    }

    private JSONObject signIn(Account account) throws Exception {
        byToken.values().remove(account);
        account.gameToken = UUID.randomUUID().toString();
        byToken.put(account.gameToken, account);
        return new JSONObject().put("gameToken", account.gameToken).put("profile", profile(account));
    }

    private JSONObject profile(Account account) throws Exception {
        return new JSONObject().put("showId", account.showId).put("nickname", "玩家" + account.showId)
                .put("avatarUrl", url() + "/avatar/" + account.showId + ".png");
    }

    private void message(Account account, String title, String desc) throws Exception {
        account.msgs.add(new JSONObject().put("msgId", account.msgs.size() + 1).put("mtype", 1).put("title", title)
                .put("desc", desc).put("date", new java.util.Date().toString()).put("target", "").put("read", false));
    }

    private static JSONObject reply(int rc, String msg, JSONObject data) throws Exception {
        JSONObject reply = new JSONObject().put("rc", rc).put("msg", msg);
        return data == null ? reply : reply.put("data", data);
    }
}
