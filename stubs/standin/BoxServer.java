/*
 * STAND-IN for the Ixtedor Box server, which can't be had here: a small working replacement, written
 * from the app's calls, that keeps everything in memory and listens on 127.0.0.1. Tests start it in
 * process; `main` starts it alone and prints the pairing codes.
 *
 * Wire shape (one place for all of it):
 *   Every action is  {base}?action=NAME[&params]  with base = http://127.0.0.1:PORT/api.
 *   Reads are GET with URL-encoded parameters; changes are POST with a JSON body.
 *   Every action but "pair" needs "Authorization: Bearer pbb_…": missing or unknown → 401.
 *   Answers are JSON; a refusal is {"error": "message"} with its status code.
 *
 *   pair        POST {code, device}        → {token}; unknown or used code → 403 {error}
 *   ping        GET                        → {user, share_options[], extensions[], max_file_size,
 *                                             storage {used_mb, limit_mb|null, free_mb|null}, app|null}
 *   (the other actions are listed in the files that handle them: BoxActions, UploadActions,
 *    AppPackage)
 *
 * Accounts: "Alice" (household "maison", share options private/couple/foyer, 1024 MB) and "Bob"
 * (same household), each with one single-use pairing code printed at start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxServer {

    /** A refusal: status code and the message the app shows. */
    public static final class Refusal extends Exception {
        public final int status;
        public Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** One request as the actions see it. */
    public static final class Request {
        public final String method;
        public final Map<String, String> params;
        public final byte[] body;
        Request(String method, Map<String, String> params, byte[] body) {
            this.method = method; this.params = params; this.body = body;
        }
        public JSONObject json() throws Refusal {
            try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }
            catch (JSONException e) { throw new Refusal(400, "Corps JSON invalide"); }
        }
        public String param(String name) { return params.getOrDefault(name, ""); }
    }

    public interface Action { JSONObject handle(Account acc, Request req) throws Exception; }

    public static final class Account {
        public final String user;
        public final String household;
        public final Set<String> shareOptions = new LinkedHashSet<>(Arrays.asList("private", "couple", "foyer"));
        public final Set<String> extensions = new LinkedHashSet<>(Arrays.asList(
                "jpg", "jpeg", "png", "gif", "heic", "webp", "mp4", "mov", "pdf", "txt", "md", "csv",
                "log", "doc", "docx", "xls", "xlsx", "odt", "zip", "mp3"));
        /** Null : no limit. */
        public Double limitMb = 1024.0;
        public long maxFileSize = 2000L * 1024 * 1024;
        public final List<String> tokens = new ArrayList<>();
        Account(String user, String household) { this.user = user; this.household = household; }
    }

    public final List<Account> accounts = new ArrayList<>();
    public final Store store = new Store();
    /** Single-use pairing codes → account. */
    public final Map<String, Account> codes = new HashMap<>();
    private final Map<String, Action> actions = new HashMap<>();
    private final HttpServer http;

    public BoxServer(int port) throws IOException {
        accounts.add(new Account("Alice", "maison"));
        accounts.add(new Account("Bob", "maison"));
        for (Account a : accounts) newCode(a);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api", this::api);
        on("pair", this::pair);
        on("ping", (acc, req) -> ping(acc));
        BoxActions.register(this);
        UploadActions.register(this);
        AppPackage.register(this);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        BoxServer s = new BoxServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in Box server on " + s.url());
        for (Map.Entry<String, Account> e : s.codes.entrySet())
            System.out.println("pairing code for " + e.getValue().user + ": " + e.getKey());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api"; }
    public String root() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    public void on(String action, Action a) { actions.put(action, a); }
    public HttpServer http() { return http; }

    /** A new single-use code of the form ABCD-2345. */
    public String newCode(Account a) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ", digits = "23456789";
        StringBuilder c = new StringBuilder();
        java.util.Random r = new java.util.Random();
        for (int i = 0; i < 4; i++) c.append(letters.charAt(r.nextInt(letters.length())));
        c.append('-');
        for (int i = 0; i < 4; i++) c.append(digits.charAt(r.nextInt(digits.length())));
        codes.put(c.toString(), a);
        return c.toString();
    }

    /** A token for the account, without pairing (for tests and the start command). */
    public String tokenFor(Account a) {
        String t = "pbb_" + UUID.randomUUID().toString().replace("-", "");
        a.tokens.add(t);
        return t;
    }

    public Account account(String user) {
        for (Account a : accounts) if (a.user.equals(user)) return a;
        return null;
    }

    private JSONObject pair(Account none, Request req) throws Exception {
        String code = req.json().optString("code").trim().toUpperCase();
        Account a;
        synchronized (this) { a = codes.remove(code); }
        if (a == null) throw new Refusal(403, "Code d'appairage inconnu ou déjà utilisé.");
        return new JSONObject().put("token", tokenFor(a));
    }

    private JSONObject ping(Account a) throws JSONException {
        double used = store.usedBytes(a) / 1048576.0;
        JSONObject st = new JSONObject().put("used_mb", used)
                .put("limit_mb", a.limitMb == null ? JSONObject.NULL : a.limitMb)
                .put("free_mb", a.limitMb == null ? JSONObject.NULL : Math.max(0, a.limitMb - used));
        return new JSONObject().put("user", a.user)
                .put("share_options", new JSONArray(a.shareOptions))
                .put("extensions", new JSONArray(a.extensions))
                .put("max_file_size", a.maxFileSize)
                .put("storage", st)
                .put("app", AppPackage.announce(this));
    }

    private void api(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            Action a = actions.get(params.getOrDefault("action", ""));
            if (a == null) throw new Refusal(404, "Action inconnue");
            Account acc = null;
            if (!"pair".equals(params.get("action"))) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String tok = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                for (Account x : accounts) if (x.tokens.contains(tok)) acc = x;
                if (acc == null) throw new Refusal(401, "Jeton manquant ou inconnu.");
            }
            synchronized (this) { out = a.handle(acc, new Request(ex.getRequestMethod(), params, body)); }
        } catch (Refusal r) {
            status = r.status;
            out = new JSONObject();
            try { out.put("error", r.getMessage()); } catch (JSONException ignored) {}
        } catch (Exception e) {
            status = 500;
            out = new JSONObject();
            try { out.put("error", "Erreur interne : " + e); } catch (JSONException ignored) {}
        }
        send(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Map<String, String> parse(String rawQuery) {
        Map<String, String> m = new HashMap<>();
        if (rawQuery == null) return m;
        for (String kv : rawQuery.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(data); }
    }
}
