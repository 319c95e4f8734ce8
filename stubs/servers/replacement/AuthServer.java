/*
 * Replacement for the auth server (see LocalServers): OAuth2-style accounts. It keeps its users,
 * issues and checks its own access and refresh tokens, and "sends" its confirmation emails to
 * `outbox`, where a test reads the code that /auth/confirm takes. Facebook and Twitter tokens are
 * taken as the sign-in stand-ins make them, since the real services can't be asked here; such a
 * user gets a photo (an image id the app API server serves).
 */
package replacement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthServer implements LocalServers.Handler {
    /** The app's client key and secret (AuthenticatedWebservice). */
    static final String CLIENT = "YOUR_API_KEY:YOUR_API_SECRET";

    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public final String email, firstName, lastName, username;
        public volatile String password;
        public volatile boolean confirmed;
        /** The id of the user's photo on the app API server, or null for none. */
        public volatile String image;

        public User(String email, String password, String firstName, String lastName, String username) {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
        }
    }

    /** Users by email, or by "facebook:"/"twitter:" and their token. */
    public final Map<String, User> users = new ConcurrentHashMap<String, User>();
    /** Emails sent: to, code and what confirming the code does. */
    public final List<Map<String, String>> outbox = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Devices attached to each user id. */
    public final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    /** While set, /attach answers 500, as a failing server would. */
    public volatile boolean attachFails;
    private final Map<String, Runnable> codes = new ConcurrentHashMap<String, Runnable>();
    /** The access and refresh tokens issued, with their users. */
    public final Map<String, User> accessTokens = new ConcurrentHashMap<String, User>();
    public final Map<String, User> refreshTokens = new ConcurrentHashMap<String, User>();

    @Override
    public void handle(Exchange x) throws IOException {
        String path = x.path;
        if (path.equals("/auth/user") && x.is("GET")) {
            User user = bearer(x);
            if (user == null) return;
            JsonObject info = new JsonObject();
            info.addProperty("firstName", user.firstName);
            info.addProperty("lastName", user.lastName);
            info.addProperty("username", user.username);
            if (user.image != null) info.addProperty("image", user.image);
            x.json(200, info);
            return;
        }
        if ((path.equals("/attach") || path.equals("/detach")) && x.is("POST")) {
            User user = bearer(x);
            if (user == null) return;
            String device = new JsonParser().parse(x.body).getAsJsonObject().get("deviceId").getAsString();
            if (path.equals("/attach") && attachFails) {
                x.json(500, answer(500, "Attach failed"));
                return;
            }
            if (path.equals("/attach")) {
                devices.put(device, user.id);
                LocalServers.api().attached(device);
            } else {
                devices.remove(device);
            }
            x.json(200, answer(200, path.equals("/attach") ? "Attached" : "Detached"));
            return;
        }
        // The link in a confirmation email: opened by the user, so it carries no client credentials.
        if (path.equals("/auth/confirm") && x.is("GET")) {
            Runnable action = codes.remove(String.valueOf(x.query.get("code")));
            if (action == null) {
                x.json(404, answer(404, "Code not found"));
            } else {
                action.run();
                x.json(200, answer(200, "Confirmed"));
            }
            return;
        }
        // A failed client check answers 401 with a JSON body alone, whereas an OAuth2 server whose
        // client sent an Authorization header must also send a WWW-Authenticate header with that
        // 401.
        if (!("Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8))).equals(x.header("Authorization"))) {
            x.json(401, error("invalid_client"));
            return;
        }
        Map<String, String> form = x.form();
        if (path.equals("/auth/register") && x.is("POST")) {
            register(x, form.get("email"), form.get("password"));
        } else if (path.equals("/auth/resend") && x.is("GET")) {
            User user = users.get(String.valueOf(x.query.get("email")));
            if (user == null) {
                x.json(404, answer(404, "User not found"));
            } else {
                sendConfirmation(user);
                x.json(200, answer(200, "Email sent"));
            }
        } else if (path.equals("/auth/reset") && x.is("POST")) {
            reset(x, form.get("email"), form.get("password"));
        } else if (path.startsWith("/auth/token") && x.is("POST")) {
            token(x, path.substring("/auth/token".length()), form);
        } else {
            x.json(404, answer(404, "Not found"));
        }
    }

    private void register(Exchange x, String email, String password) throws IOException {
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            x.json(400, answer(400, "Invalid email address or password"));
            return;
        }
        String[] names = email.substring(0, email.indexOf('@')).split("[._]", 2);
        User user = new User(email, password, capitalised(names[0]), names.length > 1 ? capitalised(names[1]) : "", email);
        if (users.putIfAbsent(email, user) != null) {
            x.json(400, answer(400, "Email already in use"));
            return;
        }
        sendConfirmation(user);
        x.json(200, identifier(user));
    }

    /** The new password is only set once the code emailed to the user is confirmed. */
    private void reset(Exchange x, String email, final String password) throws IOException {
        final User user = users.get(String.valueOf(email));
        if (user == null) {
            x.json(404, answer(404, "User not found"));
            return;
        }
        send(user, "reset", new Runnable() {
            @Override
            public void run() {
                user.password = password;
            }
        });
        x.json(200, identifier(user));
    }

    private void token(Exchange x, String service, Map<String, String> form) throws IOException {
        String grant = String.valueOf(form.get("grant_type"));
        User user;
        if (service.isEmpty() && grant.equals("refresh_token")) {
            user = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        } else if (service.isEmpty() && grant.equals("password")) {
            user = users.get(String.valueOf(form.get("username")));
            if (user != null && !user.password.equals(form.get("password"))) user = null;
            if (user != null && !user.confirmed) {
                x.json(400, answer(400, "Email address not confirmed"));
                return;
            }
        } else if ((service.equals("/facebook") || service.equals("/twitter")) && grant.equals("password")
                && form.get("token") != null && (service.equals("/facebook") || form.get("secret") != null)) {
            String key = service.substring(1) + ":" + form.get("token");
            User made = new User(null, null, capitalised(service.substring(1)), "User", key);
            made.confirmed = true;
            made.image = "profile-" + made.id; // the photo the service gave
            users.putIfAbsent(key, made);
            user = users.get(key);
        } else {
            x.json(400, error("unsupported_grant_type"));
            return;
        }
        if (user == null) {
            x.json(400, error("invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("token_type", "Bearer");
        // expires_in tells the app an hour, but this server never removes anything from
        // accessTokens, so an issued access token keeps working until the process ends; an OAuth2
        // server rejects it once its lifetime has passed.
        answer.addProperty("expires_in", 3600);
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("scope", "user");
        answer.addProperty("user_id", user.id);
        x.json(200, answer);
    }

    /** The user of a valid bearer token; otherwise answers 401 and gives null. */
    private User bearer(Exchange x) throws IOException {
        String header = x.header("Authorization");
        User user = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (user == null) x.json(401, error("invalid_token"));
        return user;
    }

    private void sendConfirmation(final User user) {
        send(user, "confirm", new Runnable() {
            @Override
            public void run() {
                user.confirmed = true;
            }
        });
    }

    private void send(User user, String kind, Runnable onConfirm) {
        String code = UUID.randomUUID().toString();
        codes.put(code, onConfirm);
        Map<String, String> mail = new ConcurrentHashMap<String, String>();
        mail.put("to", user.email);
        mail.put("kind", kind);
        mail.put("code", code);
        outbox.add(mail);
    }

    private static String capitalised(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private static JsonObject answer(int status, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("description", description);
        return o;
    }

    private static JsonObject error(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return o;
    }

    private static JsonObject identifier(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", user.id);
        return o;
    }
}
