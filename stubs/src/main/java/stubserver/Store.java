// Stand-in for the app's API server: the in-memory state and the answers of each endpoint (see BackendServer).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

final class Store {
    static final byte[] PNG = png();
    private static final String API = "/app-api/";

    static final class Answer {
        final int code;
        final Object data;
        final String msg;

        Answer(int code, Object data, String msg) {
            this.code = code;
            this.data = data;
            this.msg = msg;
        }
    }

    static final class User {
        long id;
        String nickname;
        String avatar;
        Long goodsId;
        int status;
        String endTime;
        int points;
        String tel;
        int logo;
        int wasvip;
        transient String udid;
        transient long memberUntil;
        transient String pendingTel;
        transient final Set<Long> favourites = new LinkedHashSet<>();
        transient final List<JsonObject> images = new ArrayList<>();
        transient final List<JsonObject> works = new ArrayList<>();
        transient final List<JsonObject> pointsLog = new ArrayList<>();
        transient final Set<String> redeemed = new LinkedHashSet<>();
    }

    private static final class Creation {
        User user;
        JsonObject template;
        String input;
        int queries;
        JsonObject work;
    }

    private final String base;
    private final JsonObject data;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, User> usersByUdid = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Creation> creations = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final Set<String> usedCodes = new LinkedHashSet<>();
    private int viewType;
    private int telnumType;

    Store(String base) {
        this.base = base;
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/data.json")) {
            data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        viewType = config().get("viewType").getAsInt();
        telnumType = config().get("telnumType").getAsInt();
    }

    synchronized byte[] file(String name) {
        return files.get(name);
    }

    synchronized String configure(Map<String, String> q) {
        if (q.containsKey("viewType")) {
            viewType = Integer.parseInt(q.get("viewType"));
        }
        if (q.containsKey("telnumType")) {
            telnumType = Integer.parseInt(q.get("telnumType"));
        }
        return "ok";
    }

    /** Only a test's own call gets here: nothing in the app can pay. */
    synchronized boolean markPaid(String orderNo) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject o = orders.get(i);
            if ((orderNo == null || orderNo.equals(o.get("orderNo").getAsString())) && !o.get("paid").getAsBoolean()) {
                o.addProperty("paid", true);
                User u = usersByUdid.values().stream().filter(x -> x.id == o.get("uid").getAsLong()).findFirst().orElse(null);
                JsonObject g = byId(data.getAsJsonArray("goods"), o.get("goodsId").getAsLong());
                if (u != null && g != null) {
                    int days = g.get("day").getAsInt();
                    if (days > 0) {
                        extendMembership(u, days);
                        u.goodsId = g.get("id").getAsLong();
                    }
                    addPoints(u, days > 0 ? 3 : 1, g.get("points").getAsInt(), g.get("name").getAsString());
                }
                return true;
            }
        }
        return false;
    }

    synchronized Answer answer(String path, Map<String, String> q, JsonObject body, Map<String, Object> parts, String token) {
        String p = path.startsWith(API) ? path.substring(API.length()) : path;
        if (p.startsWith("/v1/upload/")) {
            Object f = parts.get("file");
            return f instanceof BackendServer.Multipart.FilePart ? ok(store((BackendServer.Multipart.FilePart) f)) : fail("没有文件");
        }
        switch (p) {
            case "member/szkjApp/user/login": return login(body);
            case "product/szkjApp/category/tabList": return ok(sorted(data.getAsJsonArray("tabs"), null, 0));
            case "product/szkjApp/category/categoryList": return ok(sorted(data.getAsJsonArray("categories"), "tabId", num(q.get("tabId"))));
            case "product/szkjApp/category/bannerList": return ok(sorted(data.getAsJsonArray("banners"), "tabId", num(q.get("tabId"))));
            case "product/szkjApp/category/appRenewMax": return ok(data.get("appRenew"));
            case "product/keyboard/sensitive": return sensitive(q.get("text"));
            default: break;
        }
        User u = token == null ? null : usersByToken.get(token);
        if (p.startsWith("product/szkjApp/category/info/")) {
            JsonObject t = byId(data.getAsJsonArray("templates"), num(p.substring(p.lastIndexOf('/') + 1)));
            return t == null ? fail("模板不存在") : ok(module(t, u));
        }
        if (p.equals("product/szkjApp/category/moduleList")) {
            List<JsonObject> list = new ArrayList<>();
            long tab = num(str(body, "tabId")), category = num(str(body, "categoryId"));
            for (JsonObject t : sorted(data.getAsJsonArray("templates"), tab == 0 ? null : "tabId", tab)) {
                if (category == 0 || t.get("categoryId").getAsLong() == category) {
                    list.add(module(t, u));
                }
            }
            return ok(page(list, num(str(body, "pageNo")), num(str(body, "pageSize"))));
        }
        if (u == null) {
            return new Answer(2, null, "账号未登录");
        }
        switch (p) {
            case "member/szkjApp/user/userInfo": return ok(userInfo(u));
            case "member/szkjApp/user/logoff":
                usersByUdid.remove(u.udid);
                usersByToken.values().removeIf(x -> x == u);
                return ok(true);
            case "member/szkjApp/user/addMember": return redeem(u, q.get("rcode"));
            case "member/szkjApp/user/userImg": return userImg(u, body);
            case "member/szkjApp/user/imgList": return ok(newestFirst(u.images));
            case "member/szkjApp/user/userTel": return userTel(u, body);
            case "product/szkjApp/category/userModuleList": {
                List<JsonObject> list = new ArrayList<>();
                for (long id : u.favourites) {
                    list.add(module(byId(data.getAsJsonArray("templates"), id), u));
                }
                return ok(page(list, num(q.get("pageNo")), num(q.get("pageSize"))));
            }
            case "product/szkjApp/category/userModule": {
                long id = num(q.get("id"));
                if (byId(data.getAsJsonArray("templates"), id) == null) {
                    return fail("模板不存在");
                }
                if ("2".equals(q.get("type"))) {
                    u.favourites.remove(id);
                } else {
                    u.favourites.add(id);
                }
                return ok(u.favourites.contains(id) ? 1 : 0);
            }
            case "product/szkjApp/category/userOpusList": return ok(page(newestFirst(u.works), num(q.get("pageNo")), num(q.get("pageSize"))));
            case "product/szkjApp/category/changePointsList": return ok(page(newestFirst(u.pointsLog), num(q.get("pageNo")), num(q.get("pageSize"))));
            case "product/szkjApp/category/payPopList": return ok(payPop());
            case "product/szkjApp/category/infoReport": return ok(true);
            case "product/szkjApp/category/makeModule": return make(u, num(str(body, "moduleId")), imageOf(u, body));
            case "product/szkjApp/category/makeFileModule":
            case "product/szkjApp/category/newMakeModule": {
                Object f = parts.get("file");
                String input = f instanceof BackendServer.Multipart.FilePart ? store((BackendServer.Multipart.FilePart) f) : null;
                return make(u, num((String) parts.get("moduleId")), input);
            }
            case "product/szkjApp/category/queryMakeModule": return query(u, q.get("reqId"));
            case "order/app/createOrder": return createOrder(u, body);
            default: return new Answer(404, null, "没有这个接口: " + path);
        }
    }

    private Answer login(JsonObject body) {
        String udid = str(body, "udid");
        if (udid == null || udid.isEmpty()) {
            return fail("缺少设备号");
        }
        User u = usersByUdid.get(udid);
        if (u == null) {
            u = new User();
            u.id = ids.incrementAndGet();
            u.udid = udid;
            u.nickname = "用户" + u.id;
            u.avatar = base + "img/avatar.png";
            usersByUdid.put(udid, u);
            addPoints(u, 7, config().get("newUserPoints").getAsInt(), "新用户赠送");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, u);
        JsonObject r = new JsonObject();
        r.addProperty("userId", u.id);
        r.addProperty("accessToken", token);
        r.addProperty("refreshToken", UUID.randomUUID().toString().replace("-", ""));
        r.addProperty("expiresTime", time(System.currentTimeMillis() + 30L * 86400000));
        r.addProperty("telnumType", telnumType);
        return ok(r);
    }

    private User userInfo(User u) {
        u.status = u.memberUntil > System.currentTimeMillis() ? 1 : 0;
        u.endTime = u.memberUntil == 0 ? null : String.valueOf(u.memberUntil);
        return u;
    }

    private Answer redeem(User u, String code) {
        for (JsonElement e : data.getAsJsonArray("redeemCodes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("code").getAsString().equals(code)) {
                if (!usedCodes.add(code)) {
                    return fail("兑换码已被使用");
                }
                extendMembership(u, c.get("days").getAsInt());
                return ok(true);
            }
        }
        return fail("兑换码无效");
    }

    private Answer userImg(User u, JsonObject body) {
        int action = (int) num(str(body, body.has("type") ? "type" : "action"));
        long id = num(str(body, body.has("userimgId") ? "userimgId" : "id"));
        String url = str(body, body.has("url") ? "url" : "imgUrl");
        if (action == 1) {
            if (url == null || url.isEmpty()) {
                return fail("图片地址为空");
            }
            if (!picture(url)) {
                return new Answer(1008007001, null, "照片未检测到人脸");
            }
            JsonObject img = new JsonObject();
            img.addProperty("id", ids.incrementAndGet());
            img.addProperty("oldUrl", str(body, "oldUrl") != null ? str(body, "oldUrl") : url);
            img.addProperty("url", url);
            u.images.add(img);
            return ok(true);
        }
        for (JsonObject img : u.images) {
            boolean match = id != 0 ? img.get("id").getAsLong() == id : img.get("oldUrl").getAsString().equals(str(body, "oldUrl"));
            if (match) {
                if (action == 2) {
                    u.images.remove(img);
                } else {
                    img.addProperty("url", url);
                }
                return ok(true);
            }
        }
        return fail("人脸不存在");
    }

    /** An uploaded file that is no picture has no face to find; other addresses are taken as pictures. */
    private boolean picture(String url) {
        byte[] file = kept(url);
        try {
            return file == null || ImageIO.read(new java.io.ByteArrayInputStream(file)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private Answer userTel(User u, JsonObject body) {
        String tel = str(body, body.has("tel") ? "tel" : "phone");
        if (tel == null || tel.isEmpty()) {
            return fail("手机号为空");
        }
        if ("1".equals(str(body, "type"))) {
            u.pendingTel = tel;
            return ok(true);
        }
        if (tel.equals(u.pendingTel) && config().get("smsCode").getAsString().equals(str(body, "code"))) {
            u.tel = tel;
            u.pendingTel = null;
            return ok(true);
        }
        return fail("验证码错误");
    }

    private Answer sensitive(String text) {
        for (JsonElement w : data.getAsJsonArray("sensitiveWords")) {
            if (text != null && text.contains(w.getAsString())) {
                return fail("内容包含敏感词");
            }
        }
        return ok(false);
    }

    private Answer make(User u, long moduleId, String input) {
        JsonObject t = byId(data.getAsJsonArray("templates"), moduleId);
        if (t == null) {
            return fail("模板不存在");
        }
        int price = t.get("points").getAsInt();
        if (price > 0 && userInfo(u).status != 1) {
            if (u.points < price) {
                return fail("积分不足");
            }
            addPoints(u, 5, -price, t.get("name").getAsString());
        }
        Creation c = new Creation();
        c.user = u;
        c.template = t;
        c.input = input;
        String reqId = UUID.randomUUID().toString();
        creations.put(reqId, c);
        return ok(makeResp(1, reqId, null));
    }

    /** The first query finds the creation still processing; a later one finds it done, and the work joins the user's works. */
    private Answer query(User u, String reqId) {
        Creation c = creations.get(reqId);
        if (c == null || c.user != u) {
            return fail("制作记录不存在");
        }
        if (++c.queries < 2) {
            return ok(makeResp(1, reqId, null));
        }
        if (c.work == null) {
            JsonObject t = c.template;
            c.work = new JsonObject();
            c.work.addProperty("id", ids.incrementAndGet());
            c.work.addProperty("moduleId", t.get("id").getAsLong());
            for (String k : new String[] {"type", "moduleType", "name", "describe", "width", "height", "points", "resultcoverTime"}) {
                c.work.add(k, t.get(k));
            }
            String result = AiResult.produce(c.input, t.get("url").getAsString());
            c.work.addProperty("cover", result);
            c.work.addProperty("url", t.get("type").getAsInt() == 2 ? video(result) : result);
            c.work.addProperty("status", 2);
            u.works.add(c.work);
        }
        return ok(makeResp(2, c.work.get("url").getAsString(), c.work.get("url").getAsString()));
    }

    private Answer createOrder(User u, JsonObject body) {
        JsonObject g = byId(data.getAsJsonArray("goods"), num(str(body, "goodsId")));
        if (g == null) {
            return fail("商品不存在");
        }
        String orderNo = "SO" + ids.incrementAndGet();
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", orderNo);
        o.addProperty("uid", u.id);
        o.addProperty("goodsId", g.get("id").getAsLong());
        o.addProperty("paid", false);
        orders.add(o);
        String price = String.format("%.2f", g.get("price").getAsDouble());
        if (num(str(body, "payType")) == 1) {
            // Alipay checks the RSA2 signature of an app payment order, and this string's sign
            // value is a placeholder rather than a signature, so the Alipay SDK cannot complete a
            // payment with it; a test pays the order with BackendServer.markOrderPaid instead.
            return ok("app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&biz_content=%7B%22out_trade_no%22%3A%22" + orderNo
                    + "%22%2C%22total_amount%22%3A%22" + price + "%22%7D&sign_type=RSA2&sign=unsigned");
        }
        JsonObject w = new JsonObject();
        w.addProperty("appid", "wx00stub000000");
        w.addProperty("partnerid", "1000000000");
        w.addProperty("prepayid", orderNo);
        w.addProperty("package", "Sign=WXPay");
        w.addProperty("noncestr", orderNo);
        w.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // WeChat Pay checks the sign field of an app payment request, and this one holds a
        // placeholder, so no payment can complete through WeChat either.
        w.addProperty("sign", "unsigned");
        return ok(w.toString());
    }

    private JsonObject payPop() {
        JsonObject r = new JsonObject();
        for (String k : new String[] {"homeType", "freeTime", "popTime", "resultcoverTime", "feedbackUrl"}) {
            r.add(k, config().get(k));
        }
        r.addProperty("viewType", viewType);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("payPop")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            JsonArray goods = new JsonArray();
            for (JsonElement id : c.remove("goods").getAsJsonArray()) {
                goods.add(byId(data.getAsJsonArray("goods"), id.getAsLong()));
            }
            c.add("list", goods);
            if ("getpoint".equals(c.get("type").getAsString())) {
                c.add("pointsList", goods); // the points screen reads its packages under this name
            }
            list.add(c);
        }
        r.add("list", list);
        return r;
    }

    private String store(BackendServer.Multipart.FilePart f) {
        return keep(f.fileName, f.bytes);
    }

    /** Keeps the bytes under a new name, served under /files/, and gives their address. */
    private String keep(String fileName, byte[] bytes) {
        String name = ids.incrementAndGet() + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, bytes);
        return base + "files/" + name;
    }

    /** The bytes kept at an address under /files/; null for any other address. */
    private byte[] kept(String url) {
        return url.startsWith(base + "files/") ? files.get(url.substring(base.length() + "files/".length())) : null;
    }

    /** A video template's work: a clip of the picture it was made from (another address is the served picture). */
    private String video(String pictureUrl) {
        byte[] picture = kept(pictureUrl);
        try {
            return keep("work.mp4", AiResult.video(picture != null ? picture : PNG));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String imageOf(User u, JsonObject body) {
        boolean byImgIds = body.has("imgIds") && body.getAsJsonArray("imgIds").size() > 0;
        if (byImgIds || body.has("faceId")) {
            long id = byImgIds ? body.getAsJsonArray("imgIds").get(0).getAsLong() : num(str(body, "faceId"));
            for (JsonObject img : u.images) {
                if (img.get("id").getAsLong() == id) {
                    return img.get("url").getAsString();
                }
            }
        }
        return null;
    }

    private void extendMembership(User u, int days) {
        u.memberUntil = Math.max(u.memberUntil, System.currentTimeMillis()) + days * 86400000L;
        u.wasvip = 1;
    }

    private void addPoints(User u, int type, int points, String param) {
        if (points == 0) {
            return;
        }
        u.points += points;
        JsonObject e = new JsonObject();
        e.addProperty("id", ids.incrementAndGet());
        e.addProperty("type", type);
        e.addProperty("param", param);
        e.addProperty("uid", u.id);
        e.addProperty("points", points);
        e.addProperty("createTime", time(System.currentTimeMillis()));
        u.pointsLog.add(e);
    }

    private JsonObject module(JsonObject t, User u) {
        JsonObject m = t.deepCopy();
        m.addProperty("isSelect", u != null && u.favourites.contains(t.get("id").getAsLong()) ? 1 : 0);
        return m;
    }

    private static JsonObject makeResp(int status, String result, String resultUrl) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("result", result);
        JsonArray list = new JsonArray();
        if (resultUrl != null) {
            list.add(resultUrl);
        }
        r.add("resultList", list);
        return r;
    }

    private JsonObject config() {
        return data.getAsJsonObject("config");
    }

    private static List<JsonObject> sorted(JsonArray items, String key, long value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) {
            if (key == null || e.getAsJsonObject().get(key).getAsLong() == value) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((a, b) -> Integer.compare(a.get("sort").getAsInt(), b.get("sort").getAsInt()));
        return list;
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> r = new ArrayList<>(list);
        java.util.Collections.reverse(r);
        return r;
    }

    private static <T> List<T> page(List<T> list, long pageNo, long pageSize) {
        int size = pageSize > 0 ? (int) pageSize : 10;
        int from = (int) Math.max(pageNo - 1, 0) * size;
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(from + size, list.size())));
    }

    private static JsonObject byId(JsonArray items, long id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    private static Answer ok(Object data) {
        return new Answer(0, data, "");
    }

    private static Answer fail(String msg) {
        return new Answer(1, null, msg);
    }

    private static byte[] png() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, 0xE0A080 + (x + y) * 0x010101 % 0x303030);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
