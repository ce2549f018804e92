/*
 * Stand-in replacement for the AHPLSuper backend (and the /updown/ picture host), for tests and local runs:
 * the real server can't be had here. JDK only. State is in memory, seeded from a plain line file
 * (`kind|key=value|key=value`, see stubs/backend/seed.txt), and every answer is computed from that state.
 *   run:   java stubs/backend/ahplsuper/Backend.java [port] [seedfile]   (6060, stubs/backend/seed.txt)
 *   tests: Backend b = Backend.start(0); b.port(); b.db.get("jb"); b.stop();
 * The app keeps its fixed addresses; tests set http.proxyHost/http.proxyPort to this server, so requests
 * arrive in absolute form and are routed on the URI path only. Binds to 127.0.0.1.
 */
package ahplsuper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** kind -> rows. Kinds: org, corp, fwdx, fwqy, user, appreg (guards), notice, task, rwqy, ztry, aj, wz, file,
     *  jb (reports), supervise, secper (exam sign-ups), appchat. Binary values are kept as Base64. */
    public final Map<String, List<Map<String, String>>> db = new LinkedHashMap<>();
    private final HttpServer server;
    private long seq = 1000;

    static final Map<String, String> JBLX = Map.of("jdjb", "警情报告", "fkjb", "抓获现行", "qtjb", "其他举报",
            "ztjb", "我要追逃", "pajb", "我要破案", "shqkbg", "灾情报告", "gswfjb", "可疑线索");
    static final Set<String> JB_META = Set.of("reportname", "idcard", "linktype", "areaname", "qblx", "objectid");
    static final Set<String> CORP_TYPES = Set.of("101", "102", "103", "104", "105", "109");
    static final String[] JB_STATE = {"未上报", "已上报", "已反馈"};

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 6060,
                args.length > 1 ? args[1] : "stubs/backend/seed.txt");
        System.out.println("AHPLSuper stand-in on 127.0.0.1:" + b.port());
    }

    public static Backend start(int port) throws IOException {
        return start(port, "stubs/backend/seed.txt");
    }

    public static Backend start(int port, String seedFile) throws IOException {
        return new Backend(port, seedFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> rows(String kind) {
        return db.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private Backend(int port, String seedFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                row.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            rows(parts[0].trim()).add(row);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- HTTP ----

    static class Req {
        String path;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, List<byte[]>> files = new LinkedHashMap<>();

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int i(String k, int d) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return d;
            }
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String json = "application/json; charset=utf-8";
        try {
            Req r = parse(ex);
            if (r.path.startsWith("/updown/")) {
                Map<String, String> f = find("file", "path", r.path);
                if (f == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, r.path.endsWith(".png") ? "image/png" : "image/jpeg", Base64.getDecoder().decode(f.get("data")));
                return;
            }
            Object out = route(r.path.startsWith("/AHPLSuper/") ? r.path.substring(11) : r.path, r);
            if (out == null) send(ex, 404, json, json(res(false, "no such action: " + r.path)).getBytes(StandardCharsets.UTF_8));
            else if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, json, json(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, json, json(res(false, e.toString())).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The URI of an absolute-form request line ("POST http://host/AHPLSuper/... HTTP/1.1") keeps its path. */
    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null) return r;
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (ct.startsWith("multipart/form-data")) {
            String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            multipart(body, boundary, r);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            into.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Parts with a filename are files (repeatable key); a text part whose key also has file parts is dropped. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> texts = new LinkedHashMap<>();
        int pos = indexOf(all, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > all.length || (all[start] == '-' && all[start + 1] == '-')) break;
            int headEnd = indexOf(all, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(all, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headEnd + 4, next);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename != null) r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
            else texts.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
        texts.forEach((k, v) -> {
            if (!r.files.containsKey(k)) r.p.putIfAbsent(k, v);
        });
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON, HTML and small helpers ----

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(json(k.toString()) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : (Collection<?>) o) j.add(json(v));
            return j.toString();
        }
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> res(boolean ok, String msg) {
        return obj("success", ok, "msg", msg);
    }

    static Map<String, Object> root(Object root) {
        return obj("success", true, "root", root);
    }

    /** start is a row offset; the answer's start is the page number (callers ask for (start + 1) * limit next). */
    static Map<String, Object> page(Req r, List<Object> rows) {
        int total = rows.size(), limit = r.i("limit", 0), start = Math.max(0, r.i("start", 0));
        List<Object> part = limit > 0 ? rows.subList(Math.min(start, total), Math.min(start + limit, total)) : rows;
        return obj("success", true, "total", total, "start", limit > 0 ? start / limit : 0, "root", part);
    }

    static Object num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s == null ? "" : s;
        }
    }

    static String g(Map<String, String> m, String k) {
        String v = m == null ? null : m.get(k);
        return v == null ? "" : v;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    Map<String, String> find(String kind, String key, String val) {
        for (Map<String, String> row : rows(kind)) if (val != null && val.equals(row.get(key))) return row;
        return null;
    }

    Map<String, String> guard(String idcard) {
        return find("appreg", "idcard", idcard);
    }

    Map<String, String> newRow(String kind) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(++seq));
        rows(kind).add(row);
        return row;
    }

    /** Copies every "<prefix>.*" param into row (key as sent, or without the prefix); files as Base64 under key.1, key.2 ... */
    static void copy(Req r, String prefix, Map<String, String> row, boolean strip) {
        int cut = strip ? prefix.length() + 1 : 0;
        r.p.forEach((k, v) -> {
            if (k.startsWith(prefix + ".")) row.put(k.substring(cut), v);
        });
        r.files.forEach((k, list) -> {
            if (k.startsWith(prefix + "."))
                for (int i = 0; i < list.size(); i++) row.put(k.substring(cut) + "." + (i + 1), Base64.getEncoder().encodeToString(list.get(i)));
        });
    }

    // ---- actions ----

    private Object route(String a, Req r) {
        switch (a) {
            case "orgsec/loginMobile.action": return login(r);
            case "orgsec/logoutMobile.action": return res(true, "退出成功");
            case "app/reg.action": return reg(r);
            case "app/editOrgcode.action": return editOrgcode(r);
            case "app/editRegxx.action": return editRegxx(r);
            case "app/secperQuery.action": return secperQuery(r);
            case "app/getPic.action": return root(List.of(obj("picCode", g(guard(r.s("idcard")), "pic"))));
            case "app/getGrjl.action": return grjl(r);
            case "app/memberList.action": return members(r);
            case "app/listMyzxApp.action": return ranking(r);
            case "app/corpList.action": return corpList(r);
            case "app/orgList.action": return orgList(r);
            case "app/bjcdwList.action": return bjcdwList(r);
            case "app/showCert.action": return cert(r);
            case "app/baybm.action": return baybm(r);
            case "app/getBmxx.action": return bmxx(r);
            case "plperson/validateIdcard.action": return validateIdcard(r);
            case "app/getFwdw.action": return fwdw(r);
            case "app/fwdxList.action": return idNames("fwdx", r);
            case "app/fwqyList.action": return idNames("fwqy", r);
            case "app/ztryList.action": return wanted(r, true);
            case "app/ajList.action": return wanted(r, false);
            case "app/baywzs.action": return knowledge();
            case "app/addAppChat.action": return addChat(r);
            case "app/listAppChat.action": return listChat(r);
            case "jhyj/queryAllJb.action": return queryAllJb(r);
            case "jhyj/loadJbfk.action": return loadJbfk(r);
            case "task/listRwqyForMobile.action": return listTasks(r);
            case "task/loadRwqyForMobile.action": return loadTask(r);
            case "task/qsRwqyForMobile.action": return takeTask(r);
            case "task/addFeedbackFromMobile.action": return answerTask(r);
            case "task/lqjlForMobile.action": return claimReward(r);
            case "announcementSec/listBayTztbApp.action": return listNotices(r);
            case "announcementSec/loadAnnSecForMobile.action": return loadNotice(r);
            case "supervise/addSuperviseFromMobile.action": return addSupervise(r);
            case "supervise/checZlzg.action": return checZlzg(r);
            default:
                if (a.startsWith("jhyj/add") && a.endsWith(".action")) return addJb(a.substring(8, a.length() - 7).toLowerCase(), r);
                return null;
        }
    }

    private Object login(Req r) {
        if ("2".equals(r.s("loginType"))) {
            for (Map<String, String> u : rows("user"))
                if (g(u, "username").equals(r.s("user.username")) && g(u, "password").equals(r.s("user.password")))
                    return obj("success", true, "msg", "登录成功", "name", g(u, "name"), "orgcode", g(u, "orgcode"));
            return res(false, "用户名或密码错误");
        }
        Map<String, String> p = guard(r.s("useraccount"));
        if (p == null || !g(p, "xm").equals(r.s("username"))) return res(false, "appreg_is_null");
        if (g(p, "orgcode").isEmpty()) return res(false, "orgcode_is_null");
        Map<String, Object> m = obj("success", true, "msg", "登录成功", "secperid", num(g(p, "id")), "certcode", g(p, "certcode"),
                "corptype", g(p, "corptype"), "corpname", g(p, "corpname"), "pic", g(p, "pic"), "sjhm", g(p, "sjhm"));
        if (g(p, "corpid").matches("\\d+")) m.put("corpid", num(p.get("corpid")));
        return m;
    }

    private Object reg(Req r) {
        if (r.s("appreg.idcard").isEmpty() || r.s("appreg.xm").isEmpty()) return res(false, "姓名和身份证号码不能为空");
        Map<String, String> p = guard(r.s("appreg.idcard"));
        if (p == null) {
            p = newRow("appreg");
            p.put("addtime", now());
        }
        copy(r, "appreg", p, true);
        return res(true, "注册成功");
    }

    private Object editOrgcode(Req r) {
        Map<String, String> p = guard(r.s("idcard"));
        if (p == null || r.s("orgcode").isEmpty()) return res(false, "未找到注册信息");
        p.put("orgcode", r.s("orgcode"));
        return res(true, "所属派出所修改成功");
    }

    private Object editRegxx(Req r) {
        Map<String, String> p = guard(r.s("appreg.idcard"));
        if (p == null) return res(false, "未找到注册信息");
        copy(r, "appreg", p, true);
        if (!r.s("secperObt.serareaid").isEmpty()) {
            p.put("serareaid", r.s("secperObt.serareaid"));
            p.put("serareaname", r.s("secperObt.serareaname"));
        }
        return res(true, "个人信息修改成功");
    }

    private Object secperQuery(Req r) {
        Map<String, String> p = guard(r.s("idcard"));
        if (p == null) return res(false, "未找到注册信息");
        return root(List.of(obj("idcard", g(p, "idcard"), "corpname", g(p, "corpname"), "name", g(p, "xm"),
                "certcode", g(p, "certcode"), "tel", g(p, "sjhm"),
                "belongplName", g(find("org", "orgcode", g(p, "orgcode")), "orgname"), "sername", g(p, "serareaname"))));
    }

    private Object grjl(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> q : rows("rwqy")) {
            if (!r.s("idcard").equals(q.get("idcard")) || !"3".equals(q.get("jlzt"))) continue;
            Map<String, String> t = find("task", "id", q.get("taskid"));
            out.add(obj("rewardsid", num(q.get("id")), "redate", g(q, "lqsj"), "reason", g(t, "bt"), "cont", g(t, "jl"),
                    "pername", g(guard(q.get("idcard")), "xm")));
        }
        return root(out);
    }

    private Object members(Req r) {
        Map<String, String> me = guard(r.s("idcard"));
        List<Object> out = new ArrayList<>();
        for (Map<String, String> p : rows("appreg"))
            if (me != null && p != me && g(me, "corpid").matches("\\d+") && me.get("corpid").equals(p.get("corpid")))
                out.add(obj("idcard", g(p, "idcard"), "xm", g(p, "xm"), "corpname", g(p, "corpname"), "piccode", g(p, "pic"), "addtime", g(p, "addtime")));
        return page(r, out);
    }

    /** Reports per reporter and month (only the idcard's when one is sent), newest month first, most reports first. */
    private Object ranking(Req r) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        for (Map<String, String> j : rows("jb")) {
            if (g(j, "addtime").length() < 7 || !r.s("idcard").isEmpty() && !r.s("idcard").equals(j.get("idcard"))) continue;
            String key = j.get("addtime").substring(0, 7) + "|" + g(j, "idcard");
            counts.merge(key, 1, Integer::sum);
            names.putIfAbsent(key, g(j, "reportname"));
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((x, y) -> x.startsWith(y.substring(0, 7)) ? counts.get(y) - counts.get(x) : y.compareTo(x));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            out.add(obj("id", i + 1L, "xm", names.get(k), "year", k.substring(0, 4), "month", String.valueOf(Integer.parseInt(k.substring(5, 7))),
                    "content", "上报线索" + counts.get(k) + "条"));
        }
        return page(r, out);
    }

    private Object corpList(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : rows("corp"))
            if (g(c, "name").contains(r.s("appreg.corpname")))
                out.add(obj("corpid", num(c.get("id")), "corptype", g(c, "type"), "sername", g(c, "name")));
        return page(r, out);
    }

    private Object orgList(Req r) {
        String name = r.s("org.orgname"), level = r.s("org.orglevel");
        List<Object> out = new ArrayList<>();
        for (Map<String, String> o : rows("org"))
            if (g(o, "orgname").contains(name) && (level.isEmpty() || level.equals(o.get("orglevel"))))
                out.add(obj("orgcode", g(o, "orgcode"), "orgname", g(o, "orgname")));
        return page(r, out);
    }

    /** Units of a unit type (101-105, 109) are corps; any other type lists service objects / areas of that type. */
    private Object bjcdwList(Req r) {
        String type = r.s("supervise.corptype"), name = r.s("supervise.corpname");
        boolean corps = type.isEmpty() || CORP_TYPES.contains(type);
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : rows("corp"))
            if (corps && (type.isEmpty() || type.equals(c.get("type"))) && g(c, "name").contains(name)) out.add(bjcdw(c, null));
        for (String kind : List.of("fwdx", "fwqy"))
            for (Map<String, String> d : rows(kind))
                if (!corps && type.equals(d.get("type")) && g(d, "name").contains(name)) out.add(bjcdw(find("corp", "id", d.get("corpid")), d));
        return page(r, out);
    }

    private Map<String, Object> bjcdw(Map<String, String> c, Map<String, String> d) {
        return obj("corpid", g(c, "id"), "corpname", g(d == null ? c : d, "name"), "corptype", g(d == null ? c : d, "type"),
                "legalname", g(c, "legalname"), "bjcdwdz", g(d == null ? c : d, "address"),
                "secsercode", g(c, "secsercode"), "tracode", g(c, "tracode"), "selfempcode", g(c, "selfempcode"), "othercode", g(c, "othercode"),
                "dxorqyid", g(d, "id"), "dxorqyname", g(d, "name"),
                "num", String.valueOf(d == null ? openFixes("gs", g(c, "id")).size() : openFixes("dxorqy", d.get("id")).size()));
    }

    private String cert(Req r) {
        String idcard = r.s("secper.idcard");
        Map<String, String> p = guard(idcard);
        if (p == null) return html("保安员电子证", "<p>未查询到身份证号码为 " + esc(idcard) + " 的保安员信息。</p>");
        String sex = idcard.length() == 18 ? ((idcard.charAt(16) - '0') % 2 == 1 ? "男" : "女") : "";
        StringBuilder sb = new StringBuilder();
        if (!g(p, "pic").isEmpty()) sb.append("<img src=\"data:image/png;base64,").append(p.get("pic")).append("\" width=\"96\"/>");
        sb.append("<table>");
        String[][] rows = {{"姓名", g(p, "xm")}, {"性别", sex}, {"身份证号码", idcard},
                {"保安员证号", g(p, "certcode").isEmpty() ? "无" : p.get("certcode")}, {"服务单位", g(p, "corpname")},
                {"所属派出所", g(find("org", "orgcode", g(p, "orgcode")), "orgname")}};
        for (String[] row : rows) sb.append("<tr><th>").append(row[0]).append("</th><td>").append(esc(row[1])).append("</td></tr>");
        return html("保安员电子证", sb.append("</table>").toString());
    }

    private Object validateIdcard(Req r) {
        String idcard = r.s("secper.idcard");
        if (idcard.isEmpty()) return res(true, "-1,身份证号码不能为空");
        return res(true, find("secper", "idcard", idcard) != null ? "-2,已报过名，不能重复报名！" : "1,可以报名");
    }

    private Object baybm(Req r) {
        String idcard = r.s("secper.idcard");
        if (idcard.isEmpty()) return res(false, "身份证号码不能为空");
        if (find("secper", "idcard", idcard) != null) return res(false, "已报过名，不能重复报名！");
        Map<String, String> s = new LinkedHashMap<>();
        copy(r, "secper", s, true);
        rows("secper").add(s);
        return res(true, "报名成功");
    }

    private Object bmxx(Req r) {
        Map<String, String> s = find("secper", "idcard", r.s("secper.idcard"));
        return s == null ? res(false, "您还没有报名") : root(s);
    }

    private Object fwdw(Req r) {
        Map<String, String> c = find("corp", "id", g(guard(r.s("idcard")), "corpid"));
        if (c == null) return res(false, "未找到您的服务单位");
        return root(obj("corpid", num(c.get("id")), "corpname", g(c, "name"), "corptype", g(c, "type"),
                "legalname", g(c, "legalname"), "address", g(c, "address"), "phone", g(c, "phone")));
    }

    private Object idNames(String kind, Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> d : rows(kind))
            if (r.s("corpid").equals(d.get("corpid"))) out.add(obj("id", num(d.get("id")), "name", g(d, "name")));
        return root(out);
    }

    /** Picture paths are relative to /updown: ZtryActivity loads "http://files.example/updown" + path. */
    private Object wanted(Req r, boolean ztry) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> w : rows(ztry ? "ztry" : "aj")) {
            Map<String, Object> m = obj("id", num(w.get("id")), "name", g(w, "name"), "caseTypeStr", g(w, "caseTypeStr"),
                    "publishTimeStr", g(w, "publishTimeStr"), "remark", g(w, "remark"));
            if (ztry) {
                List<Object> pics = new ArrayList<>();
                for (String path : g(w, "pics").split(",")) if (!path.isEmpty()) pics.add(obj("path", path.substring("/updown".length())));
                m.put("attachmentList", pics);
            }
            out.add(m);
        }
        return page(r, out);
    }

    private String knowledge() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> w : rows("wz"))
            sb.append("<h3>").append(esc(g(w, "title"))).append("</h3><p>").append(esc(g(w, "content"))).append("</p>");
        return html("保安知识", sb.toString());
    }

    private Object addChat(Req r) {
        List<byte[]> audio = r.files.get("audio");
        if (audio == null || r.s("appchat.toidcard").isEmpty()) return res(false, "语音消息不完整");
        Map<String, String> c = newRow("appchat");
        copy(r, "appchat", c, true);
        c.put("audio", Base64.getEncoder().encodeToString(audio.get(0)));
        c.put("ltsj", now());
        c.put("handed", "0");
        return res(true, c.get("ltsj"));
    }

    private Object listChat(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : rows("appchat")) {
            if (!r.s("idcard").equals(c.get("toidcard")) || !"0".equals(c.get("handed"))) continue;
            c.put("handed", "1");
            out.add(obj("id", num(c.get("id")), "fromidcard", g(c, "fromidcard"), "toidcard", g(c, "toidcard"),
                    "audio", g(c, "audio"), "audiosec", num(g(c, "audiosec")), "ltsj", g(c, "ltsj")));
        }
        return root(out);
    }

    // ---- reports ----

    private Object addJb(String kind, Req r) {
        if (!JBLX.containsKey(kind)) return null;
        String content = r.s(kind + ".jbnr");
        for (String k : r.p.keySet())
            if (content.isEmpty() && k.startsWith(kind + ".") && !JB_META.contains(k.substring(kind.length() + 1))) content = r.s(k);
        Map<String, String> j = newRow("jb");
        j.put("kind", kind);
        j.put("jblx", JBLX.get(kind));
        j.put("idcard", r.s(kind + ".idcard"));
        j.put("reportname", r.s(kind + ".reportname"));
        j.put("content", content);
        j.put("addtime", now());
        j.put("state", "1");
        copy(r, kind, j, false);
        return res(true, "提交成功，感谢您的举报");
    }

    private Object queryAllJb(Req r) {
        List<Object> out = new ArrayList<>();
        List<Map<String, String>> all = rows("jb");
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, String> j = all.get(i);
            if (r.s("jb.idcard").equals(j.get("idcard")))
                out.add(obj("id", num(j.get("id")), "content", g(j, "content"), "jblx", g(j, "jblx"), "state", g(j, "state")));
        }
        return page(r, out);
    }

    private Object loadJbfk(Req r) {
        Map<String, String> j = find("jb", "id", r.s("jb.id"));
        if (j == null) return res(false, "未找到该举报");
        return root(List.of(obj("addtimestr", g(j, "addtime"), "content", g(j, "content"), "statestr", JB_STATE[Integer.parseInt(g(j, "state"))],
                "feedbacktimestr", g(j, "feedbacktime"), "feedbackorgname", g(j, "feedbackorgname"), "feedback", g(j, "feedback"))));
    }

    // ---- tasks: each (task, person) pair is one rwqy row; rwzt 2 not taken, 3 taken, 4 answered;
    //      jlzt 0 no reward, 1 reward not claimed, 3 claimed ----

    private Object listTasks(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> t : rows("task")) {
            Map<String, String> q = null;
            for (Map<String, String> x : rows("rwqy"))
                if (r.s("idcard").equals(x.get("idcard")) && t.get("id").equals(x.get("taskid"))) q = x;
            if (q == null) {
                q = newRow("rwqy");
                q.put("taskid", t.get("id"));
                q.put("idcard", r.s("idcard"));
                q.put("rwzt", "2");
                q.put("jlzt", g(t, "jl").isEmpty() ? "0" : "1");
            }
            out.add(obj("id", num(q.get("id")), "bt", g(t, "bt"), "xfsjstr", g(t, "xfsj"), "rwzt", num(q.get("rwzt")), "jlzt", num(q.get("jlzt"))));
        }
        return page(r, out);
    }

    private Object loadTask(Req r) {
        Map<String, String> q = find("rwqy", "id", r.s("id"));
        if (q == null) return res(false, "未找到该任务");
        Map<String, String> t = find("task", "id", q.get("taskid"));
        return root(List.of(obj("xfsjstr", g(t, "xfsj"), "bt", g(t, "bt"), "nr", g(t, "nr"), "rwzt", num(q.get("rwzt")), "jlzt", num(q.get("jlzt")))));
    }

    private Object takeTask(Req r) {
        Map<String, String> q = find("rwqy", "id", r.s("id"));
        if (q == null || !"2".equals(q.get("rwzt"))) return res(false, "该任务不能领取");
        q.put("rwzt", "3");
        q.put("qssj", now());
        return res(true, "任务领取成功");
    }

    private Object answerTask(Req r) {
        Map<String, String> q = find("rwqy", "id", r.s("feedback.rwid"));
        if (q == null || !"3".equals(q.get("rwzt"))) return res(false, "该任务不能反馈");
        copy(r, "feedback", q, false);
        q.put("rwzt", "4");
        q.put("fksj", now());
        return res(true, "任务反馈成功");
    }

    private Object claimReward(Req r) {
        Map<String, String> q = find("rwqy", "id", r.s("id"));
        if (q == null || !"4".equals(q.get("rwzt")) || !"1".equals(q.get("jlzt"))) return res(false, "没有可领取的奖励");
        q.put("jlzt", "3");
        q.put("lqsj", now());
        return res(true, "奖励领取成功");
    }

    private Object listNotices(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> n : rows("notice"))
            out.add(obj("annid", num(n.get("annid")), "anntitle", g(n, "anntitle"), "xfsjstr", g(n, "xfsj")));
        return page(r, out);
    }

    private Object loadNotice(Req r) {
        Map<String, String> n = find("notice", "annid", r.s("annid"));
        if (n == null) return res(false, "未找到该通知");
        return root(List.of(obj("xfsjstr", g(n, "xfsj"), "anntitle", g(n, "anntitle"), "anncontent", g(n, "anncontent"))));
    }

    // ---- inspections ----

    private Object addSupervise(Req r) {
        Map<String, String> s = newRow("supervise");
        s.put("addtime", now());
        copy(r, "supervise", s, false);
        if ("1".equals(s.get("supervise.sffc"))) {
            Map<String, String> old = find("supervise", "id", s.get("supervise.fcsjyid"));
            if (old != null) old.put("fcid", s.get("id"));
        }
        return res(true, "检查记录提交成功");
    }

    /** msg: id of the latest inspection of the unit that ordered a fix (cllx has PL_037 code 101) and has no re-check. */
    private Object checZlzg(Req r) {
        List<Map<String, String>> open = openFixes(r.s("stype"), r.s("corpid"));
        return res(true, open.isEmpty() ? "" : open.get(open.size() - 1).get("id"));
    }

    private List<Map<String, String>> openFixes(String stype, String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> s : rows("supervise")) {
            boolean unit = "dxorqy".equals(stype) ? id.equals(s.get("supervise.dxorqyid"))
                    : id.equals(s.get("supervise.corpid")) && g(s, "supervise.dxorqyid").isEmpty();
            if (unit && Arrays.asList(g(s, "supervise.cllx").split("[^0-9]+")).contains("101") && g(s, "fcid").isEmpty()) out.add(s);
        }
        return out;
    }
}
