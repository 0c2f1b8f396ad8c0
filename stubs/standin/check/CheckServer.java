// Stand-in for the check app's ticket server: /CServer/AppInterface[/<site>] and the TCP link of TcpClient on a seed file of terminals and tickets, check-ins and counts in memory.
package standin.check;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CheckServer {

    /** The key of the app's request encoding (com.jx.util.JingxinDesUtil). */
    private static final String KEY = "YOUR_KEY";

    private final HttpServer http;
    private final JSONObject seed;
    private final Map<String, JSONObject> tickets = new HashMap<>();
    private final Map<String, Integer> admitted = new HashMap<>();         // ticket code -> people let in
    private final Map<String, Integer> admittedBy = new HashMap<>();       // terminal id -> people let in
    private final Map<String, Integer> reported = new HashMap<>();         // terminal id -> head count reported
    private final Map<String, String> transactions = new HashMap<>();      // open check -> ticket code, until InRecord
    private final Map<String, String> tcpChecks = new HashMap<>();         // terminal id + ticket code -> open transaction ("" when let in at the check)
    private int transactionNo;
    private final ServerSocket tcp;
    private final List<Socket> links = new CopyOnWriteArrayList<>();

    /**
     * Tickets and their used counts come from the seed; every check-in, report and open
     * transaction after that lives in memory and is gone once the server stops.
     */
    private CheckServer(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray list = seed.getJSONArray("tickets");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            tickets.put(t.getString("code"), t);
            admitted.put(t.getString("code"), t.optInt("used"));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static CheckServer start(String seedPath) throws Exception {
        CheckServer server = new CheckServer(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        server.http.start();
        Thread accept = new Thread(server::acceptLinks, "check-tcp");
        accept.setDaemon(true);
        accept.start();
        // fixed hosts the app names (the update check) come here instead of going out
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The proxy settings are JVM-wide, so every later plain HTTP connection of this process,
        // to whatever host, reaches this server instead of the network.
        server.serveHttps(server.seed.getString("updateHost"));
        return server;
    }

    /**
     * The https update host: the proxy's CONNECT is tunnelled to an https side of this server, whose certificate,
     * made here with the JDK's keytool for that host, the JVM is set to trust.
     */
    private void serveHttps(String host) throws Exception {
        // The keystore is made once per update host and kept under target, so later runs reuse the
        // same self-signed certificate, with a fixed store password.
        File store = new File("target/standin-" + host + ".p12");
        if (!store.exists()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", host, "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "3650",
                    "-storetype", "PKCS12", "-storepass", "standin", "-keystore", store.getPath()).inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    Socket side = new Socket("127.0.0.1", https.getAddress().getPort());
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    while (!request.readLine().isEmpty()) {
                        // the CONNECT line and its headers
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    pipe(client.getInputStream(), side.getOutputStream());
                    pipe(side.getInputStream(), client.getOutputStream());
                } catch (Exception e) {
                    return;
                }
            }
        }, "check-https-proxy");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // The default trust store of the JVM becomes this one keystore, so default TLS connections
        // made afterwards accept this certificate.
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread copy = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
                out.close();
            } catch (Exception ignored) {
            }
        }, "check-https-pipe");
        copy.setDaemon(true);
        copy.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The port of the TCP link (MainActivity's "ip:port" setting). */
    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
            for (Socket link : links) {
                link.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The check address the app offers on its login screen, its server URL, and the terminal as registered (the
     * seed's first): its number, its id, and the TCP address and port; the app loaded its own settings at start,
     * so they go into MyApplication too.
     */
    public void pointApp(Context ctx) throws Exception {
        String address = "127.0.0.1:" + port();
        JSONObject terminal = seed.getJSONArray("terminals").getJSONObject(0);
        ctx.getSharedPreferences("save_value", Context.MODE_PRIVATE).edit().putString("ip", address)
                .putString("port", String.valueOf(tcpPort())).putString("device", terminal.getString("rct_code")).commit();
        ctx.getSharedPreferences("android_jx_zj", Context.MODE_PRIVATE).edit().putString("url", "http://" + address)
                .putString("id", terminal.getString("rct_id")).commit();
        // The app's fields are set only when the given context is MyApplication itself; any other
        // context gets the preferences alone.
        if (ctx instanceof com.jx.check.MyApplication) {
            com.jx.check.MyApplication app = (com.jx.check.MyApplication) ctx;
            app.serviceIP = "127.0.0.1";
            app.servicePort = tcpPort();
            app.device = terminal.getString("rct_code");
        }
    }

    /** People let in on a ticket so far. */
    public synchronized int admitted(String ticketCode) {
        return admitted.get(ticketCode);
    }

    /** Head count reported by a terminal so far. */
    public synchronized int reported(String terminalId) {
        return reported.getOrDefault(terminalId, 0);
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> form = form(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceFirst("^/CHttpServer", "");
            String reply;
            if (ex.getRequestURI().toString().equals(seed.getString("downPath"))) {
                // the new version's package: bytes made here, with their length
                byte[] apk = Arrays.copyOf(("stand-in package " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8), 64 * 1024);
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length);
                ex.getResponseBody().write(apk);
                return;
            }
            if (path.equals("/appserives/Services.aspx") && "AppVersion".equals(form.get("Method"))) {
                reply = new JSONObject().put("VersionCode", seed.getString("version")).put("DownPath", seed.getString("downPath")).toString();
            } else if (path.matches("/CServer/AppInterface(/[^/]+)?") && form.containsKey("p")) {
                JSONObject request = new JSONObject(decode(form.get("p")));
                reply = answer(request.getString("Method"), request.getJSONObject("Parameter")).toString();
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String decode(String p) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(p)), StandardCharsets.UTF_8);
    }

    /** One request of the interface; a TCP side can answer its frames with the same methods. */
    public synchronized JSONObject answer(String method, JSONObject p) throws Exception {
        switch (method) {
            case "CTerminal":
                return register(p.getString("rct_code"));
            case "AppLogin":
                return login(p.getString("username"), p.getString("userpwd"));
            case "CheckTicket":
                return checkTicket(p.getString("rct_id"), p.getString("rct_type"), p.getString("rct_code"));
            case "InRecord":
                return inRecord(p.getString("terminalid"), p.getString("transaction"), p.getString("num"));
            case "DaqAccessResourceTotal":
                return report(p.getString("rct_id"), p.getString("push_number"));
            case "CheckNumber":
                return counts(p.getString("rct_id"));
            default:
                // Any method name not listed here answers errcode 90000 rather than failing the
                // request.
                return reply("90000", "未知接口" + method, null);
        }
    }

    // ---------------------------------------------------------------- TCP (MainActivity through TcpClient)

    private static final Pattern FRAME = Pattern.compile("Test,,,|.*?,(END|end)");

    private void acceptLinks() {
        while (!tcp.isClosed()) {
            try {
                Socket link = tcp.accept();
                links.add(link);
                Thread t = new Thread(() -> serve(link), "check-tcp-link");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    /** Frames come without separators, each ending in END (or the heartbeat "Test,,,"); each reply is one line. */
    private void serve(Socket link) {
        try (Socket s = link) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder buf = new StringBuilder();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
                Matcher m;
                while ((m = FRAME.matcher(buf)).lookingAt()) {
                    String reply = frame(m.group().split(",", -1));
                    buf.delete(0, m.end());
                    out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the link closed
        } finally {
            links.remove(link);
        }
    }

    /**
     * Start,13,device,end -> Start,13,device,terminal id,END (the app keeps "terminal id,device" and sends it back);
     * CHECK,type,terminal id,device,code,IN,device,0,END -> OPEN,type,message,15,code,name,count,0,code,time,end,transaction,sound,END
     * or Error,CHECK,code,errcode,message,END; UPDATE,type,terminal id,device,code,IN,,num,END -> msg:过闸数据保存成功 or Error.
     */
    private synchronized String frame(String[] f) throws Exception {
        switch (f[0]) {
            case "Start": {
                JSONObject terminal = terminal("rct_code", f[2]);
                return terminal == null ? "Fail,终端IP无效," + f[2] + ",END"
                        : "Start,13," + f[2] + "," + terminal.getString("rct_id") + ",END";
            }
            case "CHECK": {
                JSONObject r = checkTicket(f[2], f[1], f[4]);
                if (!r.getString("errcode").equals("00000")) {
                    return "Error,CHECK," + f[4] + "," + r.getString("errcode") + "," + r.getString("errmsg") + ",END";
                }
                JSONObject d = r.getJSONObject("data");
                tcpChecks.put(f[2] + "/" + f[4], d.getString("inreturn").equals("0") ? "" : d.getString("transaction"));
                return "OPEN," + f[1] + "," + d.getString("errmsg") + ",15," + f[4] + "," + d.getString("ticketname") + ","
                        + d.getString("incount") + ",0," + d.getString("ticketcode") + "," + now() + "," + d.getString("endtime") + ","
                        + d.getString("transaction") + ",验票通过,END";
            }
            case "UPDATE": {
                String transaction = tcpChecks.remove(f[2] + "/" + f[4]);
                JSONObject r = transaction == null ? reply("20001", "无此检票记录", null)
                        : transaction.isEmpty() ? reply("00000", "已入园", null) : inRecord(f[2], transaction, f[7]);
                return r.getString("errcode").equals("00000") ? "msg:过闸数据保存成功"
                        : "Error,UPDATE," + f[4] + "," + r.getString("errcode") + "," + r.getString("errmsg") + ",END";
            }
            default:
                // Any other frame, the heartbeat included, is answered with the heartbeat.
                return "Test,,,";
        }
    }

    private JSONObject register(String device) throws Exception {
        JSONObject terminal = terminal("rct_code", device);
        if (terminal == null) {
            return reply("10005", "终端未登记:" + device, null);
        }
        return reply("00000", "授权成功", new JSONObject().put("rct_id", terminal.getString("rct_id")));
    }

    private JSONObject login(String user, String password) throws Exception {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(user) && u.getString("userpwd").equals(password)) {
                return reply("00000", "登录成功", u.getJSONArray("sites"));
            }
        }
        return reply("10006", "用户名或密码错误", null);
    }

    private JSONObject checkTicket(String terminalId, String type, String code) throws Exception {
        if (terminal("rct_id", terminalId) == null) {
            return reply("10001", "终端未授权", null);
        }
        JSONObject t = tickets.get(code);
        if (t == null) {
            return reply("10002", "无效票", null);
        }
        if (t.getString("endtime").compareTo(now()) < 0) {
            return reply("10003", "门票已过期", null);
        }
        int left = t.getInt("persons") - admitted.get(code);
        if (left <= 0) {
            return reply("10004", "门票已使用", null);
        }
        // Transaction numbers restart at TX1 with each server, and one is taken even when the
        // ticket is let in at once and no InRecord follows.
        String transaction = "TX" + (++transactionNo);
        String inreturn = t.getString("inreturn");
        String message = "验票成功";
        if (inreturn.equals("0")) {
            // A ticket with inreturn "0" lets in every remaining person here; e.g. persons 3 with
            // 1 used admits 2 and the message reads 已入园2人.
            admit(terminalId, code, left);   // let in in full here: the terminal only shows the ticket
            message = "已入园" + left + "人";
        } else {
            transactions.put(transaction, code);
        }
        JSONObject data = new JSONObject()
                .put("intype", type).put("ticketname", t.getString("name")).put("ticketcode", code)
                .put("endtime", t.getString("endtime")).put("incount", String.valueOf(left)).put("inreturn", inreturn)
                .put("errmsg", message).put("username", t.optString("username")).put("usercardid", t.optString("usercardid"))
                .put("headpath", t.optString("headpath"))
                .put("barcode", code).put("identity", t.optString("usercardid")).put("medium", type)
                .put("productid", t.optString("productid")).put("projectid", t.optString("projectid"))
                .put("terminalid", terminalId).put("terminalip", "").put("transaction", transaction)
                .put("splitType", "").put("splitcode", "").put("intwo", "0");
        return reply("00000", "成功", data);
    }

    private JSONObject inRecord(String terminalId, String transaction, String num) throws Exception {
        String code = transactions.get(transaction);
        if (code == null) {
            return reply("20001", "无此检票记录", null);
        }
        int n = Integer.parseInt(num);
        if (n < 1 || n > tickets.get(code).getInt("persons") - admitted.get(code)) {
            return reply("20002", "入园人数不正确", null);
        }
        transactions.remove(transaction);
        admit(terminalId, code, n);
        return reply("00000", "入园成功", null);
    }

    private JSONObject report(String terminalId, String number) throws Exception {
        if (terminal("rct_id", terminalId) == null) {
            return reply("10001", "终端未授权", null);
        }
        int n = Integer.parseInt(number);
        if (n <= 0) {
            return reply("30001", "填报人数不正确", null);
        }
        reported.merge(terminalId, n, Integer::sum);
        return reply("00000", "填报成功", null);
    }

    private JSONObject counts(String terminalId) throws Exception {
        int ordered = 0;
        for (JSONObject t : tickets.values()) {
            ordered += t.getInt("persons");
        }
        return reply("00000", "成功", new JSONObject()
                .put("mychecknum", String.valueOf(admittedBy.getOrDefault(terminalId, 0)))
                .put("totalordernum", String.valueOf(ordered)));
    }

    private void admit(String terminalId, String code, int n) {
        admitted.merge(code, n, Integer::sum);
        admittedBy.merge(terminalId, n, Integer::sum);
    }

    private JSONObject terminal(String key, String value) throws Exception {
        JSONArray list = seed.getJSONArray("terminals");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject reply(String errcode, String errmsg, Object data) throws Exception {
        JSONObject reply = new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
        return data == null ? reply : reply.put("data", data);
    }
}
