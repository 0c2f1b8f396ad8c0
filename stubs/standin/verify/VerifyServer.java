// Stand-in for the verify app's server: the "Method" calls of /networkApi/appinterface.aspx and /openInterface/interface.aspx
// (each signed by AppSecret, MD5 of AppId@Method@the day) and the open/appverify/*.do calls, worked out on the seed data file, with orders, stock, consumptions and refunds in memory.
package standin.verify;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jx.util.SpFile;
import com.pridavan.android_verify_app.bean.User;
import com.pridavan.android_verify_app.common.MD5Utils;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VerifyServer {

    /** One "Method" call: takes its Parameter, answers the whole reply. */
    interface Method {
        JsonObject call(JsonElement parameter);
    }

    /** One open/appverify call: takes the form fields, answers the whole reply. */
    interface Verify {
        JsonObject call(Map<String, String> form);
    }

    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Verify> verifies = new HashMap<>();
    private final JsonObject seed;
    private final HttpServer http;

    private VerifyServer(JsonObject seed) throws IOException {
        this.seed = seed;
        methods.put("SaleDetail", this::saleDetail);
        methods.put("OneCardConsumptionRecord", this::cardConsumptionRecord);
        methods.put("CMSellInfo", this::memberInfo);
        methods.put("GoodsQuery", this::goodsQuery);
        methods.put("OneCardLogin", this::login);
        methods.put("TerminalPaymentMethod", parameter -> ok("data", seed.getAsJsonArray("payMethods")));
        methods.put("OldOrderDesc", this::oldOrderDesc);
        methods.put("SalePublicOrder", this::salePublicOrder);
        methods.put("InvCheckAdd", this::inventoryCheck);
        methods.put("TicketList", this::ticketList);
        methods.put("GetIDCardInfo", this::idCardInfo);
        methods.put("GetSaleFaceInfo", this::saleFaceInfo);
        methods.put("CloudUploadFile", this::uploadFile);
        methods.put("EditFace", this::editFace);
        methods.put("TvmOnLineTicket", this::onlineTickets);
        methods.put("TvmOnLineTicketUse", this::useOnlineTicket);
        methods.put("SettleInfo", this::settleInfo);
        methods.put("CashierSettle", this::cashierSettle);
        methods.put("OldOrder", this::oldOrder);
        methods.put("GuideSignInfo", this::guideSignInfo);
        methods.put("OneCardBalance", this::cardBalance);
        methods.put("LeasingRules", this::leasingRules);
        methods.put("LeaseRentofCard", this::rentOfCard);
        methods.put("RentProject", this::rentProject);
        methods.put("LeaseBacktofCard", this::backOfCard);
        methods.put("Refund", this::refund);
        methods.put("RefundPost", this::refundPost);
        verifies.put("queryEticket", this::queryEticket);
        verifies.put("consumeEticket", this::consumeEticket);
        verifies.put("report", this::report);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static VerifyServer start(String seedPath) throws Exception {
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        VerifyServer server = new VerifyServer(seed);
        // Only plain HTTP is redirected here; no HTTPS proxy or trust store is set, unlike the
        // check app's server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The app's server setting (ip, AppId) and the session a login leaves for the seed's "session" user. */
    public void pointApp(Context ctx) {
        ShareCookie.saveIP("127.0.0.1:" + port());
        ShareCookie.saveAPPIP(seed.get("appId").getAsString());
    }

    /** Leaves the login that the seed's session user would have left, for a screen started on its own. */
    public void keepLogin(Context ctx) {
        JsonObject user = user("id", seed.get("session").getAsString());
        User info = new User();
        info.setUid(str(user, "id"));
        info.setAccount(str(user, "name"));
        info.setPwd(str(user, "password"));
        info.setLoginTerminalId(str(user, "terminalId"));
        info.setTC_PrintCount(str(user, "printCount"));
        ShareCookie.saveUserInfo(info);
        SpFile.putString("id", info.getUid());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = form(ex);
            if (path.endsWith(".do") && path.contains("/open/appverify/")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
                Verify verify = verifies.get(name);
                reply = verify == null ? code(404, "接口不存在:" + name) : verify.call(form);
            } else if (path.endsWith("/appserives/Services.aspx")) {
                reply = "AppVersion".equals(form.get("Method")) ? seed.getAsJsonObject("appVersion") : fail("10001", "不支持的接口");
            } else if (path.endsWith("/networkApi/appinterface.aspx") || path.endsWith("/openInterface/interface.aspx")) {
                JsonObject request = JsonParser.parseString(form.get("json")).getAsJsonObject();
                String name = str(request, "Method");
                Method method = methods.get(name);
                if (!str(seed, "appId").equals(str(request, "AppId"))) {
                    reply = fail("10005", "AppId无效");
                } else if (!MD5Utils.MD5(str(seed, "appId") + "@" + name + "@" + now("yyyy-MM-dd")).equals(str(request, "AppSecret"))) {
                    // the signature: MD5 of AppId@Method@the day
                    reply = fail("10006", "AppSecret无效");
                } else {
                    reply = method == null ? fail("10001", "不支持的接口:" + name) : method.call(request.get("Parameter"));
                }
            } else if (ex.getRequestURI().toString().equals(str(seed.getAsJsonObject("appVersion"), "DownPath"))) {
                // the new version's package: bytes made here, with their length
                byte[] apk = Arrays.copyOf(("stand-in package " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8), 64 * 1024);
                send(ex, 200, "application/vnd.android.package-archive", apk);
                return;
            } else if (path.startsWith("/upload/") && uploads.containsKey(path.substring(8))) {
                send(ex, 200, "image/jpeg", uploads.get(path.substring(8)));
                return;
            } else {
                send(ex, 404, "{}");
                return;
            }
        } catch (RuntimeException e) {
            reply = fail("10000", "参数错误:" + e);
        }
        send(ex, 200, new Gson().toJson(reply));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        String all = body.toString("UTF-8") + (query == null ? "" : "&" + query);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- replies and seed helpers

    private static JsonObject ok(String key, JsonElement data) {
        JsonObject reply = fail("00000", "成功");
        reply.add(key, data);
        return reply;
    }

    private static JsonObject fail(String errcode, String errmsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", errcode);
        reply.addProperty("errmsg", errmsg);
        return reply;
    }

    private static JsonObject code(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject user(String key, String value) {
        for (JsonObject u : list("users")) {
            if (str(u, key).equals(value)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject goods(String id) {
        for (JsonObject g : list("goods")) {
            if (str(g, "id").equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** The day "daysAgo" days before today (negative: after), yyyy-MM-dd. */
    private static String day(JsonObject o, String key) {
        // A negative value moves forward: daysAgo 2 gives the day before yesterday, daysAgo -1
        // gives tomorrow.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -o.get(key).getAsInt());
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static String time(JsonObject o) {
        return day(o, "daysAgo") + " " + str(o, "time");
    }

    // ---------------------------------------------------------------- Method calls

    /** Sales of a user (type "1"): one array of rows per transaction, newest first. */
    private JsonObject saleDetail(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        if (!"1".equals(str(p, "type"))) {
            return fail("10002", "不支持的查询类型");
        }
        if (user("id", str(p, "userId")) == null) {
            return fail("10003", "用户不存在");
        }
        List<JsonObject> orders = list("orders");
        // Times are "yyyy-MM-dd HH:mm:ss" strings, so comparing them as text orders them by time.
        orders.sort((a, b) -> time(b).compareTo(time(a)));
        JsonArray root = new JsonArray();
        for (JsonObject order : orders) {
            if (!str(order, "user").equals(str(p, "userId"))) {
                continue;
            }
            JsonArray rows = new JsonArray();
            for (JsonElement e : order.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject g = product(str(line, "goods"));
                JsonObject row = new JsonObject();
                row.addProperty("SSD_TRANSACTION", str(order, "transaction"));
                row.addProperty("SSD_INTIME", time(order));
                row.addProperty("SSC_ASSOCIATION2", str(order, "card"));
                row.addProperty("P_NAME", str(g, "name"));
                row.addProperty("SSD_NUM", str(line, "num"));
                row.addProperty("SSD_PRICE", str(g, "price"));
                rows.add(row);
            }
            root.add(rows);
        }
        return ok("root", root);
    }

    /** One-card consumptions that a user (sent as TerminalId) took on a day. */
    private JsonObject cardConsumptionRecord(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonObject user = user("id", str(p, "TerminalId"));
        if (user == null) {
            return fail("10003", "用户不存在");
        }
        JsonArray data = new JsonArray();
        for (JsonObject c : list("cardConsumptions")) {
            if (str(c, "user").equals(str(user, "id")) && day(c, "daysAgo").equals(str(p, "QueryDate"))) {
                JsonObject row = new JsonObject();
                row.addProperty("ConsumptionTime", time(c));
                row.addProperty("ConsumptionPrices", str(c, "amount"));
                row.addProperty("CompanyName", str(user, "company"));
                row.addProperty("CashierUserName", str(user, "trueName"));
                row.addProperty("SSOCardId", str(c, "card"));
                row.addProperty("SSTransaction", str(c, "transaction"));
                data.add(row);
            }
        }
        return ok("data", data);
    }

    /** Members, guides and customers: Type "1" guide, "2" member, "3" customer, "" all; Keyword in name, phone or number. */
    private JsonObject memberInfo(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        String type = str(p, "Type");
        String keyword = str(p, "Keyword");
        JsonArray data = new JsonArray();
        for (JsonObject m : list("members")) {
            if (!type.isEmpty() && !str(m, "type").equals(type)) {
                continue;
            }
            if (!keyword.isEmpty() && !str(m, "name").contains(keyword) && !str(m, "phone").contains(keyword)
                    && !str(m, "id").equals(keyword)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("CM_Name", str(m, "name"));
            row.addProperty("CM_Phone", str(m, "phone"));
            row.addProperty("CM_Mtype", str(m, "level"));
            row.addProperty("CCS_CustomerName", str(m, "customerName"));
            row.addProperty("SS_MemberID", str(m, "id"));
            row.addProperty("SS_Customer", str(m, "customer"));
            row.addProperty("SS_MType", str(m, "typeName"));
            data.add(row);
        }
        return ok("data", data);
    }

    /** Goods with stock: by Barcode ("" = all), IsRent 0/1 filters, 999 = both. */
    private JsonObject goodsQuery(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        String barcode = str(p, "Barcode");
        int isRent = p.get("IsRent").getAsInt();
        JsonArray data = new JsonArray();
        for (JsonObject g : list("goods")) {
            if (!barcode.isEmpty() && !str(g, "barcode").equals(barcode)) {
                continue;
            }
            if (isRent != 999 && g.get("rent").getAsBoolean() != (isRent == 1)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("P_id", str(g, "id"));
            row.addProperty("P_Name", str(g, "name"));
            row.addProperty("PGP_SubPrice", str(g, "price"));
            row.addProperty("P_StockCount", str(g, "stock"));
            row.addProperty("PM_VALUE", str(g, "value"));
            row.addProperty("PL_Stock", g.get("limited").getAsBoolean() ? "1" : "0");
            row.addProperty("PGP_SubBarcode", str(g, "barcode"));
            data.add(row);
        }
        if (!barcode.isEmpty() && data.size() == 0) {
            return fail("20001", "条码" + barcode + "没有对应的商品");
        }
        return ok("data", data);
    }

    /** A user's log-in at a terminal: name and password of the seed's users. */
    private JsonObject login(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonObject user = user("name", str(p, "LoginUserName"));
        if (user == null || !str(user, "password").equals(str(p, "LoginUserPwd"))) {
            return fail("10004", "用户名或密码错误");
        }
        JsonObject data = new JsonObject();
        data.addProperty("LoginUserName", str(user, "name"));
        data.addProperty("LoginTerminalName", str(p, "LoginTerminalName"));
        data.addProperty("LoginUserId", str(user, "id"));
        data.addProperty("LoginTrueName", str(user, "trueName"));
        data.addProperty("LoginTerminalId", str(user, "terminalId"));
        data.addProperty("TC_PrintCount", str(user, "printCount"));
        data.addProperty("CompanyName", str(user, "company"));
        return ok("data", data);
    }

    /** Orders taken and not paid yet, by number: their lines at the goods' prices. */
    private JsonObject oldOrderDesc(JsonElement parameter) {
        String id = str(parameter.getAsJsonObject(), "id");
        JsonArray data = new JsonArray();
        for (JsonObject order : list("pendingOrders")) {
            if (!str(order, "id").equals(id)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("Old_Id", id);
            row.addProperty("Old_Time", time(order));
            JsonObject checkIn = new JsonObject();
            checkIn.addProperty("SSC_Association2", str(order, "card"));
            JsonArray checkIns = new JsonArray();
            checkIns.add(checkIn);
            row.add("CheckInJson", checkIns);
            JsonArray lines = new JsonArray();
            for (JsonElement e : order.getAsJsonArray("lines")) {
                JsonObject g = goods(str(e.getAsJsonObject(), "goods"));
                JsonObject line = new JsonObject();
                line.addProperty("ProductsName", str(g, "name"));
                line.addProperty("SaleCount", str(e.getAsJsonObject(), "num"));
                line.addProperty("SalePrice", str(g, "price"));
                line.addProperty("ProductId", str(g, "id"));
                lines.add(line);
            }
            row.add("OrderDetailed", lines);
            data.add(row);
        }
        return ok("data", data);
    }

    /** A stock count: the counted number becomes each goods' stock. */
    private synchronized JsonObject inventoryCheck(JsonElement parameter) {
        JsonArray counted = parameter.getAsJsonObject().getAsJsonArray("checkInfoList");
        for (JsonElement e : counted) {
            if (goods(str(e.getAsJsonObject(), "IIC_PID")) == null) {
                return fail("40001", "商品不存在:" + str(e.getAsJsonObject(), "IIC_PID"));
            }
        }
        // Every id is checked in the loop above first, so one unknown goods changes no stock at
        // all.
        for (JsonElement e : counted) {
            goods(str(e.getAsJsonObject(), "IIC_PID")).addProperty("stock", e.getAsJsonObject().get("IIC_Number").getAsInt());
        }
        return ok("data", new JsonPrimitive("盘点成功，共" + counted.size() + "种商品"));
    }

    // ---------------------------------------------------------------- open/appverify calls

    private JsonObject signIn(Map<String, String> form) {
        JsonObject user = user("name", form.getOrDefault("username", ""));
        return user != null && str(user, "password").equals(form.get("password")) ? null : code(401, "用户名或密码错误");
    }

    private JsonObject eticket(String key, String value) {
        for (JsonObject t : list("etickets")) {
            if (str(t, key).equals(value)) {
                return t;
            }
        }
        return null;
    }

    private static boolean adultChild(JsonObject t) {
        return str(t, "categoryCode").equals("oneday") || str(t, "categoryCode").equals("line");
    }

    /** The logs the app uploaded (its saved log and a crash report), in order. */
    private final List<String> reports = new ArrayList<>();

    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private synchronized JsonObject report(Map<String, String> form) {
        reports.add(form.get("msg"));
        System.out.println("(log uploaded to the server: " + form.get("msg") + ")");
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        return reply;
    }

    /** The e-ticket of a code, with what is left to consume. */
    private JsonObject queryEticket(Map<String, String> form) {
        JsonObject refused = signIn(form);
        if (refused != null) {
            return refused;
        }
        JsonObject t = eticket("eticket", form.getOrDefault("cardno", ""));
        if (t == null) {
            return code(404, "电子票不存在");
        }
        int quantity = t.get("quantity").getAsInt();
        int consumed = t.get("consumed").getAsInt();
        int childQuantity = t.get("childQuantity").getAsInt();
        int childConsumed = t.get("childConsumed").getAsInt();
        if (quantity - consumed <= 0 && childQuantity - childConsumed <= 0) {
            return code(410, "电子票已全部消费");
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", t.get("id").getAsInt());
        for (String key : new String[] {"price", "eticket", "customerName", "phone", "totalAmount", "productName",
                "categoryName", "categoryCode", "companyName", "companyType"}) {
            item.addProperty(key, str(t, key));
        }
        item.addProperty("date", day(t, "boughtDaysAgo"));
        item.addProperty("useDate", day(t, "validFromDaysAgo"));
        item.addProperty("useEDate", day(t, "validToDaysAgo"));
        JsonObject adult = new JsonObject();
        adult.addProperty("inited", String.valueOf(quantity));
        adult.addProperty("consumeQuantity", String.valueOf(consumed));
        adult.addProperty("quantity", String.valueOf(quantity));
        adult.addProperty("returnQuantity", "0");
        adult.addProperty("checkQuantity", String.valueOf(quantity - consumed));
        item.add("adultTicket", adult);
        if (adultChild(t)) {
            JsonObject child = new JsonObject();
            child.addProperty("childInited", String.valueOf(childQuantity));
            child.addProperty("childConsumeQuantity", String.valueOf(childConsumed));
            child.addProperty("childQuantity", String.valueOf(childQuantity));
            child.addProperty("childReturnQuantity", "0");
            child.addProperty("checkChildQuantity", String.valueOf(childQuantity - childConsumed));
            item.add("childTicket", child);
        }
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject reply = code(200, "成功");
        reply.addProperty("validSize", String.valueOf(quantity - consumed));
        reply.addProperty("childVerifyNum", String.valueOf(adultChild(t) ? childQuantity - childConsumed : 0));
        reply.addProperty("total", quantity + childQuantity);
        reply.add("data", data);
        return reply;
    }

    /** Consumes adult and child tickets of one or more e-tickets (ids with or without a trailing comma). */
    private synchronized JsonObject consumeEticket(Map<String, String> form) {
        JsonObject refused = signIn(form);
        if (refused != null) {
            return refused;
        }
        String[] ids = form.getOrDefault("ids", "").split(",");
        List<JsonObject> tickets = new ArrayList<>();
        for (String id : ids) {
            JsonObject t = eticket("id", id.trim());
            if (t == null) {
                return code(404, "电子票不存在");
            }
            tickets.add(t);
        }
        // Each ticket's amounts are checked before any is consumed, so a refused request consumes
        // nothing; quantitys and childQuantitys, when sent, apply to every listed ticket alike.
        int[] adults = new int[tickets.size()];
        int[] children = new int[tickets.size()];
        for (int i = 0; i < tickets.size(); i++) {
            JsonObject t = tickets.get(i);
            int adultsLeft = t.get("quantity").getAsInt() - t.get("consumed").getAsInt();
            int childrenLeft = t.get("childQuantity").getAsInt() - t.get("childConsumed").getAsInt();
            adults[i] = form.containsKey("quantitys") ? Integer.parseInt(form.get("quantitys")) : adultsLeft;
            children[i] = form.containsKey("childQuantitys") ? Integer.parseInt(form.get("childQuantitys")) : 0;
            if (adults[i] < 0 || children[i] < 0 || adults[i] + children[i] == 0
                    || adults[i] > adultsLeft || children[i] > childrenLeft) {
                return code(400, "消费数量超出可用数量");
            }
        }
        for (int i = 0; i < tickets.size(); i++) {
            JsonObject t = tickets.get(i);
            t.addProperty("consumed", t.get("consumed").getAsInt() + adults[i]);
            t.addProperty("childConsumed", t.get("childConsumed").getAsInt() + children[i]);
        }
        return code(200, "成功");
    }

    // ---------------------------------------------------------------- the counter's tabs: sale, refund, rent, tickets, faces, settle

    /** Numbers of new transactions, tickets, rents, faces, pending orders and uploads. */
    private int serial;
    private final Map<String, byte[]> uploads = new HashMap<>();

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String money(double value) {
        return String.format("%.2f", value);
    }

    /** A list of the seed that the tabs grow, made empty on first use. */
    private JsonArray array(String name) {
        // Lists added or grown here stay in memory only and are gone once the server stops.
        if (!seed.has(name)) {
            seed.add(name, new JsonArray());
        }
        return seed.getAsJsonArray(name);
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : array(list)) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A good or a ticket product. */
    private JsonObject product(String id) {
        JsonObject g = goods(id);
        return g != null ? g : find("tickets", "id", id);
    }

    private static boolean limited(JsonObject product) {
        return product.has("limited") && product.get("limited").getAsBoolean();
    }

    private double orderMoney(JsonObject order) {
        double total = 0;
        for (JsonElement e : order.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            total += Double.parseDouble(str(product(str(line, "goods")), "price")) * line.get("num").getAsInt();
        }
        return total;
    }

    private static boolean idNumber(String id) {
        if (id.matches("\\d{15}")) {
            return true;
        }
        if (!id.matches("\\d{17}[0-9X]")) {
            return false;
        }
        // The first 17 digits are weighted and summed; the remainder mod 11 picks the expected
        // last character, e.g. a sum of 100 leaves 1 and needs a final '0'.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    /** Goods for sale (IsRent 0) from GoodsQuery; here the tickets sold at the counter. */
    private JsonObject ticketList(JsonElement parameter) {
        if (user("terminalId", str(parameter.getAsJsonObject(), "Terminal_Id")) == null) {
            return fail("10004", "终端不存在");
        }
        JsonArray data = new JsonArray();
        for (JsonObject t : list("tickets")) {
            JsonObject row = new JsonObject();
            row.addProperty("id", str(t, "id"));
            row.addProperty("ProductsName", str(t, "name"));
            row.addProperty("SalePrice", str(t, "price"));
            row.addProperty("needID", str(t, "needID"));
            row.addProperty("P_SHOWPRICE", str(t, "price"));
            data.add(row);
        }
        return ok("data", data);
    }

    /**
     * A paid sale: the goods of DataJson lower their stock, tickets get a ticket number each (real-name
     * tickets need an ID card of list_IDCard), the amount of paylist must be what the goods cost.
     */
    private synchronized JsonObject salePublicOrder(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonObject config = p.getAsJsonObject("ConfigDesc");
        if (user("id", str(config, "user_id")) == null) {
            return fail("10003", "用户不存在");
        }
        JsonArray lines = p.getAsJsonArray("DataJson");
        if (lines.size() == 0) {
            return fail("30001", "请添加商品");
        }
        JsonObject pay = p.getAsJsonArray("paylist").get(0).getAsJsonObject();
        String payId = str(pay, "payid");
        JsonObject method = find("payMethods", "Paym_ID", payId);
        if (method == null) {
            return fail("30002", "终端未开通该支付方式");
        }
        if ("2".equals(str(method, "Paym_Type")) && str(p, "AuthCode").isEmpty()) {
            return fail("30003", "请扫描付款码");
        }
        List<JsonObject> cards = new ArrayList<>();
        if (p.has("list_IDCard")) {
            for (JsonElement e : p.getAsJsonArray("list_IDCard")) {
                cards.add(e.getAsJsonObject());
            }
        }
        double total = 0;
        List<JsonObject> holders = new ArrayList<>();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = product(str(line, "P_ID"));
            if (product == null) {
                return fail("30004", "商品不存在:" + str(line, "P_ID"));
            }
            int num = line.get("P_PayNumber").getAsInt();
            if (limited(product) && product.get("stock").getAsInt() < num) {
                return fail("30005", str(product, "name") + "库存不足");
            }
            total += Double.parseDouble(str(product, "price")) * num;
            // Only products not among the goods, that is tickets, take holders here, one per
            // piece.
            for (int i = 0; goods(str(product, "id")) == null && i < num; i++) {
                JsonObject holder = null;
                for (JsonObject card : cards) {
                    if (str(card, "TicketID").equals(str(product, "id")) && !str(card, "IDCard").isEmpty()
                            && !holders.contains(card)) {
                        holder = card;
                        break;
                    }
                }
                if (holder == null && str(product, "needID").equals("1")) {
                    return fail("30007", str(product, "name") + "为实名票,请刷身份证");
                }
                holders.add(holder == null ? new JsonObject() : holder);
            }
        }
        // Only the first paylist entry is compared, within half a cent of the goods' total.
        if (Math.abs(total - pay.get("paymoney").getAsDouble()) > 0.005) {
            return fail("30006", "支付金额不符");
        }
        // The serial is shared with tickets, uploads, rents, faces and pending orders, so numbers
        // skip; e.g. serial 6 here gives S followed by today's date and 0007.
        String transaction = "S" + now("yyyyMMdd") + String.format("%04d", ++serial);
        JsonArray orderLines = new JsonArray();
        int ticket = 0;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = product(str(line, "P_ID"));
            int num = line.get("P_PayNumber").getAsInt();
            if (limited(product)) {
                product.addProperty("stock", product.get("stock").getAsInt() - num);
            }
            for (int i = 0; goods(str(product, "id")) == null && i < num; i++) {
                JsonObject sold = new JsonObject();
                sold.addProperty("transaction", transaction);
                sold.addProperty("ticketBar", "81" + now("yyMMdd") + String.format("%04d", ++serial));
                sold.addProperty("product", str(product, "id"));
                sold.addProperty("idCard", str(holders.get(ticket++), "IDCard"));
                sold.addProperty("start", now("yyyy-MM-dd"));
                Calendar end = Calendar.getInstance();
                end.add(Calendar.DAY_OF_MONTH, product.get("days").getAsInt() - 1);
                sold.addProperty("end", new SimpleDateFormat("yyyy-MM-dd").format(end.getTime()));
                sold.addProperty("faceUrl", "");
                sold.addProperty("faceCode", "");
                array("soldTickets").add(sold);
            }
            JsonObject orderLine = new JsonObject();
            orderLine.addProperty("goods", str(product, "id"));
            orderLine.addProperty("num", num);
            orderLines.add(orderLine);
        }
        JsonObject order = new JsonObject();
        order.addProperty("transaction", transaction);
        order.addProperty("user", str(config, "user_id"));
        order.addProperty("daysAgo", 0);
        order.addProperty("time", now("HH:mm:ss"));
        order.addProperty("card", "");
        order.addProperty("pay", payId);
        order.add("lines", orderLines);
        array("orders").add(order);
        return ok("data", new JsonPrimitive(transaction));
    }

    /** An ID card may buy a real-name ticket once while an earlier one of the same product is valid. */
    private JsonObject idCardInfo(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        String id = str(p, "IDCard");
        JsonObject product = product(str(p, "ProductId"));
        if (product == null) {
            return fail("30004", "商品不存在:" + str(p, "ProductId"));
        }
        if (!idNumber(id)) {
            return fail("50001", "身份证号码有误");
        }
        for (JsonElement e : array("soldTickets")) {
            JsonObject sold = e.getAsJsonObject();
            if (str(sold, "product").equals(str(product, "id")) && str(sold, "idCard").equals(id)
                    && str(sold, "end").compareTo(now("yyyy-MM-dd")) >= 0) {
                return fail("50002", "该身份证已购买" + str(product, "name"));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("IDCard", id);
        return ok("data", data);
    }

    /** The tickets of a transaction, with what their faces need. */
    private JsonObject saleFaceInfo(JsonElement parameter) {
        String transaction = parameter.getAsString();
        JsonArray data = new JsonArray();
        for (JsonElement e : array("soldTickets")) {
            JsonObject sold = e.getAsJsonObject();
            if (str(sold, "transaction").equals(transaction)) {
                JsonObject product = product(str(sold, "product"));
                JsonObject row = new JsonObject();
                row.addProperty("SST_StartDate", str(sold, "start"));
                row.addProperty("SST_EndDate", str(sold, "end"));
                row.addProperty("SST_FaceCode", str(sold, "faceCode"));
                row.addProperty("SST_TicketBar", str(sold, "ticketBar"));
                row.addProperty("P_Name", str(product, "name"));
                row.addProperty("P_isFace", str(product, "face"));
                row.addProperty("SSD_Price", str(product, "price"));
                row.addProperty("SST_COUNT", "1");
                row.addProperty("IDCardImageUrl", str(sold, "faceUrl"));
                row.addProperty("Transaction", transaction);
                data.add(row);
            }
        }
        return data.size() == 0 ? fail("30008", "本单没有票") : ok("data", data);
    }

    /** A photo (base64), kept to be fetched at the address answered. */
    private synchronized JsonObject uploadFile(JsonElement parameter) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(str(parameter.getAsJsonObject(), "base64"));
        } catch (IllegalArgumentException e) {
            return fail("40001", "图片数据有误");
        }
        if (bytes.length == 0) {
            return fail("40001", "图片数据有误");
        }
        String name = (++serial) + ".jpg";
        uploads.put(name, bytes);
        return ok("data", new JsonPrimitive("http://127.0.0.1:" + port() + "/upload/" + name));
    }

    /** Sold or online tickets get the uploaded photo as their face, and a face code when new (operateType 1). */
    private synchronized JsonObject editFace(JsonElement parameter) {
        JsonArray faces = parameter.getAsJsonArray();
        if (faces.size() == 0) {
            return fail("40002", "请拍照注册人脸");
        }
        List<JsonObject> tickets = new ArrayList<>();
        for (JsonElement e : faces) {
            JsonObject face = e.getAsJsonObject();
            String bar = str(face, "ticketBar");
            JsonObject t = find("soldTickets", "ticketBar", bar);
            tickets.add(t != null ? t : find("onlineTickets", "Eticket", bar));
            String url = str(face, "faceUrl");
            if (tickets.get(tickets.size() - 1) == null) {
                return fail("40003", "票不存在:" + bar);
            }
            if (!uploads.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
                return fail("40004", "照片不存在:" + url);
            }
        }
        JsonArray data = new JsonArray();
        for (int i = 0; i < faces.size(); i++) {
            JsonObject face = faces.get(i).getAsJsonObject();
            JsonObject t = tickets.get(i);
            t.addProperty("faceUrl", str(face, "faceUrl"));
            // operateType 2 keeps the face code that was sent; any other value takes a new code F
            // plus the next serial.
            t.addProperty("faceCode", face.get("operateType").getAsInt() == 2 ? str(face, "faceCode") : "F" + (++serial));
            JsonObject row = new JsonObject();
            row.addProperty("ticketBar", str(face, "ticketBar"));
            row.addProperty("faceCode", str(t, "faceCode"));
            data.add(row);
        }
        return ok("data", data);
    }

    /** Tickets bought online and not yet taken, by order number, ID card or phone (Qtype 1). */
    private JsonObject onlineTickets(JsonElement parameter) {
        String keywords = str(parameter.getAsJsonObject(), "Keywords");
        JsonArray data = new JsonArray();
        for (JsonElement e : array("onlineTickets")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("used").getAsBoolean() || !keywords.equals(str(t, "OrderNo")) && !keywords.equals(str(t, "idCard"))
                    && !keywords.equals(str(t, "phone"))) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("CardID", str(t, "idCard"));
            row.addProperty("Eticket", str(t, "Eticket"));
            row.addProperty("ProudctsName", str(t, "name"));
            row.addProperty("ProductCount", str(t, "count"));
            row.addProperty("SST_StartDate", day(t, "fromDaysAgo"));
            row.addProperty("SST_EndDate", day(t, "toDaysAgo"));
            row.addProperty("imgurl", str(t, "faceUrl"));
            row.addProperty("P_isFace", str(t, "face"));
            row.addProperty("TotalPrices", money(Double.parseDouble(str(t, "price")) * t.get("count").getAsInt()));
            row.addProperty("OrderNo", str(t, "OrderNo"));
            data.add(row);
        }
        return ok("data", data);
    }

    /** Takes an online ticket (Qtype 2): once, within its dates, with its face when it needs one. */
    private synchronized JsonObject useOnlineTicket(JsonElement parameter) {
        JsonObject t = find("onlineTickets", "Eticket", str(parameter.getAsJsonObject(), "Keywords"));
        if (t == null) {
            return fail("60001", "票不存在");
        }
        if (t.get("used").getAsBoolean()) {
            return fail("60002", "票已取过");
        }
        if (str(t, "face").equals("1") && str(t, "faceUrl").isEmpty()) {
            return fail("60003", "请先注册人脸");
        }
        String today = now("yyyy-MM-dd");
        if (today.compareTo(day(t, "fromDaysAgo")) < 0 || today.compareTo(day(t, "toDaysAgo")) > 0) {
            return fail("60004", "不在有效期内");
        }
        t.addProperty("used", true);
        return ok("data", new JsonPrimitive(str(t, "Eticket")));
    }

    private String lastSettle(String userId) {
        String last = "";
        for (JsonElement e : array("settles")) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "user").equals(userId) && str(s, "time").compareTo(last) > 0) {
                last = str(s, "time");
            }
        }
        return last;
    }

    /** What a cashier took since the last settlement: sales, refunds, what is to hand in. */
    private JsonObject settleInfo(JsonElement parameter) {
        String userId = str(parameter.getAsJsonObject(), "userId");
        if (user("id", userId) == null) {
            return fail("10003", "用户不存在");
        }
        String last = lastSettle(userId);
        int count = 0;
        double sale = 0;
        double refund = 0;
        for (JsonElement e : array("orders")) {
            JsonObject order = e.getAsJsonObject();
            // Orders after the last settlement count; with no settlement the empty string sorts
            // first, so all the user's orders count.
            if (str(order, "user").equals(userId) && time(order).compareTo(last) > 0) {
                count++;
                sale += orderMoney(order);
            }
        }
        for (JsonElement e : array("refunds")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "user").equals(userId) && str(r, "at").compareTo(last) > 0) {
                refund += r.get("amount").getAsDouble();
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("LastSettleTime", last.isEmpty() ? "无" : last);
        data.addProperty("SaleCount", String.valueOf(count));
        data.addProperty("SaleMoney", money(sale));
        data.addProperty("RefundMoney", money(refund));
        data.addProperty("SettleMoney", money(sale - refund));
        return ok("data", data);
    }

    private synchronized JsonObject cashierSettle(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        String userId = str(p, "userId");
        if (user("id", userId) == null) {
            return fail("10003", "用户不存在");
        }
        // Times compare as text, so settleTime must use the same format as the stored times; the
        // first settlement passes with any non-empty time.
        if (str(p, "settleTime").compareTo(lastSettle(userId)) <= 0) {
            return fail("70001", "结账时间有误");
        }
        JsonObject settle = new JsonObject();
        settle.addProperty("user", userId);
        settle.addProperty("time", str(p, "settleTime"));
        settle.addProperty("remark", str(p, "settleRemark"));
        array("settles").add(settle);
        return ok("data", new JsonPrimitive(str(p, "settleTime")));
    }

    /** A pending order (OldOrder) for a supervision card, ticket code or ID card, paid later by its number (OldOrderDesc). */
    private synchronized JsonObject oldOrder(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        if (user("id", str(p, "Old_UserId")) == null) {
            return fail("10003", "用户不存在");
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("OrderDetailed")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject g = goods(str(item, "ProductId"));
            if (g == null) {
                return fail("30004", "商品不存在:" + str(item, "ProductId"));
            }
            if (limited(g) && g.get("stock").getAsInt() < item.get("SaleCount").getAsInt()) {
                return fail("30005", str(g, "name") + "库存不足");
            }
            JsonObject line = new JsonObject();
            line.addProperty("goods", str(g, "id"));
            line.addProperty("num", item.get("SaleCount").getAsInt());
            lines.add(line);
        }
        if (lines.size() == 0) {
            return fail("30001", "请添加商品");
        }
        String association = p.has("SupervisionCard") ? str(p, "SupervisionCard")
                : p.has("SS_Transaction") ? str(p, "SS_Transaction") : str(p, "IDCard");
        if (association.isEmpty()) {
            return fail("30009", "请输入监督卡号、门票编码或身份证");
        }
        JsonObject order = new JsonObject();
        order.addProperty("id", now("yyyyMMdd") + String.format("%03d", ++serial));
        order.addProperty("daysAgo", 0);
        order.addProperty("time", now("HH:mm:ss"));
        order.addProperty("card", association);
        order.addProperty("user", str(p, "Old_UserId"));
        order.add("lines", lines);
        array("pendingOrders").add(order);
        JsonObject data = new JsonObject();
        data.addProperty("Old_Id", str(order, "id"));
        return ok("data", data);
    }

    /** The sign-in of a guide's group, by supervision card, ticket code, ID card or customer (travel agency). */
    private JsonObject guideSignInfo(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonArray data = new JsonArray();
        for (JsonElement e : array("guideSigns")) {
            JsonObject sign = e.getAsJsonObject();
            if (!str(p, "SupervisionCard").equals(str(sign, "supervisionCard")) && !str(p, "SS_Transaction").equals(str(sign, "transaction"))
                    && !str(p, "IDCard").equals(str(sign, "idCard")) && !str(p, "SS_Customer").equals(str(sign, "customer"))) {
                continue;
            }
            JsonObject guide = find("members", "id", str(sign, "guide"));
            JsonObject row = new JsonObject();
            row.addProperty("GuideName", str(guide, "name"));
            row.addProperty("GuidePhone", str(guide, "phone"));
            row.addProperty("CustomerName", str(guide, "customerName"));
            row.addProperty("SupervisionCard", str(sign, "supervisionCard"));
            row.addProperty("PeopleNum", str(sign, "people"));
            row.addProperty("SignTime", time(sign));
            data.add(row);
        }
        return data.size() == 0 ? fail("80001", "没有签到信息") : ok("data", data);
    }

    private double cardSpent(JsonObject card) {
        double spent = card.has("spent") ? card.get("spent").getAsDouble() : 0;
        for (JsonObject c : list("cardConsumptions")) {
            if (str(c, "card").equals(str(card, "id"))) {
                spent += Double.parseDouble(str(c, "amount"));
            }
        }
        return spent;
    }

    /** A one-card's holder and money: recharged, spent (consumptions, rents), left. */
    private JsonObject cardBalance(JsonElement parameter) {
        JsonObject card = find("cards", "id", str(parameter.getAsJsonObject(), "OneCardId"));
        if (card == null) {
            return fail("70002", "卡号不存在");
        }
        double recharge = Double.parseDouble(str(card, "recharge"));
        JsonObject data = new JsonObject();
        data.addProperty("OneCardId", str(card, "id"));
        data.addProperty("ContactsUserName", str(card, "name"));
        data.addProperty("ContactsPhone", str(card, "phone"));
        data.addProperty("ContactsCardNumber", str(card, "idCard"));
        data.addProperty("TotalConsumptionPrices", money(cardSpent(card)));
        data.addProperty("TotalRechargePrices", money(recharge));
        data.addProperty("TotalBalancePrices", money(recharge - cardSpent(card)));
        return ok("data", data);
    }

    /** Goods to rent (the terminal's leasing rules): rent, deposit, what is in stock. */
    private JsonObject leasingRules(JsonElement parameter) {
        if (user("terminalId", parameter.getAsString()) == null) {
            return fail("10004", "终端不存在");
        }
        JsonArray data = new JsonArray();
        for (JsonObject g : list("goods")) {
            if (g.get("rent").getAsBoolean()) {
                JsonObject row = new JsonObject();
                row.addProperty("P_id", str(g, "id"));
                row.addProperty("P_Name", str(g, "name"));
                row.addProperty("rentmoney", str(g, "price"));
                row.addProperty("depositmoney", str(g, "deposit"));
                row.addProperty("P_StockCount", str(g, "stock"));
                data.add(row);
            }
        }
        return ok("data", data);
    }

    /** Rents goods (ids, one per piece) to a one-card: rent and deposit come off its balance. */
    private synchronized JsonObject rentOfCard(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonObject card = find("cards", "id", str(p, "Cardid"));
        if (card == null) {
            return fail("70002", "卡号不存在");
        }
        Map<String, Integer> pieces = new LinkedHashMap<>();
        double cost = 0;
        for (String id : str(p, "Sslid").split(",")) {
            JsonObject g = goods(id.trim());
            if (g == null || !g.get("rent").getAsBoolean()) {
                return fail("30004", "租赁商品不存在:" + id);
            }
            pieces.merge(id.trim(), 1, Integer::sum);
            if (g.get("stock").getAsInt() < pieces.get(id.trim())) {
                return fail("30005", str(g, "name") + "库存不足");
            }
            cost += Double.parseDouble(str(g, "price")) + Double.parseDouble(str(g, "deposit"));
        }
        // The balance is what was recharged less the card's spent field and its seeded
        // consumptions.
        if (Double.parseDouble(str(card, "recharge")) - cardSpent(card) < cost - 0.005) {
            return fail("70003", "卡内余额不足");
        }
        for (Map.Entry<String, Integer> piece : pieces.entrySet()) {
            JsonObject g = goods(piece.getKey());
            g.addProperty("stock", g.get("stock").getAsInt() - piece.getValue());
            for (int i = 0; i < piece.getValue(); i++) {
                JsonObject rent = new JsonObject();
                rent.addProperty("Sslid", "R" + (++serial));
                rent.addProperty("card", str(card, "id"));
                rent.addProperty("goods", piece.getKey());
                rent.addProperty("start", now("yyyy-MM-dd HH:mm:ss"));
                rent.addProperty("returned", false);
                array("rents").add(rent);
            }
        }
        card.addProperty("spent", (card.has("spent") ? card.get("spent").getAsDouble() : 0) + cost);
        return ok("data", new JsonPrimitive(money(cost)));
    }

    /** What a one-card has rented and not returned. */
    private JsonObject rentProject(JsonElement parameter) {
        String cardId = str(parameter.getAsJsonObject(), "Cardid");
        if (find("cards", "id", cardId) == null) {
            return fail("70002", "卡号不存在");
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : array("rents")) {
            JsonObject rent = e.getAsJsonObject();
            if (str(rent, "card").equals(cardId) && !rent.get("returned").getAsBoolean()) {
                JsonObject g = goods(str(rent, "goods"));
                JsonObject row = new JsonObject();
                row.addProperty("Sslid", str(rent, "Sslid"));
                row.addProperty("P_Name", str(g, "name"));
                row.addProperty("rentmoney", str(g, "price"));
                row.addProperty("depositmoney", str(g, "deposit"));
                row.addProperty("rentstarttime", str(rent, "start"));
                data.add(row);
            }
        }
        return ok("data", data);
    }

    /** Returns rented pieces: back in stock; deposit and/or rent back on the card as asked. */
    private synchronized JsonObject backOfCard(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonObject card = find("cards", "id", str(p, "Cardid"));
        if (card == null) {
            return fail("70002", "卡号不存在");
        }
        List<JsonObject> rents = new ArrayList<>();
        for (String id : str(p, "Sslid").split(",")) {
            JsonObject rent = find("rents", "Sslid", id.trim());
            if (rent == null || !str(rent, "card").equals(str(card, "id")) || rent.get("returned").getAsBoolean()) {
                return fail("70004", "没有这件租赁:" + id);
            }
            rents.add(rent);
        }
        double back = 0;
        for (JsonObject rent : rents) {
            JsonObject g = goods(str(rent, "goods"));
            rent.addProperty("returned", true);
            g.addProperty("stock", g.get("stock").getAsInt() + 1);
            back += (str(p, "Isbackdeposit").equals("1") ? Double.parseDouble(str(g, "deposit")) : 0)
                    + (str(p, "Isbackrent").equals("1") ? Double.parseDouble(str(g, "price")) : 0);
        }
        card.addProperty("spent", card.get("spent").getAsDouble() - back);
        return ok("data", new JsonPrimitive(money(back)));
    }

    /** What of an order (by transaction) can still be refunded. */
    private JsonObject refund(JsonElement parameter) {
        JsonObject order = find("orders", "transaction", parameter.getAsString());
        if (order == null) {
            return fail("90001", "订单不存在");
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : order.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            int left = line.get("num").getAsInt() - (line.has("refunded") ? line.get("refunded").getAsInt() : 0);
            if (left > 0) {
                JsonObject product = product(str(line, "goods"));
                JsonObject row = new JsonObject();
                row.addProperty("P_ID", str(product, "id"));
                row.addProperty("P_Name", str(product, "name"));
                row.addProperty("P_PRICE", str(product, "price"));
                row.addProperty("P_PayNumber", left);
                data.add(row);
            }
        }
        return data.size() == 0 ? fail("90002", "订单已全部退款") : ok("data", data);
    }

    /** Refunds pieces of an order (DataJson P_ID/P_PayNumber): the amount must be theirs, goods go back in stock. */
    private synchronized JsonObject refundPost(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonObject order = find("orders", "transaction", str(p, "Transaction"));
        if (order == null) {
            return fail("90001", "订单不存在");
        }
        if (user("id", str(p, "UserId")) == null) {
            return fail("10003", "用户不存在");
        }
        Map<JsonObject, Integer> back = new LinkedHashMap<>();
        double amount = 0;
        for (JsonElement e : p.getAsJsonArray("DataJson")) {
            JsonObject row = e.getAsJsonObject();
            int num = row.get("P_PayNumber").getAsInt();
            JsonObject line = null;
            for (JsonElement l : order.getAsJsonArray("lines")) {
                if (str(l.getAsJsonObject(), "goods").equals(str(row, "P_ID"))) {
                    // When an order lists the same goods twice, the last matching line is used.
                    line = l.getAsJsonObject();
                }
            }
            if (line == null || num < 0 || num > line.get("num").getAsInt() - (line.has("refunded") ? line.get("refunded").getAsInt() : 0)) {
                return fail("90003", "退款数量超出可退数量");
            }
            back.put(line, num);
            amount += Double.parseDouble(str(product(str(line, "goods")), "price")) * num;
        }
        if (amount == 0) {
            return fail("90004", "请选择退款数量");
        }
        if (Math.abs(amount - Double.parseDouble(str(p, "Amount"))) > 0.005) {
            return fail("90005", "退款金额不符");
        }
        for (Map.Entry<JsonObject, Integer> b : back.entrySet()) {
            JsonObject line = b.getKey();
            line.addProperty("refunded", (line.has("refunded") ? line.get("refunded").getAsInt() : 0) + b.getValue());
            JsonObject product = product(str(line, "goods"));
            if (limited(product)) {
                product.addProperty("stock", product.get("stock").getAsInt() + b.getValue());
            }
        }
        JsonObject refund = new JsonObject();
        refund.addProperty("transaction", str(order, "transaction"));
        refund.addProperty("user", str(p, "UserId"));
        refund.addProperty("at", now("yyyy-MM-dd HH:mm:ss"));
        refund.addProperty("amount", amount);
        array("refunds").add(refund);
        return ok("data", new JsonPrimitive(money(amount)));
    }
}
