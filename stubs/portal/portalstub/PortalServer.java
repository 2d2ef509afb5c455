// Stands in for the college portal's server (port 8200), which can't be had: a small in-memory
// replacement that loads stubs/data/seed.json and does the real work of each call the app makes
// (the controllers are read off the app's own calls). Other GET paths serve files from stubs/data/files or uploads.
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalServer {
    static final int PORT = 8200;
    static final String[] KINDS = {"short", "long", "caseStudy", "summary"};
    static final String[] COUNT_KEYS = {"short", "long", "case", "summary"};
    private static final Object lock = new Object();
    private static HttpServer server;
    private static JSONObject db;
    private static final Map<String, String> sessions = new HashMap<>(); // token -> username
    private static long counter;
    private static final Map<String, Integer> failing = new HashMap<>(); // controller -> HTTP status of its failure

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Portal stand-in on " + InetAddress.getByName("portal.example").getHostAddress() + ":" + PORT);
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; its threads are daemons. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            load();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("portal.example"), PORT), 16);
            s.createContext("/", PortalServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "portal-stub");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start); // the dispatcher thread takes its daemon flag from here
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reloads the seed data and clears uploads, sessions and failing calls. */
    public static void reset() {
        load();
    }

    /** For tests: until the next reset, the controller fails, with a failure status (HTTP 200) or an HTTP error. */
    public static void failCall(String controller, int httpStatus) {
        synchronized (lock) {
            failing.put(controller, httpStatus);
        }
    }

    static Path dataDir() {
        return Paths.get(System.getProperty("portal.data", "stubs/data"));
    }

    static Path uploadsRoot() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "portal-stub");
    }

    static void load() {
        synchronized (lock) {
            try {
                String text = new String(Files.readAllBytes(dataDir().resolve("seed.json")), StandardCharsets.UTF_8);
                db = new JSONObject(text.replace("$MONTH", new SimpleDateFormat("yyyy-MM").format(new Date())));
                for (JSONObject u : list(db.getJSONArray("users"))) u.put("password", md5(u.getString("password")));
                for (JSONObject a : list(db.getJSONArray("activity")))
                    a.put("time", System.currentTimeMillis() - a.getLong("daysAgo") * 86400000L);
                sessions.clear();
                failing.clear();
                Path up = uploadsRoot().resolve("uploads");
                if (Files.exists(up)) {
                    try (java.util.stream.Stream<Path> w = Files.walk(up)) {
                        w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.startsWith("/controllers/")) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
                JSONObject reply;
                String name = path.substring("/controllers/".length());
                Integer failure;
                synchronized (lock) {
                    failure = failing.get(name);
                    reply = failure != null ? fail("Unavailable") : call(name, body,
                            ex.getRequestHeaders().getFirst("key"), ex.getRequestHeaders().getFirst("authorization"));
                }
                send(ex, failure != null ? failure : 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                String rel = path.replaceFirst("^/+", "");
                Path f = dataDir().resolve("files").resolve(rel);
                if (!Files.isRegularFile(f)) f = uploadsRoot().resolve(rel);
                if (rel.isEmpty() || rel.contains("..") || !Files.isRegularFile(f)) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String n = rel.toLowerCase();
                    String type = n.endsWith(".png") ? "image/png" : n.endsWith(".pdf") ? "application/pdf"
                            : n.endsWith(".gif") ? "image/gif" : n.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
                    send(ex, 200, type, Files.readAllBytes(f));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static JSONObject call(String name, JSONObject b, String key, String token) throws Exception {
        if (!name.equals("login") && !name.equals("getDate") && (key == null || !key.equals(sessions.get(token))))
            return fail("Unauthorized");
        JSONObject r = new JSONObject().put("status", "success");
        JSONObject me = user(key);
        switch (name) {
            case "login": {
                JSONObject u = user(b.optString("userName"));
                if (u == null || !u.getString("password").equals(b.optString("password")))
                    return fail("Invalid username or password");
                String t = UUID.randomUUID().toString().replace("-", "");
                sessions.put(t, u.getString("username"));
                u.getJSONObject("time").put("login", now());
                JSONObject n = u.getJSONObject("name");
                return r.put("userName", u.getString("username")).put("dispName", n.optString("first") + " " + n.optString("last"))
                        .put("dpURL", u.optString("dp")).put("role", u.getString("role")).put("token", t).put("Yos", u.optInt("Yos", 1));
            }
            case "getDate":
                return r.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            case "getProfile": {
                JSONObject u = user(b.optString("username", key));
                if (u == null) return fail("No such user");
                JSONObject d = new JSONObject(u.toString());
                d.remove("password");
                d.remove("pushToken");
                return r.put("data", d);
            }
            case "updateProfile":
                for (String k : new String[]{"mobile", "about", "level", "gender", "email", "skillset", "dob", "name"})
                    if (b.has(k)) me.put(k, b.get(k));
                if (b.has("dpURL")) me.put("dp", b.getString("dpURL"));
                return r;
            case "updateProfilePic": {
                String rel = "uploads/users/" + key + "." + b.optString("extention", "jpg").replaceAll("[^A-Za-z0-9]", "");
                Path f = uploadsRoot().resolve(rel);
                Files.createDirectories(f.getParent());
                Files.write(f, Base64.getMimeDecoder().decode(b.getString("file")));
                me.put("dp", rel);
                return r.put("path", rel);
            }
            case "passChange":
                if (!me.getString("password").equals(b.optString("current"))) return fail("Current password is wrong");
                if (!b.optString("new").equals(b.optString("new2"))) return fail("Passwords do not match");
                me.put("password", b.getString("new"));
                me.getJSONObject("time").put("passChange", now());
                return r;
            case "logout":
                me.getJSONObject("time").put("logout", now());
                me.remove("pushToken");
                sessions.values().removeIf(key::equals);
                return r;
            case "updateUser":
                me.put("pushToken", b.optString("token"));
                return r;
            case "getAcademics": {
                JSONObject q = new JSONObject(b.toString());
                q.remove("role");
                return r.put("data", new JSONArray(find("subjects", q)));
            }
            case "getSubjectDetails": {
                JSONObject u = user(b.optString("username", key));
                return r.put("data", new JSONArray().put(new JSONObject().put("username", u.getString("username"))
                        .put("subjects", u.optJSONArray("subjects") == null ? new JSONArray() : u.getJSONArray("subjects"))));
            }
            case "getNotesList":
                return r.put("data", new JSONArray(find("tags", new JSONObject().put("username", b.optString("username", key)))));
            case "notesQuestionCount": {
                JSONArray ids = b.optJSONArray("noteid") == null ? new JSONArray() : b.getJSONArray("noteid");
                for (int k = 0; k < KINDS.length; k++) {
                    JSONArray c = new JSONArray();
                    for (int i = 0; i < ids.length(); i++)
                        c.put(find(KINDS[k], new JSONObject().put("del", false).put("notedTo", ids.getString(i))).size());
                    r.put(COUNT_KEYS[k], c);
                }
                return r;
            }
            case "createNote": {
                JSONObject tag = new JSONObject().put("_id", newId()).put("name", b.getString("name"))
                        .put("username", b.optString("username", key)).put("__v", 0);
                db.getJSONArray("tags").put(tag);
                record(key);
                return r.put("data", tag);
            }
            case "removeNotes": {
                String id = b.getString("noteId");
                JSONArray tags = db.getJSONArray("tags");
                for (int i = tags.length() - 1; i >= 0; i--)
                    if (tags.getJSONObject(i).getString("_id").equals(id)) tags.remove(i);
                for (String kind : KINDS)
                    for (JSONObject n : list(db.getJSONArray(kind))) setMember(n.getJSONArray("notedTo"), id, false);
                return r;
            }
            case "addToNote":
            case "removeFromNote":
            case "starThis":
            case "unStarThis":
            case "readLater":
            case "unReadLater":
            case "markThis":
            case "unmarkThis": {
                List<JSONObject> found = java.util.Arrays.asList(KINDS).contains(b.optString("type")) ? find(b.getString("type"), new JSONObject().put("_id", b.optString("_id"))) : new ArrayList<>();
                if (found.isEmpty()) return fail("No such question");
                boolean add = !name.startsWith("un") && !name.startsWith("remove");
                String field = name.contains("Note") ? "notedTo" : name.contains("tar") ? "starred_by" : name.contains("ead") ? "read_later_by" : "marked_by";
                setMember(found.get(0).getJSONArray(field), field.equals("notedTo") ? b.getString("noteId") : b.optString("user", key), add);
                if (add) record(key);
                return r;
            }
            case "getShort":
            case "getLong":
            case "getCaseStudy":
            case "getSummary": {
                String kind = name.substring(3, 4).toLowerCase() + name.substring(4);
                return r.put("data", new JSONArray(find(kind, b)));
            }
            case "UnitWiseCount": {
                String user = b.optString("username", key);
                for (int k = 0; k < KINDS.length; k++) {
                    JSONArray total = new JSONArray(), done = new JSONArray();
                    for (int unit = 1; unit <= 5; unit++) {
                        List<JSONObject> notes = find(KINDS[k], new JSONObject().put("del", false)
                                .put("SubjectCode", b.optString("SubjectCode")).put("Unit", unit));
                        total.put(notes.size());
                        done.put(notes.stream().filter(n -> has(n.optJSONArray("marked_by"), user)).count());
                    }
                    r.put(COUNT_KEYS[k], total).put(COUNT_KEYS[k] + "completed", done);
                }
                return r;
            }
            case "getThreads":
                return page(r, find("threads", b.optJSONObject("rData") == null ? new JSONObject() : b.getJSONObject("rData")), b);
            case "getActivity":
                return page(r, find("threads", new JSONObject().put("author", b.optString("username", key))), b);
            case "getThread": {
                JSONObject t = thread(b.optString("tid"));
                return t == null ? fail("No such thread") : r.put("data", new JSONArray().put(render(t)));
            }
            case "createNewThread": {
                String now = now();
                db.getJSONArray("threads").put(new JSONObject().put("_id", newId()).put("tid", newId().substring(12))
                        .put("title", b.optString("title")).put("content", encode(b.optString("content"))).put("category", b.optString("category"))
                        .put("author", b.optString("author", key)).put("replies", new JSONArray()).put("bestAnswer", "0")
                        .put("time", now).put("updateTime", now).put("__v", 0).put("edited", false));
                record(key);
                return r;
            }
            case "updateThread": {
                JSONObject t = thread(b.optString("tid"));
                if (t == null) return fail("No such thread");
                t.put("title", b.optString("title")).put("content", encode(b.optString("content"))).put("category", b.optString("category")).put("edited", true);
                return r;
            }
            case "postReply": {
                JSONObject t = thread(b.optString("tid"));
                JSONObject rep = b.optJSONObject("reply");
                if (t == null || rep == null) return fail("No such thread");
                String now = now();
                t.getJSONArray("replies").put(new JSONObject().put("rid", newId()).put("content", encode(rep.optString("content")))
                        .put("author", rep.optString("author", key)).put("time", now));
                t.put("updateTime", now).put("__v", t.optInt("__v") + 1);
                record(key);
                return r;
            }
            case "bestAnswer": {
                JSONObject t = thread(b.optString("tid"));
                if (t == null) return fail("No such thread");
                t.put("bestAnswer", b.optString("bestAnswer")).put("bestAnswerAuthor", b.optString("bestAnswerAuthor"));
                record(key);
                return r;
            }
            case "getAlerts":
                return r.put("data", new JSONArray(alerts(b, key)));
            case "getAlertCount": {
                String user = b.optString("username", key);
                return r.put("count", alerts(b, key).stream().filter(a -> !has(a.optJSONArray("read"), user)).count());
            }
            case "updateRead":
            case "updateAlerts":
                for (JSONObject a : alerts(b, key))
                    setMember(a.getJSONArray(name.equals("updateRead") ? "read" : "delete"), b.optString("username", key), true);
                return r;
            case "getEvents":
                return r.put("data", new JSONArray(find("events", new JSONObject().put("year", b.optString("year")).put("dept", b.optString("dept")))));
            case "getQuestionPaper":
                return r.put("data", new JSONArray(find("papers", new JSONObject().put("SubjectCode", b.optString("SubjectCode")).put("month", b.optString("month")))));
            case "getMonthlyActivity": {
                String user = b.optString("username", key);
                int[] counts = new int[12];
                Calendar c = Calendar.getInstance();
                for (JSONObject a : list(db.getJSONArray("activity"))) {
                    c.setTimeInMillis(a.getLong("time"));
                    if (a.getString("username").equals(user) && c.get(Calendar.YEAR) == b.optInt("year")) counts[c.get(Calendar.MONTH)]++;
                }
                return r.put("counts", new JSONArray(counts));
            }
            default:
                return fail("Unknown controller " + name);
        }
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("status", "failure").put("message", message);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The app sends thread and reply contents as typed and URL-decodes them when shown: the portal keeps them URL-encoded. */
    static String encode(String text) throws Exception {
        return java.net.URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    static String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, hash));
    }

    static void record(String user) throws Exception {
        db.getJSONArray("activity").put(new JSONObject().put("username", user).put("time", System.currentTimeMillis()));
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (v.equals(a.opt(i).toString())) return true;
        return false;
    }

    static void setMember(JSONArray a, String v, boolean add) {
        if (add && !has(a, v)) a.put(v);
        for (int i = a.length() - 1; !add && i >= 0; i--) if (v.equals(a.opt(i).toString())) a.remove(i);
    }

    /** The documents of a collection that match a Mongo-like query: equal values, {$in:[...]}, or array membership. */
    static List<JSONObject> find(String collection, JSONObject q) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        next:
        for (JSONObject d : list(db.getJSONArray(collection))) {
            for (java.util.Iterator<String> it = q.keys(); it.hasNext(); ) {
                String k = it.next();
                Object want = q.get(k), have = d.opt(k);
                if (have == null) continue next;
                if (want instanceof JSONObject && ((JSONObject) want).has("$in")) {
                    if (!has(((JSONObject) want).getJSONArray("$in"), have.toString())) continue next;
                } else if (have instanceof JSONArray) {
                    if (!has((JSONArray) have, want.toString())) continue next;
                } else if (!have.toString().equals(want.toString())) continue next;
            }
            out.add(d);
        }
        return out;
    }

    static JSONObject user(String username) throws Exception {
        List<JSONObject> u = find("users", new JSONObject().put("username", String.valueOf(username)));
        return u.isEmpty() ? null : u.get(0);
    }

    static JSONObject thread(String tid) throws Exception {
        List<JSONObject> t = find("threads", new JSONObject().put("tid", tid));
        return t.isEmpty() ? null : t.get(0);
    }

    static JSONObject author(String username) throws Exception {
        JSONObject u = user(username);
        if (u == null) return new JSONObject().put("username", username);
        return new JSONObject().put("_id", u.optString("_id")).put("username", username).put("dp", u.optString("dp"))
                .put("name", u.getJSONObject("name"));
    }

    /** A thread as the app reads it: authors of the thread and its replies filled in. */
    static JSONObject render(JSONObject t) throws Exception {
        JSONObject c = new JSONObject(t.toString());
        c.put("author", author(t.getString("author")));
        for (JSONObject rep : list(c.getJSONArray("replies"))) rep.put("author", author(rep.getString("author")));
        return c;
    }

    /** One page (from 1) of threads, newest first; seeMoreHide when no page follows. */
    static JSONObject page(JSONObject r, List<JSONObject> threads, JSONObject b) throws Exception {
        threads.sort(Comparator.comparing((JSONObject t) -> t.optString("updateTime")).reversed());
        int per = Math.max(1, b.optInt("per_page", 10)), from = (Math.max(1, b.optInt("page", 1)) - 1) * per;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(from + per, threads.size()); i++) data.put(render(threads.get(i)));
        return r.put("data", data).put("seeMoreHide", from + per >= threads.size());
    }

    /** The alerts addressed to the user (own username, allUsers, or topic + batch) that the user has not deleted. */
    static List<JSONObject> alerts(JSONObject b, String key) throws Exception {
        String user = b.optString("username", key), topic = b.optString("topic", null), batch = b.optString("batch", null);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : list(db.getJSONArray("alerts"))) {
            if (has(a.optJSONArray("delete"), user)) continue;
            if (user.equals(a.optString("username")) || "allUsers".equals(a.optString("topic"))
                    || (topic != null && topic.equals(a.optString("topic")) && (!a.has("batch") || a.optString("batch").equals(batch))))
                out.add(a);
        }
        return out;
    }
}
