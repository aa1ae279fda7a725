// Part of the stub backend (stand-in for the app's own server, which can't be had; see StubServer):
// the in-memory data (users, relations, posts, photo talks, comments, video logs, gifts, the
// heart/coin ledger, purchases...), the numbers the server works with, and the helpers that turn a
// user into the JSON rows the client reads.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class StubModel {

    // ---- the numbers the server works with ----
    public static final int FIRST_USER_ID = 1001;
    public static final int INITIAL_HEART = 100;        // given when a signup completes
    public static final int DEFAULT_CALL_HEART = 10;    // price of one video-call minute
    public static final int MSG_CHARGE = 5;             // hearts per paid message (addUserHeartpoint type 2)
    public static final int VIDEO_MSG_CHARGE = 5;       // type 3
    public static final int COIN_PER_HEART = 3;         // coins a receiver earns per heart spent on her
    public static final int COINS_PER_HEART = 10;       // transferCoin: 10 coins buy 1 heart
    public static final int CHECKIN_HEART = 10;         // daily check-in reward (sex 0)
    public static final int CHECKIN_COIN = 30;          // daily check-in reward (sex 1)
    public static final int UNLOCK_HEART = 20;          // opening another user's secret photos
    public static final int REFUND_MIN_COIN = 1000;     // smallest cash-out
    public static final int EVENT_BONUS_PERCENT = 10;   // extra hearts on boughtHeartpoint_event
    /** hearts of the Play packs "heart_<code>" the event shop sells (its 51/104/540/1100/2240 buttons) and the shop screen */
    public static final Map<Integer, Integer> HEART_PACKS = Map.of(5, 51, 10, 104, 50, 540, 100, 1100, 200, 2240);
    public static final int[] VIP_HEARTS = {0, 100, 300, 500, 1000}; // autopay "vip_<grade>" hearts
    public static final int VIP_DAYS = 30;
    public static final int RAFFLE_STEP = 10000;        // raffle points per draw
    public static final int RAFFLE_MAX = 10;            // draws per round
    public static final int RAFFLE_HEART_COST = 10;     // paid draw (type 1)
    public static final int RAFFLE_POINTS_PER_HEART = 100; // points per purchased heart
    public static final int RAFFLE_POINTS_PER_COIN = 10;   // points per earned coin
    public static final int[] RAFFLE_PRIZES = {1, 3, 5, 10, 20, 50};
    public static final int MASK = 1;                   // getCheckMask: 1 = mask button shown
    public static final int PAGE = 30;                  // rows per list page (the client's lists ask for more at row 30)
    public static final int POST_PAGE = 10;             // posts per page of a profile (ProfileAdapter asks for more at row 10)
    public static final int EMOTICONS = 8;
    public static final String PKG_NAME = "com.melrazo.chat";
    public static final String PKG_VERSION = "0";       // "0" = no update

    /** Region codes of the main screen's spinner (0 = world): 1 Asia 2 N. America 3 S. America 4 Europe 5 Oceania 6 Africa. */
    private static final String[] REGIONS = {"",
        "kr jp cn tw hk mo mn vn th la kh mm my sg id ph bn tl in pk bd lk np bt mv af ir iq sa ae qa kw bh om ye jo lb sy il ps tr kz uz tm kg tj az am ge",
        "us ca mx gt bz sv hn ni cr pa cu jm ht pr bs bb tt",
        "br ar cl co pe ve ec bo py uy gy sr",
        "gb ie fr de it es pt nl be lu ch at dk no se fi is pl cz sk hu ro bg gr hr si rs ba me mk al ua by ru lt lv ee md cy mt",
        "au nz fj pg ws to vu sb",
        "eg za ng ke et gh ma dz tn ly sd tz ug sn ci cm ao mz zw zm"};

    // ---- row shapes (server-api.md §2); fstatus is optional for the client but always sent ----
    static final String UL = "id,user_image,nickname,flagcode,local,sex,age,job,motto,videostate,callheart,login,rankpoint,"
            + "national_name,category,grade,chatimage,reg_time,distance,chatstatus,version,fd_like,fstatus";
    static final String MR = UL.replace(",fd_like", "");
    static final String NU = MR.replace(",rankpoint", "").replace(",version", "");
    static final String FB = "id,user_image,nickname,flagcode,local,sex,age,job,motto,videostate,callheart,login,rankpoint,"
            + "national_name,grade,category,distance,fstatus";
    static final String AU = "user_id,user_image,nickname,flagcode,local,sex,age,job,motto,videostate,callheart,national_name,grade";
    static final String INFO = "id,user_image,nickname,flagcode,local,sex,age,job,motto,videostate,callheart,national_name,grade,"
            + "category,chatstatus,version,status";
    static final String LG = "status,status_time,id,user_image,heartpoint,coin,nickname,sex,age,callheart,local,flagcode,motto,job,"
            + "videostate,tollfree,category,grade,chatstatus,end_date,confirm,local1,latitude,longitude,signup_ck";
    static final String SU = LG.replace("status,status_time,", "").replace(",category", "").replace(",chatstatus", "");

    /**
     * A user; tests read and set these fields directly through StubServer.user(id). age is the year
     * of birth (the app shows the current year minus it).
     */
    public static class User {
        public int id;
        public String memberId = "", password = "", loginType = "id", deviceId = "", gcm = "null", phone = "", gmail = "",
                model = "", ver = "", flagcode = "us", nickname = "", job = "", motto = "", image = "", chatImage = " ",
                chatContent = "", local1 = "", latitude = "0", longitude = "0", lastCheckIn = "";
        public int sex, age = 2000, callheart = DEFAULT_CALL_HEART, local, category, grade, videostate = 1, tollfree,
                chatstatus, confirm, heart, coin, status, rafflePoint, raffleCnt;
        /** epoch seconds */
        public long endDate, statusTime, login, regTime, chatTime;
        /** install referrer (class#id#code) sent with signup */
        public String referrerClass = "", referrerCode = "";
        public int referrerId;
        /** pending = signup_ready done, signup not yet; newUser = getCheckNewUser may offer a partner once. */
        public boolean pending, newUser;
        /** the 5 profile photo slots (null = empty) */
        public final String[] slots = new String[5];
    }

    /** A community post (also a chat post) or a photo talk. */
    static final class Post {
        int id, userId, category, status, hits;
        long regtime;
        String content = "", image = "", title = "";
        final Set<Integer> recs = new LinkedHashSet<>();
    }

    static final class Comment {
        int id, postId, userId;
        long regtime;
        String text;
    }

    static final class VideoLog {
        int id, caller, callee, seconds, coin, subs;
        long timeMs, start;
        boolean tollfree;
        String room;
    }

    static final class Gift {
        int id, from, to, heart;
        boolean msg, done;
        long time;
    }

    /** One ledger line: what changed a user's hearts/coins. */
    static final class Entry {
        long time;
        int user, heart, coin, heartBal, coinBal;
        String kind, note;
    }

    static final class Fail extends RuntimeException {
        final int m_code;
        final Map<String, Object> m_extra = new LinkedHashMap<>();

        Fail(int p_code, String p_msg) {
            super(p_msg, null, false, false);
            m_code = p_code;
        }
    }

    final Map<Integer, User> m_users = new LinkedHashMap<>();
    final Map<Integer, Post> m_posts = new LinkedHashMap<>(), m_photos = new LinkedHashMap<>();
    final Map<Integer, Comment> m_postComments = new LinkedHashMap<>(), m_photoComments = new LinkedHashMap<>();
    final Map<Integer, VideoLog> m_logs = new LinkedHashMap<>();
    final Map<Integer, Gift> m_gifts = new LinkedHashMap<>();
    final List<Entry> m_ledger = new ArrayList<>();
    /** user -> users he added as friend / blocked / liked / unlocked (insertion order = time order) */
    final Map<Integer, Set<Integer>> m_friends = new HashMap<>(), m_blocks = new HashMap<>(), m_likes = new HashMap<>(),
            m_unlocks = new HashMap<>();
    /** purchase token -> {userId, productId, hearts, time} */
    final Map<String, Object[]> m_purchases = new LinkedHashMap<>();
    final List<Map<String, Object>> m_reports = new ArrayList<>(), m_refunds = new ArrayList<>(), m_directs = new ArrayList<>(),
            m_qna = new ArrayList<>();
    final Map<String, Integer> m_promoteKeys = new HashMap<>();
    /** popup images {img, link}; getCheckPopup answers 1 while this is not empty */
    public final List<String[]> popups = new ArrayList<>();
    /** getPkgName's version ("0" = no update) and getCheckUpdate's forced-update flag (1 = forced) */
    public volatile String pkgVersion = PKG_VERSION;
    public volatile int forceUpdate;
    int m_nextUser = FIRST_USER_ID, m_nextId = 1;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Fail fail(int p_code, String p_msg) {
        return new Fail(p_code, p_msg);
    }

    static Map<String, Object> ok(Object... p_kv) {
        Map<String, Object> w_m = new LinkedHashMap<>();
        w_m.put("result_code", 0);
        for (int i = 0; i + 1 < p_kv.length; i += 2) w_m.put((String) p_kv[i], p_kv[i + 1]);
        return w_m;
    }

    Set<Integer> rel(Map<Integer, Set<Integer>> p_map, int p_user) {
        return p_map.computeIfAbsent(p_user, k -> new LinkedHashSet<>());
    }

    /**
     * Creates a user (pending = false, without hearts) and registers its XMPP account; an id whose
     * XMPP name is held by a foreign account (an earlier run) is skipped.
     */
    User newUser(String p_memberId, String p_password) {
        User u = new User();
        do {
            u.id = m_nextUser++;
        } while (!StubXmpp.register(String.valueOf(u.id), p_password) && m_nextUser < FIRST_USER_ID + 100000);
        u.memberId = p_memberId;
        u.password = p_password;
        u.regTime = u.login = now();
        m_users.put(u.id, u);
        return u;
    }

    User byMember(String p_memberId) {
        User w_found = null;
        for (User u : m_users.values()) {
            if (u.memberId.equals(p_memberId) && (w_found == null || u.status != 2)) w_found = u;
        }
        return w_found;
    }

    static boolean active(User u) {
        return u != null && !u.pending && u.status != 2 && u.status != 5;
    }

    boolean blocked(User a, User b) {
        return rel(m_blocks, a.id).contains(b.id) || rel(m_blocks, b.id).contains(a.id);
    }

    /** 0 = not added, 1 = p_viewer added u, 2 = both added each other. */
    int fstatus(User p_viewer, User u) {
        if (p_viewer == null || !rel(m_friends, p_viewer.id).contains(u.id)) return 0;
        return rel(m_friends, u.id).contains(p_viewer.id) ? 2 : 1;
    }

    int likes(User u) {
        int n = 0;
        for (Set<Integer> w_s : m_likes.values()) if (w_s.contains(u.id)) n++;
        return n;
    }

    static int grade(User u) {
        return u.endDate > 0 && u.endDate < now() ? 0 : u.grade;
    }

    /** Changes hearts/coins (refusing to go below 0) and writes the ledger line. */
    void pay(User u, String p_kind, int p_heart, int p_coin, String p_note) {
        if (u.heart + p_heart < 0) throw fail(10025, "server_msg_not_enough_heart");
        if (u.coin + p_coin < 0) throw fail(10026, "server_error_10026");
        u.heart += p_heart;
        u.coin += p_coin;
        if ("purchase".equals(p_kind)) u.rafflePoint += p_heart * RAFFLE_POINTS_PER_HEART;
        else if (p_coin > 0 && !"raffle".equals(p_kind)) u.rafflePoint += p_coin * RAFFLE_POINTS_PER_COIN;
        Entry e = new Entry();
        e.time = now();
        e.user = u.id;
        e.kind = p_kind;
        e.heart = p_heart;
        e.coin = p_coin;
        e.heartBal = u.heart;
        e.coinBal = u.coin;
        e.note = p_note;
        m_ledger.add(e);
    }

    /** Rank points since p_since (epoch s): hearts spent plus coins earned. */
    int rankPoint(User u, long p_since) {
        int n = 0;
        for (Entry e : m_ledger) {
            if (e.user == u.id && e.time >= p_since && !"refund".equals(e.kind) && !"transfer".equals(e.kind)) {
                n += Math.max(0, -e.heart) + Math.max(0, e.coin);
            }
        }
        return n;
    }

    static int region(String p_flag) {
        for (int i = 1; i < REGIONS.length; i++) {
            if ((" " + REGIONS[i] + " ").contains(" " + p_flag.toLowerCase(Locale.US) + " ")) return i;
        }
        return 0;
    }

    static String national(String p_flag) {
        String w_name = new Locale("", p_flag.toUpperCase(Locale.US)).getDisplayCountry(Locale.ENGLISH);
        return w_name.isEmpty() ? p_flag : w_name;
    }

    static double num(String p_s) {
        try {
            return Double.parseDouble(p_s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Great-circle distance in km ("0" when a position is unknown). */
    static String distance(User a, User b) {
        if (a == null || b == null) return "0";
        double la1 = num(a.latitude), lo1 = num(a.longitude), la2 = num(b.latitude), lo2 = num(b.longitude);
        if ((la1 == 0 && lo1 == 0) || (la2 == 0 && lo2 == 0)) return "0";
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return String.format(Locale.US, "%.1f", 12742 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /** One user field under its JSON key; p_chat = a chat-board row (motto/chatimage/reg_time of the chat post). */
    Object field(String p_key, User u, User p_viewer, boolean p_chat) {
        switch (p_key) {
            case "id": case "user_id": return u.id;
            case "user_image": return u.image;
            case "nickname": return u.nickname;
            case "flagcode": return u.flagcode;
            case "local": return u.local;
            case "sex": return u.sex;
            case "age": return u.age;
            case "job": return u.job;
            case "motto": return p_chat ? u.chatContent : u.motto;
            case "videostate": return u.videostate;
            case "callheart": return u.callheart;
            case "login": return String.valueOf(u.login);
            case "rankpoint": return String.valueOf(rankPoint(u, 0));
            case "national_name": return national(u.flagcode);
            case "category": return u.category;
            case "grade": return grade(u);
            case "chatimage": return u.chatImage;
            case "reg_time": return String.valueOf(p_chat ? u.chatTime : u.regTime);
            case "distance": return distance(p_viewer, u);
            case "chatstatus": return u.chatstatus;
            case "version": return u.ver;
            case "fd_like": return String.valueOf(likes(u));
            case "fstatus": return fstatus(p_viewer, u);
            case "status": return u.status;
            case "status_time": return String.valueOf(u.statusTime);
            case "heartpoint": return u.heart;
            case "coin": return u.coin;
            case "tollfree": return u.tollfree;
            case "end_date": return u.endDate > 0 ? (Object) u.endDate : null;
            case "confirm": return u.confirm;
            case "local1": return u.local1;
            case "latitude": return u.latitude;
            case "longitude": return u.longitude;
            // "1": the account still lacks its sex and birth year (the app asks for them at start).
            case "signup_ck": return u.age == 0 ? "1" : "0";
            default: throw new IllegalArgumentException("no user field " + p_key);
        }
    }

    /** Puts the fields named in p_keys (comma list) into p_into (or a new map) and returns it. */
    Map<String, Object> shape(Map<String, Object> p_into, String p_keys, User u, User p_viewer, boolean p_chat) {
        Map<String, Object> w_m = p_into != null ? p_into : new LinkedHashMap<>();
        for (String k : p_keys.split(",")) w_m.put(k, field(k, u, p_viewer, p_chat));
        return w_m;
    }

    static <T> List<T> page(List<T> p_all, int p_offset) {
        return page(p_all, p_offset, PAGE);
    }

    static <T> List<T> page(List<T> p_all, int p_offset, int p_size) {
        int w_from = Math.max(0, Math.min(p_offset, p_all.size()));
        return new ArrayList<>(p_all.subList(w_from, Math.min(p_all.size(), w_from + p_size)));
    }
}
