/*
 * STAND-IN for EllaTra's online space (a Supabase project), which can't be reached here.
 * A small HTTP server on 127.0.0.1 that answers exactly the calls of
 * com.ellatra.app.data.SupabaseAuth and com.ellatra.app.data.SupabaseDeliveryBackend:
 *   auth/v1/signup, auth/v1/token?grant_type=password|refresh_token, auth/v1/recover,
 *   auth/v1/resend, auth/v1/verify (the link of a sent mail), rest/v1/profiles,
 *   functions/v1/access-check | delete-account | portal | publish-delivery,
 *   and PUT on the signed upload URLs it hands out (storage/v1/object/upload/sign/...).
 * Accounts, passwords, tokens, profiles and projects are kept in memory; mails (confirmation,
 * recovery links) in a mailbox; uploaded files in a temp folder. It refuses what Supabase refuses
 * (bad API key, wrong password, unconfirmed e-mail, taken e-mail, short password, bad token).
 * Its access check answers as for an account that has NOT paid: never active or admin by itself.
 * Only test code may make an account active, with makeActive().
 */
package onlinespace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OnlineSpace implements AutoCloseable {

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        final String password;
        final String fullName;
        boolean confirmed;
        boolean active;
        String deviceKey;
        JSONObject profile;
        final Map<String, JSONObject> projects = new LinkedHashMap<>();

        Account(String email, String password, String fullName) {
            this.email = email;
            this.password = password;
            this.fullName = fullName;
        }
    }

    /** The anon key the app must send (Settings → online space key). */
    public final String anonKey = "anon-" + UUID.randomUUID();
    private final HttpServer server;
    private final Path folder;
    private final Map<String, Account> accounts = new HashMap<>();      // e-mail → account
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, Account> mailTokens = new HashMap<>();    // confirmation link token → account
    private final Map<String, List<String>> mailbox = new HashMap<>();  // e-mail → links sent
    private final Map<String, Path> uploads = new HashMap<>();          // signed upload token → file

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public OnlineSpace(int port) throws IOException {
        folder = Files.createTempDirectory("online-space");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The online space URL to give the app (Settings → online space URL). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Folder holding the uploaded files, one sub-folder per delivery token. */
    public Path folder() {
        return folder;
    }

    /** Links "mailed" to this address (confirmation, recovery), oldest first. */
    public synchronized List<String> mailsTo(String email) {
        return new ArrayList<>(mailbox.getOrDefault(email.trim().toLowerCase(), List.of()));
    }

    /** FOR TESTS ONLY: marks the account as paid, so its access check answers active. */
    public static void makeActive(OnlineSpace space, String email) {
        synchronized (space) {
            space.accounts.get(email.trim().toLowerCase()).active = true;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (method.equals("PUT") && path.startsWith("/storage/v1/object/upload/sign/")) {
                upload(ex, query.get("token"));
                return;
            }
            if (method.equals("GET") && path.equals("/auth/v1/verify")) {
                verify(ex, query.get("token"));
                return;
            }
            if (!anonKey.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                send(ex, 401, new JSONObject().put("message", "Invalid API key"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            String route = method + " " + path;
            switch (route) {
                case "POST /auth/v1/signup" -> signup(ex, in);
                case "POST /auth/v1/token" -> token(ex, query.get("grant_type"), in);
                case "POST /auth/v1/recover" -> mailIfKnown(ex, in, false);
                case "POST /auth/v1/resend" -> mailIfKnown(ex, in, true);
                case "GET /rest/v1/profiles" -> profiles(ex);
                case "POST /functions/v1/access-check" -> accessCheck(ex, in);
                case "POST /functions/v1/delete-account" -> deleteAccount(ex);
                case "POST /functions/v1/portal" -> portal(ex, in);
                case "POST /functions/v1/publish-delivery" -> publish(ex, in);
                default -> send(ex, 404, new JSONObject().put("message", "no route " + route));
            }
        } catch (Exception e) {
            send(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    // ---------------------------------------------------------------- auth/v1

    private void signup(HttpExchange ex, JSONObject in) throws Exception {
        String email = in.optString("email").trim().toLowerCase();
        String password = in.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            authError(ex, 400, "email_address_invalid", "Email address \"" + email + "\" is invalid");
        } else if (password.length() < 6) {
            authError(ex, 422, "weak_password", "Password should be at least 6 characters.");
        } else if (accounts.containsKey(email)) {
            authError(ex, 422, "user_already_exists", "User already registered");
        } else {
            JSONObject meta = in.optJSONObject("data");
            Account a = new Account(email, password, meta == null ? "" : meta.optString("full_name"));
            accounts.put(email, a);
            mail(a, "signup");
            // Confirmation required: the user comes back without a session.
            send(ex, 200, user(a));
        }
    }

    private void token(HttpExchange ex, String grant, JSONObject in) throws Exception {
        Account a;
        if ("password".equals(grant)) {
            a = accounts.get(in.optString("email").trim().toLowerCase());
            if (a == null || !a.password.equals(in.optString("password"))) {
                authError(ex, 400, "invalid_credentials", "Invalid login credentials");
                return;
            }
            if (!a.confirmed) {
                authError(ex, 400, "email_not_confirmed", "Email not confirmed");
                return;
            }
        } else if ("refresh_token".equals(grant)) {
            // A refresh token is used once; the new session carries a new one.
            a = refreshTokens.remove(in.optString("refresh_token"));
            if (a == null) {
                authError(ex, 400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
                return;
            }
        } else {
            authError(ex, 400, "validation_failed", "unsupported grant_type");
            return;
        }
        // Access and refresh tokens are random UUIDs looked up in memory and never expire, unlike
        // Supabase, which issues signed JWT access tokens that stop working after expires_in
        // seconds; here expires_in is only reported.
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, a);
        refreshTokens.put(refresh, a);
        send(ex, 200, new JSONObject().put("access_token", access).put("token_type", "bearer")
                .put("expires_in", 3600).put("refresh_token", refresh).put("user", user(a)));
    }

    /** recover and resend answer 200 whether or not the address is known, as Supabase does. */
    private void mailIfKnown(HttpExchange ex, JSONObject in, boolean confirmation) throws Exception {
        Account a = accounts.get(in.optString("email").trim().toLowerCase());
        if (a != null && (!confirmation || !a.confirmed)) mail(a, confirmation ? "signup" : "recovery");
        send(ex, 200, new JSONObject());
    }

    /**
     * Unlike Supabase, whose verify link redirects the browser with a session, this answers 200
     * JSON and ignores the type parameter, so any mailed token, a recovery one included, only
     * marks the account confirmed.
     */
    private void verify(HttpExchange ex, String token) throws Exception {
        Account a = token == null ? null : mailTokens.remove(token);
        if (a == null) {
            authError(ex, 403, "otp_expired", "Email link is invalid or has expired");
            return;
        }
        a.confirmed = true;
        send(ex, 200, new JSONObject().put("confirmed", a.email));
    }

    private void mail(Account a, String type) {
        String token = UUID.randomUUID().toString();
        mailTokens.put(token, a);
        mailbox.computeIfAbsent(a.email, k -> new ArrayList<>())
                .add(url() + "/auth/v1/verify?token=" + token + "&type=" + type);
    }

    private JSONObject user(Account a) throws Exception {
        return new JSONObject().put("id", a.id).put("email", a.email)
                .put("user_metadata", new JSONObject().put("full_name", a.fullName));
    }

    // ---------------------------------------------------------------- rest/v1, functions/v1

    /** Account of "Authorization: Bearer <access token>", or null after answering 401. */
    private Account caller(HttpExchange ex, String token) throws Exception {
        Account a = token == null ? null : accessTokens.get(token);
        if (a == null) send(ex, 401, new JSONObject().put("code", 401).put("message", "Invalid JWT"));
        return a;
    }

    private Account bearer(HttpExchange ex) throws Exception {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return caller(ex, h == null ? null : h.replaceFirst("^Bearer ", ""));
    }

    /**
     * Query parameters are ignored and the answer is always the caller's own profile row or an
     * empty array, whereas PostgREST applies the select and filter parameters it receives.
     */
    private void profiles(HttpExchange ex) throws Exception {
        Account a = bearer(ex);
        if (a == null) return;
        JSONArray rows = new JSONArray();
        if (a.profile != null) rows.put(a.profile);
        send(ex, 200, rows);
    }

    private void accessCheck(HttpExchange ex, JSONObject in) throws Exception {
        Account a = bearer(ex);
        if (a == null) return;
        String device = String.valueOf(ex.getRequestHeaders().getFirst("x-photographer-key"));
        // The account is bound to the first device that checks; another one is refused unless it asks for the transfer.
        if (a.deviceKey == null || in.optBoolean("transfer")) a.deviceKey = device;
        JSONObject out = new JSONObject().put("active", a.active).put("admin", false).put("banned", false)
                .put("plan", a.active ? "unlimited" : "free").put("reason", "").put("reason_label", "");
        if (!a.deviceKey.equals(device)) out.put("active", false).put("reason", "device");
        send(ex, 200, out);
    }

    private void deleteAccount(HttpExchange ex) throws Exception {
        Account a = bearer(ex);
        if (a == null) return;
        accounts.remove(a.email);
        accessTokens.values().removeIf(x -> x == a);
        refreshTokens.values().removeIf(x -> x == a);
        mailTokens.values().removeIf(x -> x == a);
        send(ex, 200, new JSONObject().put("deleted", a.id));
    }

    private void portal(HttpExchange ex, JSONObject in) throws Exception {
        Account a = bearer(ex);
        if (a == null) return;
        switch (in.optString("action")) {
            case "save_profile" -> {
                JSONObject p = new JSONObject(in.toString());
                p.remove("action");
                a.profile = p.put("updatedAt", OffsetDateTime.now(ZoneOffset.UTC).toString());
                send(ex, 200, new JSONObject().put("ok", true));
            }
            case "save_projects" -> {
                JSONArray list = in.optJSONArray("projects");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject p = list.getJSONObject(i);
                    a.projects.put(p.getString("id"), p.getJSONObject("payload"));
                }
                JSONArray keepOnly = in.optJSONArray("keepOnly");
                if (keepOnly != null) {
                    List<String> keep = new ArrayList<>();
                    for (int i = 0; i < keepOnly.length(); i++) keep.add(keepOnly.getString(i));
                    a.projects.keySet().retainAll(keep);
                }
                send(ex, 200, new JSONObject().put("ok", true));
            }
            case "pull" -> {
                JSONArray projects = new JSONArray();
                for (Map.Entry<String, JSONObject> p : a.projects.entrySet()) {
                    projects.put(new JSONObject().put("id", p.getKey()).put("payload", p.getValue()));
                }
                JSONObject out = new JSONObject().put("projects", projects);
                if (a.profile != null) out.put("profile", a.profile);
                send(ex, 200, out);
            }
            default -> send(ex, 400, new JSONObject().put("error", "unknown action"));
        }
    }

    /** Declares a delivery and hands out one signed upload URL per rendition. Needs an active account. */
    private void publish(HttpExchange ex, JSONObject in) throws Exception {
        Account a = caller(ex, ex.getRequestHeaders().getFirst("x-user-token"));
        if (a == null) return;
        if (!a.active) {
            send(ex, 403, new JSONObject().put("error", "access_inactive"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        JSONArray photos = in.getJSONArray("photos");
        JSONArray out = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            JSONObject p = photos.getJSONObject(i);
            JSONArray renditions = p.optJSONArray("renditions");
            List<String> kinds = new ArrayList<>(List.of("preview", "original"));
            for (int r = 0; renditions != null && r < renditions.length(); r++) kinds.add(renditions.getString(r));
            JSONObject urls = new JSONObject();
            for (String kind : kinds) {
                String name = p.optInt("position") + "_" + kind + ".jpg";
                String sign = UUID.randomUUID().toString();
                uploads.put(sign, folder.resolve(token).resolve(name));
                urls.put(kind, new JSONObject().put("path", token + "/" + name)
                        .put("uploadUrl", url() + "/storage/v1/object/upload/sign/deliveries/" + token + "/" + name + "?token=" + sign));
            }
            out.put(urls);
        }
        send(ex, 200, new JSONObject().put("client_url", url() + "/g/" + token).put("token", token).put("photos", out));
    }

    private void upload(HttpExchange ex, String sign) throws Exception {
        Path target = sign == null ? null : uploads.get(sign);
        if (target == null) {
            send(ex, 400, new JSONObject().put("statusCode", "403").put("error", "Unauthorized").put("message", "invalid signature"));
            return;
        }
        Files.createDirectories(target.getParent());
        Files.write(target, ex.getRequestBody().readAllBytes());
        send(ex, 200, new JSONObject().put("Key", "deliveries/" + folder.relativize(target)));
    }

    // ---------------------------------------------------------------- helpers

    private void authError(HttpExchange ex, int code, String errorCode, String msg) throws Exception {
        send(ex, code, new JSONObject().put("code", code).put("error_code", errorCode).put("msg", msg));
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
