// Stand-in for the add-on API server that AddonClient calls: a small JDK HTTP server on loopback
// that answers every endpoint from the data under stubs/server (data/data.json, files/, img/) and
// keeps every write in memory while it runs.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AddonServer {

    /** Page size of /addons and /addon/requests, and the default review limit. */
    static final int PAGE = 5;
    static final List<String> CATEGORIES = Arrays.asList("mcworld", "mcpack", "other");

    private final HttpServer server;
    private final File dir;
    private final JsonObject users = new JsonObject();
    private final JsonObject devices = new JsonObject();
    private final JsonArray addons;
    private final JsonObject reviews;
    private final JsonArray requests;
    private final JsonArray messages;
    private final JsonObject translations;
    final JsonArray reports = new JsonArray();
    private final JsonArray eventActions = new JsonArray();
    private final Map<String, Integer> searches = new HashMap<>();

    private AddonServer(File dir, int port) throws IOException {
        this.dir = dir;
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(new File(dir, "data/data.json").toPath())) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.add(str(user, "userid"), user);
        }
        addons = data.getAsJsonArray("addons");
        reviews = data.getAsJsonObject("reviews");
        requests = data.getAsJsonArray("requests");
        messages = data.getAsJsonArray("messages");
        translations = data.getAsJsonObject("translations");
        for (JsonElement addon : addons) {
            for (JsonElement download : addon.getAsJsonObject().getAsJsonArray("downloads")) {
                JsonObject item = download.getAsJsonObject();
                byte[] bytes = Files.readAllBytes(file(str(item, "url")).toPath());
                item.addProperty("md5", md5(bytes));
                item.addProperty("length", bytes.length);
            }
            updateRate(addon.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the data under stub.server.dir. */
    public static AddonServer start(int port) throws IOException {
        return new AddonServer(new File(System.getProperty("stub.server.dir", "stubs/server")), port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What PUT /user stored for a device that sent no userid, or null. */
    public synchronized JsonObject device(String androidId) {
        return devices.has(androidId) ? devices.getAsJsonObject(androidId).deepCopy() : null;
    }

    /** The event actions POSTed so far, each with its event_code, userid and android_id. */
    public synchronized JsonArray eventActions() {
        return eventActions.deepCopy();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AddonServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Add-on API stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** An answer {"success":false,"error":{"message","code"}}. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/") || path.startsWith("/img/") || path.startsWith("/ref/")) {
                serveFile(exchange, path);
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String user = exchange.getRequestHeaders().getFirst("userid");
            if (user == null) {
                user = query.get("userid");
            }
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JsonObject answer;
            try {
                if (!method.equals("GET") && (exchange.getRequestHeaders().getFirst("timestamp") == null
                        || exchange.getRequestHeaders().getFirst("token") == null)) {
                    throw new ApiError(401, "Unsigned request.");
                }
                JsonObject body = null;
                if (bytes.length > 0) {
                    try {
                        body = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                    } catch (RuntimeException e) {
                        throw new ApiError(400, "Invalid JSON body.");
                    }
                }
                synchronized (this) {
                    answer = route(method, path.substring(1).split("/"), query, user, body, exchange);
                }
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("message", e.getMessage());
                error.addProperty("code", e.code);
                answer = new JsonObject();
                answer.addProperty("success", false);
                answer.add("error", error);
            }
            send(exchange, 200, "application/json; charset=utf-8",
                    absolute(answer.deepCopy(), null).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject route(String method, String[] p, Map<String, String> q, String user, JsonObject body,
                             HttpExchange exchange) {
        List<String> a;
        if ((a = match(method, p, "GET /addons")) != null) {
            return listAddons(q);
        }
        if ((a = match(method, p, "GET /addons/stat")) != null) {
            JsonObject stat = new JsonObject();
            stat.addProperty("count", addons.size());
            return ok(stat);
        }
        if ((a = match(method, p, "GET /addons/stat/search")) != null) {
            return ok(trending());
        }
        if ((a = match(method, p, "GET /addon/requests")) != null) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement r : requests) {
                list.add(expandRequest(r.getAsJsonObject(), user));
            }
            list.sort(Comparator.comparingLong((JsonObject r) -> r.get("created").getAsLong()).reversed());
            return page(list, number(q, "start", 0), PAGE);
        }
        if ((a = match(method, p, "GET /addon/*/reviews")) != null) {
            return listReviews(a.get(0), q, user);
        }
        if ((a = match(method, p, "GET /user/message")) != null) {
            for (JsonElement m : messages) {
                JsonObject message = m.getAsJsonObject();
                if (str(message, "userid").equals(user) && !message.has("read")) {
                    JsonObject out = new JsonObject();
                    out.add("username", userMap(user).get("username"));
                    // As the API does, a field without a value is left out.
                    for (String key : new String[]{"message_id", "message", "button"}) {
                        if (message.has(key)) {
                            out.add(key, message.get(key));
                        }
                    }
                    return ok(out);
                }
            }
            throw new ApiError(404, "No message.");
        }
        if ((a = match(method, p, "GET /translate")) != null) {
            return ok(translate(q));
        }
        if ((a = match(method, p, "POST /addon/*/downloaded")) != null) {
            JsonObject count = addon(a.get(0)).getAsJsonObject("stat").getAsJsonObject("download");
            count.addProperty("count", count.get("count").getAsInt() + 1);
            return ok(count);
        }
        if ((a = match(method, p, "POST /addon/request")) != null) {
            JsonObject request = new JsonObject();
            int id = 0;
            for (JsonElement r : requests) {
                id = Math.max(id, Integer.parseInt(str(r, "id")));
            }
            request.addProperty("id", String.valueOf(id + 1));
            JsonObject status = new JsonObject();
            status.addProperty("label", "requesting");
            status.addProperty("color", "f5a623");
            request.add("status", status);
            request.addProperty("userid", login(user));
            request.addProperty("created", now());
            request.add("liked_by", new JsonArray());
            request.add("addons", new JsonArray());
            editRequest(request, body);
            requests.add(request);
            return ok(expandRequest(request, user));
        }
        if ((a = match(method, p, "PUT /addon/request/*")) != null) {
            return ok(expandRequest(editRequest(ownRequest(a.get(0), user), body), user));
        }
        if ((a = match(method, p, "DELETE /addon/request/*")) != null) {
            requests.remove(ownRequest(a.get(0), user));
            return ok(new JsonObject());
        }
        if ((a = match(method, p, "POST /addon/request/*/like")) != null
                || (a = match(method, p, "DELETE /addon/request/*/like")) != null) {
            JsonObject request = request(a.get(0));
            JsonArray likedBy = request.getAsJsonArray("liked_by");
            likedBy.remove(new JsonPrimitive(login(user)));
            if (method.equals("POST")) {
                likedBy.add(user);
            }
            JsonObject out = expandRequest(request, user);
            out.remove("addons");
            return ok(out);
        }
        if ((a = match(method, p, "POST /addon/request/*/report")) != null) {
            return report("request/" + str(request(a.get(0)), "id"), body, user, exchange);
        }
        if ((a = match(method, p, "POST /addon/*/report")) != null) {
            return report("addon/" + str(addon(a.get(0)), "id"), body, user, exchange);
        }
        if ((a = match(method, p, "POST /addon/*/reviewer/*/report")) != null) {
            review(a.get(0), a.get(1));
            return report("addon/" + a.get(0) + "/reviewer/" + a.get(1), body, user, exchange);
        }
        if ((a = match(method, p, "POST /addon/*/reviewer/*/reply")) != null) {
            return reply(a.get(0), a.get(1), login(user), text(body, "reply"));
        }
        if ((a = match(method, p, "POST /addon/*/review")) != null) {
            return writeReview(a.get(0), login(user), body);
        }
        if ((a = match(method, p, "DELETE /user/message/read/*")) != null) {
            for (JsonElement m : messages) {
                if (str(m, "message_id").equals(a.get(0)) && str(m, "userid").equals(login(user))) {
                    m.getAsJsonObject().addProperty("read", now());
                    JsonObject out = new JsonObject();
                    out.addProperty("message_id", a.get(0));
                    return ok(out);
                }
            }
            throw new ApiError(404, "Message not found.");
        }
        if ((a = match(method, p, "PUT /user")) != null) {
            String androidId = exchange.getRequestHeaders().getFirst("android_id");
            JsonObject store = user != null ? users : devices;
            String key = user != null ? user : androidId;
            if (key == null || body == null) {
                throw new ApiError(400, "Nothing to update.");
            }
            JsonObject record = store.has(key) ? store.getAsJsonObject(key) : new JsonObject();
            for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
                record.add(entry.getKey(), entry.getValue());
            }
            record.addProperty(user != null ? "userid" : "android_id", key);
            store.add(key, record);
            return ok(record);
        }
        if ((a = match(method, p, "POST /event/*/action")) != null) {
            JsonObject action = body == null ? new JsonObject() : body.deepCopy();
            action.addProperty("event_code", a.get(0));
            action.addProperty("userid", user);
            action.addProperty("android_id", exchange.getRequestHeaders().getFirst("android_id"));
            action.addProperty("time", now());
            eventActions.add(action);
            return ok(action);
        }
        throw new ApiError(404, "Unknown endpoint " + method + " /" + String.join("/", p) + ".");
    }

    /** GET /addons: filter by addonid, cat and the words of q; sort; one page from start. */
    private JsonObject listAddons(Map<String, String> q) {
        String cat = q.getOrDefault("cat", "all");
        String sort = q.getOrDefault("sort", "latest");
        if (!cat.equals("all") && !CATEGORIES.contains(cat)) {
            throw new ApiError(400, "Unknown category " + cat + ".");
        }
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int start = number(q, "start", 0);
        if (text.length() > 0 && start == 0) {
            searches.merge(text, 1, Integer::sum);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : addons) {
            JsonObject addon = e.getAsJsonObject();
            if (q.containsKey("addonid") && !str(addon, "id").equals(q.get("addonid"))) {
                continue;
            }
            if (!cat.equals("all") && !str(addon, "type").equals(cat)) {
                continue;
            }
            StringBuilder haystack = new StringBuilder(str(addon, "title") + " " + str(addon, "text"));
            for (JsonElement tag : addon.getAsJsonArray("tags")) {
                haystack.append(' ').append(str(tag, "title"));
            }
            boolean found = true;
            for (String word : text.split("\\s+")) {
                found &= haystack.toString().toLowerCase(Locale.ROOT).contains(word);
            }
            if (found) {
                list.add(addon);
            }
        }
        Comparator<JsonObject> latest = Comparator.comparingLong(a -> a.get("updated").getAsLong());
        Comparator<JsonObject> order;
        if (sort.equals("latest")) {
            order = latest.reversed();
        } else if (sort.equals("rate")) {
            order = Comparator.comparingDouble((JsonObject a) -> stat(a, "rate", "avg"))
                    .thenComparingDouble(a -> stat(a, "rate", "count")).reversed().thenComparing(latest.reversed());
        } else if (sort.equals("download")) {
            order = Comparator.comparingDouble((JsonObject a) -> stat(a, "download", "count")).reversed();
        } else {
            throw new ApiError(400, "Unknown sort " + sort + ".");
        }
        list.sort(order);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject addon : list) {
            out.add(expandAddon(addon));
        }
        return page(out, start, PAGE);
    }

    /** Trending search terms: each tag scores once per add-on that has it, each search once. */
    private JsonArray trending() {
        Map<String, Integer> score = new TreeMap<>(searches);
        for (JsonElement addon : addons) {
            for (JsonElement tag : addon.getAsJsonObject().getAsJsonArray("tags")) {
                score.merge(str(tag, "title"), 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> terms = new ArrayList<>(score.entrySet());
        terms.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Integer> term : terms.subList(0, Math.min(8, terms.size()))) {
            out.add(term.getKey());
        }
        return out;
    }

    /** GET /addon/{id}/reviews: newest first, start/limit paging, "me" when the user is known. */
    private JsonObject listReviews(String addonId, Map<String, String> q, String user) {
        addon(addonId);
        List<JsonObject> list = new ArrayList<>();
        JsonObject mine = null;
        for (JsonElement e : reviews(addonId)) {
            list.add(expandReview(e.getAsJsonObject()));
            if (str(e, "userid").equals(user)) {
                mine = expandReview(e.getAsJsonObject());
            }
        }
        list.sort(Comparator.comparingLong((JsonObject r) -> r.get("time").getAsLong()).reversed());
        int start = number(q, "start", 0);
        int limit = number(q, "limit", PAGE);
        JsonObject out = new JsonObject();
        out.add("reviews", page(list, start, limit > 0 ? limit : PAGE).get("data"));
        // ReviewActivity casts "me" to a map whenever the key is there, so no review means no key.
        if ("1".equals(q.get("me")) && mine != null) {
            out.add("me", mine);
        }
        long until = blockedUntil(user);
        out.addProperty("blocked", until > 0);
        out.addProperty("blocked_until", until);
        return ok(out);
    }

    /** POST /addon/{id}/review {rate, text}: stores or replaces the user's review. */
    private JsonObject writeReview(String addonId, String user, JsonObject body) {
        JsonObject addon = addon(addonId);
        if (blockedUntil(user) > 0) {
            throw new ApiError(403, "You are blocked from writing reviews.");
        }
        int rate = body != null && body.has("rate") ? body.get("rate").getAsInt() : 0;
        if (rate < 1 || rate > 5) {
            throw new ApiError(400, "Rate must be 1 to 5.");
        }
        JsonArray list = reviews(addonId);
        JsonObject review = null;
        for (JsonElement e : list) {
            if (str(e, "userid").equals(user)) {
                review = e.getAsJsonObject();
            }
        }
        if (review == null) {
            review = new JsonObject();
            review.addProperty("userid", user);
            list.add(review);
        }
        review.addProperty("rate", rate);
        review.addProperty("text", body.has("text") ? body.get("text").getAsString() : "");
        review.addProperty("time", now());
        updateRate(addon);
        JsonObject out = new JsonObject();
        out.add("rate", addon.getAsJsonObject("stat").get("rate"));
        return ok(out);
    }

    /** POST /addon/{a}/reviewer/{r}/reply {reply}: a creator of the add-on answers a review. */
    private JsonObject reply(String addonId, String reviewerId, String user, String text) {
        JsonObject review = review(addonId, reviewerId);
        if (!addon(addonId).getAsJsonArray("creators").contains(new JsonPrimitive(user))) {
            throw new ApiError(403, "Only the add-on's creators can reply.");
        }
        JsonObject response = new JsonObject();
        response.addProperty("userid", user);
        response.addProperty("title", "Developer");
        response.addProperty("text", text);
        response.addProperty("updated", now());
        review.add("response", response);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Reply sent to " + str(userMap(reviewerId), "username") + ".");
        return ok(out);
    }

    private JsonObject report(String target, JsonObject body, String user, HttpExchange exchange) {
        JsonObject report = new JsonObject();
        report.addProperty("target", target);
        report.addProperty("contact", text(body, "contact"));
        report.addProperty("type", text(body, "type"));
        report.addProperty("message", body.has("message") ? body.get("message").getAsString() : "");
        report.addProperty("userid", user);
        report.addProperty("android_id", exchange.getRequestHeaders().getFirst("android_id"));
        report.addProperty("time", now());
        reports.add(report);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Reported. Thank you! (report " + reports.size() + ")");
        return ok(out);
    }

    /** GET /translate: the phrases of the language that occur in the add-on's title or text. */
    private JsonObject translate(Map<String, String> q) {
        JsonObject addon = addon(q.getOrDefault("addonid", ""));
        JsonObject phrases = translations.getAsJsonObject(q.getOrDefault("lan", ""));
        if (phrases == null) {
            throw new ApiError(400, "No translation for language " + q.get("lan") + ".");
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> phrase : phrases.entrySet()) {
            if ((str(addon, "title") + "\n" + str(addon, "text")).contains(phrase.getKey())) {
                out.add(phrase.getKey(), phrase.getValue());
            }
        }
        return out;
    }

    /** Recomputes stat.rate {count, sum, avg} and stat.review.count from the add-on's reviews. */
    private void updateRate(JsonObject addon) {
        int count = 0;
        int written = 0;
        double sum = 0;
        for (JsonElement review : reviews(str(addon, "id"))) {
            count++;
            sum += review.getAsJsonObject().get("rate").getAsInt();
            written += str(review, "text").isEmpty() ? 0 : 1;
        }
        JsonObject rate = new JsonObject();
        rate.addProperty("count", count);
        rate.addProperty("sum", sum);
        rate.addProperty("avg", count == 0 ? 0.0 : Math.round(sum / count * 100) / 100.0);
        JsonObject review = new JsonObject();
        review.addProperty("count", written);
        JsonObject stat = addon.getAsJsonObject("stat");
        stat.add("rate", rate);
        stat.add("review", review);
    }

    private JsonObject expandAddon(JsonObject addon) {
        JsonObject out = addon.deepCopy();
        JsonArray creators = new JsonArray();
        for (JsonElement id : addon.getAsJsonArray("creators")) {
            creators.add(userMap(id.getAsString()));
        }
        out.add("creators", creators);
        return out;
    }

    private JsonObject expandReview(JsonObject review) {
        JsonObject out = review.deepCopy();
        out.add("user", userMap(str(review, "userid")));
        out.remove("userid");
        if (review.has("response")) {
            JsonObject response = out.getAsJsonObject("response");
            response.add("user", userMap(str(response, "userid")));
            response.remove("userid");
        }
        return out;
    }

    private JsonObject expandRequest(JsonObject request, String user) {
        JsonObject out = request.deepCopy();
        JsonArray likedBy = request.getAsJsonArray("liked_by");
        JsonObject likes = new JsonObject();
        likes.addProperty("count", likedBy.size());
        out.add("likes", likes);
        out.addProperty("liked_by_me", user != null && likedBy.contains(new JsonPrimitive(user)));
        out.add("user", userMap(str(request, "userid")));
        out.remove("userid");
        out.remove("liked_by");
        JsonArray suggestions = new JsonArray();
        for (JsonElement id : request.getAsJsonArray("addons")) {
            suggestions.add(expandAddon(addon(id.getAsString())));
        }
        out.remove("addons");
        if (suggestions.size() > 0) {
            out.add("addons", suggestions);
        }
        return out;
    }

    /** Sets the request's fields from a request form body {category, title, description, contact, url}. */
    private JsonObject editRequest(JsonObject request, JsonObject body) {
        if (body == null) {
            throw new ApiError(400, "Empty request.");
        }
        for (String key : new String[]{"category", "title", "description", "contact", "url"}) {
            if (body.has(key)) {
                request.addProperty(key, body.get(key).getAsString());
            }
        }
        if (!CATEGORIES.contains(str(request, "category"))) {
            throw new ApiError(400, "Choose a category.");
        }
        if (str(request, "title").isEmpty()) {
            throw new ApiError(400, "Write a title.");
        }
        return request;
    }

    private JsonObject userMap(String userid) {
        JsonObject user = users.has(userid) ? users.getAsJsonObject(userid) : new JsonObject();
        JsonObject out = new JsonObject();
        out.addProperty("userid", userid);
        out.addProperty("username", user.has("username") ? str(user, "username") : userid);
        JsonObject picture = new JsonObject();
        picture.addProperty("url", user.has("profile_picture") ? str(user.get("profile_picture"), "url") : "/img/user.png");
        out.add("profile_picture", picture);
        return out;
    }

    private long blockedUntil(String userid) {
        JsonObject user = userid != null && users.has(userid) ? users.getAsJsonObject(userid) : null;
        long until = user != null && user.has("blocked_until") ? user.get("blocked_until").getAsLong() : 0;
        return until > now() ? until : 0;
    }

    private JsonObject addon(String id) {
        for (JsonElement addon : addons) {
            if (str(addon, "id").equals(id)) {
                return addon.getAsJsonObject();
            }
        }
        throw new ApiError(404, "Add-on not found.");
    }

    private JsonArray reviews(String addonId) {
        if (!reviews.has(addonId)) {
            reviews.add(addonId, new JsonArray());
        }
        return reviews.getAsJsonArray(addonId);
    }

    private JsonObject review(String addonId, String reviewerId) {
        addon(addonId);
        for (JsonElement review : reviews(addonId)) {
            if (str(review, "userid").equals(reviewerId)) {
                return review.getAsJsonObject();
            }
        }
        throw new ApiError(404, "Review not found.");
    }

    private JsonObject request(String id) {
        for (JsonElement request : requests) {
            if (str(request, "id").equals(id)) {
                return request.getAsJsonObject();
            }
        }
        throw new ApiError(404, "Request not found.");
    }

    private JsonObject ownRequest(String id, String user) {
        JsonObject request = request(id);
        if (!str(request, "userid").equals(login(user))) {
            throw new ApiError(403, "Only the requester can change this request.");
        }
        return request;
    }

    private static String login(String user) {
        if (user == null) {
            throw new ApiError(401, "Please log in first.");
        }
        return user;
    }

    private static String text(JsonObject body, String key) {
        String value = body != null && body.has(key) ? body.get(key).getAsString().trim() : "";
        if (value.isEmpty()) {
            throw new ApiError(400, "Missing " + key + ".");
        }
        return value;
    }

    private static double stat(JsonObject addon, String group, String key) {
        return addon.getAsJsonObject("stat").getAsJsonObject(group).get(key).getAsDouble();
    }

    private static String str(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int number(Map<String, String> q, String key, int fallback) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key)) : fallback;
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad " + key + ".");
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", data);
        return answer;
    }

    /** One page of the list from start; the cursor is the next start while items remain. */
    private static JsonObject page(List<JsonObject> list, int start, int size) {
        JsonArray data = new JsonArray();
        int from = Math.max(0, Math.min(start, list.size()));
        int to = Math.min(list.size(), from + size);
        for (JsonObject item : list.subList(from, to)) {
            data.add(item);
        }
        JsonObject answer = ok(data);
        if (to < list.size()) {
            answer.addProperty("cursor", String.valueOf(to));
        }
        return answer;
    }

    /** Makes each relative "url" value absolute on this server's base URL. */
    private JsonElement absolute(JsonElement element, String key) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(absolute(entry.getValue(), entry.getKey()));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, absolute(array.get(i), null));
            }
        } else if ("url".equals(key) && element.isJsonPrimitive() && element.getAsString().startsWith("/")) {
            return new JsonPrimitive(baseUrl() + element.getAsString());
        }
        return element;
    }

    private static List<String> match(String method, String[] path, String pattern) {
        String[] want = pattern.split(" ");
        String[] parts = want[1].substring(1).split("/");
        if (!want[0].equals(method) || parts.length != path.length) {
            return null;
        }
        List<String> args = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) {
                args.add(path[i]);
            } else if (!parts[i].equals(path[i])) {
                return null;
            }
        }
        return args;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    /** The file a relative /files/NAME url names; any /img/ path maps to one of the placeholders. */
    private File file(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (url.startsWith("/img/")) {
            String[] images = new File(dir, "img").list();
            Arrays.sort(images);
            return new File(dir, "img/" + images[Math.floorMod(name.hashCode(), images.length)]);
        }
        return new File(dir, "files/" + name);
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/ref/")) {
            JsonObject addon;
            try {
                synchronized (this) {
                    addon = addon(path.substring(5));
                }
            } catch (ApiError e) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String html = "<html><body><h1>" + str(addon, "title") + "</h1><p>" + str(addon, "text") + "</p></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = file(path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
