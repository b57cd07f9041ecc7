// A stand-in for the app's backend server and the photo service it stands on (not the real thing):
// the state and the rules, in memory, seeded from stubs/data (or the folder in -Dlikegram.stubData).
package com.garmenix.likegram.stubserver;

import com.garmenix.likegram.app.network.response.ErrorCode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Backend {

    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final int QUEUE_SIZE = 10;
    private static final int PAGE_SIZE = 6;

    private static final class User {
        long id;
        String name, password, color;
        long coins;
        boolean isPrivate, blocked, referred, signedIn, rated;
        LocalDate dailyDone;
        final Deque<Long> likeTimes = new ArrayDeque<>();
        final Set<String> liked = new HashSet<>();
        final List<Photo> photos = new ArrayList<>(); // oldest (smallest id) first
    }

    private static final class Photo { String id, color; int type; long owner, likes; }

    private static final class Order {
        final long id, user, ordered;
        final Photo photo;
        long done;

        Order(long id, Photo photo, long ordered) {
            this.id = id;
            this.user = photo.owner;
            this.photo = photo;
            this.ordered = ordered;
        }
    }

    private final String baseUrl;
    private final JSONObject settings;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Photo> photos = new HashMap<>();
    private final List<Order> orders = new ArrayList<>(); // oldest first
    private final Map<String, Long> sessions = new HashMap<>();
    private final Set<String> payments = new HashSet<>();
    private final List<String> events = new ArrayList<>();
    private long nextOrderId = 1;

    Backend(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        Path dir = Paths.get(System.getProperty("likegram.stubData", "stubs/data"));
        try {
            settings = new JSONObject(read(dir.resolve("settings.json")));
            JSONArray seed = new JSONObject(read(dir.resolve("users.json"))).getJSONArray("users");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject u = seed.getJSONObject(i);
                User user = new User();
                user.id = u.getLong("id");
                user.name = u.getString("username");
                user.password = u.getString("password");
                user.coins = u.optLong("coins");
                user.color = u.optString("color", "#808080");
                user.isPrivate = u.optBoolean("private");
                user.blocked = u.optBoolean("blocked");
                user.referred = u.optBoolean("referred"); // earns ReferalBonus at the first sign-in
                JSONArray ps = u.optJSONArray("photos");
                for (int j = 0; ps != null && j < ps.length(); j++) {
                    JSONObject p = ps.getJSONObject(j);
                    Photo photo = new Photo();
                    photo.id = p.getString("id");
                    photo.color = p.optString("color", user.color);
                    photo.type = p.optInt("type", 1);
                    photo.owner = user.id;
                    user.photos.add(photo);
                    photos.put(photo.id, photo);
                }
                user.photos.sort(Comparator.comparingLong(p -> Long.parseLong(p.id)));
                users.put(user.id, user);
            }
            for (int i = 0; i < seed.length(); i++) {
                JSONArray os = seed.getJSONObject(i).optJSONArray("orders");
                for (int j = 0; os != null && j < os.length(); j++) {
                    JSONObject o = os.getJSONObject(j);
                    addOrder(photos.get(o.getString("media")), o.getLong("count")).done = o.optLong("done");
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad seed data in " + dir.toAbsolutePath(), e);
        }
    }

    private static String read(Path file) throws IOException { return Files.readString(file, StandardCharsets.UTF_8); }

    // ---- JSON helpers ----

    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    private static JSONObject status(ErrorCode code, Object... keysAndValues) {
        return put(json(keysAndValues), "s", code.getValue());
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Long number(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean sameAmount(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private JSONObject config() { return settings.optJSONObject("config"); }

    private JSONObject payload(Photo photo) {
        return json("i", photo.id, "t", photo.type, "c", photo.likes, "v", photo.likes * 3,
                "l", baseUrl + "img/p" + photo.id + ".png", "o", photo.owner);
    }

    private JSONObject request(Order order) {
        return json("i", order.id, "p", payload(order.photo), "n", order.ordered, "d", order.done);
    }

    private String picture(User user) { return baseUrl + "img/u" + user.id + ".png"; }

    // ---- state helpers ----

    /** The user of session k, if u (when given) names that same user; else null. */
    private User session(Map<String, String> p) {
        Long id = sessions.get(p.getOrDefault("k", ""));
        String u = p.get("u");
        if (id == null || (u != null && !u.isEmpty() && !u.equals(String.valueOf(id)))) return null;
        return users.get(id);
    }

    private Order addOrder(Photo photo, long count) {
        Order order = new Order(nextOrderId++, photo, count);
        orders.add(order);
        return order;
    }

    private Order openOrder(Photo photo) {
        for (Order o : orders) {
            if (o.photo == photo && o.done < o.ordered) return o;
        }
        return null;
    }

    private boolean rateLimited(User user) {
        long now = System.currentTimeMillis();
        while (!user.likeTimes.isEmpty() && user.likeTimes.peekFirst() <= now - HOUR_MS) user.likeTimes.removeFirst();
        return user.likeTimes.size() >= settings.optInt("likesPerHour");
    }

    // ---- routes ----

    synchronized String configJson() { return config().toString(); }

    synchronized JSONObject credentials() {
        return json("t", settings.optString("apiToken"), "k", settings.optString("apiSecret"));
    }

    synchronized JSONObject login(Map<String, String> p) {
        if (!settings.optString("apiToken").equals(p.get("t"))) {
            return status(ErrorCode.UNKNOWN_ERROR, "m", "Unknown API token");
        }
        Long version = number(p.get("v"));
        if (version != null && version < settings.optLong("minVersion")) {
            return status(ErrorCode.APP_NEED_UPGRADE, "m", "A new version of the app is required.",
                    "r", baseUrl + "download/app.apk");
        }
        String name = p.getOrDefault("u", "").trim();
        User user = users.values().stream().filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (user == null || !user.password.equals(p.get("pw"))) {
            return status(ErrorCode.INCORRECT_LOGIN, "m", "Incorrect username or password.");
        }
        if (user.blocked) return status(ErrorCode.FATAL, "m", "This account is blocked.");
        long bonus = 0;
        if (user.referred && !user.signedIn) {
            bonus = config().optLong("ReferalBonus");
            user.coins += bonus;
        }
        user.signedIn = true;
        String key = UUID.randomUUID().toString().replace("-", ""); // random (SecureRandom-based)
        sessions.put(key, user.id);
        String sessionPayload = json("k", key, "pic", picture(user)).toString();
        return status(ErrorCode.SUCCESS, "c", user.id, "u", user.name, "i", p.getOrDefault("i", ""),
                "p", sessionPayload, "b", bonus);
    }

    synchronized JSONObject accountInfo(Map<String, String> p) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION);
        return status(ErrorCode.SUCCESS, "u", json("i", user.id, "n", user.name, "b", user.coins, "pic", picture(user)));
    }

    synchronized JSONObject balance(Map<String, String> p) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION, "c", 0);
        return status(ErrorCode.SUCCESS, "c", user.coins);
    }

    synchronized JSONObject likeQueue(Map<String, String> p) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION, "p", new JSONArray());
        if (rateLimited(user)) return status(ErrorCode.RATE_LIMITED, "p", new JSONArray());
        JSONArray list = new JSONArray();
        Set<Photo> seen = new HashSet<>();
        for (Order o : orders) {
            if (list.length() == QUEUE_SIZE) break;
            if (o.done < o.ordered && o.photo.owner != user.id && !user.liked.contains(o.photo.id) && seen.add(o.photo)) {
                list.put(payload(o.photo));
            }
        }
        return status(ErrorCode.SUCCESS, "p", list);
    }

    synchronized JSONObject like(Map<String, String> p) {
        User user = session(p);
        String media = p.getOrDefault("m", "");
        Long c = number(media);
        long id = c == null ? 0 : c;
        if (user == null) return status(ErrorCode.INVALD_SESSION, "c", id);
        if (rateLimited(user)) return status(ErrorCode.RATE_LIMITED, "c", id);
        Photo photo = photos.get(media);
        Order order = photo == null ? null : openOrder(photo);
        if (order == null || photo.owner == user.id || user.liked.contains(media)) {
            return status(ErrorCode.ACCOUNT_ERROR, "c", id);
        }
        order.done++;
        photo.likes++;
        user.liked.add(media);
        user.coins++;
        user.likeTimes.addLast(System.currentTimeMillis());
        return status(ErrorCode.SUCCESS, "c", id);
    }

    synchronized JSONObject dailyLike(Map<String, String> p) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION);
        LocalDate today = LocalDate.now();
        if (today.equals(user.dailyDone)) return status(ErrorCode.ALREADY_DONE);
        user.dailyDone = today;
        if (user.isPrivate) {
            user.coins += settings.optLong("privateDailyCoins");
            return status(ErrorCode.PRIVATE_ACCOUNT);
        }
        int count = config().optInt("dailyLikePhotoCount");
        long likes = config().optLong("dailyLikePhotoLikeCount");
        for (int i = user.photos.size() - 1; i >= Math.max(0, user.photos.size() - count); i--) {
            addOrder(user.photos.get(i), likes);
        }
        return status(ErrorCode.SUCCESS);
    }

    synchronized JSONObject media(Map<String, String> p) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION, "p", new JSONArray());
        Long after = number(p.get("after"));
        Long from = number(p.get("from"));
        if ((p.containsKey("after") && after == null) || (p.containsKey("from") && from == null)) {
            return status(ErrorCode.INVALID_PARAMS, "p", new JSONArray());
        }
        List<Photo> own = user.photos; // oldest first
        List<Photo> page = new ArrayList<>();
        if (after != null) {
            for (int i = own.size() - 1; i >= 0 && Long.parseLong(own.get(i).id) > after; i--) page.add(own.get(i));
        } else if (from != null) {
            int end = 0; // one past the last photo with id <= from
            while (end < own.size() && Long.parseLong(own.get(end).id) <= from) end++;
            page.addAll(own.subList(Math.max(0, end - PAGE_SIZE), end));
        } else {
            for (int i = own.size() - 1; i >= Math.max(0, own.size() - PAGE_SIZE); i--) page.add(own.get(i));
        }
        JSONArray list = new JSONArray();
        page.forEach(photo -> list.put(payload(photo)));
        return status(ErrorCode.SUCCESS, "p", list);
    }

    synchronized JSONObject order(Map<String, String> p) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION, "c", 0);
        Photo photo = photos.get(p.getOrDefault("m", ""));
        Long count = number(p.get("n"));
        if (photo == null || photo.owner != user.id || count == null
                || count < config().optLong("minLikeCount") || count > config().optLong("maxlikenumber")) {
            return status(ErrorCode.INVALID_PARAMS, "c", 0);
        }
        if (user.coins < count) return status(ErrorCode.NOT_ENOUGH_COINS, "c", 0);
        user.coins -= count;
        return status(ErrorCode.SUCCESS, "c", addOrder(photo, count).id);
    }

    synchronized JSONObject orderList(Map<String, String> p) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION, "p", new JSONArray());
        JSONArray list = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).user == user.id) list.put(request(orders.get(i)));
        }
        return status(ErrorCode.SUCCESS, "p", list);
    }

    synchronized String ratingAvailable(Map<String, String> p) {
        User user = users.get(number(p.get("u")));
        return user != null && !user.rated ? "1" : "0";
    }

    synchronized String rate(Map<String, String> p) {
        User user = users.get(number(p.get("u")));
        if (user != null && !user.rated) {
            user.rated = true;
            user.coins += settings.optLong("ratingReward");
        }
        return "1";
    }

    synchronized String videoMask(Map<String, String> p) {
        Long mask = number(p.get("m"));
        return String.valueOf((mask == null ? 0 : mask) & settings.optLong("videoMask"));
    }

    synchronized JSONObject verifyPayment(Map<String, String> p, String body) {
        User user = session(p);
        if (user == null) return status(ErrorCode.INVALD_SESSION);
        JSONObject payment;
        try {
            payment = new JSONObject(body);
        } catch (JSONException e) {
            return status(ErrorCode.PAYMENT_REJECTED, "m", "The payment could not be read.");
        }
        String id = payment.optString("id");
        if (payments.contains(id)) return status(ErrorCode.ALREADY_DONE, "b", user.coins);
        if (id.isEmpty() || !"approved".equals(payment.optString("state"))) {
            return status(ErrorCode.PAYMENT_REJECTED, "m", "The payment was not approved.");
        }
        JSONObject product = null;
        JSONArray products = settings.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject candidate = products.optJSONObject(i);
            if (candidate != null && candidate.optLong("id") == payment.optLong("product", -1)) product = candidate;
        }
        if (product == null) return status(ErrorCode.PAYMENT_REJECTED, "m", "Unknown product.");
        if (!sameAmount(payment.optString("amount"), product.optString("price"))) {
            return status(ErrorCode.PAYMENT_REJECTED, "m", "The amount does not match the product's price.");
        }
        payments.add(id);
        user.coins += product.optLong("coins");
        return status(ErrorCode.SUCCESS, "b", user.coins);
    }

    synchronized JSONObject event(Map<String, String> p) {
        events.add(p.getOrDefault("e", "") + "|" + p.getOrDefault("u", "") + "|" + p.getOrDefault("x", ""));
        return status(ErrorCode.SUCCESS);
    }

    synchronized void crash(String body) { System.err.println("crash report received:\n" + body); }

    /** The colour of image p<media id> or u<user id>, or null when there is no such photo or user. */
    synchronized String color(String name) {
        if (name.startsWith("p") && photos.containsKey(name.substring(1))) return photos.get(name.substring(1)).color;
        User user = name.startsWith("u") ? users.get(number(name.substring(1))) : null;
        return user == null ? null : user.color;
    }

    // ---- hooks for tests ----

    synchronized List<String> getEvents() { return new ArrayList<>(events); }
    synchronized long getCoins(long userId) { return user(userId).coins; }
    synchronized void setCoins(long userId, long coins) { user(userId).coins = coins; }
    synchronized void dropSessions() { sessions.clear(); }

    synchronized void setSetting(String key, Object value) {
        put(config().has(key) ? config() : settings, key, value);
    }

    synchronized int countOrders(long userId) {
        return (int) orders.stream().filter(o -> o.user == userId).count();
    }

    private User user(long userId) {
        User user = users.get(userId);
        if (user == null) throw new IllegalArgumentException("no user " + userId);
        return user;
    }
}
