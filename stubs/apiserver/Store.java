// Stand-in for the app's REST server (its data and rules), used by tests and the start command:
// everything is kept in memory, seeded from seed.json. ApiServer routes HTTP requests here.
// Tests act as the provider app through the public "provider" methods below.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class Store {
    // Request status (status) and task status (task_status); SPProfileData.status shows one of them.
    public static final String PENDING = "pending", ACCEPTED = "accepted", REJECTED = "rejected", CANCELLED = "cancelled",
            NOT_STARTED = "not_started", START_ASKED = "started_not_accepted", START_REJECTED = "started_rejected",
            IN_PROGRESS = "in_progress", PAUSE = "pause", END_ASKED = "end_not_accepted", END_ACCEPTED = "end_accepted",
            PAID = "paid", UNPAID = "pending", READ = "read", UNREAD = "unread";
    static final int PAGE = 10, MSG_PAGE = 20;

    /** An answer with a status other than 200; http is the HTTP code (401 for auth, else 200). */
    static final class ApiError extends RuntimeException {
        final int http, status;
        ApiError(int http, int status, String msg) { super(msg); this.http = http; this.status = status; }
    }
    static ApiError fail(String msg) { return new ApiError(200, 400, msg); }
    static ApiError notFound(String msg) { return new ApiError(200, 404, msg); }

    static final class User {
        int id, socialSignup, promoId;
        String firstName = "", lastName = "", email = "", password = "", image = "", token = "", countryCode = "", phone = "",
                currencySymbol = "", currencyCode = "", state = "", country = "", countryNameCode = "", stripeCustId = "",
                verified = "0", deviceToken = "", deviceType = "", fbId = "", googleId = "", language = "en";
        Card card;
        final Set<Integer> usedPromos = new HashSet<>();
    }
    static final class Card { String last4, brand; int expMonth, expYear; }
    static final class Category { int id, parentId; String name, nameSp, type; }
    static final class Provider {
        int id, companyId; double lat, lng; boolean online;
        String firstName, lastName, email, countryCode, phone, aboutMe, language, companyName, image = "";
        final Map<Integer, Double> rates = new LinkedHashMap<>();
        final List<String> images = new ArrayList<>();
    }
    static final class Session {
        int id; long start, end, runFrom, secs; double other, tip, paid, discount; String otherDesc = "", payment = "", method = "",
                txn = "", promo = "", promoType = "", promoValue = "0";
    }
    static final class Request {
        int id, userId, spId, catId; String type, recurring; double rate; long created; String status = PENDING, task = "";
        boolean ended, reviewed; long endedAt; final List<Session> sessions = new ArrayList<>();
        Session last() { return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1); }
        boolean recurring() { return "recurring".equals(recurring); }
        boolean completed() {
            Session s = last();
            return recurring() ? ended : s != null && END_ACCEPTED.equals(task) && PAID.equals(s.payment);
        }
    }
    static final class Review { int id, spId, catId, userId, requestId, companyId; double rating; String first, last, image = "", text, created; }
    static final class Note { int id, userId, spId, catId, requestId, contactId; String kind, msg, msgSp, msgSv, read = UNREAD, created, recurring = ""; }
    static final class Promo { int id; String code, type, desc, start, end, forWho; float value; }
    static final class Thread { int id, userId; String subject, created; final List<Msg> msgs = new ArrayList<>(); }
    static final class Msg { int id; String text, by, created; }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Category> cats = new LinkedHashMap<>();
    final Map<Integer, Provider> providers = new LinkedHashMap<>();
    final Map<Integer, Request> requests = new LinkedHashMap<>();
    final List<Review> reviews = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, Promo> promos = new LinkedHashMap<>();
    final Map<Integer, Thread> threads = new LinkedHashMap<>();
    final Map<String, String> pages = new HashMap<>(), pageTitles = new HashMap<>();
    final Map<String, Double> currencies = new HashMap<>();
    final Map<String, String> otps = new HashMap<>();
    final Set<String> verifiedTargets = new HashSet<>();
    final Map<String, Card> cardTokens = new HashMap<>();
    final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    private long clockOffset;
    private int nextUser = 1, nextRequest = 1000, nextSession = 1, nextReview = 1, nextNote = 1, nextThread = 1, nextMsg = 1;

    Store(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject o = e.getAsJsonObject(); Category c = new Category();
            c.id = o.get("id").getAsInt(); c.parentId = o.get("parent_id").getAsInt(); c.name = o.get("name").getAsString();
            c.nameSp = o.get("name_sp").getAsString(); c.type = o.get("type").getAsString(); cats.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("providers")) {
            JsonObject o = e.getAsJsonObject(); Provider p = new Provider();
            p.id = o.get("id").getAsInt(); p.firstName = o.get("first_name").getAsString(); p.lastName = o.get("last_name").getAsString();
            p.email = o.get("email").getAsString(); p.countryCode = o.get("country_code").getAsString(); p.phone = o.get("phone").getAsString();
            p.aboutMe = o.get("about_me").getAsString(); p.language = o.get("spoken_language").getAsString();
            p.lat = o.get("lat").getAsDouble(); p.lng = o.get("lng").getAsDouble(); p.online = o.get("online").getAsBoolean();
            p.companyId = o.get("company_id").getAsInt(); p.companyName = o.get("company_name").getAsString();
            for (Map.Entry<String, JsonElement> r : o.getAsJsonObject("rates").entrySet()) p.rates.put(Integer.parseInt(r.getKey()), r.getValue().getAsDouble());
            for (JsonElement i : o.getAsJsonArray("images")) p.images.add(i.getAsString());
            providers.put(p.id, p);
        }
        for (JsonElement e : seed.getAsJsonArray("reviews")) {
            JsonObject o = e.getAsJsonObject(); Review r = new Review();
            r.id = nextReview++; r.spId = o.get("sp_user_id").getAsInt(); r.catId = o.get("category_id").getAsInt();
            r.first = o.get("first_name").getAsString(); r.last = o.get("last_name").getAsString();
            r.rating = o.get("rating").getAsDouble(); r.text = o.get("review").getAsString(); r.created = utc(now()); reviews.add(r);
        }
        for (JsonElement e : seed.getAsJsonArray("promocodes")) {
            JsonObject o = e.getAsJsonObject(); Promo p = new Promo();
            p.id = o.get("id").getAsInt(); p.code = o.get("promocode").getAsString(); p.type = o.get("promocode_type").getAsString();
            p.value = o.get("promocode_value").getAsFloat(); p.desc = o.get("description").getAsString();
            p.start = o.get("start_date").getAsString(); p.end = o.get("end_date").getAsString(); p.forWho = o.get("promocode_for").getAsString();
            promos.put(p.code.toUpperCase(Locale.ROOT), p);
        }
        for (JsonElement e : seed.getAsJsonArray("pages")) {
            JsonObject o = e.getAsJsonObject(); String key = pageKey(o.get("name").getAsString());
            pages.put(key, o.get("description").getAsString()); pageTitles.put(key, o.get("title").getAsString());
        }
        for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("currencies").entrySet()) currencies.put(c.getKey(), c.getValue().getAsDouble());
    }

    // ------------------------------------------------------------------ helpers
    long now() { return System.currentTimeMillis() + clockOffset; }
    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
    static String money(double d) { return String.format(Locale.US, "%.2f", d); }
    static double round2(double d) { return Math.round(d * 100.0) / 100.0; }
    static String pageKey(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").replace("and", ""); }
    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }
    static String str(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    static int num(Map<String, String> p, String k) {
        try { return (int) Double.parseDouble(str(p, k)); } catch (NumberFormatException e) { return 0; }
    }
    static double dbl(Map<String, String> p, String k) {
        try { return Double.parseDouble(str(p, k)); } catch (NumberFormatException e) { return 0; }
    }
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = map("status", 200, "message", msg);
        if (data != null) m.put("data", data);
        return m;
    }
    String newToken() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }

    User userByEmail(String email) {
        for (User u : users.values()) if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }
    User userByPhone(String fullPhone) {
        String d = digits(fullPhone);
        for (User u : users.values()) if (!d.isEmpty() && !u.phone.isEmpty() && digits(u.countryCode + u.phone).equals(d)) return u;
        return null;
    }
    User userByToken(String token) {
        for (User u : users.values()) if (token != null && !token.isEmpty() && token.equals(u.token)) return u;
        return null;
    }
    Provider provider(int id) { Provider p = providers.get(id); if (p == null) throw notFound("Provider not found"); return p; }
    Request request(User u, int id) {
        Request r = requests.get(id);
        if (r == null || (u != null && r.userId != u.id)) throw notFound("Request not found");
        return r;
    }
    Category cat(int id) { Category c = cats.get(id); return c != null ? c : cats.values().iterator().next(); }

    // ------------------------------------------------------------------ user JSON
    Map<String, Object> userJson(User u) {
        Promo p = promoById(u.promoId);
        return map("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "email", u.email, "profile_image", u.image,
                "access_token", u.token, "country_code", u.countryCode, "phone", u.phone, "currency_symbol", u.currencySymbol,
                "currency_code", u.currencyCode, "state", u.state, "country", u.country, "country_name_code", u.countryNameCode,
                "u_country_code", u.countryNameCode, "promocode_id", u.promoId, "promocode", p == null ? "" : p.code,
                "promocode_type", p == null ? "" : p.type, "promocode_value", p == null ? 0f : p.value, "stripe_cust_id", u.stripeCustId,
                "is_verified", u.verified, "social_signup", u.socialSignup, "unread_notification_cnt", unread(u),
                "device_type", u.deviceType, "device_token", u.deviceToken, "language", u.language,
                "usersetting", map("id", u.id, "user_id", u.id, "auto_start_task", "0", "fingerprint_facial_setting", "0", "auto_end_task", "0"),
                "useraddress", map("id", u.id, "user_id", u.id, "address", "", "postcode", "", "city", "", "state", u.state,
                        "country", u.country, "u_country_code", u.countryNameCode));
    }
    int unread(User u) { int n = 0; for (Note x : notes) if (x.userId == u.id && UNREAD.equals(x.read)) n++; return n; }

    // ------------------------------------------------------------------ OTP (read by tests with otpFor)
    static String emailKey(String e) { return "email:" + e.toLowerCase(Locale.ROOT); }
    static String phoneKey(String p) { return "phone:" + digits(p); }
    /** The last OTP code sent to this e-mail address or phone number (any format; digits are compared), or null. */
    public synchronized String otpFor(String emailOrPhone) {
        String k = emailOrPhone.contains("@") ? emailKey(emailOrPhone) : phoneKey(emailOrPhone);
        return otps.get(k);
    }
    String sendOtp(String... keys) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        for (String k : keys) if (k != null && k.length() > 6) otps.put(k, code);
        return code;
    }
    String[] userKeys(User u) {
        return new String[]{u.email.isEmpty() ? null : emailKey(u.email), u.phone.isEmpty() ? null : phoneKey(u.countryCode + u.phone)};
    }
    /** Finds the key the request names (email, mobile_number) or else the logged-in user's keys; checks the code. */
    String checkOtp(Map<String, String> p, User me) {
        String otp = str(p, "otp");
        List<String> keys = new ArrayList<>();
        if (!str(p, "email").isEmpty()) keys.add(emailKey(str(p, "email")));
        else if (!str(p, "mobile_number").isEmpty()) keys.add(phoneKey(str(p, "mobile_number")));
        else if (me != null) for (String k : userKeys(me)) if (k != null) keys.add(k);
        if (otp.isEmpty()) throw fail("Please enter the OTP");
        for (String k : keys) if (otp.equals(otps.get(k))) return k;
        throw fail("Invalid OTP");
    }

    // ------------------------------------------------------------------ accounts
    Object getOtp(Map<String, String> p, User me) {
        if (p.containsKey("id")) {
            User u = users.get(num(p, "id"));
            if (u == null) throw notFound("User not found");
            sendOtp(userKeys(u));
            return ok("OTP sent to " + u.email, null);
        }
        String email = str(p, "email"), phone = str(p, "mobile_number"), type = str(p, "otptype");
        boolean viaSms = "sms".equals(str(p, "otp_via")) || (email.isEmpty() && !phone.isEmpty());
        if (viaSms ? digits(phone).isEmpty() : email.isEmpty()) throw fail(viaSms ? "Please enter mobile number" : "Please enter email");
        User owner = viaSms ? userByPhone(phone) : userByEmail(email);
        if (!type.isEmpty()) {  // editprofile / changepassword: only for the logged-in user's own or a free address
            if (me == null) throw new ApiError(401, 401, "Unauthorized");
            if (owner != null && owner != me) throw fail(viaSms ? "Phone number is already taken" : "Email is already taken");
        } else if (p.containsKey("otp_via") && owner != null && owner != me && "1".equals(owner.verified)) {  // a new account's address
            throw fail(viaSms ? "Phone number is already taken" : "Email is already registered");
        }
        sendOtp(viaSms ? phoneKey(phone) : emailKey(email));
        return ok("OTP sent to " + (viaSms ? phone : email), null);
    }

    Object verifyOtp(Map<String, String> p, User me) {
        String key = checkOtp(p, me);
        verifiedTargets.add(key);
        User u = key.startsWith("email:") ? userByEmail(key.substring(6)) : userByPhone(key.substring(6));
        if (u != null) u.verified = "1";  // the owner of this address proved it
        return ok("OTP verified", u == null ? null : userJson(u));
    }

    Object signUp(Map<String, String> p) {
        String email = str(p, "email");
        if (str(p, "first_name").isEmpty() || email.isEmpty() || str(p, "password").isEmpty()) throw fail("Please fill all required fields");
        if (userByEmail(email) != null) throw fail("Email is already registered");
        if (!str(p, "phone").isEmpty() && userByPhone(str(p, "country_code") + str(p, "phone")) != null) throw fail("Phone number is already taken");
        User u = newUser(p);
        u.password = str(p, "password");
        boolean ok = verifiedTargets.contains(emailKey(email)) || verifiedTargets.contains(phoneKey(u.countryCode + u.phone));
        u.verified = ok ? "1" : "0";
        return ok("Registered successfully", userJson(u));
    }

    User newUser(Map<String, String> p) {
        User u = new User();
        u.id = nextUser++;
        users.put(u.id, u);
        fill(u, p);
        u.token = newToken();
        return u;
    }
    void fill(User u, Map<String, String> p) {
        if (p.containsKey("first_name")) u.firstName = str(p, "first_name");
        if (p.containsKey("last_name")) u.lastName = str(p, "last_name");
        if (p.containsKey("email")) u.email = str(p, "email");
        if (!str(p, "profile_image").isEmpty()) u.image = str(p, "profile_image");
        if (p.containsKey("country_code")) u.countryCode = str(p, "country_code");
        if (p.containsKey("phone")) u.phone = str(p, "phone");
        if (!str(p, "currency_symbol").isEmpty()) u.currencySymbol = str(p, "currency_symbol");
        if (!str(p, "currency_code").isEmpty()) u.currencyCode = str(p, "currency_code");
        if (!str(p, "state").isEmpty()) u.state = str(p, "state");
        if (!str(p, "country").isEmpty()) u.country = str(p, "country");
        if (!str(p, "u_country_code").isEmpty()) u.countryNameCode = str(p, "u_country_code");
        if (!str(p, "device_token").isEmpty()) u.deviceToken = str(p, "device_token");
        if (!str(p, "device_type").isEmpty()) u.deviceType = str(p, "device_type");
    }

    Object login(Map<String, String> p) {
        if (str(p, "email").isEmpty() || str(p, "password").isEmpty()) throw fail("Please enter email and password");
        if (str(p, "device_token").isEmpty()) throw fail("Device token is missing");
        User u = userByEmail(str(p, "email"));
        if (u == null || u.password.isEmpty() || !u.password.equals(p.get("password"))) throw fail("Invalid email or password");
        u.deviceToken = str(p, "device_token"); u.deviceType = str(p, "device_type");
        u.token = newToken();
        return ok("Login successful", userJson(u));
    }

    Object social(Map<String, String> p, String kind) {
        String id = str(p, kind.equals("facebook") ? "facebook_id" : "google_id"), email = str(p, "email");
        if (id.isEmpty()) throw fail("Social id is missing");
        User u = null;
        for (User x : users.values()) if (id.equals(kind.equals("facebook") ? x.fbId : x.googleId)) u = x;
        if (u == null) u = userByEmail(email);
        if (u == null) {
            if (email.isEmpty()) throw fail("Please enter email");
            String phone = str(p, "country_code") + str(p, "phone");
            if (!digits(str(p, "phone")).isEmpty() && userByPhone(phone) != null) throw fail("Phone number is already taken");
            u = newUser(p);
            u.verified = verifiedTargets.contains(emailKey(email)) || verifiedTargets.contains(phoneKey(phone)) ? "1" : "0";
        } else {
            if (!str(p, "device_token").isEmpty()) u.deviceToken = str(p, "device_token");
            u.token = newToken();
        }
        if (kind.equals("facebook")) u.fbId = id; else u.googleId = id;
        u.socialSignup = 1;
        return ok("Login successful", userJson(u));
    }

    Object isUserExist(Map<String, String> p) {
        String type = str(p, "signuptype"), id = str(p, "signupid"), phone = str(p, "phone");
        User u = null;
        for (User x : users.values())
            if (!id.isEmpty() && id.equals(type.equals("facebook") ? x.fbId : type.equals("google") ? x.googleId : null)) u = x;
        if (u == null && !digits(phone).isEmpty()) u = userByPhone(str(p, "country_code") + phone);
        if (u == null) u = userByEmail(str(p, "email"));
        if (u != null && u.token.isEmpty()) u.token = newToken();
        User x = u;
        if (x == null) { x = new User(); x.email = str(p, "email"); }
        Map<String, Object> d = map("id", x.id, "first_name", x.firstName, "last_name", x.lastName, "email", x.email, "profile_image", x.image,
                "access_token", x.token, "device_type", x.deviceType, "device_token", x.deviceToken, "phone", x.phone,
                "country_code", x.countryCode, "is_verified", x.verified,
                "usersetting", map("id", x.id, "user_id", x.id, "auto_start_task", "0", "auto_end_task", "0"), "isuserexist", u != null);
        return ok(u != null ? "User exists" : "User does not exist", d);
    }

    Object forgotPassword(Map<String, String> p) {
        String email = str(p, "email"), phone = str(p, "mobile_number");
        User u = !email.isEmpty() ? userByEmail(email) : userByPhone(phone);
        if (email.isEmpty() && digits(phone).isEmpty()) throw fail("Please enter email or mobile number");
        if (u == null) throw notFound(!email.isEmpty() ? "No account with this email" : "No account with this mobile number");
        sendOtp(!email.isEmpty() ? emailKey(email) : phoneKey(phone));
        return ok("OTP sent to " + (!email.isEmpty() ? email : phone), null);
    }

    Object changeForgotPassword(Map<String, String> p) {
        if (str(p, "password").length() < 6) throw fail("Password is too short");
        String key = checkOtp(p, null);
        User u = key.startsWith("email:") ? userByEmail(key.substring(6)) : userByPhone(key.substring(6));
        if (u == null) throw notFound("User not found");
        u.password = str(p, "password"); u.token = "";
        otps.remove(key);
        return ok("Password changed successfully", null);
    }

    Object changePassword(Map<String, String> p, User me) {
        if (str(p, "new_password").length() < 6) throw fail("Password is too short");
        String key = checkOtp(map2("otp", str(p, "otp")), me);
        me.password = str(p, "new_password");
        otps.remove(key);
        return ok("Password changed successfully", null);
    }
    static Map<String, String> map2(String k, String v) { Map<String, String> m = new HashMap<>(); m.put(k, v); return m; }

    Object editProfile(Map<String, String> p, User me) {
        if (str(p, "first_name").isEmpty() || str(p, "email").isEmpty()) throw fail("Please fill all required fields");
        User other = userByEmail(str(p, "email"));
        if (other != null && other != me) throw fail("Email is already taken");
        other = userByPhone(str(p, "country_code") + str(p, "phone"));
        if (!str(p, "phone").isEmpty() && other != null && other != me) throw fail("Phone number is already taken");
        fill(me, p);
        return ok("Profile updated successfully", userJson(me));
    }

    // ------------------------------------------------------------------ categories, map, providers
    Object categories(User me) {
        List<Object> list = new ArrayList<>();
        for (Category c : cats.values()) if (c.parentId == 0) {
            int n = 0; for (Category s : cats.values()) if (s.parentId == c.id) n++;
            list.add(map("id", c.id, "category_name", c.name, "category_name_sp", c.nameSp, "category_image", "", "category_type", c.type,
                    "parent_id", 0, "subcategorycount", n));
        }
        Map<String, Object> m = ok("Categories", list);
        m.put("unread_notification_cnt", unread(me));
        return m;
    }
    Object subcategories(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Category s : cats.values()) if (s.parentId != 0 && s.parentId == num(p, "category_id"))
            list.add(map("id", s.id, "category_name", s.name, "category_name_sp", s.nameSp, "category_image", "", "category_type", s.type, "parent_id", s.parentId));
        return ok(list.isEmpty() ? "No subcategories" : "Subcategories", list);
    }

    /** 0 offline, 1 available, 2 busy with a started task. */
    int availability(Provider p) {
        if (!p.online) return 0;
        for (Request r : requests.values())
            if (r.spId == p.id && (r.task.equals(START_ASKED) || r.task.equals(IN_PROGRESS) || r.task.equals(PAUSE) || r.task.equals(END_ASKED))) return 2;
        return 1;
    }
    Double rateFor(Provider p, int catId) {
        if (p.rates.containsKey(catId)) return p.rates.get(catId);
        for (Map.Entry<Integer, Double> e : p.rates.entrySet()) { Category c = cats.get(e.getKey()); if (c != null && c.parentId == catId) return e.getValue(); }
        return null;
    }
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
    double[] rating(int spId) {
        double sum = 0; int n = 0;
        for (Review r : reviews) if (r.spId == spId) { sum += r.rating; n++; }
        return new double[]{n == 0 ? 0 : sum / n, n};
    }
    Object mapData(Map<String, String> p, boolean list) {
        double lat = dbl(p, "latitude"), lng = dbl(p, "longitude"), radius = p.containsKey("radius") ? dbl(p, "radius") : -1;
        boolean onlyAvailable = "available".equals(str(p, "sp_user_type"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Provider sp : providers.values()) {
            Double rate = rateFor(sp, num(p, "cat_id"));
            double d = miles(lat, lng, sp.lat, sp.lng);
            int av = availability(sp);
            if (rate == null || (radius >= 0 && d > radius) || (onlyAvailable && av != 1)) continue;
            out.add(map("id", sp.id, "first_name", sp.firstName, "last_name", sp.lastName, "profile_image", sp.image,
                    "average_rating", String.format(Locale.US, "%.1f", rating(sp.id)[0]), "latitude", String.valueOf(sp.lat),
                    "longitude", String.valueOf(sp.lng), "is_available", String.valueOf(av), "rate", rate, "distance", round2(d),
                    "userLatitude", lat, "userLongitude", lng));
        }
        Collections.sort(out, (a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        return ok(out.isEmpty() ? "No providers found" : "Providers", out);
    }

    /** SPProfileData for provider sp, seen by user me, for request r (null: none yet) in category catId. */
    Map<String, Object> spProfile(Provider sp, Request r, int catId) {
        Category c = cat(r != null ? r.catId : catId);
        List<Object> spcats = new ArrayList<>(), imgs = new ArrayList<>();
        for (Integer id : sp.rates.keySet()) { Category x = cat(id); spcats.add(map("category_id", x.id, "category_name", x.name, "category_name_sp", x.nameSp)); }
        for (int i = 0; i < sp.images.size(); i++) imgs.add(map("image_id", i + 1, "image_url", sp.images.get(i)));
        Session s = r == null ? null : r.last();
        String status = r == null || r.status.equals(CANCELLED) ? "" : r.status.equals(ACCEPTED) ? r.task : r.status;
        if (r != null && r.ended) status = END_ACCEPTED;
        Double rate = r != null ? Double.valueOf(r.rate) : rateFor(sp, catId);
        double[] rt = rating(sp.id);
        return map("first_name", sp.firstName, "last_name", sp.lastName, "email", sp.email, "profile_image", sp.image,
                "average_rating", String.format(Locale.US, "%.1f", rt[0]), "total_reviews", (int) rt[1], "is_available", String.valueOf(availability(sp)),
                "about_me", sp.aboutMe, "category_name", c.name, "category_name_sp", c.nameSp, "country_code", sp.countryCode, "phone", sp.phone,
                "spcategories", spcats, "spimages", imgs,
                "userrequests", map("type", r == null ? "" : r.type, "status", r == null ? "" : r.status),
                "datetime", r == null ? "" : String.valueOf(r.created), "starttime", s == null || s.start == 0 ? "" : String.valueOf(s.start),
                "duration", s == null ? "" : String.valueOf(worked(s)), "endtime", s == null || s.end == 0 ? "" : String.valueOf(s.end),
                "payment_status", s == null ? "" : s.payment, "paid_amount", money(s == null ? 0 : s.paid), "sp_user_id", sp.id,
                "rate", rate == null ? 0.0 : rate, "status", status, "review_submitted", r != null && r.reviewed ? "yes" : "no",
                "request_type", r == null ? "" : r.type, "request_id", r == null ? 0 : r.id, "recurring_type", r == null ? "" : r.recurring,
                "history_id", s == null ? 0 : s.id, "company_name", sp.companyName, "company_id", sp.companyId,
                "description", s == null ? "" : s.otherDesc, "spoken_language", sp.language);
    }
    long worked(Session s) { return s.secs + (s.runFrom > 0 ? (now() - s.runFrom) / 1000 : 0); }

    Object spProfile(Map<String, String> p, User me) {
        Provider sp = provider(num(p, "sp_user_id"));
        int catId = num(p, "cat_id");
        Request latest = null;
        for (Request r : requests.values())
            if (r.userId == me.id && r.spId == sp.id && (catId == 0 || r.catId == catId) && !r.status.equals(CANCELLED)) latest = r;
        return ok("Provider profile", spProfile(sp, latest, catId));
    }

    // ------------------------------------------------------------------ service requests
    Object makeRequest(Map<String, String> p, User me) {
        Provider sp = provider(num(p, "sp_user_id"));
        int catId = num(p, "category_id");
        Double rate = rateFor(sp, catId);
        if (rate == null) throw fail("This provider does not offer this service");
        String type = str(p, "type").equals("touch") ? "touch" : "request";
        if (type.equals("request") && availability(sp) == 0) throw fail("The provider is not available now");
        for (Request r : requests.values())
            if (r.userId == me.id && r.spId == sp.id && (r.status.equals(PENDING) || (r.status.equals(ACCEPTED) && !r.completed())))
                throw fail("You already have an open request with this provider");
        Request r = new Request();
        r.id = nextRequest++; r.userId = me.id; r.spId = sp.id; r.catId = catId; r.type = type; r.rate = rate;
        r.recurring = str(p, "recurring_type").equals("recurring") ? "recurring" : "non_recurring"; r.created = now() / 1000;
        requests.put(r.id, r);
        return ok("Request sent successfully", map("request_id", r.id));
    }

    Object cancelRequest(Map<String, String> p, User me) {
        Request r = request(me, num(p, "request_id"));
        if (!r.status.equals(PENDING) && !(r.status.equals(ACCEPTED) && r.task.equals(NOT_STARTED) && r.sessions.isEmpty()))
            throw fail("This request can no longer be cancelled");
        r.status = CANCELLED;
        return ok("Request cancelled", null);
    }

    Object requestList(Map<String, String> p, User me) {
        boolean completed = str(p, "status").equals("completed"), recurring = str(p, "recurring_type").equals("recurring");
        int lastId = num(p, "last_id");
        List<Request> all = new ArrayList<>(requests.values());
        Collections.reverse(all);
        List<Object> list = new ArrayList<>();
        int last = lastId;
        for (Request r : all) {
            if (r.userId != me.id || (lastId > 0 && r.id >= lastId) || list.size() >= PAGE) continue;
            boolean open = r.status.equals(PENDING) || r.status.equals(ACCEPTED);
            if (completed ? !(r.status.equals(ACCEPTED) && r.completed()) : !(open && !r.completed() && r.recurring() == recurring)) continue;
            Provider sp = providers.get(r.spId); Category c = cat(r.catId);
            double paid = 0; for (Session s : r.sessions) paid += s.paid;
            Session s = r.last();
            list.add(map("request_id", r.id, "sp_user_id", sp.id, "category_id", c.id, "category_name", c.name, "category_name_sp", c.nameSp,
                    "first_name", sp.firstName, "last_name", sp.lastName, "profile_image", sp.image, "rate", r.rate,
                    "amount", money(completed ? paid : r.rate), "datetime", String.valueOf(r.created), "status", r.status, "task_status", r.task,
                    "recurring_type", r.recurring, "request_type", r.type, "payment_status", s == null ? "" : s.payment));
            last = r.id;
        }
        return ok(list.isEmpty() ? "No requests found" : "Requests", map("list", list, "last_id", last));
    }

    Object updateTask(Map<String, String> p, User me) {
        Request r = request(me, num(p, "request_id"));
        Session s = r.last();
        String to = str(p, "status");
        if (r.task.equals(START_ASKED) && to.equals(IN_PROGRESS)) {
            long st = (long) dbl(p, "starttime");
            s.start = st > 0 ? st : now(); s.runFrom = now(); r.task = IN_PROGRESS;
        } else if (r.task.equals(START_ASKED) && to.equals(START_REJECTED)) {
            r.sessions.remove(s); r.task = START_REJECTED;
        } else if (r.task.equals(END_ASKED) && to.equals(END_ACCEPTED)) {
            long et = (long) dbl(p, "endtime");
            s.end = et > 0 ? et : now(); r.task = END_ACCEPTED; s.payment = UNPAID;
        } else if (r.task.equals(END_ASKED) && to.equals(IN_PROGRESS)) {
            s.runFrom = now(); r.task = IN_PROGRESS;
        } else throw fail("This status change is not allowed now");
        return ok("Status updated", null);
    }

    Object requestDetail(Map<String, String> p, User me) {
        Request r = request(me, num(p, "request_id"));
        return ok("Request detail", spProfile(providers.get(r.spId), r, r.catId));
    }

    Session session(Request r, int historyId) {
        if (historyId == 0) { if (r.last() == null) throw fail("No work done yet"); return r.last(); }
        for (Session s : r.sessions) if (s.id == historyId) return s;
        throw notFound("History not found");
    }
    double labour(Request r, Session s) { return round2(r.rate * worked(s) / 3600.0); }
    /** Discount of the user's promo code on an amount, or 0. */
    double discount(Promo pr, double amount) {
        if (pr == null) return 0;
        return round2(pr.type.equals("percentage") ? amount * pr.value / 100.0 : Math.min(pr.value, amount));
    }
    Object paymentSummary(Map<String, String> p, User me, boolean recurring) {
        Request r = request(me, num(p, "request_id"));
        Session s = session(r, recurring ? num(p, "history_id") : 0);
        double lab = PAID.equals(s.payment) ? s.paid - s.tip - s.other + s.discount : labour(r, s);
        Promo pr = PAID.equals(s.payment) ? promos.get(s.promo.toUpperCase(Locale.ROOT)) : promoById(me.promoId);
        double total = round2(Math.max(0, lab + s.other - discount(pr, lab)));
        return ok("Payment summary", map("labour_amount", lab, "other_amount", s.other, "total_amount", total, "paid_amount", s.paid,
                "promocode", pr == null ? "" : pr.code, "promocode_value", pr == null ? "0" : String.valueOf(pr.value),
                "promocode_type", pr == null ? "" : pr.type, "description", s.otherDesc, "payment_status", s.payment.isEmpty() ? UNPAID : s.payment));
    }

    Object pay(Map<String, String> p, User me, boolean recurring, String method) {
        Request r = request(me, num(p, "request_id"));
        Session s = session(r, recurring ? num(p, "history_id") : 0);
        if (s.end == 0) throw fail("The work has not ended yet");
        if (PAID.equals(s.payment)) throw fail("Already paid");
        if (method.equals("card") && me.card == null) throw fail("Please add a card first");
        Promo pr = promoById(me.promoId);
        if (pr != null && num(p, "promocode_id") != pr.id) pr = null;
        double lab = labour(r, s);
        boolean due = round2(lab + s.other - discount(pr, lab)) > 0;  // nothing due: no PayPal payment is made
        if (method.equals("paypal") && due && str(p, "transaction_id").isEmpty()) throw fail("Missing PayPal transaction id");
        s.discount = discount(pr, lab); s.tip = Math.max(0, dbl(p, "tip"));
        s.paid = round2(Math.max(0, lab + s.other - s.discount) + s.tip);
        s.payment = PAID; s.method = method; s.txn = str(p, "transaction_id");
        if (pr != null) { s.promo = pr.code; s.promoType = pr.type; s.promoValue = String.valueOf(pr.value); me.usedPromos.add(pr.id); me.promoId = 0; }
        if (r.recurring()) r.task = NOT_STARTED;
        return ok("Payment successful", null);
    }

    Object endRecurring(Map<String, String> p, User me) {
        Request r = request(me, num(p, "request_id"));
        if (!r.recurring() || r.ended) throw fail("This is not a running recurring service");
        if (!r.task.equals(NOT_STARTED) && !r.task.equals(START_REJECTED) && !r.task.equals("")) throw fail("Please finish the current visit first");
        r.ended = true; r.endedAt = now(); r.task = END_ACCEPTED;
        if (r.status.equals(PENDING)) r.status = CANCELLED;
        return ok("Recurring service ended", null);
    }

    Map<String, Object> completedJson(Request r, Session s) {
        Provider sp = providers.get(r.spId); Category c = cat(r.catId); double[] rt = rating(sp.id);
        Promo pr = s == null ? null : promos.get(s.promo.toUpperCase(Locale.ROOT));
        double paid = 0, tip = 0, other = 0, disc = 0; long secs = 0;
        List<Session> ss = s != null ? Collections.singletonList(s) : r.sessions;
        for (Session x : ss) { paid += x.paid; tip += x.tip; other += x.other; disc += x.discount; secs += worked(x); }
        Session first = ss.isEmpty() ? null : ss.get(0);
        long start = first == null ? 0 : first.start, end = s == null && r.recurring() ? r.endedAt : ss.isEmpty() ? 0 : ss.get(ss.size() - 1).end;
        return map("id", r.id, "user_id", r.userId, "sp_user_id", sp.id, "category_id", c.id, "datetime", String.valueOf(r.created),
                "starttime", String.valueOf(start), "endtime", end == 0 ? "" : String.valueOf(end), "duration", String.valueOf(secs),
                "labour_amount", money(paid - tip - other + disc), "promocode", pr == null ? "" : pr.code, "promocode_type", pr == null ? "" : pr.type,
                "payment_status", ss.isEmpty() ? "" : ss.get(ss.size() - 1).payment, "promocode_value", pr == null ? "0" : String.valueOf(pr.value),
                "other_amount", money(other), "tip", (float) tip, "app_fee", money(0), "paid_amount", money(paid), "promocode_amount_for_user", disc,
                "first_name", sp.firstName, "last_name", sp.lastName, "review_submitted", r.reviewed ? "yes" : "no", "profile_image", sp.image,
                "country_code", sp.countryCode, "phone", sp.phone, "email", sp.email, "refund_percentage", "0", "refund_status", "",
                "refund_amount", 0f, "average_rating", String.format(Locale.US, "%.1f", rt[0]), "total_reviews", (int) rt[1],
                "category_name", c.name, "category_name_sp", c.nameSp, "rate", (float) r.rate, "is_available", String.valueOf(availability(sp)),
                "recurring_type", r.recurring, "request_type", r.type, "status", r.ended ? END_ACCEPTED : r.task, "company_id", sp.companyId,
                "company_name", sp.companyName, "description", first == null ? "" : first.otherDesc);
    }
    Object completedDetail(Map<String, String> p, User me, boolean history) {
        Request r = request(me, num(p, "request_id"));
        return ok("Service detail", completedJson(r, history ? session(r, num(p, "history_id")) : r.recurring() ? null : r.last()));
    }
    Object recurringHistory(Map<String, String> p, User me) {
        Request r = request(me, num(p, "request_id"));
        Map<String, List<Object>> byDay = new LinkedHashMap<>();
        SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        for (Session s : r.sessions) {
            if (s.end == 0) continue;
            String day = f.format(new Date(s.start));
            if (!byDay.containsKey(day)) byDay.put(day, new ArrayList<Object>());
            byDay.get(day).add(map("history_id", s.id, "starttime", String.valueOf(s.start), "endtime", String.valueOf(s.end)));
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byDay.entrySet()) list.add(map("workingDate", e.getKey(), "timeSlot", e.getValue()));
        return ok(list.isEmpty() ? "No history yet" : "Work history", map("list", list));
    }

    // ------------------------------------------------------------------ cards, reviews, promo codes
    /** Lets a card stand-in (or a test) tell the server which card a token stands for. */
    public synchronized void registerCardToken(String token, String last4, int expMonth, int expYear, String brand) {
        Card c = new Card(); c.last4 = last4; c.expMonth = expMonth; c.expYear = expYear; c.brand = brand; cardTokens.put(token, c);
    }
    Object addCard(Map<String, String> p, User me) {
        String token = str(p, "cc_token");
        Card c = cardTokens.remove(token);
        if (c == null && token.matches("tok_\\d{4}_\\d{1,2}_\\d{2,4}")) {  // tok_<last4>_<month>_<year>
            String[] t = token.split("_"); c = new Card(); c.last4 = t[1]; c.expMonth = Integer.parseInt(t[2]);
            c.expYear = Integer.parseInt(t[3]) < 100 ? 2000 + Integer.parseInt(t[3]) : Integer.parseInt(t[3]); c.brand = "Visa";
        }
        if (c == null) throw fail("Invalid card token");
        me.card = c;
        if (me.stripeCustId.isEmpty()) me.stripeCustId = "cus_" + me.id + Long.toHexString(random.nextLong()).substring(0, 8);
        return ok("Card saved", map("stripe_cust_id", me.stripeCustId));
    }
    Object getCard(User me) {
        if (me.card == null) throw notFound("No card added yet");
        return ok("Card detail", map("last4", me.card.last4, "exp_month", me.card.expMonth, "exp_year", me.card.expYear, "brand", me.card.brand,
                "customer", me.stripeCustId));
    }

    Object addReview(Map<String, String> p, User me) {
        Request r = request(me, num(p, "request_id"));
        double rating = dbl(p, "rating");
        if (rating < 1 || rating > 5) throw fail("Please provide ratings");
        if (r.reviewed) throw fail("Review already submitted");
        boolean anyPaid = false; for (Session s : r.sessions) anyPaid |= PAID.equals(s.payment);
        if (!anyPaid) throw fail("You can review after payment");
        Review v = new Review(); v.id = nextReview++; v.spId = r.spId; v.catId = r.catId; v.userId = me.id; v.requestId = r.id;
        v.companyId = num(p, "company_id"); v.rating = rating; v.text = str(p, "review"); v.first = me.firstName; v.last = me.lastName;
        v.image = me.image; v.created = utc(now());
        reviews.add(v); r.reviewed = true;
        return ok("Thanks for your review", null);
    }
    Object reviewList(Map<String, String> p) {
        int sp = num(p, "sp_user_id"), catId = num(p, "cat_id"), lastId = num(p, "last_id"), last = lastId;
        List<Object> list = new ArrayList<>();
        for (int i = reviews.size() - 1; i >= 0 && list.size() < PAGE; i--) {
            Review v = reviews.get(i);
            if (v.spId != sp || (catId > 0 && v.catId != catId) || (lastId > 0 && v.id >= lastId)) continue;
            list.add(map("id", v.id, "user_id", v.userId, "first_name", v.first, "last_name", v.last, "profile_image", v.image,
                    "rating", String.valueOf(v.rating), "review", v.text, "created_at", v.created));
            last = v.id;
        }
        return ok(list.isEmpty() ? "No reviews" : "Reviews", map("list", list, "last_id", last));
    }

    Promo promoById(int id) { for (Promo p : promos.values()) if (p.id == id && id != 0) return p; return null; }
    Promo validPromo(Map<String, String> p, User me) {
        if (str(p, "promocode").isEmpty()) throw fail("Please enter a promo code");
        Promo pr = promos.get(str(p, "promocode").toUpperCase(Locale.ROOT));
        if (pr == null || (!str(p, "promocode_for").isEmpty() && !pr.forWho.equals(str(p, "promocode_for")))) throw notFound("Invalid promo code");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now()));
        if (today.compareTo(pr.start) < 0 || today.compareTo(pr.end) > 0) throw fail("This promo code has expired");
        if (me.usedPromos.contains(pr.id)) throw fail("You have already used this promo code");
        return pr;
    }
    Map<String, Object> promoJson(Promo pr) {
        return map("id", pr.id, "promocode", pr.code, "promocode_type", pr.type, "promocode_value", pr.value, "description", pr.desc,
                "start_date", pr.start, "end_date", pr.end, "promocode_for", pr.forWho);
    }

    // ------------------------------------------------------------------ notifications
    Note notify(Request r, String kind, String en, String sp, String sv) {
        Note n = new Note(); n.id = nextNote++; n.userId = r == null ? 0 : r.userId; n.spId = r == null ? 0 : r.spId;
        n.catId = r == null ? 0 : r.catId; n.requestId = r == null ? 0 : r.id; n.recurring = r == null ? "" : r.recurring;
        n.kind = kind; n.msg = en; n.msgSp = sp; n.msgSv = sv; n.created = utc(now());
        notes.add(n);
        return n;
    }
    Object notificationList(Map<String, String> p, User me) {
        int lastId = num(p, "last_id"), last = lastId;
        List<Object> list = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0 && list.size() < PAGE; i--) {
            Note n = notes.get(i);
            if (n.userId != me.id || (lastId > 0 && n.id >= lastId)) continue;
            Provider sp = providers.get(n.spId);
            String first = sp == null ? "Welletix" : sp.firstName, lastN = sp == null ? "" : sp.lastName, img = sp == null ? "" : sp.image;
            list.add(map("id", n.id, "user_id", n.userId, "sp_user_id", n.spId, "first_name", first, "last_name", lastN, "profile_image", img,
                    "msg", n.msg, "msg_sp", n.msgSp, "msg_sv", n.msgSv, "read", n.read,
                    "extra_params", map("first_name", first, "last_name", lastN, "profile_image", img, "datetime", n.created,
                            "contact_id", String.valueOf(n.contactId), "notification_for", n.kind, "category_id", String.valueOf(n.catId),
                            "request_id", String.valueOf(n.requestId), "recurring_type", n.recurring),
                    "created_at", n.created));
            last = n.id;
        }
        return ok(list.isEmpty() ? "No notifications" : "Notifications", map("list", list, "last_id", last));
    }
    Object readNotification(Map<String, String> p, User me) {
        for (Note n : notes) if (n.userId == me.id && String.valueOf(n.id).equals(str(p, "notification_id"))) { n.read = READ; return ok("Notification read", null); }
        throw notFound("Notification not found");
    }

    // ------------------------------------------------------------------ support threads
    Object newThread(Map<String, String> p, User me) {
        if (str(p, "subject").isEmpty() || str(p, "message").isEmpty()) throw fail("Please enter subject and message");
        Thread t = new Thread(); t.id = nextThread++; t.userId = me.id; t.subject = p.get("subject"); t.created = utc(now());
        threads.put(t.id, t);
        addMsg(t, p.get("message"), "user");
        return ok("Your query has been sent", null);
    }
    void addMsg(Thread t, String text, String by) { Msg m = new Msg(); m.id = nextMsg++; m.text = text; m.by = by; m.created = utc(now()); t.msgs.add(m); }
    Thread thread(User me, int id) { Thread t = threads.get(id); if (t == null || t.userId != me.id) throw notFound("Thread not found"); return t; }
    Object threadList(User me) {
        List<Object> list = new ArrayList<>();
        List<Thread> all = new ArrayList<>(threads.values()); Collections.reverse(all);
        for (Thread t : all) if (t.userId == me.id)
            list.add(map("id", t.id, "user_id", t.userId, "subject", t.subject, "message", t.msgs.get(0).text, "created_at", t.created,
                    "updated_at", t.msgs.get(t.msgs.size() - 1).created));
        return ok(list.isEmpty() ? "No thread created" : "Threads", list);
    }
    Object threadMessages(Map<String, String> p, User me) {
        Thread t = thread(me, num(p, "id"));
        int lastId = num(p, "last_id"), last = lastId;
        List<Object> page = new ArrayList<>();
        for (int i = t.msgs.size() - 1; i >= 0 && page.size() < MSG_PAGE; i--) {
            Msg m = t.msgs.get(i);
            if (lastId > 0 && m.id >= lastId) continue;
            page.add(0, map("id", m.id, "thread_id", t.id, "message", m.text, "reply_by", m.by, "created_at", m.created));
            last = m.id;
        }
        return ok("Messages", map("list", page, "last_id", last));
    }
    Object reply(Map<String, String> p, User me) {
        Thread t = thread(me, num(p, "id"));
        if (str(p, "message").isEmpty()) throw fail("Please enter message");
        addMsg(t, p.get("message"), "user");
        return ok("Reply sent", null);
    }

    // ------------------------------------------------------------------ static data
    Object page(Map<String, String> p) {
        String key = pageKey(str(p, "name"));
        if (!pages.containsKey(key)) throw notFound("Page not found");
        return ok("Page", map("description", pages.get(key), "title", pageTitles.get(key)));
    }
    Object countries() {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("countries")) {
            JsonObject o = e.getAsJsonObject();
            list.add(map("id", o.get("id").getAsInt(), "name", o.get("name").getAsString(), "code", o.get("code").getAsString(),
                    "callingCode", o.get("callingCode").getAsString()));
        }
        return ok("Countries", list);
    }
    Object states(Map<String, String> p) {
        for (JsonElement e : seed.getAsJsonArray("countries")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsInt() != num(p, "country_id")) continue;
            List<Object> list = new ArrayList<>(); JsonArray st = o.getAsJsonArray("states");
            for (int i = 0; i < st.size(); i++) list.add(map("label", st.get(i).getAsString(), "id", o.get("id").getAsInt() * 100 + i + 1));
            return ok("States", list);
        }
        throw notFound("Country not found");
    }
    Object currency(Map<String, String> p) {
        Double b = currencies.get(str(p, "base_currency").toUpperCase(Locale.ROOT)), t = currencies.get(str(p, "target_currency").toUpperCase(Locale.ROOT));
        if (b == null || t == null) throw fail("Currency not supported");
        return ok("Currency rate", map("base_currency", str(p, "base_currency"), "target_currency", str(p, "target_currency"),
                "rate", String.format(Locale.US, "%.4f", t / b)));
    }
    Object version() {
        JsonObject v = seed.getAsJsonObject("version");
        List<Object> list = new ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("versions")) {
            JsonObject o = e.getAsJsonObject();
            list.add(map("app_type", o.get("app_type").getAsString(), "min_version", o.get("min_version").getAsString(),
                    "curr_version", o.get("curr_version").getAsString()));
        }
        return ok("Versions", map("version", list, "url", v.get("url").getAsString()));
    }

    // ================================================================== provider side (for tests)
    private Request open(int requestId) { Request r = requests.get(requestId); if (r == null) throw new IllegalArgumentException("no request " + requestId); return r; }
    private void need(boolean ok, String what) { if (!ok) throw new IllegalStateException("provider cannot " + what + " now"); }

    /** Provider accepts a pending request (a "touch" request gets a touch_back notification). */
    public synchronized void providerAccept(int requestId) {
        Request r = open(requestId); need(r.status.equals(PENDING), "accept");
        r.status = ACCEPTED; r.task = NOT_STARTED;
        Provider sp = providers.get(r.spId);
        if (r.type.equals("touch")) notify(r, "touch_back", sp.firstName + " will get in touch with you", sp.firstName + " se pondrá en contacto contigo", sp.firstName + " hör av sig till dig");
        else notify(r, "request_accepted", sp.firstName + " accepted your request", sp.firstName + " aceptó tu solicitud", sp.firstName + " accepterade din förfrågan");
    }
    public synchronized void providerReject(int requestId) {
        Request r = open(requestId); need(r.status.equals(PENDING), "reject");
        r.status = REJECTED;
        notify(r, "request_rejected", "Your request was declined", "Tu solicitud fue rechazada", "Din förfrågan avböjdes");
    }
    /** Provider asks the user to accept the start of (the next visit of) the work. Returns the history id. */
    public synchronized int providerAskToStart(int requestId) {
        Request r = open(requestId);
        need(r.status.equals(ACCEPTED) && !r.ended && (r.task.equals(NOT_STARTED) || r.task.equals(START_REJECTED)), "ask to start");
        need(r.recurring() || r.sessions.isEmpty(), "start again");
        Session s = new Session(); s.id = nextSession++; r.sessions.add(s); r.task = START_ASKED;
        notify(r, "service_start", "Your provider wants to start the work", "Tu proveedor quiere empezar el trabajo", "Din leverantör vill börja arbetet");
        return s.id;
    }
    public synchronized void providerPause(int requestId) {
        Request r = open(requestId); need(r.task.equals(IN_PROGRESS), "pause");
        Session s = r.last(); s.secs = worked(s); s.runFrom = 0; r.task = PAUSE;
        notify(r, "service_pause", "The work is paused", "El trabajo está en pausa", "Arbetet är pausat");
    }
    public synchronized void providerResume(int requestId) {
        Request r = open(requestId); need(r.task.equals(PAUSE), "resume");
        r.last().runFrom = now(); r.task = IN_PROGRESS;
        notify(r, "service_resume", "The work has resumed", "El trabajo se ha reanudado", "Arbetet har återupptagits");
    }
    /** Provider asks to end; otherAmount and description are extra charges (0 and "" for none). */
    public synchronized void providerAskToEnd(int requestId, double otherAmount, String description) {
        Request r = open(requestId); need(r.task.equals(IN_PROGRESS) || r.task.equals(PAUSE), "ask to end");
        Session s = r.last(); s.secs = worked(s); s.runFrom = 0; s.other = round2(otherAmount); s.otherDesc = description == null ? "" : description;
        r.task = END_ASKED;
        notify(r, "service_completion", "Your provider wants to end the work", "Tu proveedor quiere terminar el trabajo", "Din leverantör vill avsluta arbetet");
    }
    public synchronized void providerSetOnline(int providerId, boolean online) { provider(providerId).online = online; }
    public synchronized void providerMoveTo(int providerId, double lat, double lng) { Provider p = provider(providerId); p.lat = lat; p.lng = lng; }
    /** Support (admin) answers a thread; the user gets a support_reply notification. */
    public synchronized void supportReply(int threadId, String message) {
        Thread t = threads.get(threadId); if (t == null) throw new IllegalArgumentException("no thread " + threadId);
        addMsg(t, message, "admin");
        Note n = notify(null, "support_reply", "Support replied: " + t.subject, "Soporte respondió: " + t.subject, "Supporten svarade: " + t.subject);
        n.userId = t.userId; n.contactId = t.id;
    }
    /** A promotion notification for one user. */
    public synchronized void sendPromotion(int userId, String message) { notify(null, "promotion", message, message, message).userId = userId; }
    /** Publishes a new app version: min_version (an update is required below it) and curr_version. */
    public synchronized void setAppVersion(String min, String curr) {
        JsonObject v = seed.getAsJsonObject("version").getAsJsonArray("versions").get(0).getAsJsonObject();
        v.addProperty("min_version", min); v.addProperty("curr_version", curr);
    }
    /** Moves the server clock forward (work durations and payment amounts follow it). */
    public synchronized void advanceClock(long millis) { clockOffset += millis; }
    /** Current state of a request as "status/task_status", for test checks. */
    public synchronized String requestState(int requestId) { Request r = open(requestId); return r.status + "/" + r.task; }
    /** Id of the newest request the user sent (0 if none). */
    public synchronized int lastRequestId() { int id = 0; for (Integer k : requests.keySet()) id = k; return id; }
    /** Id of a user by e-mail (0 if none). */
    public synchronized int userId(String email) { User u = userByEmail(email); return u == null ? 0 : u.id; }
}
