// Stand-in for the app's PHP API (the paths of ApiService.kt under /api/), in-memory, for local runs and tests.
// Alone: java -cp gson.jar stubs/api/com/syvovik/stub/ApiServer.java [port=8000] [apiKey=YOUR_API_KEY]
// Every request needs the X-API-KEY header (else 403). Endpoints that need a user take "Authorization: Bearer <token>"
// (else 401); config/lookup/sync work without one. Auth failures answer HTTP 200 with success=false and a French error.
// Rules: a report gives +10 points, a first vote on a (number, category) +1 (a re-vote only changes the vote);
// premium from 100 points. Per reported number: spam_score = clamp(0..100, 40 * reports + 10 * sum of votes (+1/-1)),
// is_spam = spam_score >= 40; caller name / category / comment = the latest non-blank ones reported; sync severity by
// report count: 1 "low", 2 "medium", >= 3 "high". sync.php "timestamp" is the data version (bumped by each report and
// vote); rules whose number changed after last_version are sent. Pushed lists and contacts merge without duplicates.
package com.syvovik.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class ApiServer {
    public static final int REPORT_POINTS = 10, VOTE_POINTS = 1, PREMIUM_POINTS = 100;

    public static class User {
        public int id;
        public String email, password, displayName, firstName = "", lastName = "", phone = "", privacy = "full", fcmToken;
        public int points;
        public final List<Map<String, Object>> history = new ArrayList<>(); // PointsHistory rows, oldest first
        public final Map<String, String> blacklist = new LinkedHashMap<>(), whitelist = new LinkedHashMap<>(),
                prefixes = new LinkedHashMap<>(); // entry -> added_at
        public final Map<String, String> contacts = new LinkedHashMap<>(), contactsSyncedAt = new LinkedHashMap<>(); // number -> name / last_synced_at
        public int reports;
        public boolean premium() { return points >= PREMIUM_POINTS; }
    }

    public static class Report { public String phone, name, category, comment, deviceId, email, createdAt; }

    public final Map<String, Object> config = new LinkedHashMap<>();
    public volatile String apiKey = "YOUR_API_KEY";
    public final Map<String, User> users = new LinkedHashMap<>(); // by lower-case e-mail
    public final Map<String, User> tokens = new HashMap<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, Map<String, Integer>> votes = new HashMap<>(); // number -> "userId|category" -> +1 / -1
    public final Map<String, Long> changedAt = new HashMap<>(); // number -> data version of its last report / vote
    public final Map<String, Integer> lookups = new HashMap<>(); // number -> times looked up
    public long version;
    private int nextId = 1;
    private HttpServer server;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static class Http extends RuntimeException {
        final int code; final Object body;
        Http(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.config.put("admob_enabled", false);
        s.config.put("admob_interstitial_id", "ca-app-pub-3940256099942544/1033173712");
        s.config.put("admob_banner_id", "ca-app-pub-3940256099942544/6300978111");
        s.config.put("rate_us_days_delay", "7");
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { server.stop(0); }
    public synchronized User user(String email) { return users.get(lc(email)); }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        if (args.length > 1) s.apiKey = args[1];
        System.out.println("ApiServer: " + s.baseUrl() + "api/  (X-API-KEY: " + s.apiKey + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            synchronized (this) { out = route(ex); }
        } catch (Http h) {
            code = h.code; out = h.body;
        } catch (Exception e) {
            code = 500; out = err("Erreur serveur : " + e);
        }
        byte[] b = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private Object route(HttpExchange ex) throws IOException {
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-API-KEY"))) throw new Http(403, err("Clé API invalide"));
        String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
        JsonObject b = body(ex);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (m + " " + (path.startsWith("/api/") ? path.substring(5) : path)) {
            case "GET config.php": return config;
            case "GET lookup.php": return lookup(q.getOrDefault("number", ""));
            case "GET sync.php": return sync(q.get("last_version"), optionalUser(ex));
            case "POST auth/login.php": {
                User u = users.get(lc(str(b, "email")));
                if (u == null || !u.password.equals(str(b, "password"))) return err("E-mail ou mot de passe incorrect");
                return auth(u);
            }
            case "POST auth/register.php": return register(b);
            case "GET auth/get_profile.php": return map("success", true, "error", null, "profile", profile(user(ex)));
            case "PUT auth/update_profile.php": return updateProfile(user(ex), b);
            case "POST auth/update_fcm.php": {
                User u = user(ex);
                String t = str(b, "fcm_token");
                if (t == null) for (String k : b.keySet()) if ((t = str(b, k)) != null) break;
                if (blank(t)) return err("Token FCM manquant");
                u.fcmToken = t;
                return ok("Token FCM enregistré");
            }
            case "GET auth/get_rewards.php": {
                User u = user(ex);
                List<Map<String, Object>> h = new ArrayList<>(u.history);
                Collections.reverse(h);
                int protectedUsers = 0;
                for (String n : reportedBy(u.email)) protectedUsers += lookups.getOrDefault(n, 0);
                return map("success", true, "error", null, "profile", profile(u), "history", h,
                        "impact", map("reports_count", u.reports, "protected_users_count", protectedUsers));
            }
            case "DELETE auth/delete_account.php": {
                User u = user(ex);
                users.remove(u.email);
                tokens.values().removeIf(x -> x == u);
                return ok("Account deleted successfully");
            }
            case "GET sync/contacts.php": {
                User u = user(ex);
                List<Object> l = new ArrayList<>();
                u.contacts.forEach((n, name) -> l.add(map("phone_number", n, "contact_name", name, "last_synced_at", u.contactsSyncedAt.get(n))));
                return map("success", true, "error", null, "contacts", l);
            }
            case "POST sync/contacts.php": {
                User u = user(ex);
                int c = 0;
                if (b.has("contacts") && b.get("contacts").isJsonArray()) for (JsonElement e : b.getAsJsonArray("contacts")) {
                    if (!e.isJsonObject() || blank(str(e.getAsJsonObject(), "number"))) continue;
                    String n = num(str(e.getAsJsonObject(), "number")), name = str(e.getAsJsonObject(), "name");
                    u.contacts.put(n, name == null ? "" : name);
                    u.contactsSyncedAt.put(n, now());
                    c++;
                }
                return ok(c + " contact(s) synchronisé(s)");
            }
            case "GET sync/blacklist.php": return listOut(user(ex).blacklist, "blacklist", "phone_number");
            case "POST sync/blacklist.php": return push(user(ex).blacklist, b, "numbers");
            case "GET sync/whitelist.php": return listOut(user(ex).whitelist, "whitelist", "phone_number");
            case "POST sync/whitelist.php": return push(user(ex).whitelist, b, "numbers");
            case "GET sync/prefix.php": return listOut(user(ex).prefixes, "prefixes", "prefix");
            case "POST sync/prefix.php": return push(user(ex).prefixes, b, "prefixes");
            case "POST sync/report_spam.php": return report(user(ex), b);
            case "POST sync/vote_tag.php": return vote(user(ex), b);
            default: throw new Http(404, err("Introuvable : " + m + " " + path));
        }
    }

    private Object register(JsonObject b) {
        String email = lc(str(b, "email")), pw = str(b, "password");
        if (email.isEmpty() || blank(pw)) return err("E-mail et mot de passe requis");
        if (users.containsKey(email)) return err("Cet e-mail est déjà utilisé");
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = pw;
        u.displayName = !blank(str(b, "name")) ? str(b, "name") : !blank(str(b, "display_name")) ? str(b, "display_name") : email.split("@")[0];
        if (str(b, "first_name") != null) u.firstName = str(b, "first_name");
        if (str(b, "last_name") != null) u.lastName = str(b, "last_name");
        if (str(b, "phone_number") != null) u.phone = str(b, "phone_number");
        users.put(email, u);
        return auth(u);
    }

    private Object auth(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u);
        return map("success", true, "error", null, "token", t, "email", u.email, "name", u.displayName,
                "points_score", u.points, "is_premium", u.premium());
    }

    private Object updateProfile(User u, JsonObject b) {
        if (!blank(str(b, "display_name"))) u.displayName = str(b, "display_name");
        if (str(b, "first_name") != null) u.firstName = str(b, "first_name");
        if (str(b, "last_name") != null) u.lastName = str(b, "last_name");
        if (str(b, "phone_number") != null) u.phone = str(b, "phone_number");
        if (!blank(str(b, "privacy_level"))) u.privacy = str(b, "privacy_level");
        if (!blank(str(b, "password"))) u.password = str(b, "password");
        return map("success", true, "error", null, "message", "Profil mis à jour", "name", u.displayName,
                "points_score", u.points, "is_premium", u.premium(), "profile_picture_url", "");
    }

    private Map<String, Object> profile(User u) {
        return map("id", u.id, "display_name", u.displayName, "first_name", u.firstName, "last_name", u.lastName,
                "phone_number", u.phone, "profile_picture_url", "", "privacy_level", u.privacy,
                "points_score", u.points, "is_premium", u.premium());
    }

    private Object report(User u, JsonObject b) {
        String phone = num(str(b, "phone_number"));
        if (phone.isEmpty()) return map("success", false, "message", null, "error", "Numéro manquant", "points_score", u.points, "is_premium", u.premium());
        Report r = new Report();
        r.phone = phone; r.name = str(b, "name"); r.category = str(b, "category_slug"); r.comment = str(b, "comment");
        r.deviceId = str(b, "device_id"); r.email = u.email; r.createdAt = now();
        reports.add(r);
        u.reports++;
        changedAt.put(phone, ++version);
        award(u, "Signalement de spam", REPORT_POINTS);
        return map("success", true, "message", "Signalement enregistré", "error", null, "points_score", u.points, "is_premium", u.premium());
    }

    private Object vote(User u, JsonObject b) {
        String phone = num(str(b, "phone")), cat = str(b, "categorySlug") != null ? str(b, "categorySlug") : str(b, "category_slug");
        JsonElement v = b.get("vote");
        int vote = v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? Integer.signum(v.getAsInt()) : 0;
        if (phone.isEmpty() || vote == 0) return map("success", false, "message", "Vote invalide", "points_score", u.points, "is_premium", u.premium());
        Integer old = votes.computeIfAbsent(phone, k -> new HashMap<>()).put(u.id + "|" + (cat == null ? "" : cat), vote);
        if (old == null) award(u, "Vote communautaire", VOTE_POINTS);
        changedAt.put(phone, ++version);
        return map("success", true, "message", old == null ? "Vote enregistré" : "Vote mis à jour", "points_score", u.points, "is_premium", u.premium());
    }

    private void award(User u, String title, int pts) {
        u.points += pts;
        u.history.add(map("action_title", title, "points_awarded", pts, "created_at", now()));
    }

    private Object lookup(String number) {
        String n = num(number);
        lookups.merge(n, 1, Integer::sum);
        List<Report> rs = reportsOf(n);
        List<Object> comments = new ArrayList<>();
        for (Report r : rs) if (!blank(r.comment))
            comments.add(0, map("caller_name_suggestion", blank(r.name) ? null : r.name, "category_slug", blank(r.category) ? null : r.category,
                    "comment", r.comment, "created_at", r.createdAt));
        int score = score(n, rs.size());
        return map("number", number, "is_spam", score >= 40, "caller_name", rs.isEmpty() ? null : latest(rs, "name"),
                "profile_picture_url", null, "category", latest(rs, "category"), "spam_score", score, "comments", comments);
    }

    private Object sync(String lastVersion, User u) {
        long last = 0;
        try { if (lastVersion != null) last = Long.parseLong(lastVersion.trim()); } catch (NumberFormatException ignored) { }
        Set<String> numbers = new LinkedHashSet<>();
        for (Report r : reports) numbers.add(r.phone);
        List<Object> rules = new ArrayList<>();
        for (String n : numbers) {
            if (changedAt.getOrDefault(n, 0L) <= last) continue;
            List<Report> rs = reportsOf(n);
            rules.add(map("phone_number", n, "caller_name", latest(rs, "name"), "category_slug", latest(rs, "category"),
                    "severity", rs.size() >= 3 ? "high" : rs.size() == 2 ? "medium" : "low", "comment", latest(rs, "comment")));
        }
        return map("status", "success", "timestamp", version, "has_shared_contacts", u != null && !u.contacts.isEmpty(), "rules", rules);
    }

    private int score(String n, int reportCount) {
        if (reportCount == 0) return 0;
        int s = 40 * reportCount;
        for (int v : votes.getOrDefault(n, Map.of()).values()) s += 10 * v;
        return Math.max(0, Math.min(100, s));
    }

    private List<Report> reportsOf(String n) {
        List<Report> l = new ArrayList<>();
        for (Report r : reports) if (r.phone.equals(n)) l.add(r);
        return l;
    }

    private Set<String> reportedBy(String email) {
        Set<String> s = new LinkedHashSet<>();
        for (Report r : reports) if (email.equals(r.email)) s.add(r.phone);
        return s;
    }

    /** Latest non-blank name / category / comment of the reports; a name always has a value. */
    private static String latest(List<Report> rs, String field) {
        for (int i = rs.size() - 1; i >= 0; i--) {
            Report r = rs.get(i);
            String v = field.equals("name") ? r.name : field.equals("category") ? r.category : r.comment;
            if (!blank(v)) return v;
        }
        return field.equals("name") ? "Numéro signalé" : null;
    }

    private Object listOut(Map<String, String> m, String listKey, String valueKey) {
        List<Object> l = new ArrayList<>();
        m.forEach((v, at) -> l.add(map(valueKey, v, "added_at", at)));
        return map("success", true, "error", null, listKey, l);
    }

    private Object push(Map<String, String> m, JsonObject b, String key) {
        if (!b.has(key) || !b.get(key).isJsonArray()) return err("Liste \"" + key + "\" manquante");
        int added = 0;
        for (JsonElement e : b.getAsJsonArray(key)) {
            if (e.isJsonNull() || blank(e.getAsString())) continue;
            String v = key.equals("numbers") ? num(e.getAsString()) : e.getAsString().trim();
            if (m.putIfAbsent(v, now()) == null) added++;
        }
        return ok(added + " ajouté(s), " + m.size() + " au total");
    }

    private User optionalUser(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
    }

    private User user(HttpExchange ex) {
        User u = optionalUser(ex);
        if (u == null) throw new Http(401, err("Non autorisé : jeton manquant ou invalide"));
        return u;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (s.isBlank()) return new JsonObject();
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Http(400, err("JSON invalide"));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String num(String s) { return s == null ? "" : s.replaceAll("[\\s().-]", ""); }
    private static String lc(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }
    private static boolean blank(String s) { return s == null || s.isBlank(); }
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
    private static Map<String, Object> err(String msg) { return map("status", "error", "success", false, "error", msg, "message", msg); }
    private static Map<String, Object> ok(String msg) { return map("status", "success", "success", true, "message", msg); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
