/*
 * Answers the app's HTTP calls from JSON tables held in memory, which reload() fills from the data
 * file. handle logs each request line and answers 500 while down is set. Otherwise it routes
 * Customer calls by controller and action under the object's lock, and Coupon, User and Order
 * calls need a token that login has put in tokens. Replies use the code/message/data envelope,
 * except messageDetail, which sends plain text, and confirmOrder, which decrypts the order and
 * encrypts its reply with the RSA key read at start.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.crypto.Cipher;

/**
 * Stands in for the app's PHP backend (GET {@code <base>?m=Customer&c=<Controller>&a=<action>&...},
 * the form POSTs of confirmOrder and of the password calls, and GET
 * {@code <base>download/nalemecustomer.apk}), and for its SMS gateway, which here prints the code
 * on System.out. The state lives in the public fields below,
 * loaded from the data file (system property backend.data, default stubs/backend/data.json) at
 * start and on reload(); every answer is computed from the request and that state.
 */
public class Backend {
    static final String DIR = "stubs/backend/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public JsonArray users, shops, coupons, activities, usercoupons, collects, messages, orders;
    /** The newest app version, e.g. "1.1". */
    public String version;
    /** SMS codes kept per mobile. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Logged-in tokens: token to uid. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** While set, every request answers 500, as a server that is down; reload() clears it. */
    public volatile boolean down;
    /** Request lines (method and URI with its query) since the last reload, as a server's access log keeps them. */
    public final List<String> accessLog = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final PrivateKey key;
    private final SecureRandom random = new SecureRandom();

    private Backend(int port) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(Files.readAllBytes(Paths.get(DIR + "rsa_private.txt")));
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        reload();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public static void main(String[] args) {
        Backend b = start(Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in at " + b.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Reloads the data file and forgets all SMS codes and tokens. */
    public synchronized void reload() {
        try {
            JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("backend.data", DIR + "data.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
            version = s(d, "version");
            users = d.getAsJsonArray("users");
            shops = d.getAsJsonArray("shops");
            coupons = d.getAsJsonArray("coupons");
            activities = d.getAsJsonArray("activities");
            usercoupons = d.getAsJsonArray("usercoupons");
            collects = d.getAsJsonArray("collects");
            messages = d.getAsJsonArray("messages");
            orders = d.getAsJsonArray("orders");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        codes.clear();
        tokens.clear();
        down = false;
        accessLog.clear();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            accessLog.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (down) {
                send(ex, 500, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/download/nalemecustomer.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(DIR + "nalemecustomer.apk")));
                return;
            }
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            Object answer = null;
            if (path.equals("/") && "Customer".equals(q.get("m"))) {
                synchronized (this) {
                    answer = route(q.get("c") + "/" + q.get("a"), q);
                }
            }
            if (answer == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses a UTF-8 URL-encoded query or form body; a missing parameter reads as "". */
    private static Map<String, String> params(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>() {
            @Override
            public String get(Object k) {
                String v = super.get(k);
                return v == null ? "" : v;
            }
        };
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private Object route(String route, Map<String, String> q) throws Exception {
        switch (route) {
            case "Auth/getCheckcode": return getCheckcode(q);
            case "Auth/mobilelog": return mobilelog(q);
            case "Auth/pswlog": return pswlog(q);
            case "Business/index": return index(q);
            case "Business/getCooperation": return getCooperation(q);
            case "Business/shopDetail": return shopDetail(q);
            case "Business/couponDetail": return couponDetail(q);
            case "Search/search": return search(q);
            case "Cversion/newVersion": return newer(version, q.get("number"))
                    ? ok(obj("v", version)) : answer("1", "已是最新版本", new JsonObject());
        }
        // everything below is for a logged-in user
        JsonObject u = find(users, "uid", tokens.get(q.get("token")));
        if (route.equals("User/messageDetail")) {
            return messageDetail(u, q);
        }
        if (u == null && route.matches("(Coupon|User|Order)/.*")) {
            return answer("403", "请先登录", new JsonObject());
        }
        switch (route) {
            case "Coupon/getCoupon": return getCoupon(u, q);
            case "Coupon/myCoupon": return myCoupon(u, q);
            case "Coupon/useCoupon": return useCoupon(u, q);
            case "Coupon/delCoupon": return delCoupon(u, q);
            case "User/messageList": return messageList(u, q);
            case "User/delMessage": return delMessage(u, q);
            case "User/updatePass": return updatePass(u, q);
            case "User/myCollect": return myCollect(u, q);
            case "User/operateCollect": return operateCollect(u, q);
            case "User/myOrder": return myOrder(u);
            case "Order/takeSingleCoupon": return takeSingleCoupon(q);
            case "Order/getActivity": return getActivity(q);
            case "Order/confirmOrder": return confirmOrder(u, q);
            case "Order/orderStatus": return orderStatus(u, q);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- Auth

    private JsonObject getCheckcode(Map<String, String> q) {
        String mobile = q.get("mobile");
        if (!mobile.matches("\\d{11}")) {
            return fail("手机号不合法");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": your code is " + code);
        return answer("0", "验证码已发送", new JsonObject());
    }

    private JsonObject mobilelog(Map<String, String> q) {
        String mobile = q.get("mobile");
        if (q.get("checkcode").isEmpty() || !q.get("checkcode").equals(codes.get(mobile))) {
            return fail("验证码错误");
        }
        codes.remove(mobile);
        JsonObject u = find(users, "mobile", mobile);
        boolean first = u == null;
        if (first) {
            String uid = nextId(users, "uid");
            u = obj("uid", uid, "mobile", mobile, "usercode", String.format("U%05d", Integer.parseInt(uid)),
                    "username", mobile, "password", "");
            users.add(u);
        }
        return ok(login(u, first));
    }

    private JsonObject pswlog(Map<String, String> q) {
        String name = q.get("username"), password = q.get("password");
        for (JsonObject u : all(users)) {
            if ((name.equals(s(u, "username")) || name.equals(s(u, "mobile")))
                    && !password.isEmpty() && password.equals(s(u, "password"))) {
                return ok(login(u, false));
            }
        }
        return fail("用户名或密码错误");
    }

    private JsonObject login(JsonObject u, boolean first) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, s(u, "uid"));
        return obj("uid", s(u, "uid"), "usercode", s(u, "usercode"), "username", s(u, "username"),
                "is_set", s(u, "password").isEmpty() ? "0" : "1", "first_login", first ? "1" : "0", "token", token);
    }

    // ---------------------------------------------------------------- Business, Search

    private JsonObject index(Map<String, String> q) {
        double near = dbl(q.get("near"), Double.MAX_VALUE);
        List<JsonObject> nearList = new ArrayList<>(), recommend = new ArrayList<>();
        for (JsonObject shop : all(shops)) {
            Double d = distance(q.get("longitude1"), q.get("latitude1"), shop);
            JsonObject h = obj("shopname", s(shop, "shopname"), "url", s(shop, "url"));
            h.add("coupon", ownCoupons(s(shop, "id")));
            if (d != null) {
                h.addProperty("distance", metres(d));
            }
            if (d == null || d <= near) {
                JsonObject n = h.deepCopy();
                n.addProperty("id", s(shop, "id"));
                nearList.add(n);
            }
            if ("1".equals(s(shop, "recommend"))) {
                h.addProperty("shopid", s(shop, "id"));
                recommend.add(h);
            }
        }
        JsonObject data = new JsonObject();
        data.add("near", array(byDistance(nearList)));
        data.add("recommend", array(recommend));
        return ok(data);
    }

    private JsonObject getCooperation(Map<String, String> q) {
        JsonObject c = find(coupons, "cid", q.get("cid"));
        if (c == null) {
            return fail("优惠券不存在");
        }
        JsonObject coupon = pick(c, "cid", "title", "price", "begintime", "endtime");
        coupon.addProperty("shopname", s(find(shops, "id", s(c, "shopid")), "shopname"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement sid : c.getAsJsonArray("shops")) {
            JsonObject shop = find(shops, "id", sid.getAsString());
            JsonObject row = obj("shopid", s(shop, "id"), "img", s(shop, "url"), "shopname", s(shop, "shopname"),
                    "address", s(shop, "address"), "scopename", s(shop, "scopename"));
            Double d = distance(q.get("longitude1"), q.get("latitude1"), shop);
            if (d != null) {
                row.addProperty("distance", String.format(Locale.US, "%.2f", d / 1000));
            }
            row.add("activity", activityNames(s(shop, "id"), "activityName"));
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("coupon", coupon);
        data.add("shop", array(byDistance(list)));
        return ok(data);
    }

    private JsonObject shopDetail(Map<String, String> q) {
        JsonObject shop = find(shops, "id", q.get("shopid"));
        if (shop == null) {
            return fail("商家不存在");
        }
        JsonObject collect = collectOf(tokens.get(q.get("token")), s(shop, "id"));
        JsonObject sj = pick(shop, "shopname", "address", "mobile");
        sj.addProperty("is_collect", collect == null ? "0" : "1");
        sj.addProperty("coid", s(collect, "coid"));
        sj.add("imgs", urls(shop));
        JsonArray acts = new JsonArray();
        for (JsonObject a : where(activities, "shopid", s(shop, "id"))) {
            JsonObject aj = pick(a, "aid", "activityName");
            JsonArray list = new JsonArray();
            for (JsonElement cid : a.getAsJsonArray("coupons")) {
                JsonObject c = find(coupons, "cid", cid.getAsString());
                JsonObject cj = pick(c, "cid", "couponName", "price");
                cj.addProperty("shopname", s(find(shops, "id", s(c, "shopid")), "shopname"));
                list.add(cj);
            }
            aj.add("coupon", list);
            acts.add(aj);
        }
        JsonArray self = new JsonArray();
        for (JsonObject c : where(coupons, "shopid", s(shop, "id"))) {
            JsonObject cj = pick(c, "cid", "couponName", "price", "begintime", "endtime");
            cj.addProperty("shopname", s(shop, "shopname"));
            self.add(cj);
        }
        JsonObject data = new JsonObject();
        data.add("shop", sj);
        data.add("activity", acts);
        data.add("selfcoupon", self);
        return ok(data);
    }

    private JsonObject couponDetail(Map<String, String> q) {
        JsonObject c = find(coupons, "cid", q.get("cid"));
        if (c == null) {
            return fail("优惠券不存在");
        }
        JsonObject shop = find(shops, "id", s(c, "shopid"));
        JsonObject data = pick(c, "cid", "shopid", "title", "price", "describe", "begintime", "endtime");
        data.addProperty("shopimg", s(shop, "url"));
        data.addProperty("shopname", s(shop, "shopname"));
        data.addProperty("address", s(shop, "address"));
        data.add("imgs", urls(c));
        return ok(data);
    }

    private JsonObject search(Map<String, String> q) {
        String scope = q.get("scope"), key = q.get("key");
        double limit = dbl(q.get("long"), 0) * 1000;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject shop : all(shops)) {
            String id = s(shop, "id");
            JsonArray own = ownCoupons(id), acts = activityNames(id, "activityName");
            Double d = distance(q.get("longitude1"), q.get("latitude1"), shop);
            if ((!scope.isEmpty() && !scope.equals("0") && !scope.equals(s(shop, "scope")))
                    || !s(shop, "shopname").contains(key)
                    || ("1".equals(q.get("coupon")) && own.size() == 0)
                    || ("1".equals(q.get("activity")) && acts.size() == 0)
                    || (limit > 0 && d != null && d > limit)) {
                continue;
            }
            JsonObject row = obj("id", id, "url", s(shop, "url"), "shopname", s(shop, "shopname"),
                    "address", s(shop, "address"), "scopename", s(shop, "scopename"));
            if (d != null) {
                row.addProperty("distance", metres(d));
            }
            row.add("activity", acts);
            row.add("coupon", own);
            found.add(row);
        }
        JsonObject data = obj("limitstart", q.get("limitstart"), "total", String.valueOf(found.size()));
        data.add("info", page(byDistance(found), q.get("limitstart"), q.get("perpage")));
        return ok(data);
    }

    // ---------------------------------------------------------------- Coupon

    private JsonObject getCoupon(JsonObject u, Map<String, String> q) {
        boolean usable = !"2".equals(q.get("search"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject uc : mine(usercoupons, u)) {
            if (usable == "usable".equals(s(uc, "status"))) {
                list.add(userCoupon(uc));
            }
        }
        return ok(page(list, q.get("page"), q.get("perpage")));
    }

    private JsonObject myCoupon(JsonObject u, Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject uc : mine(usercoupons, u)) {
            JsonObject c = userCoupon(uc);
            if ("usable".equals(s(uc, "status")) && s(c, "shopid").equals(q.get("shopid"))) {
                list.add(c);
            }
        }
        JsonObject data = obj("total", String.valueOf(list.size()));
        data.add("coupon", page(list, q.get("page"), q.get("perpage")));
        return ok(data);
    }

    private JsonObject useCoupon(JsonObject u, Map<String, String> q) {
        JsonObject uc = find(usercoupons, "mid", q.get("id"));
        if (uc == null || !s(uc, "uid").equals(s(u, "uid")) || !"usable".equals(s(uc, "status"))
                || (!q.get("cid").isEmpty() && !q.get("cid").equals(s(uc, "cid")))) {
            return fail("该优惠券不可用");
        }
        JsonObject shop = find(shops, "id", s(find(coupons, "cid", s(uc, "cid")), "shopid"));
        if (!q.get("code").equals(s(shop, "usecode"))) {
            return fail("使用码错误");
        }
        uc.addProperty("status", "used");
        uc.addProperty("newtime", "0");
        return answer("0", "使用成功", new JsonObject());
    }

    private JsonObject delCoupon(JsonObject u, Map<String, String> q) {
        removeMine(usercoupons, u, "mid", q.get("ids"), uc -> !"usable".equals(s(uc, "status")));
        return answer("0", "删除成功", new JsonObject());
    }

    // ---------------------------------------------------------------- User

    private static List<JsonObject> mine(JsonArray table, JsonObject u) {
        return where(table, "uid", s(u, "uid"));
    }

    /** Removes the user's rows whose key is one of the comma-separated ids and that the rule lets go. */
    private static void removeMine(JsonArray table, JsonObject u, String key, String ids, Predicate<JsonObject> rule) {
        List<String> list = Arrays.asList(ids.split(","));
        for (JsonObject o : mine(table, u)) {
            if (list.contains(s(o, key)) && rule.test(o)) {
                table.remove(o);
            }
        }
    }

    /** The user's collect of the shop, or null. */
    private JsonObject collectOf(String uid, String sid) {
        for (JsonObject c : where(collects, "sid", sid)) {
            if (s(c, "uid").equals(uid)) {
                return c;
            }
        }
        return null;
    }

    private JsonObject messageList(JsonObject u, Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonObject m : where(messages, "type", q.get("type"))) {
            if (s(m, "uid").equals(s(u, "uid"))) {
                list.add(pick(m, "id", "status", "content", "shopid", "cid"));
            }
        }
        return ok(list);
    }

    /** Answers the message's text as the whole body (the screen shows the body as it comes). */
    private String messageDetail(JsonObject u, Map<String, String> q) {
        if (u == null) {
            return "请先登录";
        }
        JsonObject m = find(messages, "id", q.get("messageid"));
        if (m == null || !s(m, "uid").equals(s(u, "uid"))) {
            return "消息不存在";
        }
        m.addProperty("status", "1");
        return s(m, "content");
    }

    private JsonObject delMessage(JsonObject u, Map<String, String> q) {
        removeMine(messages, u, "id", q.get("ids"), m -> true);
        return answer("0", "删除成功", new JsonObject());
    }

    private JsonObject updatePass(JsonObject u, Map<String, String> q) {
        String password = q.get("password");
        if (!q.get("oldpassword").equals(s(u, "password"))) {
            return fail("旧密码错误");
        }
        if (password.isEmpty() || !password.equals(q.get("confirmpassword"))) {
            return fail("新密码不能为空，且两次输入须一致");
        }
        u.addProperty("password", password);
        return answer("0", "密码修改成功", new JsonObject());
    }

    private JsonObject myCollect(JsonObject u, Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : mine(collects, u)) {
            JsonObject shop = find(shops, "id", s(c, "sid"));
            JsonObject row = obj("coid", s(c, "coid"), "sid", s(c, "sid"), "url", s(shop, "url"), "shopname", s(shop, "shopname"),
                    "address", s(shop, "address"), "scopename", s(shop, "scopename"));
            Double d = distance(q.get("longitude"), q.get("latitude"), shop);
            if (d != null) {
                row.addProperty("distance", metres(d));
            }
            row.add("activity", activityNames(s(shop, "id"), "title"));
            row.add("coupon", ownCoupons(s(shop, "id")));
            list.add(row);
        }
        return ok(page(list, q.get("page"), q.get("num")));
    }

    private JsonObject operateCollect(JsonObject u, Map<String, String> q) {
        if ("1".equals(q.get("operate"))) {
            if (find(shops, "id", q.get("sid")) == null) {
                return fail("商家不存在");
            }
            JsonObject c = collectOf(s(u, "uid"), q.get("sid"));
            if (c == null) {
                c = obj("coid", nextId(collects, "coid"), "uid", s(u, "uid"), "sid", q.get("sid"));
                collects.add(c);
            }
            return answer("0", "已收藏", obj("coid", s(c, "coid")));
        }
        removeMine(collects, u, "coid", q.get("id"), c -> true);
        return answer("0", "已取消收藏", new JsonObject());
    }

    private JsonObject myOrder(JsonObject u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : mine(orders, u)) {
            list.add(obj("ordersn", s(o, "ordersn"), "shopid", s(o, "sid"), "shopname", s(find(shops, "id", s(o, "sid")), "shopname"),
                    "ordertotal", s(o, "ordertotal"), "addtime", s(o, "addtime"), "status", s(o, "status")));
        }
        Collections.reverse(list);
        return ok(array(list));
    }

    // ---------------------------------------------------------------- Order

    /** The activity of the shop with this aid (any of the shop's when aid is null) that gives this coupon. */
    private JsonObject activityOf(String shopid, String aid, String cid) {
        for (JsonObject a : where(activities, "shopid", shopid)) {
            if ((aid == null || aid.equals(s(a, "aid"))) && a.getAsJsonArray("coupons").contains(new JsonPrimitive(cid))) {
                return a;
            }
        }
        return null;
    }

    private JsonObject takeSingleCoupon(Map<String, String> q) {
        JsonObject c = find(coupons, "cid", q.get("couponid")), shop = find(shops, "id", q.get("shopid"));
        if (c == null || shop == null) {
            return fail("优惠券不存在");
        }
        JsonObject a = activityOf(s(shop, "id"), null, s(c, "cid"));
        return ok(obj("amount", s(a == null ? c : a, "amount"), "shopname", s(shop, "shopname"), "aid", a == null ? "0" : s(a, "aid"),
                "price", s(c, "price"), "activityName", s(a, "activityName"), "scope", s(shop, "scope"),
                "sendshopname", s(find(shops, "id", s(c, "shopid")), "shopname"), "describe", s(c, "describe"),
                "number", s(c, "number"), "shopid", s(c, "shopid")));
    }

    private JsonObject getActivity(Map<String, String> q) {
        JsonObject shop = find(shops, "id", q.get("shopid"));
        if (shop == null) {
            return fail("商家不存在");
        }
        JsonArray acts = new JsonArray();
        for (JsonObject a : where(activities, "shopid", s(shop, "id"))) {
            JsonObject aj = pick(a, "aid", "activityName", "amount");
            JsonArray list = new JsonArray();
            for (JsonElement cid : a.getAsJsonArray("coupons")) {
                JsonObject c = find(coupons, "cid", cid.getAsString());
                JsonObject cj = pick(c, "cid", "shopid", "number", "price", "describe");
                cj.addProperty("sendshopname", s(find(shops, "id", s(c, "shopid")), "shopname"));
                list.add(cj);
            }
            aj.add("coupon", list);
            acts.add(aj);
        }
        JsonObject data = obj("shopname", s(shop, "shopname"), "scope", s(shop, "scope"));
        data.add("activity", acts);
        return ok(data);
    }

    /**
     * orderdetail: Base64 pieces joined by ",", each RSA-encrypted with the app's public key. The
     * order is checked, kept unpaid (status "1") and answered as pieces encrypted with the private key.
     */
    private JsonObject confirmOrder(JsonObject u, Map<String, String> q) throws Exception {
        JsonObject order;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            StringBuilder plain = new StringBuilder();
            for (String piece : q.get("orderdetail").split(",")) {
                plain.append(new String(cipher.doFinal(Base64.getMimeDecoder().decode(piece)), StandardCharsets.UTF_8));
            }
            order = JsonParser.parseString(plain.toString()).getAsJsonObject();
        } catch (Exception e) {
            return fail("订单数据有误");
        }
        double total = dbl(s(order, "ordertotal"), 0);
        if (!(total > 0)) {
            return fail("请输入正确的金额");
        }
        String sid = s(order, "sid");
        if (find(shops, "id", sid) == null) {
            return fail("商家不存在");
        }
        double needed = 0;
        JsonArray detail = order.has("orderdetailarr") ? order.getAsJsonArray("orderdetailarr") : new JsonArray();
        for (JsonElement e : detail) {
            String[] f = e.getAsString().split(",");
            JsonObject c = find(coupons, "cid", f[0]);
            int selected = f.length > 2 ? (int) dbl(f[2], -1) : -1;
            if (c == null || selected < 0) {
                return fail("订单数据有误");
            }
            if (selected > dbl(s(c, "number"), 0)) {
                return fail(s(c, "couponName") + "只剩" + s(c, "number") + "张");
            }
            JsonObject a = activityOf(sid, s(order, "aid"), f[0]);
            needed += selected * dbl(s(a == null ? c : a, "amount"), 0);
        }
        if (needed > total) {
            return fail("消费金额不足以领取所选优惠券");
        }
        String ordersn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (100 + orders.size());
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        JsonObject kept = obj("ordersn", ordersn, "uid", s(u, "uid"), "sid", sid, "aid", s(order, "aid"),
                "ordertotal", s(order, "ordertotal"), "paytype", s(order, "paytype"), "status", "1", "addtime", now);
        kept.add("orderdetailarr", detail);
        orders.add(kept);

        JsonObject pay = obj("ordersn", ordersn);
        if ("1".equals(s(order, "paytype"))) {
            String info = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + ordersn
                    + "&total_amount=" + s(order, "ordertotal") + "&subject=" + s(order, "productname") + "&timestamp=" + now;
            pay.addProperty("pay_param", info + "&sign=" + md5(info));
        } else {
            JsonObject p = obj("appid", "YOUR_WX_APP_ID", "noncestr", md5(ordersn + random.nextLong()).substring(0, 16),
                    "package", "Sign=WXPay", "partnerid", "1900000109", "prepayid", "wx" + ordersn, "timestamp", now);
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, JsonElement> e : p.entrySet()) {
                signed.append(e.getKey()).append('=').append(e.getValue().getAsString()).append('&');
            }
            p.addProperty("sign", md5(signed + "key=stand-in").toUpperCase());
            pay.add("pay_param", p);
        }
        return ok(new JsonPrimitive(encryptPrivate(GSON.toJson(pay))));
    }

    private JsonObject orderStatus(JsonObject u, Map<String, String> q) {
        JsonObject o = find(orders, "ordersn", q.get("ordersn"));
        if (o == null || !s(o, "uid").equals(s(u, "uid"))) {
            return fail("订单不存在");
        }
        return ok(obj("status", s(o, "status")));
    }

    /** Pieces of at most 200 UTF-8 bytes, split between characters, each encrypted with the private key. */
    private String encryptPrivate(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder out = new StringBuilder();
        int start = 0;
        while (start < text.length()) {
            int end = start, bytes = 0;
            while (end < text.length()) {
                int cp = text.codePointAt(end), n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                if (bytes + n > 200) {
                    break;
                }
                bytes += n;
                end += Character.charCount(cp);
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(Base64.getEncoder().encodeToString(cipher.doFinal(text.substring(start, end).getBytes(StandardCharsets.UTF_8))));
            start = end;
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject answer(String code, String message, JsonElement data) {
        JsonObject o = obj("code", code, "message", message);
        o.add("data", data);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return answer("0", "成功", data);
    }

    private static JsonObject fail(String message) {
        return answer("1", message, new JsonObject());
    }

    /** An object of string pairs: key, value, key, value... */
    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A string field, "" when the object or the field is missing. */
    static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static List<JsonObject> all(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    static List<JsonObject> where(JsonArray a, String k, String v) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : all(a)) {
            if (s(o, k).equals(v)) {
                l.add(o);
            }
        }
        return l;
    }

    static JsonObject find(JsonArray a, String k, String v) {
        List<JsonObject> l = v == null ? Collections.<JsonObject>emptyList() : where(a, k, v);
        return l.isEmpty() ? null : l.get(0);
    }

    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) {
            if (o.has(k)) {
                r.add(k, o.get(k));
            }
        }
        return r;
    }

    static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) {
            a.add(o);
        }
        return a;
    }

    static String nextId(JsonArray a, String k) {
        int max = 0;
        for (JsonObject o : all(a)) {
            max = Math.max(max, (int) dbl(s(o, k), 0));
        }
        return String.valueOf(max + 1);
    }

    static double dbl(String v, double fallback) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The 1-based page of perpage rows (all rows when perpage is not a number). */
    static JsonArray page(List<JsonObject> l, String page, String perpage) {
        int per = (int) dbl(perpage, l.size()), from = Math.max(0, ((int) dbl(page, 1) - 1) * per);
        return array(l.subList(Math.min(from, l.size()), Math.min(from + per, l.size())));
    }

    /** Nearest first by the "distance" text; rows without one keep their order. */
    static List<JsonObject> byDistance(List<JsonObject> l) {
        l.sort(Comparator.comparingDouble(o -> dbl(s(o, "distance"), 0)));
        return l;
    }

    /** Great-circle distance in metres from the given point to the shop, null without a point. */
    static Double distance(String lng, String lat, JsonObject shop) {
        double lng1 = dbl(lng, Double.NaN), lat1 = dbl(lat, Double.NaN);
        if (Double.isNaN(lng1) || Double.isNaN(lat1)) {
            return null;
        }
        double lng2 = dbl(s(shop, "longitude"), 0), lat2 = dbl(s(shop, "latitude"), 0);
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static String metres(double d) {
        return String.valueOf(Math.round(d));
    }

    static boolean newer(String kept, String asked) {
        String[] a = kept.split("\\."), b = asked.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            double x = i < a.length ? dbl(a[i], 0) : 0, y = i < b.length ? dbl(b[i], 0) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private JsonArray ownCoupons(String shopid) {
        JsonArray a = new JsonArray();
        for (JsonObject c : where(coupons, "shopid", shopid)) {
            a.add(pick(c, "cid", "couponName"));
        }
        return a;
    }

    private JsonArray activityNames(String shopid, String key) {
        JsonArray a = new JsonArray();
        for (JsonObject x : where(activities, "shopid", shopid)) {
            a.add(obj(key, s(x, "activityName")));
        }
        return a;
    }

    private static JsonArray urls(JsonObject o) {
        JsonArray a = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("imgs")) {
            a.add(obj("url", e.getAsString()));
        }
        return a;
    }

    private JsonObject userCoupon(JsonObject uc) {
        JsonObject c = find(coupons, "cid", s(uc, "cid"));
        JsonObject r = pick(c, "cid", "shopid", "couponName", "title", "describe", "price", "begintime", "endtime");
        r.addProperty("mid", s(uc, "mid"));
        r.addProperty("shopname", s(find(shops, "id", s(c, "shopid")), "shopname"));
        r.addProperty("newtime", s(uc, "newtime"));
        return r;
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
