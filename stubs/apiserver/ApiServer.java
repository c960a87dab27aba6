// Stand-in for the app's REST server, used by tests and the start command: an in-process HTTP
// server (okhttp3 MockWebServer + Dispatcher) on 127.0.0.1 that answers every endpoint the app's
// jobs call (retrofit/ApiServiceInterface.kt) with JSON in the shapes of the app's models.
// State lives in Store; seed data comes from seed.json.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ApiServer {
    // ---- Headers: names and values the app's RequestParameters must send (the one place they are defined) ----
    public static final String H_USER_TYPE = "User-Type";
    public static final String H_API_KEY = "X-API-KEY";
    public static final String H_ORIGIN_SOURCE = "Origin-Source";
    public static final String H_ACCESS_TOKEN = "Access-Token";
    public static final String H_LANGUAGE = "Language";
    public static final String H_ID = "User-Id";
    public static final String USER_TYPE_USER = "user";
    public static final String API_KEY = "welletix-local-key";
    public static final String ORIGIN_SOURCE = "android";
    public static final String LANG_EN = "en", LANG_ES = "es", LANG_IT = "it", LANG_SV = "sv";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final MockWebServer web = new MockWebServer();
    private final Store store;

    private ApiServer(Store store) { this.store = store; }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with a fresh state from seed.json. */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(new Store(loadSeed()));
        s.web.setDispatcher(s.new Router());
        s.web.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }
    /** "http://127.0.0.1:<port>/" - the app's BASE_URL. */
    public String baseUrl() { return "http://127.0.0.1:" + web.getPort() + "/"; }
    public int port() { return web.getPort(); }
    public void stop() throws IOException { web.shutdown(); }
    /** The server's state, with the provider-side methods for tests. */
    public Store store() { return store; }
    /** Last OTP sent to an e-mail address or phone number. */
    public String otpFor(String emailOrPhone) { return store.otpFor(emailOrPhone); }

    /** seed.json: as a class-path resource next to this class, else -Dapiserver.seed=path, else stubs/apiserver/seed.json. */
    static JsonObject loadSeed() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            File f = new File(System.getProperty("apiserver.seed", "stubs/apiserver/seed.json"));
            if (!f.isFile()) throw new IOException("apiserver seed.json not found (set -Dapiserver.seed)");
            in = new FileInputStream(f);
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, JsonObject.class);
        }
    }

    final class Router extends Dispatcher {
        @Override public MockResponse dispatch(RecordedRequest rq) {
            String full = rq.getPath() == null ? "/" : rq.getPath();
            int q = full.indexOf('?');
            String route = (q < 0 ? full : full.substring(0, q)).replaceFirst("^/+", "");
            Map<String, String> p = new HashMap<>();
            if (q >= 0) parseForm(full.substring(q + 1), p);
            if (!API_KEY.equals(rq.getHeader(H_API_KEY)) || !USER_TYPE_USER.equals(rq.getHeader(H_USER_TYPE)))
                return json(403, Store.map("status", 403, "message", "Forbidden"));
            String type = rq.getHeader("Content-Type") == null ? "" : rq.getHeader("Content-Type");
            byte[] body = rq.getBody().readByteArray();
            if (type.startsWith("multipart/")) parseMultipart(body, type, p);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), p);
            boolean get = route.equals("countries") || route.equals("states");
            if (!rq.getMethod().equals(get ? "GET" : "POST")) return json(405, Store.map("status", 405, "message", "Method not allowed"));
            synchronized (store) {
                Store.User me = store.userByToken(rq.getHeader(H_ACCESS_TOKEN));
                String id = rq.getHeader(H_ID);
                if (me != null && id != null && !id.equals(String.valueOf(me.id))) me = null;
                try {
                    Object out = route(route, p, me, rq.getHeader(H_LANGUAGE));
                    return out == null ? json(404, Store.map("status", 404, "message", "No such endpoint: " + route)) : json(200, out);
                } catch (Store.ApiError e) {
                    return json(e.http, Store.map("status", e.status, "message", e.getMessage()));
                }
            }
        }
    }

    private Object route(String route, Map<String, String> p, Store.User me, String lang) {
        Store s = store;
        switch (route) {  // endpoints open without a logged-in user
            case "sign-up": return s.signUp(p);
            case "getversion": return s.version();
            case "getotp": return s.getOtp(p, me);
            case "verifyotp": return s.verifyOtp(p, me);
            case "signupwithgoogle": return s.social(p, "google");
            case "signupwithfb": return s.social(p, "facebook");
            case "isuserexist": return s.isUserExist(p);
            case "login": return s.login(p);
            case "forgotpassword": return s.forgotPassword(p);
            case "changefpPassword": return s.changeForgotPassword(p);
            case "countries": return s.countries();
            case "states": return s.states(p);
            case "getpage": return s.page(p);
            case "getCurrency": return s.currency(p);
            default: break;
        }
        if (me == null) {
            if (!KNOWN.contains("," + route + ",")) return null;
            throw new Store.ApiError(401, 401, "Session expired, please log in again");
        }
        switch (route) {
            case "logout": me.token = ""; me.deviceToken = ""; return Store.ok("Logged out", null);
            case "update-language":
                me.language = Store.str(p, "language").isEmpty() ? (lang == null ? LANG_EN : lang) : Store.str(p, "language");
                return Store.ok("Language updated", null);
            case "getprofile": return Store.ok("Profile", s.userJson(me));
            case "editprofile": return s.editProfile(p, me);
            case "verifypassword":
                if (!me.password.equals(p.get("password"))) throw Store.fail("Incorrect password");
                return Store.ok("Password verified", null);
            case "changepassword": return s.changePassword(p, me);
            case "category": return s.categories(me);
            case "getsubcategorylist": return s.subcategories(p);
            case "getmapdata": return s.mapData(p, false);
            case "getmaplistdata": return s.mapData(p, true);
            case "getspprofile": return s.spProfile(p, me);
            case "makerequesttosp": return s.makeRequest(p, me);
            case "cancelservicerequest": return s.cancelRequest(p, me);
            case "getuserservicerequest": return s.requestList(p, me);
            case "updatetaskstatus": return s.updateTask(p, me);
            case "getrequestdetailforuser": return s.requestDetail(p, me);
            case "getcompletedservicedetailforuser": return s.completedDetail(p, me, false);
            case "getcompletedrecurringdetailforuser": return s.completedDetail(p, me, true);
            case "getrecurringrequesthistory": return s.recurringHistory(p, me);
            case "endrecurringservice": return s.endRecurring(p, me);
            case "getpaymentsummary": return s.paymentSummary(p, me, false);
            case "getrecurringpaymentsummary": return s.paymentSummary(p, me, true);
            case "confirmpayment": return s.pay(p, me, false, "card");
            case "confirmrecurringpayment": return s.pay(p, me, true, "card");
            case "payout-to-provider": return s.pay(p, me, false, "paypal");
            case "payout-to-provider-recurring": return s.pay(p, me, true, "paypal");
            case "addccdetail": return s.addCard(p, me);
            case "getccdetail": return s.getCard(me);
            case "addspreview": return s.addReview(p, me);
            case "getspreviewlist": return s.reviewList(p);
            case "getnotificationlistforuser": return s.notificationList(p, me);
            case "setnotificationasreadforuser": return s.readNotification(p, me);
            case "getpromocodedetail": return Store.ok("Promo code", s.promoJson(s.validPromo(p, me)));
            case "addpromocodeforuser": {
                Store.Promo pr = s.validPromo(p, me);
                me.promoId = pr.id;
                return Store.ok("Promo code applied", s.promoJson(pr));
            }
            case "inquiry/contactus_new": return s.newThread(p, me);
            case "inquiry/listing": return s.threadList(me);
            case "inquiry/listing_all_threads": return s.threadMessages(p, me);
            case "inquiry/reply_to_topic": return s.reply(p, me);
            default: return null;
        }
    }
    private static final String KNOWN = ",logout,update-language,getprofile,editprofile,verifypassword,changepassword,category,"
            + "getsubcategorylist,getmapdata,getmaplistdata,getspprofile,makerequesttosp,cancelservicerequest,getuserservicerequest,"
            + "updatetaskstatus,getrequestdetailforuser,getcompletedservicedetailforuser,getcompletedrecurringdetailforuser,"
            + "getrecurringrequesthistory,endrecurringservice,getpaymentsummary,getrecurringpaymentsummary,confirmpayment,"
            + "confirmrecurringpayment,payout-to-provider,payout-to-provider-recurring,addccdetail,getccdetail,addspreview,"
            + "getspreviewlist,getnotificationlistforuser,setnotificationasreadforuser,getpromocodedetail,addpromocodeforuser,"
            + "inquiry/contactus_new,inquiry/listing,inquiry/listing_all_threads,inquiry/reply_to_topic,";

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    static void parseForm(String s, Map<String, String> out) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
        }
    }

    /** multipart/form-data: text parts by name; a file part is kept as "upload:<file name>". */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> out) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);  // one char per byte
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep), value = part.substring(sep + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            out.put(name.group(1), file.find() ? "upload:" + file.group(1) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
