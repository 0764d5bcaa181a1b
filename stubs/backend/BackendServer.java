/*
 * BackendServer: a stand-in for the imikorg app's backend (the real one is not available).
 *
 * It serves the same HTTP API the app's UploadTask calls, working on data held in memory:
 * users, titles (short stories with an answer) and comments. Every request is a POST to
 * /api/<name> with Basic auth (AUTH_USER:AUTH_PASSWORD) and a form-encoded UTF-8 body that
 * starts with request_code=REQUEST_CODE. Answers are JSON (UTF-8). Wrong auth gives 401, a
 * wrong request_code 400, an unknown path 404, a failing handler 500. It binds to 127.0.0.1 only.
 *
 * Start:  javac --release 8 -cp gson-2.10.1.jar -d out stubs/backend/BackendServer.java
 *         java -cp gson-2.10.1.jar:out backend.BackendServer [stubs/sample-data.json]
 * Without a data file it starts empty. Nothing is written back to the file. From Java (tests):
 * new BackendServer(BackendServer.PORT, fileOrNull).start(); ... stop();
 *
 * Data file, UTF-8 (keys optional unless marked; leave a key out rather than null; counts 0):
 * {
 *   "users":    [{"user_id" (required), "uuid", "user_name", "status" (default "AC"),
 *                 "anonymous_comment" (boolean, default false)}],
 *   "titles":   [{"title_id" (required, e.g. "T000000001"), "title", "story", "answer", "user_id",
 *                 "publish_time" ("yyyy-MM-dd HH:mm:ss", default: load time),
 *                 "status" ("OK" published / "NG" refused / "HL" held, default "OK"),
 *                 "review_count1".."review_count5", "read_count"}],
 *   "comments": [{"number" (required, decimal string), "title_id", "user_id", "comment",
 *                 "create_time", "like_count", "report_count", "status" (default "OK"),
 *                 "anonymous_comment" (default: the commenter's own setting)}]
 * }
 * user_name in answers always comes from the user record. New ids continue after the highest
 * numbers loaded. Comment lists show only comments with status "OK". Title lists (latest,
 * ranking, an author's titles) show only published titles; the review counts in getUserInfo sum
 * all of the author's titles. A contribution is held ("HL") and never published by the stand-in.
 */
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class BackendServer {
    public static final int PORT = 18080;
    public static final String AUTH_USER = "imikorg";
    public static final String AUTH_PASSWORD = "imikorg-pass";
    public static final String REQUEST_CODE = "imikorg-request-key";

    private static final int DEFAULT_PAGE_SIZE = 200;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class User {
        String userId = "", uuid = "", userName = "", status = "AC";
        boolean anonymousComment;
    }

    static class Title {
        String titleId = "", title = "", story = "", answer = "", userId = "", publishTime, status = "OK";
        transient int[] reviews = new int[5];  // review_count1..5
        int readCount;
    }

    static class Comment {
        String number = "", titleId = "", userId = "", comment = "", createTime, status = "OK";
        int likeCount, reportCount;
        Boolean anonymousComment;
    }

    private final Object lock = new Object();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Title> titles = new LinkedHashMap<String, Title>();
    private final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
    private final Map<String, Function<Map<String, String>, JsonElement>> endpoints =
            new HashMap<String, Function<Map<String, String>, JsonElement>>();
    private final int port;
    private long nextUser = 1, nextTitle = 1, nextComment = 1;
    private HttpServer server;
    private ExecutorService executor;

    /** Newest first: publish_time desc, then title_id desc. */
    private static final Comparator<Title> TITLE_NEWEST = (a, b) -> {
        int c = b.publishTime.compareTo(a.publishTime);
        return c != 0 ? c : b.titleId.compareTo(a.titleId);
    };

    /** Newest first: create_time desc, then number desc (numerically). */
    private static final Comparator<Comment> COMMENT_NEWEST = (a, b) -> {
        int c = b.createTime.compareTo(a.createTime);
        return c != 0 ? c : Long.compare(digits(b.number), digits(a.number));
    };

    /** dataFile may be null (empty state); a file that cannot be read throws UncheckedIOException. */
    public BackendServer(int port, String dataFile) {
        this.port = port;
        if (dataFile != null) {
            try {
                load(dataFile);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        endpoints.put("registerUserInfo", this::registerUserInfo);
        endpoints.put("getUserInfo", this::getUserInfo);
        endpoints.put("sendUserName", this::sendUserName);
        endpoints.put("sendUserAnonymousComment", this::sendUserAnonymousComment);
        endpoints.put("getLatestItemTitleList", p -> titleList(p, null));
        endpoints.put("getLatestUnreadItemTitleList", p -> titleList(p, null));
        endpoints.put("getRankingItemTitleList", this::getRankingItemTitleList);
        endpoints.put("getRankingUserNameList", this::getRankingUserNameList);
        endpoints.put("getUserItemTitleList", p -> titleList(p, str(p, "user_id")));
        endpoints.put("getItemStory", this::getItemStory);
        endpoints.put("getItemLatestCommentList", this::getItemLatestCommentList);
        endpoints.put("getItemRankingCommentList", this::getItemRankingCommentList);
        endpoints.put("sendItemComment", this::sendItemComment);
        endpoints.put("sendItemRead", this::sendItemRead);
        endpoints.put("sendItemReview", this::sendItemReview);
        endpoints.put("sendItemContribution", this::sendItemContribution);
        endpoints.put("sendItemCommentLike", p -> countComment(p, true));
        endpoints.put("sendItemCommentReport", p -> countComment(p, false));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : null;
        new BackendServer(PORT, file).start();
        System.out.println("imikorg stand-in backend on http://127.0.0.1:" + PORT + "/api/"
                + (file != null ? " with " + file : " (empty)"));
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"imikorg\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            Function<Map<String, String>, JsonElement> endpoint =
                    path.startsWith("/api/") ? endpoints.get(path.substring(5)) : null;
            if (endpoint == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> params = parseForm(readAll(ex.getRequestBody()));
            if (!REQUEST_CODE.equals(params.get("request_code"))) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            JsonElement answer;
            synchronized (lock) {
                answer = endpoint.apply(params);
            }
            byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent; nothing more to do
            }
        } finally {
            ex.close();
        }
    }

    private static boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
            return decoded.equals(AUTH_USER + ":" + AUTH_PASSWORD);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parses a=b&c=d; values that are not validly encoded are kept as they came. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Builds a JSON object from key, value, key, value, ... (String, Integer or Boolean values). */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonObject result(boolean ok) {
        return obj("result", ok);
    }

    private static JsonObject listAnswer(boolean result, JsonArray output) {
        JsonObject o = result(result);
        o.add("output", output);
        return o;
    }

    // ---- JSON views ----

    private String userName(String userId) {
        User u = users.get(userId);
        return u == null ? "" : u.userName;
    }

    private JsonObject item(Title t, String today) {
        JsonObject o = obj("title_id", t.titleId, "title", t.title, "user_id", t.userId,
                "user_name", userName(t.userId), "publish_time", t.publishTime, "status", t.status,
                "new_flag", t.publishTime.startsWith(today) ? "Y" : "N");
        addCounts(o, t.reviews).addProperty("read_count", t.readCount);
        return o;
    }

    private JsonObject commentJson(Comment c) {
        // user_number: 1-based order in which this commenter first commented on the title.
        List<Comment> onTitle = commentsOf(c.titleId, false);
        Collections.sort(onTitle, Collections.reverseOrder(COMMENT_NEWEST));
        List<String> commenters = new ArrayList<String>();
        for (Comment other : onTitle) {
            if (!commenters.contains(other.userId)) {
                commenters.add(other.userId);
            }
        }
        return obj("number", c.number, "title_id", c.titleId,
                "user_number", commenters.indexOf(c.userId) + 1, "user_id", c.userId,
                "user_name", c.anonymousComment ? "" : userName(c.userId),
                "anonymous_comment", c.anonymousComment, "comment", c.comment,
                "like_count", c.likeCount, "report_count", c.reportCount,
                "create_time", c.createTime, "status", c.status);
    }

    /** Adds the user keys to o; u may be null (a user without a record). */
    private static JsonObject userJson(JsonObject o, String userId, User u, int[] counts) {
        o.addProperty("user_id", userId);
        o.addProperty("device_token", "");
        o.addProperty("uuid", u == null ? "" : u.uuid);
        o.addProperty("user_name", u == null ? "" : u.userName);
        o.addProperty("status", u == null ? "" : u.status);
        return addCounts(o, counts);
    }

    /** Adds "review_count1".."review_count5". */
    private static JsonObject addCounts(JsonObject o, int[] counts) {
        for (int i = 0; i < 5; i++) {
            o.addProperty("review_count" + (i + 1), counts[i]);
        }
        return o;
    }

    private static void addReviews(int[] sums, Title t) {
        for (int i = 0; i < 5; i++) {
            sums[i] += t.reviews[i];
        }
    }

    private static double rating(int[] c) {
        int total = 0, sum = 0;
        for (int i = 0; i < 5; i++) {
            total += c[i];
            sum += (i + 1) * c[i];
        }
        return total == 0 ? 0 : (double) sum / total;
    }

    /**
     * Returns {"result","output"} for the page after the cursor (last_id, else last_time) in an
     * already sorted list; result is true while more elements remain after the page.
     */
    private static <T> JsonObject page(List<T> sorted, Map<String, String> p, Function<T, String> id,
                                       Function<T, String> time, Function<T, JsonObject> view) {
        String lastId = str(p, "last_id"), lastTime = str(p, "last_time");
        int start = -1;
        for (int i = 0; i < sorted.size() && start < 0; i++) {
            if (id.apply(sorted.get(i)).equals(lastId)) {
                start = i + 1;
            }
        }
        if (start < 0) {
            start = lastTime.isEmpty() ? 0 : sorted.size();
            for (int i = 0; i < sorted.size() && !lastTime.isEmpty(); i++) {
                if (time.apply(sorted.get(i)).compareTo(lastTime) < 0) {
                    start = i;
                    break;
                }
            }
        }
        int size = num(p, "download_count") > 0 ? num(p, "download_count") : DEFAULT_PAGE_SIZE;
        int end = (int) Math.min((long) start + size, sorted.size());
        JsonArray output = new JsonArray();
        for (int i = start; i < end; i++) {
            output.add(view.apply(sorted.get(i)));
        }
        return listAnswer(end < sorted.size(), output);
    }

    private List<Title> titlesWhere(String status, String userId) {
        List<Title> list = new ArrayList<Title>();
        for (Title t : titles.values()) {
            if ((status == null || t.status.equals(status)) && (userId == null || t.userId.equals(userId))) {
                list.add(t);
            }
        }
        Collections.sort(list, TITLE_NEWEST);
        return list;
    }

    private List<Comment> commentsOf(String titleId, boolean visibleOnly) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) {
            if (c.titleId.equals(titleId) && (!visibleOnly || c.status.equals("OK"))) {
                list.add(c);
            }
        }
        Collections.sort(list, COMMENT_NEWEST);
        return list;
    }

    // ---- endpoints ----

    private JsonElement registerUserInfo(Map<String, String> p) {
        User u = new User();
        do {
            u.userId = String.format("U%09d", nextUser++);
        } while (users.containsKey(u.userId));
        u.uuid = str(p, "uuid");
        users.put(u.userId, u);
        return obj("user_id", u.userId);
    }

    private JsonElement getUserInfo(Map<String, String> p) {
        User u = users.get(str(p, "user_id"));
        int[] counts = new int[5];
        for (Title t : u == null ? new ArrayList<Title>() : titlesWhere(null, u.userId)) {
            addReviews(counts, t);
        }
        return userJson(result(u != null), u == null ? "" : u.userId, u, counts);
    }

    private JsonElement sendUserName(Map<String, String> p) {
        User u = users.get(str(p, "user_id"));
        if (u != null) {
            u.userName = str(p, "user_name");
        }
        return result(u != null);
    }

    private JsonElement sendUserAnonymousComment(Map<String, String> p) {
        User u = users.get(str(p, "user_id"));
        if (u != null) {
            u.anonymousComment = str(p, "anonymous_comment").equalsIgnoreCase("Y");
        }
        return result(u != null);
    }

    /** Latest list: published titles; user list (userId given): that author's published ones. */
    private JsonElement titleList(Map<String, String> p, String userId) {
        String today = now().substring(0, 10);
        return page(titlesWhere("OK", userId), p,
                t -> t.titleId, t -> t.publishTime, t -> item(t, today));
    }

    private JsonElement getRankingItemTitleList(Map<String, String> p) {
        List<Title> list = titlesWhere("OK", null);
        Collections.sort(list, (a, b) -> {  // stable sort: full ties stay newest first
            int c = Double.compare(rating(b.reviews), rating(a.reviews));
            return c != 0 ? c : Integer.compare(b.readCount, a.readCount);
        });
        String today = now().substring(0, 10);
        JsonArray output = new JsonArray();
        for (Title t : list) {
            JsonObject o = item(t, today);
            o.addProperty("ranking", output.size() + 1);
            output.add(o);
        }
        return listAnswer(true, output);
    }

    private JsonElement getRankingUserNameList(Map<String, String> p) {
        final Map<String, int[]> sums = new HashMap<String, int[]>();
        for (Title t : titlesWhere("OK", null)) {
            if (!sums.containsKey(t.userId)) {
                sums.put(t.userId, new int[5]);
            }
            addReviews(sums.get(t.userId), t);
        }
        List<String> authors = new ArrayList<String>(sums.keySet());
        Collections.sort(authors, (a, b) -> {
            int c = Double.compare(rating(sums.get(b)), rating(sums.get(a)));
            return c != 0 ? c : a.compareTo(b);
        });
        JsonArray array = new JsonArray();
        for (String userId : authors) {
            JsonObject o = obj("ranking", array.size() + 1);
            array.add(userJson(o, userId, users.get(userId), sums.get(userId)));
        }
        return array;
    }

    private JsonElement getItemStory(Map<String, String> p) {
        Title t = titles.get(str(p, "title_id"));
        return t == null ? obj("title_id", "", "story", "", "answer", "")
                : obj("title_id", t.titleId, "story", t.story, "answer", t.answer);
    }

    private JsonElement getItemLatestCommentList(Map<String, String> p) {
        return page(commentsOf(str(p, "title_id"), true), p,
                c -> c.number, c -> c.createTime, this::commentJson);
    }

    private JsonElement getItemRankingCommentList(Map<String, String> p) {
        List<Comment> list = commentsOf(str(p, "title_id"), true);
        // stable sort: equal like counts stay newest first
        Collections.sort(list, (a, b) -> Integer.compare(b.likeCount, a.likeCount));
        JsonArray output = new JsonArray();
        for (Comment c : list) {
            output.add(commentJson(c));
        }
        return listAnswer(true, output);
    }

    private JsonElement sendItemComment(Map<String, String> p) {
        Title t = titles.get(str(p, "title_id"));
        User u = users.get(str(p, "user_id"));
        if (t == null || u == null || !u.status.equals("AC")) {
            return result(false);
        }
        Comment c = new Comment();
        c.number = String.valueOf(nextComment++);
        c.titleId = t.titleId;
        c.userId = u.userId;
        c.comment = str(p, "comment");
        c.createTime = now();
        c.anonymousComment = u.anonymousComment;
        comments.put(c.number, c);
        return result(true);
    }

    private JsonElement sendItemRead(Map<String, String> p) {
        Title t = titles.get(str(p, "title_id"));
        if (t != null) {
            t.readCount++;
        }
        return result(t != null);
    }

    private JsonElement sendItemReview(Map<String, String> p) {
        Title t = titles.get(str(p, "title_id"));
        int newReview = num(p, "new_review"), oldReview = num(p, "old_review");
        if (t == null || newReview < 1 || newReview > 5) {
            return result(false);
        }
        t.reviews[newReview - 1]++;
        if (oldReview >= 1 && oldReview <= 5 && t.reviews[oldReview - 1] > 0) {
            t.reviews[oldReview - 1]--;
        }
        return result(true);
    }

    private JsonElement sendItemContribution(Map<String, String> p) {
        User u = users.get(str(p, "user_id"));
        JsonObject o = result(u != null);
        if (u == null) {
            o.addProperty("title_id", "");
            return o;
        }
        Title t = new Title();
        do {
            t.titleId = String.format("T%09d", nextTitle++);
        } while (titles.containsKey(t.titleId));
        t.userId = u.userId;
        t.title = str(p, "title");
        t.story = str(p, "story");
        t.answer = str(p, "answer");
        t.publishTime = now();
        t.status = "HL";  // held for review; the stand-in never publishes by itself
        titles.put(t.titleId, t);
        o.addProperty("title_id", t.titleId);
        return o;
    }

    private JsonElement countComment(Map<String, String> p, boolean like) {
        Comment c = comments.get(str(p, "number"));
        String titleId = str(p, "title_id");
        if (c == null || (!titleId.isEmpty() && !titleId.equals(c.titleId))) {
            return result(false);
        }
        if (like) {
            c.likeCount++;
        } else {
            c.reportCount++;
        }
        return result(true);
    }

    // ---- loading ----

    /** Fields map to the file's keys by name (userId -> "user_id"); counts are read by hand. */
    private void load(String dataFile) throws IOException {
        Gson reader = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        JsonObject root;
        try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        String loadTime = now();
        for (JsonElement e : array(root, "users")) {
            User u = reader.fromJson(e, User.class);
            nextUser = Math.max(nextUser, digits(u.userId) + 1);
            users.put(u.userId, u);
        }
        for (JsonElement e : array(root, "titles")) {
            Title t = reader.fromJson(e, Title.class);
            for (int i = 0; i < 5; i++) {
                JsonElement count = e.getAsJsonObject().get("review_count" + (i + 1));
                t.reviews[i] = count == null ? 0 : count.getAsInt();
            }
            t.publishTime = t.publishTime == null ? loadTime : t.publishTime;
            nextTitle = Math.max(nextTitle, digits(t.titleId) + 1);
            titles.put(t.titleId, t);
        }
        for (JsonElement e : array(root, "comments")) {
            Comment c = reader.fromJson(e, Comment.class);
            c.createTime = c.createTime == null ? loadTime : c.createTime;
            if (c.anonymousComment == null) {
                User u = users.get(c.userId);
                c.anonymousComment = u != null && u.anonymousComment;
            }
            nextComment = Math.max(nextComment, digits(c.number) + 1);
            comments.put(c.number, c);
        }
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement e = root.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The number inside an id such as "T000000012" (0 when there is none). */
    private static long digits(String id) {
        String d = id.replaceAll("\\D", "");
        return d.isEmpty() || d.length() > 18 ? 0 : Long.parseLong(d);
    }
}
