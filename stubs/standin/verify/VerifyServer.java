// Stand-in for the verify app's server: the "Method" calls of /networkApi/appinterface.aspx and /openInterface/interface.aspx
// and the open/appverify/*.do calls, worked out on the seed data file, with orders, stock, consumptions and refunds in memory.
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
        verifies.put("queryEticket", this::queryEticket);
        verifies.put("consumeEticket", this::consumeEticket);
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
                } else {
                    reply = method == null ? fail("10001", "不支持的接口:" + name) : method.call(request.get("Parameter"));
                }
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
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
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
        orders.sort((a, b) -> time(b).compareTo(time(a)));
        JsonArray root = new JsonArray();
        for (JsonObject order : orders) {
            if (!str(order, "user").equals(str(p, "userId"))) {
                continue;
            }
            JsonArray rows = new JsonArray();
            for (JsonElement e : order.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject g = goods(str(line, "goods"));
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

    /** A sale paid at the terminal: a pay method of the terminal (a pay code for scanned ones), goods in stock; takes the stock and books the sale. */
    private synchronized JsonObject salePublicOrder(JsonElement parameter) {
        JsonObject p = parameter.getAsJsonObject();
        JsonObject config = p.getAsJsonObject("ConfigDesc");
        if (user("id", str(config, "user_id")) == null) {
            return fail("10003", "用户不存在");
        }
        JsonObject method = null;
        for (JsonElement e : seed.getAsJsonArray("payMethods")) {
            if (str(e.getAsJsonObject(), "Paym_ID").equals(str(config, "payModeSale"))) {
                method = e.getAsJsonObject();
            }
        }
        if (method == null) {
            return fail("30001", "终端未开通该支付方式");
        }
        if ("2".equals(str(method, "Paym_Type")) && str(p, "AuthCode").isEmpty()) {
            return fail("30002", "请扫描付款码");
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("DataJson")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject g = goods(str(item, "P_ID"));
            int num = item.get("P_PayNumber").getAsInt();
            if (g == null) {
                return fail("30003", "商品不存在:" + str(item, "P_Name"));
            }
            if (g.get("limited").getAsBoolean() && g.get("stock").getAsInt() < num) {
                return fail("30004", str(g, "name") + "库存不足");
            }
            JsonObject line = new JsonObject();
            line.addProperty("goods", str(g, "id"));
            line.addProperty("num", num);
            lines.add(line);
        }
        if (lines.size() == 0) {
            return fail("30005", "没有要结算的商品");
        }
        for (JsonElement e : lines) {
            JsonObject g = goods(str(e.getAsJsonObject(), "goods"));
            if (g.get("limited").getAsBoolean()) {
                g.addProperty("stock", g.get("stock").getAsInt() - e.getAsJsonObject().get("num").getAsInt());
            }
        }
        JsonArray orders = seed.getAsJsonArray("orders");
        JsonObject order = new JsonObject();
        String transaction = "S" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", orders.size() + 1);
        order.addProperty("transaction", transaction);
        order.addProperty("user", str(config, "user_id"));
        order.addProperty("daysAgo", 0);
        order.addProperty("time", new SimpleDateFormat("HH:mm:ss").format(new Date()));
        order.addProperty("card", "");
        order.add("lines", lines);
        orders.add(order);
        return ok("data", new JsonPrimitive(transaction));
    }

    /** A stock count: the counted number becomes each goods' stock. */
    private synchronized JsonObject inventoryCheck(JsonElement parameter) {
        JsonArray counted = parameter.getAsJsonObject().getAsJsonArray("checkInfoList");
        for (JsonElement e : counted) {
            if (goods(str(e.getAsJsonObject(), "IIC_PID")) == null) {
                return fail("40001", "商品不存在:" + str(e.getAsJsonObject(), "IIC_PID"));
            }
        }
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
}
