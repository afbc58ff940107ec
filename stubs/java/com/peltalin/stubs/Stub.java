/*
 * Stand-in for the servers the app reaches and that can't be had here: the REST backend
 * (CheckJob.SB_URL, its /rest/v1/rpc functions), the site's endpoints on www.peltalin.com (release
 * manifest, APK download, deals API) and the receipts service (*.pairzon.com). It serves HTTPS on
 * 127.0.0.1:443 with the certificate the build makes (target/stub.p12, the JVM's trust store);
 * stubs/hosts maps the app's host names here. It holds only what a run puts in, through the calls
 * below or a seed file (stubs/seed.json), answers each request from that data and the request's
 * own fields, and keeps what the app sent (replies, read reports) for the run to read back.
 */
package com.peltalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stub {
    static final String APK = "target/stub-app.apk";
    static HttpsServer server;

    // The data a run puts in; every list keeps insertion order
    static final List<JSONObject> messages = new ArrayList<>();   // + token, read, mine
    static final List<JSONObject> notices = new ArrayList<>();    // + token ("" = everyone)
    static final List<JSONObject> updates = new ArrayList<>();
    static final Map<String, JSONObject> releases = new HashMap<>();
    static final Map<String, JSONObject> stores = new LinkedHashMap<>();
    static final Map<String, String> documents = new HashMap<>();
    static final List<String> readReports = new ArrayList<>();
    static JSONObject appVersion;
    static int nextId = 1;

    private Stub() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Forgets everything a run put in or the app sent. */
    public static synchronized void reset() {
        messages.clear(); notices.clear(); updates.clear(); releases.clear();
        stores.clear(); documents.clear(); readReports.clear();
        appVersion = null;
    }

    /** Loads a seed file: {version, updates, notices, stores, documents}. */
    public static synchronized void seed(File f) throws Exception {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        if (s.has("version")) appVersion = s.getJSONObject("version");
        JSONArray a = s.optJSONArray("updates");
        for (int i = 0; a != null && i < a.length(); i++) updates.add(a.getJSONObject(i));
        a = s.optJSONArray("notices");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject n = a.getJSONObject(i);
            notice(n.optString("token"), n.getString("title"), n.optString("body"), n.optString("url"), n.getString("created_at"));
        }
        a = s.optJSONArray("stores");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject st = a.getJSONObject(i);
            stores.put(st.getJSONObject("store").getString("store"), st);
        }
        JSONObject d = s.optJSONObject("documents");
        for (Iterator<String> ids = d == null ? null : d.keys(); ids != null && ids.hasNext(); ) {
            String id = ids.next();
            documents.put(id, d.get(id).toString());
        }
    }

    // ---- what a run puts in ----

    /** A team message to one device token; returns its id. */
    public static synchronized String message(String token, String body, String author, String createdAt) throws Exception {
        String id = String.valueOf(nextId++);
        messages.add(new JSONObject().put("id", id).put("token", token).put("body", body)
                .put("author_name", author).put("created_at", createdAt).put("read", false).put("mine", false));
        return id;
    }

    /** A store notice to one token, or to every token when token is empty. */
    public static synchronized String notice(String token, String title, String body, String url, String createdAt) throws Exception {
        String id = "n" + nextId++;
        notices.add(new JSONObject().put("id", id).put("token", token == null ? "" : token).put("title", title)
                .put("body", body).put("url", url).put("created_at", createdAt));
        return id;
    }

    public static synchronized void update(String title, String body, String createdAt) throws Exception {
        updates.add(new JSONObject().put("title", title).put("body", body).put("created_at", createdAt));
    }

    public static synchronized void appVersion(String version, String... notes) throws Exception {
        appVersion = new JSONObject().put("version", version).put("notes", new JSONArray(Arrays.asList(notes)));
    }

    /** The block-list for a token and, when offerVersion is not null, its own offer. */
    public static synchronized void release(String token, List<String> block, String offerVersion, String notes, String url) throws Exception {
        JSONObject r = new JSONObject().put("block", new JSONArray(block));
        if (offerVersion != null) r.put("offer", new JSONObject().put("version", offerVersion).put("notes", notes).put("url", url));
        releases.put(token, r);
    }

    public static synchronized void store(String id, String chain, String name, String city) throws Exception {
        stores.put(id, new JSONObject().put("store", new JSONObject().put("store", id)
                .put("chain_name", chain).put("name", name).put("city", city)).put("deals", new JSONArray()));
    }

    public static synchronized void deal(String store, String code, String name, String text, double price, int qty, String until, int pct) throws Exception {
        stores.get(store).getJSONArray("deals").put(new JSONObject().put("code", code).put("name", name)
                .put("text", text).put("deal_price", price).put("qty", qty).put("until", until).put("pct", pct));
    }

    public static synchronized void document(String id, String json) { documents.put(id, json); }

    // ---- what the app sent ----

    /** The replies a token sent, oldest first. */
    public static synchronized List<String> replies(String token) {
        List<String> out = new ArrayList<>();
        for (JSONObject m : messages)
            if (m.optBoolean("mine") && token.equals(m.optString("token"))) out.add(m.optString("body"));
        return out;
    }

    public static synchronized List<String> readReports() { return new ArrayList<>(readReports); }

    // ---- the servers ----

    static void handle(HttpExchange x) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json";
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            byte[] in = x.getRequestBody().readAllBytes();
            synchronized (Stub.class) {
                if (path.startsWith("/rest/v1/rpc/") && "POST".equals(x.getRequestMethod())) {
                    String key = x.getRequestHeaders().getFirst("apikey");
                    if (key == null || key.isEmpty()) { code = 401; out = bytes("{\"message\":\"no apikey\"}"); }
                    else out = bytes(rpc(path.substring(13), new JSONObject(in.length == 0 ? "{}" : new String(in, StandardCharsets.UTF_8))));
                } else if (path.equals("/download/app-version.json") && appVersion != null) {
                    out = bytes(appVersion.toString());
                } else if (path.matches("/download/shop(-[0-9.]{1,12})?\\.apk")) {
                    out = Files.readAllBytes(new File(APK).toPath());
                    type = "application/vnd.android.package-archive";
                } else if (path.equals("/api/prices/deals")) {
                    out = bytes(deals(q));
                } else if (path.startsWith("/v1.0/documents/") && documents.containsKey(path.substring(16))) {
                    out = bytes(documents.get(path.substring(16)));
                } else {
                    code = 404; out = bytes("{\"message\":\"not found\"}");
                }
            }
        } catch (Exception e) {
            code = 400; out = bytes("{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    static String rpc(String name, JSONObject in) throws Exception {
        String token = in.optString("p_token", "");
        switch (name) {
            case "app_inbox": {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject m : messages)
                    if (token.equals(m.getString("token")) && !m.getBoolean("read") && !m.getBoolean("mine")) mine.add(m);
                mine.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));   // newest first
                JSONArray a = new JSONArray();
                for (JSONObject m : mine) a.put(pick(m, "id", "body", "author_name", "created_at"));
                return a.toString();
            }
            case "app_inbox_read":
                for (JSONObject m : messages) if (token.equals(m.getString("token"))) m.put("read", true);
                readReports.add(token);
                return "null";
            case "app_inbox_reply": {
                String body = in.optString("p_body", "").trim();
                boolean thread = false;
                for (JSONObject m : messages) thread |= token.equals(m.getString("token"));
                if (body.isEmpty()) return "{\"error\":\"empty_body\"}";
                if (!thread) return "{\"error\":\"unknown_token\"}";
                String id = String.valueOf(nextId++);
                messages.add(new JSONObject().put("id", id).put("token", token).put("body", body)
                        .put("author_name", "").put("created_at", now()).put("read", true).put("mine", true));
                return new JSONObject().put("ok", true).put("id", id).toString();
            }
            case "app_notices_for": {
                String since = in.optString("p_since", "");
                JSONArray a = new JSONArray();
                for (JSONObject n : notices) {
                    String to = n.getString("token");
                    if ((to.isEmpty() || to.equals(token)) && n.getString("created_at").compareTo(since) > 0)
                        a.put(pick(n, "id", "title", "body", "url", "created_at"));
                }
                return a.toString();
            }
            case "updates_public": {
                List<JSONObject> all = new ArrayList<>(updates);
                all.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
                return new JSONArray(all).toString();
            }
            case "app_release_for": {
                JSONObject r = releases.get(token);
                return r == null ? "{\"block\":[]}" : r.toString();
            }
            default:
                throw new Exception("no function " + name);
        }
    }

    /** The requested stores in their order, each without the excluded deal codes, at most per deals. */
    static String deals(Map<String, String> q) throws Exception {
        int per = q.containsKey("per") ? Integer.parseInt(q.get("per")) : 25;
        List<String> exclude = Arrays.asList(q.getOrDefault("exclude", "").split(","));
        JSONArray out = new JSONArray();
        for (String id : q.getOrDefault("stores", "").split(",")) {
            JSONObject st = stores.get(id);
            if (st == null) continue;
            JSONArray all = st.getJSONArray("deals"), ds = new JSONArray();
            for (int i = 0; i < all.length() && ds.length() < per; i++)
                if (!exclude.contains(all.getJSONObject(i).getString("code"))) ds.put(all.getJSONObject(i));
            out.put(new JSONObject().put("store", st.getJSONObject("store")).put("deals", ds));
        }
        return new JSONObject().put("stores", out).toString();
    }

    static JSONObject pick(JSONObject from, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, from.get(k));
        return o;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String now() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
