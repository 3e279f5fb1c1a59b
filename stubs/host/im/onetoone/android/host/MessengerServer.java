/*
 * Stand-in replacement for the messenger server, for the tests and the start (not the real server).
 * It answers, from users, tokens, friendships, messages and files kept in memory:
 * - the HTTP JSON API that helpers/network/DuduIMApi calls (phone and dudu paths, the form fields
 *   mask, json = {params, id, method} and token; answers {"result": ...} or {"error": {message, code}}),
 * - the upload URLs it hands out (multipart/form-data) and the files stored through them,
 * - the translation endpoint (a plain computed stand-in: "[lang] " and the words in reverse order),
 * - and, through XmppServer, chat over XMPP for the domain messenger.example.
 * The API and the translation endpoint answer over HTTPS on port 443, the uploads and files over HTTP
 * on port 80, XMPP (STARTTLS) on 5222, all of the loopback address; stubs/hosts maps the app's host
 * names there. The certificate for those names is made once with the JDK's keytool, in the key store
 * that the system property messenger.keystore names; the tests take the same file as their trust store.
 */
package im.onetoone.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerServer {
    /**
     * Names under .example are reserved and belong to no real host, so the app reaches this server
     * only through the host mapping and never a live messenger service.
     */
    public static final String DOMAIN = "messenger.example";
    static final String MEDIA = "http://cdn-abc.media.example";
    static final int ERROR_UNKNOWN = 0, ERROR_CODE_PENDING = 101820003, ERROR_PHONE_BUSY = 101820005,
            ERROR_WRONG_DEVICE_ID = 101820006, ERROR_TOKEN_EXPIRED = 990600001;
    private static final List<String> LANGUAGES = Arrays.asList("eng", "rus", "spa", "deu", "ukr", "ara", "tur", "fra");

    /** A registered user as the server keeps it. */
    public static class User {
        public final String id, phone;
        public String device, firstName = "", lastName = "", avatar, jabberKey, parseObjectId;
        public final Set<String> friends = new LinkedHashSet<>(), hellosFrom = new LinkedHashSet<>();

        User(String phone, String device) {
            this.id = "m" + phone.substring(1);
            this.phone = phone;
            this.device = device;
        }
    }

    static class Msg {
        final String id, from, to, text;
        final long added;
        long read;
        final Set<String> deletedFor = new LinkedHashSet<>();

        Msg(String id, String from, String to, String text, long added) {
            this.id = id; this.from = from; this.to = to; this.text = text; this.added = added;
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();       // phone -> pending code
    private final Map<String, String> tokens = new HashMap<>();      // access token -> user id
    private final Map<String, String[]> uploads = new HashMap<>();   // upload ticket -> {owner, chat recipient or null}
    private final Map<String, String> photos = new HashMap<>();      // photo id -> its URL
    private final Map<String, byte[]> files = new HashMap<>();       // path on the media host -> bytes
    private final List<Msg> messages = new ArrayList<>();
    private long lastId;
    private static SSLContext tls;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;
    private XmppServer xmpp;

    public synchronized void start() throws IOException {
        xmpp = new XmppServer(this);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "messenger-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();
    }

    /** The server's TLS context, with the certificate for the app's host names (made on first use). */
    static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        File store = new File(System.getProperty("messenger.keystore", "target/messenger-tls.jks"));
        char[] password = "changeit".toCharArray();
        try {
            if (!store.exists()) {
                store.getAbsoluteFile().getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit",
                        "-alias", "messenger", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + DOMAIN, "-ext", "SAN=dns:" + DOMAIN + ",dns:xmpp." + DOMAIN
                        + ",dns:messenger-api.example,dns:api.multillect.com").inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + store);
            }
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return tls = context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        stop(true);
    }

    /** Stops as a lost network looks to the clients: their connections cut, the streams left open. */
    public void cutOff() {
        stop(false);
    }

    private synchronized void stop(boolean closeStreams) {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        if (xmpp != null) xmpp.stop(closeStreams);
        http = null;
        https = null;
        pool = null;
        xmpp = null;
    }

    // ---- for tests ----

    /** The code that phone.confirm made for this number and that phone.register waits for, or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** Registers a number directly, as a confirmed phone.register would. */
    public synchronized User register(String phone, String firstName, String lastName, String deviceId) {
        User u = new User(phone, deviceId);
        u.firstName = firstName;
        u.lastName = lastName;
        users.put(u.id, u);
        return u;
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    /** The key that user.auth.jabber hands this user, for signing a second client in. */
    public synchronized String jabberKey(String userId) {
        User u = users.get(userId);
        if (u.jabberKey == null) u.jabberKey = hex();
        return u.jabberKey;
    }

    /** Stores a message as if sent over XMPP and delivers it to the recipient's sessions. */
    public String send(String from, String to, String text) {
        Msg m = addMessage(from, to, text);
        XmppServer x = xmpp;
        if (x != null) x.deliver(m);
        return m.id;
    }

    /** The conversation with peer as viewer sees it, oldest first, each message as the API gives it. */
    public synchronized List<JSONObject> messages(String viewer, String peer) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Msg m : conversation(viewer, peer)) out.add(messageJson(m));
        return out;
    }

    /** Marks what peer sent to viewer read, as viewer's reading of the dialog does. */
    public synchronized void markRead(String viewer, String peer) {
        for (Msg m : conversation(viewer, peer)) if (m.to.equals(viewer) && m.read == 0) m.read = now();
    }

    public boolean online(String userId) {
        XmppServer x = xmpp;
        return x != null && x.online(userId);
    }

    // ---- shared with XmppServer ----

    synchronized boolean exists(String userId) {
        return users.containsKey(userId);
    }

    synchronized boolean checkKey(String userId, String key) {
        User u = users.get(userId);
        return u != null && u.jabberKey != null && u.jabberKey.equals(key);
    }

    synchronized Msg addMessage(String from, String to, String text) {
        Msg m = new Msg(String.valueOf(++lastId), from, to, text, now());
        messages.add(m);
        return m;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            JSONObject answer;
            boolean secure = ex instanceof HttpsExchange;   // the API and the translation only over HTTPS
            if (secure && (path.equals("/api/phone/json/1.0/phone") || path.equals("/api/dudu/json/1.0/phone"))) {
                answer = api(path.startsWith("/api/dudu/"), params(new String(body, StandardCharsets.UTF_8)));
            } else if (secure && path.equals("/translate/json/1.0/ios")) {
                answer = translate(params(ex.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/upload/")) {
                answer = upload(path.substring(8), ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                byte[] file;
                synchronized (this) {
                    file = files.get(path);
                }
                reply(ex, file == null ? 404 : 200, file == null ? "text/plain" : "image/jpeg",
                        file == null ? "not found".getBytes(StandardCharsets.UTF_8) : file);
                return;
            }
            reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
    }

    private synchronized JSONObject api(boolean dudu, Map<String, String> form) throws JSONException {
        JSONObject request = new JSONObject(form.containsKey("json") ? form.get("json") : "{}");
        JSONObject p = request.optJSONObject("params");
        JSONObject answer = new JSONObject().put("id", request.opt("id"));
        try {
            JSONObject result;
            if (dudu) {
                User me = users.get(tokens.get(form.get("token")));
                if (me == null) throw new Refusal(ERROR_TOKEN_EXPIRED, "The access token has expired");
                result = duduCommand(me, request.optString("method"), p == null ? new JSONObject() : p);
            } else {
                result = phoneCommand(request.optString("method"), p == null ? new JSONObject() : p);
            }
            String mask = form.get("mask");
            answer.put("result", mask == null ? result : mask(result, new JSONObject(mask)));
        } catch (Refusal r) {
            answer.put("error", error(r.code, r.getMessage()));
        }
        return answer;
    }

    private JSONObject phoneCommand(String method, JSONObject p) throws JSONException, Refusal {
        String phone = p.optString("phone"), device = p.optString("device_id");
        User u = phone.matches("\\+\\d+") ? users.get("m" + phone.substring(1)) : null;
        switch (method) {
            case "phone.confirm":
                if (!phone.matches("\\+\\d+")) throw new Refusal(ERROR_UNKNOWN, "The number must be \"+\" and digits: " + phone);
                if (codes.containsKey(phone)) throw new Refusal(ERROR_CODE_PENDING, "A code was already sent to " + phone);
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(phone, code);
                // The code is only printed here and handed to tests by codeFor. Unlike a real
                // confirmation, no text message goes to the phone.
                System.out.println("MessengerServer: confirmation code for " + phone + " is " + code);
                return success();
            case "phone.register":
                if (!p.optString("code").equals(codes.get(phone))) throw new Refusal(ERROR_UNKNOWN, "Wrong confirmation code");
                codes.remove(phone);
                if (u == null) {
                    u = new User(phone, device);
                    users.put(u.id, u);
                    return success().put("id", u.id);
                }
                if (u.device.equals(device)) throw new Refusal(ERROR_PHONE_BUSY, "The number is already registered");
                u.device = device;
                u.jabberKey = null;
                tokens.values().removeAll(Collections.singleton(u.id));
                throw new Refusal(ERROR_WRONG_DEVICE_ID, "The number was registered on another device and moves to this one");
            case "phone.auth":
                if (u == null || !u.device.equals(device)) throw new Refusal(ERROR_UNKNOWN, "The number is not registered on this device");
                String token = hex();
                tokens.put(token, u.id);
                return new JSONObject().put("access_token", token).put("id", u.id);
            default:
                throw new Refusal(ERROR_UNKNOWN, "Unknown method " + method);
        }
    }

    private JSONObject duduCommand(User me, String method, JSONObject p) throws JSONException, Refusal {
        String peer = p.optString("recipient_id", p.optString("user_id"));
        switch (method) {
            case "user.auth.jabber":
                if (me.jabberKey == null) me.jabberKey = hex();
                return new JSONObject().put("id", me.id).put("key", me.jabberKey).put("domain", DOMAIN);
            case "parsecom.token.save":
                me.parseObjectId = p.optString("object_id");
                return success();
            case "user.by.id": {
                JSONArray found = new JSONArray();
                for (String id : strings(p.optJSONArray("ids"))) if (users.containsKey(id)) found.put(userJson(users.get(id)));
                return new JSONObject().put("users", found);
            }
            case "profile.edit.fullname": {
                String first = p.optString("first_name").trim(), last = p.optString("last_name").trim();
                // the settings screen sends the whole name as the first name and an empty last name
                if (first.isEmpty()) throw new Refusal(ERROR_UNKNOWN, "A first name is required");
                me.firstName = first;
                me.lastName = last;
                return success();
            }
            case "friend.1to1.friend.create":
            case "apple.1to1.notification.new.friend":
                for (String id : strings(p.optJSONArray("user_ids"))) {
                    User u = users.get(id);
                    if (u == null || u == me) continue;
                    if (method.startsWith("friend.")) {
                        me.friends.add(id);
                        u.friends.add(me.id);
                    } else {
                        u.hellosFrom.add(me.id);
                    }
                }
                return success();
            case "message.dialog.list":
                return new JSONObject().put("dialogs", dialogs(me, p.optInt("count", 100), p.optInt("offset")));
            case "message.list.by.user":
            case "message.list.by.recipient.unread": {
                boolean unreadOnly = method.endsWith(".unread");
                List<Msg> list = new ArrayList<>();
                for (Msg m : conversation(me.id, peer)) if (!unreadOnly || (m.to.equals(me.id) && m.read == 0)) list.add(m);
                Collections.reverse(list);
                JSONArray page = new JSONArray();
                int offset = p.optInt("offset"), count = p.optInt("count", 20);
                for (int i = offset; i < list.size() && i < offset + count; i++) page.put(messageJson(list.get(i)));
                return new JSONObject().put("messages", page)
                        .put("recipient", users.containsKey(peer) ? userJson(users.get(peer)) : JSONObject.NULL)
                        .put("owner", userJson(me))
                        .put("counter_unread", unread(me.id, peer))
                        .put("counter_messages", conversation(me.id, peer).size());
            }
            case "message.mark.read":
            case "message.mark.deleted": {
                List<String> ids = strings(p.optJSONArray("ids"));
                for (Msg m : messages) {
                    if (!ids.contains(m.id)) continue;
                    if (method.endsWith(".read") && m.to.equals(me.id) && m.read == 0) m.read = now();
                    if (method.endsWith(".deleted") && (m.to.equals(me.id) || m.from.equals(me.id))) m.deletedFor.add(me.id);
                }
                return success();
            }
            case "message.dialog.by.recipient.mark.read":
                markRead(me.id, peer);
                return success();
            case "message.dialog.mark.deleted":          // a dialog's id is the id of the user it is with
            case "message.dialog.by.recipient.mark.deleted":
                for (String id : strings(p.optJSONArray(method.contains(".by.recipient.") ? "recipient_ids" : "ids"))) {
                    for (Msg m : conversation(me.id, id)) m.deletedFor.add(me.id);
                }
                return success();
            case "message.dialog.upload.url":
                if (!users.containsKey(peer)) throw new Refusal(ERROR_UNKNOWN, "Unknown recipient " + peer);
                return uploadUrl(me.id, peer);
            case "photo.upload.url":
                return uploadUrl(me.id, null);
            case "user.set.avatar.url": {
                String url = photos.get(p.optString("photo_id"));
                if (url == null || !url.startsWith(MEDIA + "/photo/" + me.id + "/")) throw new Refusal(ERROR_UNKNOWN, "Unknown photo");
                me.avatar = url;
                return new JSONObject().put("url", url);
            }
            default:
                throw new Refusal(ERROR_UNKNOWN, "Unknown method " + method);
        }
    }

    private JSONObject uploadUrl(String owner, String recipient) throws JSONException {
        String ticket = hex();
        uploads.put(ticket, new String[] {owner, recipient});
        return new JSONObject().put("url", MEDIA + "/upload/" + ticket);
    }

    private JSONObject upload(String ticket, String contentType, byte[] body) throws JSONException {
        byte[] file = multipartFile(contentType, body);
        JSONObject result;
        synchronized (this) {
            String[] t = uploads.remove(ticket);
            if (t == null || file == null) return new JSONObject().put("error", error(ERROR_UNKNOWN, t == null ? "Unknown upload URL" : "No file in the upload"));
            long n = ++lastId;
            String url = MEDIA + "/photo/" + t[0] + "/" + n + (t[1] == null ? "/w160h160.jpg" : "/w640h640.jpg");
            files.put(url.substring(MEDIA.length()), file);
            if (t[1] == null) {
                photos.put(String.valueOf(n), url);
                result = new JSONObject().put("photos_ids", new JSONArray().put(String.valueOf(n)));
            } else {   // a chat photo: the app itself then sends its link to the peer over XMPP
                result = new JSONObject().put("src", url).put("id", String.valueOf(n));
            }
        }
        return new JSONObject().put("result", result);
    }

    /** The bytes of the first part that carries a file name, or null. */
    static byte[] multipartFile(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return null;
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = head < 0 ? -1 : indexOf(body, delimiter, head + 4);
            if (end < 0) return null;
            if (new String(body, pos, head - pos, StandardCharsets.ISO_8859_1).contains("filename=")) {
                return Arrays.copyOfRange(body, head + 4, end);
            }
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static JSONObject translate(Map<String, String> q) throws JSONException {
        String text = q.get("text"), to = q.get("to");
        if (text == null || !LANGUAGES.contains(to)) {
            return new JSONObject().put("error", error(ERROR_UNKNOWN, "Cannot translate into language " + to));
        }
        List<String> words = Arrays.asList(text.trim().split("\\s+"));
        Collections.reverse(words);
        return new JSONObject().put("result", new JSONObject().put("translated", "[" + to + "] " + String.join(" ", words)));
    }

    // ---- state as JSON ----

    private List<Msg> conversation(String me, String peer) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : messages) {
            boolean between = (m.from.equals(me) && m.to.equals(peer)) || (m.from.equals(peer) && m.to.equals(me));
            if (between && !m.deletedFor.contains(me)) out.add(m);
        }
        return out;
    }

    private int unread(String me, String peer) {
        int n = 0;
        for (Msg m : conversation(me, peer)) if (m.to.equals(me) && m.read == 0) n++;
        return n;
    }

    private JSONArray dialogs(User me, int count, int offset) throws JSONException {
        Map<String, Msg> last = new LinkedHashMap<>();
        for (Msg m : messages) {
            String peer = m.from.equals(me.id) ? m.to : m.to.equals(me.id) ? m.from : null;
            if (peer != null && !m.deletedFor.contains(me.id)) {
                last.remove(peer);
                last.put(peer, m);
            }
        }
        List<String> peers = new ArrayList<>(last.keySet());
        Collections.reverse(peers);
        JSONArray out = new JSONArray();
        for (int i = offset; i < peers.size() && i < offset + count; i++) {
            String peer = peers.get(i);
            out.put(new JSONObject().put("id", peer)
                    .put("last_active", last.get(peer).added)
                    .put("message", messageJson(last.get(peer)))
                    .put("recipient", userJson(users.get(peer)))
                    .put("owner", userJson(me))
                    .put("counter_unread", unread(me.id, peer))
                    .put("counter_messages", conversation(me.id, peer).size()));
        }
        return out;
    }

    private JSONObject userJson(User u) throws JSONException {
        String fullName = (u.firstName + " " + u.lastName).trim();
        return new JSONObject().put("id", u.id)
                .put("first_name", u.firstName)
                .put("last_name", u.lastName)
                .put("fullname", fullName.isEmpty() ? JSONObject.NULL : fullName)
                .put("avatar", u.avatar == null ? JSONObject.NULL
                        : new JSONObject().put("w160h160", new JSONObject().put("link", u.avatar)))
                .put("jabber_id", u.id + "@" + DOMAIN);
    }

    private JSONObject messageJson(Msg m) throws JSONException {
        return new JSONObject().put("jabber_id", m.id)
                .put("text", m.text)
                .put("added", m.added)
                .put("read", m.read == 0 ? JSONObject.NULL : m.read)
                .put("sender", userJson(users.get(m.from)));
    }

    /** Keeps the fields that a request's mask names (each nested key a field); an empty mask keeps all. */
    static Object mask(Object value, JSONObject mask) throws JSONException {
        if (mask.length() == 0) return value;
        if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) out.put(mask(((JSONArray) value).get(i), mask));
            return out;
        }
        if (!(value instanceof JSONObject)) return value;
        JSONObject in = (JSONObject) value, out = new JSONObject();
        for (Iterator<String> keys = mask.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject sub = mask.optJSONObject(key);
            if (in.has(key)) out.put(key, sub == null ? in.get(key) : mask(in.get(key), sub));
        }
        return out;
    }

    // ---- small helpers ----

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("message", message).put("code", code);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private String hex() {
        return new BigInteger(64, random).toString(16);
    }

    private static long now() {
        return new Date().getTime() / 1000;   // not System.currentTimeMillis: Robolectric fakes that one
    }
}
