// Stand-in for the app's own backend server (the PHP service behind <URL>/index.php/newapi/, its web
// pages, its uploads and its video-room signalling), which can't be had: a small working replacement
// on the JDK's com.sun.net.httpserver with in-memory data, bound to 127.0.0.1. It serves
//   <URL>/index.php/newapi/decodeSite/<blob>     request shapes A (with credentials) and B (without)
//   <URL>/index.php/newapi/<func>[/<blob>]       shape C (POST form)
//   <URL>/index.php/newapi/uploadFile/<id>/<t>   shape D (multipart) -> <URL>/uploads/<name> (also as s_<name>, the thumbnail)
//   <URL>/room/...                               video-room signalling (StubRoom)
//   <URL>/language/translate/v2?target=..&q=..   a translation stand-in ("[target] q")
//   <URL>/web/..., /usehistory/..., /qna/..., /imageview/..., /images/..., /emoticons/...  web pages and images
// The functions are in StubApi, the data in StubModel.
// Run: java -cp <classes>:<deps> stubserver.StubServer [port]   (default 18080)
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer extends StubApi {

    public static final int DEFAULT_PORT = 18080;
    static final String API = "/index.php/newapi/";
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    private final HttpServer m_http;
    private final ExecutorService m_pool;
    private final StubRoom m_room = new StubRoom();
    private final Map<String, byte[]> m_uploads = new ConcurrentHashMap<>(), m_images = new ConcurrentHashMap<>();
    private final List<String> m_requestLog = new ArrayList<>();
    private int m_uploadNo;

    private StubServer(int p_port) throws IOException {
        registerAll();
        m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p_port), 64);
        m_pool = Executors.newCachedThreadPool(p_r -> {
            Thread w_t = new Thread(p_r, "stubserver");
            w_t.setDaemon(true);
            return w_t;
        });
        m_http.setExecutor(m_pool);
        m_http.createContext("/", this::handle);
        m_http.start();
    }

    /** Starts a server on 127.0.0.1:p_port (0 = any free port, see port()). */
    public static StubServer start(int p_port) {
        try {
            return new StubServer(p_port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        m_room.close();
        m_http.stop(0);
        m_pool.shutdownNow();
    }

    public static void main(String[] p_args) {
        StubServer w_s = start(p_args.length > 0 ? Integer.parseInt(p_args[0]) : DEFAULT_PORT);
        System.out.println("stubserver: listening on " + w_s.url() + " (XMPP " + StubXmpp.host() + ":" + StubXmpp.port() + ")");
    }

    // ------------------------------------------------------------------ for tests
    public int port() {
        return m_http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The user with this id (null if none); its public fields may be read and set. */
    public synchronized User user(int p_id) {
        return m_users.get(p_id);
    }

    public synchronized User userByMemberId(String p_memberId) {
        return byMember(p_memberId);
    }

    /** Creates a complete user (as after signup, with INITIAL_HEART hearts), registers its XMPP account; answers the id. */
    public synchronized int createUser(String p_memberId, String p_password, String p_nickname, int p_sex) {
        User u = newUser(p_memberId, p_password);
        u.nickname = p_nickname;
        u.sex = p_sex;
        u.local = region(u.flagcode);
        pay(u, "signup", INITIAL_HEART, 0, "welcome hearts");
        return u.id;
    }

    /**
     * As createUser, with a fixed id below FIRST_USER_ID (the app treats ids up to 910 and 1000 apart);
     * answers the existing user's id if there is one. An XMPP account of that name left by an earlier
     * run is kept, so use the same password each time.
     */
    public synchronized int createUser(int p_id, String p_memberId, String p_password, String p_nickname, int p_sex) {
        if (p_id >= FIRST_USER_ID) throw new IllegalArgumentException("ids from " + FIRST_USER_ID + " are handed out by createUser");
        if (m_users.containsKey(p_id)) return p_id;
        StubXmpp.register(String.valueOf(p_id), p_password);
        User u = new User();
        u.id = p_id;
        u.memberId = p_memberId;
        u.password = p_password;
        u.regTime = u.login = now();
        u.nickname = p_nickname;
        u.sex = p_sex;
        u.local = region(u.flagcode);
        m_users.put(p_id, u);
        pay(u, "signup", INITIAL_HEART, 0, "welcome hearts");
        return p_id;
    }

    /** The last API request as "func/param/..." (no password), or null. */
    public synchronized String lastRequest() {
        return m_requestLog.isEmpty() ? null : m_requestLog.get(m_requestLog.size() - 1);
    }

    /** Every API request so far, as lastRequest() writes them. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(m_requestLog);
    }

    /** Adds a community post (p_photoCategory < 0) or a photo talk of that category (0-3) by p_user; answers its id. */
    public synchronized int addPost(int p_user, int p_photoCategory, String p_title, String p_content, String p_image) {
        Post p = addPost(p_photoCategory < 0 ? m_posts : m_photos, m_users.get(p_user), p_content, p_image);
        if (p_photoCategory >= 0) p.category = p_photoCategory;
        p.title = p_title;
        return p.id;
    }

    private Post anyPost(int p_id) {
        return m_posts.containsKey(p_id) ? m_posts.get(p_id) : m_photos.get(p_id);
    }

    /** Sets a post's or photo's status (8 = awaiting approval). */
    public synchronized void setStatus(int p_id, int p_status) {
        anyPost(p_id).status = p_status;
    }

    /** The comment texts of a post or photo, oldest first. */
    public synchronized List<String> comments(int p_id) {
        List<String> w_out = new ArrayList<>();
        for (Comment c : (m_posts.containsKey(p_id) ? m_postComments : m_photoComments).values()) {
            if (c.postId == p_id) w_out.add(c.text);
        }
        return w_out;
    }

    /** The recommendations of a post or photo. */
    public synchronized int recommends(int p_id) {
        return anyPost(p_id).recs.size();
    }

    /** The community posts (p_photo false) or photo talks as {id, user, title, content, image, category}, oldest first. */
    public synchronized List<Object[]> posts(boolean p_photo) {
        List<Object[]> w_out = new ArrayList<>();
        for (Post p : (p_photo ? m_photos : m_posts).values()) {
            w_out.add(new Object[]{p.id, p.userId, p.title, p.content, p.image, p.category});
        }
        return w_out;
    }

    /** The bytes stored under <URL>/uploads/p_name, or null. */
    public byte[] uploaded(String p_name) {
        return m_uploads.get(p_name);
    }

    /** Records that user p_id spent p_heart hearts p_daysAgo days ago (a ledger line; counts for the ranking). */
    public synchronized void spent(int p_id, int p_heart, int p_daysAgo) {
        Entry e = new Entry();
        e.time = now() - p_daysAgo * 86400L;
        e.user = p_id;
        e.kind = "gift";
        e.heart = -p_heart;
        e.heartBal = m_users.get(p_id).heart;
        e.coinBal = m_users.get(p_id).coin;
        e.note = "hearts spent";
        m_ledger.add(e);
    }

    /** The reports received so far: userid, peer_userid, content, category, report, time. */
    public synchronized List<Map<String, Object>> reports() {
        return new ArrayList<>(m_reports);
    }

    // ------------------------------------------------------------------ transport
    private void handle(HttpExchange x) throws IOException {
        try {
            String w_path = x.getRequestURI().getRawPath();
            String w_host = x.getRequestHeaders().getFirst("Host");
            String w_base = "http://" + (w_host == null || w_host.isEmpty() ? "127.0.0.1:" + port() : w_host);
            byte[] w_body = x.getRequestBody().readAllBytes();
            if (w_path.startsWith(API)) {
                send(x, 200, JSON, StubJson.write(api(x, w_path.substring(API.length()), w_body, w_base)));
            } else if (w_path.startsWith("/room/")) {
                send(x, 200, JSON, StubJson.write(m_room.handle(w_path.substring(6), new String(w_body, StandardCharsets.UTF_8))));
            } else if (w_path.equals("/language/translate/v2")) {
                send(x, 200, JSON, StubJson.write(translate(x.getRequestURI().getRawQuery())));
            } else {
                web(x, w_path, w_base, w_body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, 500, HTML, "server error");
            } catch (IOException e2) {
                // the client went away
            }
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int p_status, String p_type, String p_text) throws IOException {
        send(x, p_status, p_type, p_text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int p_status, String p_type, byte[] p_data) throws IOException {
        x.getResponseHeaders().set("Content-Type", p_type);
        x.sendResponseHeaders(p_status, p_data.length == 0 ? -1 : p_data.length);
        try (OutputStream w_out = x.getResponseBody()) {
            w_out.write(p_data);
        }
    }

    /** One API call: decodes its shape, authenticates, runs the function; errors become {result_code, result_msg}. */
    private synchronized Object api(HttpExchange x, String p_rest, byte[] p_body, String p_base) {
        try {
            Req r;
            if (p_rest.startsWith("decodeSite/")) r = getShape(p_rest.substring("decodeSite/".length()), p_base);
            else if (p_rest.startsWith("uploadFile/")) return upload(x, p_rest.substring("uploadFile/".length()), p_body, p_base);
            else r = postShape(p_rest, p_body, p_base);
            m_requestLog.add(r.m_func + (r.m_p.length > 0 ? "/" + String.join("/", r.m_p) : ""));
            return m_api.get(r.m_func).call(r);
        } catch (Fail f) {
            Map<String, Object> w_m = new LinkedHashMap<>();
            w_m.put("result_code", f.m_code);
            w_m.put("result_msg", f.getMessage());
            w_m.putAll(f.m_extra);
            return w_m;
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> w_m = new LinkedHashMap<>();
            w_m.put("result_code", 10035);
            w_m.put("result_msg", "server_msg_bad_request");
            return w_m;
        }
    }

    /** URL-encoded base64 of a text (Base64.DEFAULT: line breaks, trailing newline) -> the text. */
    private static String decodeBlob(String p_blob) {
        try {
            return b64(urldec(p_blob));
        } catch (IllegalArgumentException e) {
            throw fail(10035, "server_msg_bad_request");
        }
    }

    /** Shapes A ("userId/password/func/params") and B ("func/params"). */
    private Req getShape(String p_blob, String p_base) {
        String[] f = decodeBlob(p_blob).split("/", -1);
        if (ORG.contains(f[0])) return new Req(f[0], Arrays.copyOfRange(f, 1, f.length), p_base);
        int k = 2;      // the password is raw and may hold "/": the function is the first known name after it
        while (k < f.length && (!m_api.containsKey(f[k]) || ORG.contains(f[k]) || POST.contains(f[k]))) k++;
        if (k >= f.length) throw fail(10042, "server_msg_unknown_request");
        Req r = new Req(f[k], Arrays.copyOfRange(f, k + 1, f.length), p_base);
        String w_pw = String.join("/", Arrays.copyOfRange(f, 1, k));
        // signup runs before login: its prefix holds a stale id, the signup_ready password belongs to parameter 0
        User u = m_users.get((int) num("signup".equals(r.m_func) ? r.s(0) : f[0]));
        boolean w_ok = u != null && u.password.equals(w_pw) && u.status != 2 && u.status != 5;
        if ("getCheckUpdate".equals(r.m_func)) {    // runs before login
            r.m_me = w_ok ? u : null;
            return r;
        }
        if (!w_ok) throw fail(10043, "server_msg_auth_failed");
        r.m_me = u;
        return r;
    }

    /** Shape C: POST <func>[/<blob of "userId/password">] with a form body. */
    private Req postShape(String p_rest, byte[] p_body, String p_base) {
        int w_slash = p_rest.indexOf('/');
        String w_func = w_slash < 0 ? p_rest : p_rest.substring(0, w_slash);
        if (!POST.contains(w_func)) throw fail(10042, "server_msg_unknown_request");
        String[] f = w_slash < 0 ? new String[0] : decodeBlob(p_rest.substring(w_slash + 1)).split("/", -1);
        Req r = new Req(w_func, Arrays.copyOf(f, Math.min(1, f.length)), p_base);
        r.m_form = query(new String(p_body, StandardCharsets.UTF_8));
        if (!"report".equals(w_func)) {
            User u = m_users.get(r.i(0));
            String w_pw = f.length > 1 ? String.join("/", Arrays.copyOfRange(f, 1, f.length)) : null;
            if (u == null || !u.password.equals(w_pw) || !active(u)) throw fail(10043, "server_msg_auth_failed");
            r.m_me = u;
        }
        return r;
    }

    /** a=b&c=d (URL-encoded) -> map */
    private static Map<String, String> query(String p_q) {
        Map<String, String> w_m = new HashMap<>();
        if (p_q == null) return w_m;
        for (String w_pair : p_q.split("&")) {
            if (w_pair.isEmpty()) continue;
            int i = w_pair.indexOf('=');
            w_m.put(urldec(i < 0 ? w_pair : w_pair.substring(0, i)), i < 0 ? "" : urldec(w_pair.substring(i + 1)));
        }
        return w_m;
    }

    /** Shape D: multipart POST with one part "file"; answers its absolute URL under /uploads/. */
    private Object upload(HttpExchange x, String p_rest, byte[] p_body, String p_base) {
        String[] w_p = p_rest.split("/");
        User u = m_users.get((int) num(w_p[0]));
        if (u == null || u.status == 2 || u.status == 5) throw fail(10005, "server_error_10005");
        String w_type = x.getRequestHeaders().getFirst("Content-Type");
        int b = w_type == null ? -1 : w_type.indexOf("boundary=");
        if (b < 0) throw fail(10044, "server_msg_upload_failed");
        String w_boundary = w_type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] w_sep = ("--" + w_boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] w_crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int w_at = indexOf(p_body, w_sep, 0); w_at >= 0; ) {
            int w_next = indexOf(p_body, w_sep, w_at + w_sep.length);
            int w_head = indexOf(p_body, w_crlf2, w_at);
            if (w_next < 0 || w_head < 0 || w_head > w_next) break;
            String w_headers = new String(p_body, w_at, w_head - w_at, StandardCharsets.UTF_8);
            if (w_headers.contains("name=\"file\"")) {
                String w_file = w_headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                if (w_file.equals(w_headers)) w_file = "file";
                byte[] w_data = Arrays.copyOfRange(p_body, w_head + 4, Math.max(w_head + 4, w_next - 2));
                String w_name = u.id + "_" + (w_p.length > 1 ? w_p[1] : "0") + "_" + (++m_uploadNo) + "_"
                        + w_file.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                m_uploads.put(w_name, w_data);
                m_requestLog.add("uploadFile/" + p_rest + "/" + w_name);
                return ok("file_url", p_base + "/uploads/" + w_name);
            }
            w_at = w_next;
        }
        throw fail(10044, "server_msg_upload_failed");
    }

    private static int indexOf(byte[] p_hay, byte[] p_needle, int p_from) {
        outer:
        for (int i = Math.max(0, p_from); i <= p_hay.length - p_needle.length; i++) {
            for (int j = 0; j < p_needle.length; j++) if (p_hay[i + j] != p_needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * The translation stand-in: "[target] q"; detected "ko" for Hangul, "ja" for kana, else "en".
     * q is the last parameter and is taken whole (loopj decodes the URL before sending it, so q may hold
     * a raw "&"); it is decoded like any query ("+" is a space), as the real service does.
     */
    private static Map<String, Object> translate(String p_rawQuery) {
        String w_raw = p_rawQuery == null ? "" : p_rawQuery;
        int w_at = w_raw.startsWith("q=") ? 0 : w_raw.indexOf("&q=") + 1;
        String w_q = w_at > 0 || w_raw.startsWith("q=") ? urldec(w_raw.substring(w_at + 2)) : "";
        String w_target = query(w_at > 0 ? w_raw.substring(0, w_at) : w_raw).getOrDefault("target", "en");
        String w_src = w_q.matches("(?s).*[\\uAC00-\\uD7A3\\u1100-\\u11FF\\u3130-\\u318F].*") ? "ko"
                : w_q.matches("(?s).*[\\u3040-\\u30FF].*") ? "ja" : "en";
        Map<String, Object> w_t = new LinkedHashMap<>();
        w_t.put("translatedText", "[" + w_target + "] " + w_q);
        // A source parameter in the query is ignored and this field is always sent, unlike the
        // real translation service, which gives detectedSourceLanguage only when the request names
        // no source language.
        w_t.put("detectedSourceLanguage", w_src);
        return Map.of("data", Map.of("translations", List.of(w_t)));
    }

    // ------------------------------------------------------------------ web pages and images
    private static final String[][] DOCS = {
        {"user_agreement", "Terms of use", "By using this app you agree to treat other members with respect, not to share "
                + "content that is illegal or offensive, and not to use the service for advertising. Hearts are bought and "
                + "spent inside the app; accounts that break these rules may be suspended."},
        {"privacy_agreement", "Privacy policy", "We keep the profile you enter (nickname, age, sex, photos, motto), your "
                + "country, an approximate position when you allow it, and the records of hearts and coins. Messages go "
                + "directly between members and are not kept by the server. You can delete your account in Settings."},
        {"position_agreement", "Location terms", "Your position is used only to show the distance between members. It is "
                + "never shown to others as an address."},
        {"access_rights_agreement", "Access rights", "The app uses the camera and microphone for video calls, storage for "
                + "photos you send, and the phone state to identify your device."}};

    private void web(HttpExchange x, String p_path, String p_base, byte[] p_body) throws IOException {
        String[] s = p_path.split("/", -1);     // s[0] = ""
        String w_a = s.length > 1 ? s[1] : "", w_b = s.length > 2 ? s[2] : "", w_c = s.length > 3 ? s[3] : "";
        String w_file = urldec(w_b);
        if ("uploads".equals(w_a) && !m_uploads.containsKey(w_file) && w_file.startsWith("s_")) w_file = w_file.substring(2);
        if ("uploads".equals(w_a) && m_uploads.containsKey(w_file)) {     // "s_<name>": the lists' thumbnail of <name>
            send(x, 200, mime(w_b), m_uploads.get(w_file));
        } else if (("images".equals(w_a) || "emoticons".equals(w_a)) && p_path.endsWith(".png")) {
            send(x, 200, "image/png", image(p_path));
        } else if ("imageview".equals(w_a) && "imageviewer.php".equals(w_b)) {
            String w_url = query(x.getRequestURI().getRawQuery()).getOrDefault("url", "");
            if (!w_url.matches("(?i)https?://.*")) w_url = "http://" + w_url;
            send(x, 200, HTML, page("Image", "<img style=\"max-width:100%\" src=\"" + esc(w_url) + "\">"));
        } else if ("imageview".equals(w_a) || ("web".equals(w_a) && ("terms".equals(w_b) || "privacy".equals(w_b)))) {
            String w_key = "privacy".equals(w_b) ? "privacy" : "terms".equals(w_b) ? w_c : w_b.replace(".php", "");
            String[] w_doc = DOCS[0];
            for (String[] d : DOCS) if (!w_key.isEmpty() && d[0].startsWith(w_key)) w_doc = d;
            send(x, 200, HTML, page(w_doc[1], "<p>" + esc(w_doc[2]) + "</p>"));
        } else {
            String w_html;
            synchronized (this) {
                w_html = dataPage(x, w_a, w_b, w_c, p_body);
            }
            if (w_html == null) send(x, 404, HTML, page("Not found", "<p>" + esc(p_path) + " does not exist.</p>"));
            else if (w_html.startsWith("redirect:")) {
                x.getResponseHeaders().set("Location", w_html.substring(9));
                send(x, 303, HTML, "");
            } else send(x, 200, HTML, w_html);
        }
    }

    /** The pages built from the data; null = not found. */
    private String dataPage(HttpExchange x, String p_a, String p_b, String p_c, byte[] p_body) {
        User u = m_users.get((int) num(p_c.isEmpty() ? "0" : p_c));
        switch (p_a + "/" + p_b) {
            case "web/notice": {
                User w_me = m_users.get((int) num(p_c));
                StringBuilder w_sb = new StringBuilder(w_me == null ? "" : "<p>Hello " + esc(w_me.nickname) + "!</p>");
                w_sb.append(item("Welcome", "Every new member starts with " + INITIAL_HEART + " hearts."));
                w_sb.append(item("Daily check-in", "Check in once a day for " + CHECKIN_HEART + " hearts (men) or "
                        + CHECKIN_COIN + " coins (women)."));
                w_sb.append(item("Raffle", "Every " + RAFFLE_STEP + " raffle points give one free draw, up to " + RAFFLE_MAX
                        + " per round."));
                w_sb.append(item("Members", m_users.size() + " members, " + m_posts.size() + " posts and "
                        + m_logs.size() + " video calls so far."));
                return page("Notice", w_sb.toString());
            }
            case "web/faq":
                return page("FAQ", item("How much does a message cost?", MSG_CHARGE + " hearts, free for VIP members.")
                        + item("How much does a video call cost?", "The price per minute is set by the member you call, "
                        + "usually " + DEFAULT_CALL_HEART + " hearts.")
                        + item("What are coins?", "Members earn " + COIN_PER_HEART + " coins for each heart spent on them. "
                        + COINS_PER_HEART + " coins buy one heart; from " + REFUND_MIN_COIN + " coins you can cash out.")
                        + item("Secret photos", "Opening another member's secret photos costs " + UNLOCK_HEART + " hearts once."));
            case "usehistory/heartlist": {
                if (u == null) return null;
                StringBuilder w_sb = new StringBuilder("<p>Hearts: " + u.heart + " &middot; Coins: " + u.coin + "</p>"
                        + "<table border=\"1\" cellpadding=\"4\"><tr><th>Date</th><th>What</th><th>Hearts</th><th>Coins</th>"
                        + "<th>Heart balance</th></tr>");
                SimpleDateFormat w_fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (int i = m_ledger.size() - 1; i >= 0; i--) {
                    Entry e = m_ledger.get(i);
                    if (e.user != u.id) continue;
                    w_sb.append("<tr><td>").append(w_fmt.format(new Date(e.time * 1000))).append("</td><td>")
                            .append(esc(e.note)).append("</td><td>").append(e.heart).append("</td><td>").append(e.coin)
                            .append("</td><td>").append(e.heartBal).append("</td></tr>");
                }
                return page("Heart history", w_sb.append("</table>").toString());
            }
            case "qna/write": {
                if (u == null) return null;
                String w_question = query(new String(p_body, StandardCharsets.UTF_8)).getOrDefault("question", "").trim();
                if (!w_question.isEmpty()) {
                    Map<String, Object> w_q = new LinkedHashMap<>();
                    w_q.put("userid", u.id);
                    w_q.put("question", w_question);
                    w_q.put("time", now());
                    m_qna.add(w_q);
                }
                return "redirect:/qna/get_qna_list/" + u.id + "/qna_ui/l/0";
            }
            case "qna/get_qna_list": {
                if (u == null) return null;
                StringBuilder w_sb = new StringBuilder();
                for (Map<String, Object> q : m_qna) {
                    if (q.get("userid").equals(u.id)) w_sb.append(item(String.valueOf(q.get("question")), "Waiting for an answer."));
                }
                if (w_sb.length() == 0) w_sb.append("<p>No questions yet.</p>");
                w_sb.append("<form method=\"post\" action=\"/qna/write/").append(u.id).append("\"><textarea name=\"question\" "
                        + "rows=\"4\" style=\"width:100%\"></textarea><br><input type=\"submit\" value=\"Ask\"></form>");
                return page("Questions", w_sb.toString());
            }
            case "qna/recommendations": {
                List<User> w_list = new ArrayList<>();
                for (User w_u : m_users.values()) if (active(w_u)) w_list.add(w_u);
                w_list.sort((a, b) -> likes(b) - likes(a));
                StringBuilder w_sb = new StringBuilder("<ul>");
                for (User w_u : page(w_list, 0)) {
                    w_sb.append("<li>").append(w_u.image.isEmpty() ? "" : "<img width=\"48\" src=\"" + esc(w_u.image) + "\"> ")
                            .append(esc(w_u.nickname)).append(" (").append(esc(national(w_u.flagcode))).append(", ")
                            .append(likes(w_u)).append(" likes)</li>");
                }
                return page("Recommended members", w_sb.append("</ul>").toString());
            }
            case "/":
                return page("melrazo chat server", "<p>Stub backend with " + m_users.size() + " members.</p>");
            default:
                return null;
        }
    }

    private static String item(String p_title, String p_text) {
        return "<h3>" + esc(p_title) + "</h3><p>" + esc(p_text) + "</p>";
    }

    private static String page(String p_title, String p_body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(p_title) + "</title></head><body><h1>" + esc(p_title) + "</h1>" + p_body + "</body></html>";
    }

    private static String esc(String p_s) {
        return p_s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String mime(String p_name) {
        String n = p_name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : n.endsWith(".jpg") || n.endsWith(".jpeg")
                ? "image/jpeg" : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    /** A small generated PNG per path (a colour taken from the name; banners are wide). */
    private byte[] image(String p_path) {
        return m_images.computeIfAbsent(p_path, k -> {
            boolean w_banner = k.contains("event_top");
            BufferedImage w_img = new BufferedImage(w_banner ? 320 : 64, w_banner ? 100 : 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = w_img.createGraphics();
            g.setColor(Color.getHSBColor((k.hashCode() & 0xff) / 255f, 0.5f, 0.95f));
            g.fillRect(0, 0, w_img.getWidth(), w_img.getHeight());
            g.setColor(Color.WHITE);
            g.fillOval(w_img.getWidth() / 2 - 16, w_img.getHeight() / 2 - 16, 32, 32);
            g.dispose();
            ByteArrayOutputStream w_out = new ByteArrayOutputStream();
            try {
                ImageIO.write(w_img, "png", w_out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return w_out.toByteArray();
        });
    }
}
