// Part of the stub backend (stand-in for the app's own server, which can't be had; see StubServer):
// the <URL>/index.php/newapi/ functions, one registering method per family, each function working on
// the in-memory model. Parameters arrive in the order Net's request methods send them; the answers
// carry exactly the keys Net.parseResponse reads. Errors answer result_msg = a string-resource name.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

public abstract class StubApi extends StubModel {

    interface Endpoint {
        Object call(Req r) throws Exception;
    }

    /** Functions reached with shape B (no credentials). */
    static final List<String> ORG = List.of("login", "signup_ready", "getIpPort", "getPkgName");
    /** Functions reached with shape C (POST). */
    static final List<String> POST = List.of("boughtHeartpoint", "boughtHeartpoint_event", "boughtHeartpointAutopay",
            "registerDirect", "report");

    final Map<String, Endpoint> m_api = new HashMap<>();
    private final Random m_random = new Random();

    /** One decoded request: its function, its parameters, the authenticated user and the form body. */
    final class Req {
        final String m_func, m_base;
        final String[] m_p;
        User m_me;
        Map<String, String> m_form = new HashMap<>();

        Req(String p_func, String[] p_params, String p_base) {
            m_func = p_func;
            m_p = p_params;
            m_base = p_base;
        }

        /** raw [R] field; a negative index counts from the end */
        String s(int k) {
            int i = k < 0 ? m_p.length + k : k;
            return i >= 0 && i < m_p.length ? m_p[i] : "";
        }

        int i(int k) {
            String v = s(k).trim();
            return v.isEmpty() ? 0 : (int) Math.round(num(v));
        }

        long l(int k) {
            return Long.parseLong(s(k).trim());
        }

        /** [E] field */
        String e(int k) {
            return urldec(s(k));
        }

        /** [E..] field (nickname, motto): a trailing space may have been added */
        String en(int k) {
            return e(k).replaceAll("\\s+$", "");
        }

        /** [B64] image field: "" for none */
        String b(int k) {
            return b64(urldec(s(k))).trim();
        }

        /** a form field of a POST body ([E] again when p_encoded) */
        String f(String p_name, boolean p_encoded) {
            String v = m_form.getOrDefault(p_name, "");
            return p_encoded ? urldec(v) : v;
        }

        /** the user whose id is parameter k (not found, left or disabled: server_error_10005) */
        User u(int k) {
            User u = m_users.get(i(k));
            if (!active(u)) throw fail(10005, "server_error_10005");
            return u;
        }

        /** parameter k must be the caller himself */
        User self(int k) {
            User u = u(k);
            if (m_me != null && m_me != u) throw fail(10030, "server_msg_not_allowed");
            return u;
        }
    }

    static String urldec(String p_s) {
        try {
            return URLDecoder.decode(p_s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return p_s;
        }
    }

    /** base64 (line breaks, missing padding and '+' turned into ' ' tolerated) -> UTF-8 text */
    static String b64(String p_s) {
        String w_s = p_s.trim().replace(' ', '+');
        if (w_s.isEmpty()) return "";
        return new String(Base64.getMimeDecoder().decode(w_s), StandardCharsets.UTF_8);
    }

    void on(String p_func, Endpoint p_e) {
        m_api.put(p_func, p_e);
    }

    void registerAll() {
        accountApi();
        usersApi();
        friendsApi();
        postsApi();
        photosApi();
        videoApi();
        heartsApi();
        purchaseApi();
        raffleApi();
        configApi();
    }

    // ------------------------------------------------------------------ accounts / session
    private void accountApi() {
        on("login", r -> {
            User u = byMember(r.e(1));
            if (u == null) throw fail(10001, "server_msg_login_unknown_id");
            if (!u.password.equals(r.e(2))) throw fail(10002, "server_msg_login_wrong_password");
            if (u.pending) {
                Fail f = fail(900, "server_msg_signup_incomplete");
                f.m_extra.put("id", u.id);
                f.m_extra.put("status", 0);
                throw f;
            }
            if ((u.status == 3 || u.status == 4 || u.status > 10) && u.statusTime < now()) u.status = 0;
            if (u.status != 0 && u.status != 1) return ok("status", u.status, "status_time", String.valueOf(u.statusTime));
            u.loginType = r.s(0);
            u.deviceId = r.s(3);
            u.gcm = r.e(4);
            u.ver = r.s(5);
            if (!r.e(6).isEmpty()) u.phone = r.e(6);
            u.model = String.join("/", java.util.Arrays.copyOfRange(r.m_p, Math.min(7, r.m_p.length), Math.max(7, r.m_p.length - 2)));
            u.gmail = r.e(-1);
            u.login = now();
            Map<String, Object> w_m = shape(ok(), LG, u, u, false);
            if (u.nickname.isEmpty()) w_m.put("status", 1);     // 1 = ask for a nickname first
            return w_m;
        });
        on("signup_ready", r -> {
            String w_member = r.e(1), w_pw = r.e(2);
            User u = byMember(w_member);
            if (u != null && !u.pending && u.status != 2) throw fail(10003, "server_msg_member_id_taken");
            if (u == null || !u.pending) {
                u = newUser(w_member, w_pw);
            } else if (!u.password.equals(w_pw)) {
                StubXmpp.changePassword(String.valueOf(u.id), u.password, w_pw);
                u.password = w_pw;
            }
            u.pending = true;
            u.loginType = r.s(0);
            if (!r.s(3).isEmpty()) u.local = region(u.flagcode = r.s(3));
            u.deviceId = r.s(4);
            u.gcm = r.e(5);
            u.phone = r.e(6);
            u.image = r.b(7);
            u.ver = r.s(10);
            u.gmail = r.e(11);
            return ok("id", u.id);
        });
        on("signup", r -> {      // authenticated against parameter 0 (the signup_ready id)
            User u = r.m_me;
            u.deviceId = r.s(1);
            u.gcm = r.e(2);
            u.phone = r.e(3);
            u.nickname = r.en(4);
            u.sex = r.i(5);
            u.age = r.i(6);
            u.job = r.e(7);
            u.image = r.b(8);
            if (!r.s(9).isEmpty()) u.local = region(u.flagcode = r.s(9));
            u.motto = r.en(10);
            u.callheart = Math.max(0, r.i(11));
            u.referrerClass = r.e(12);
            u.referrerId = r.i(13);
            u.referrerCode = r.e(14);
            u.local1 = r.e(15);
            u.latitude = r.s(16);
            u.longitude = r.s(17);
            if (u.pending) {
                u.pending = false;
                u.newUser = true;
                u.regTime = u.login = now();
                pay(u, "signup", INITIAL_HEART, 0, "welcome hearts");
            }
            return shape(ok(), SU, u, u, false);
        });
        on("leaveApp", r -> {
            User u = r.self(0);
            if (!u.password.equals(r.e(1))) throw fail(10002, "server_msg_login_wrong_password");
            u.status = 2;
            u.statusTime = now();
            u.videostate = u.chatstatus = 0;
            return ok();
        });
        on("getAddressPromoteKey", r -> {
            User u = r.self(0);
            String w_key = String.format("%d%04d", u.id, Math.abs(digits(r.s(1)).hashCode()) % 10000);
            m_promoteKeys.put(w_key, u.id);
            return ok("key", w_key);
        });
    }

    static String digits(String p_s) {
        return p_s.replaceAll("[^0-9]", "");
    }

    // ------------------------------------------------------------------ profile / users
    private void usersApi() {
        on("setUserInfo", r -> {
            User u = r.self(0);
            u.nickname = r.en(1);
            u.sex = r.i(2);
            u.age = r.i(3);
            u.job = r.e(4);
            String w_img = r.b(5);
            u.image = w_img;
            u.motto = r.en(6);
            u.callheart = Math.max(0, r.i(7));
            u.local1 = r.s(8);
            u.latitude = r.s(9);
            u.longitude = r.s(10);
            return ok("heartpoint", u.heart, "callheart", u.callheart);
        });
        on("getUserInfo", r -> {
            User u = m_users.get(r.i(0));
            // hidden from a member he blocked; his own blocks don't hide the other (the chat shows them as blocked)
            if (u == null || u.pending || (r.m_me != null && rel(m_blocks, u.id).contains(r.m_me.id))) throw fail(10005, "server_error_10005");
            return shape(ok(), INFO, u, r.m_me, false);
        });
        on("getUserList", r -> {
            User me = r.u(0);
            int w_sex = r.i(1), w_local = r.i(2), w_new = r.i(3), w_show = r.i(6);
            String w_search = r.e(5).trim().toLowerCase();
            Predicate<User> w_filter = u -> (w_sex < 0 || u.sex == w_sex)
                    && (w_show == 1 || w_local <= 0 || u.local == w_local)   // the chat board (show 1) is world-wide
                    && (w_search.isEmpty() || u.nickname.toLowerCase().contains(w_search))
                    && (w_show != 1 || u.chatTime > 0);
            List<User> w_all = listUsers(me, w_filter);
            if (w_show == 1 && w_filter.test(me)) w_all.add(me);      // one's own chat post is on the board too
            return ok("users", rows(w_all, me, w_show == 1 ? 3 : w_new, r.s(4), UL));
        });
        on("getMatchingList", r -> {
            User me = r.u(0);
            int w_sex = r.i(3);
            List<User> w_all = listUsers(me, u -> u.sex == w_sex && u.videostate == 1);
            return ok("users", rows(w_all, me, r.i(1), r.s(2), MR));
        });
        on("getRankList", r -> {
            User me = r.u(0);
            int w_sex = r.i(1);
            long w_since = now() - (r.i(2) == 1 ? 30 : 7) * 86400L;
            String w_search = r.e(4).trim().toLowerCase();
            List<User> w_all = listUsers(me, u -> u.sex == w_sex && (w_search.isEmpty() || u.nickname.toLowerCase().contains(w_search)));
            if (w_sex == me.sex || w_sex < 0) w_all.add(0, me);
            Map<Integer, Integer> w_points = new HashMap<>();
            for (User u : w_all) w_points.put(u.id, rankPoint(u, w_since));
            w_all.sort(Comparator.comparing((User u) -> -w_points.get(u.id)).thenComparing(u -> u.id));
            List<Object> w_rows = new ArrayList<>();
            for (User u : page(w_all, r.i(3))) {
                Map<String, Object> w_row = shape(null, MR, u, me, false);
                w_row.put("rankpoint", String.valueOf(w_points.get(u.id)));
                w_rows.add(w_row);
            }
            return ok("users", w_rows);
        });
        on("getCheckNewUser", r -> {
            User me = r.self(0);
            List<Object> w_rows = new ArrayList<>();
            if (me.newUser) {
                me.newUser = false;
                List<User> w_free = listUsers(me, u -> u.sex != me.sex && u.videostate == 1 && u.chatstatus == 0);
                w_free.sort(Comparator.comparing((User u) -> -u.login));
                if (!w_free.isEmpty()) w_rows.add(shape(null, NU, w_free.get(0), me, false));
            }
            return ok("users", w_rows, "check", w_rows.isEmpty() ? 0 : 1);
        });
        on("getUserItem", r -> {
            User u = m_users.get(r.i(0));       // any account, also one whose signup isn't finished
            if (u == null || u.status == 2 || u.status == 5) throw fail(10005, "server_error_10005");
            return ok("heartpoint", u.heart, "coin", u.coin);
        });
        on("setUserVideoState", r -> {
            r.self(0).videostate = r.i(1);
            return ok();
        });
        on("setUserTollFree", r -> {
            r.self(0).tollfree = r.i(1);
            return ok();
        });
        on("getUserTollFree", r -> ok("tollfree", r.u(0).tollfree));
        on("setChatStatus", r -> {
            r.self(0).chatstatus = r.i(2);
            return ok();
        });
        on("setUserLocation", r -> {
            User u = r.self(0);
            u.latitude = String.format(java.util.Locale.US, "%f", num(r.s(1)));
            u.longitude = String.format(java.util.Locale.US, "%f", num(r.s(2)));
            return ok();
        });
        on("setUserLike", r -> {
            User me = r.self(0), u = r.u(1);
            return ok("check", me != u && rel(m_likes, me.id).add(u.id) ? 1 : 0);
        });
        on("getUserLike", r -> ok("like", likes(r.u(0))));
        on("getUserImageList", r -> {
            User u = r.u(0), me = m_users.get(r.i(1));
            Map<String, Object> w_slots = new LinkedHashMap<>();
            for (int k = 1; k <= 5; k++) {
                String w_url = u.slots[k - 1];
                w_slots.put("fd_image" + k, w_url == null ? "null" : w_url);
                w_slots.put("fd_new_image" + k, "null");
                w_slots.put("fd_image" + k + "_status", w_url == null ? "0" : "1");
            }
            return ok("result", w_slots, "count", filled(u), "mycount", me == null ? 0 : filled(me));
        });
        on("unlockUserImage", r -> {
            User me = r.self(0), u = r.u(1);
            if (me != u && !rel(m_unlocks, me.id).contains(u.id)) {
                pay(me, "unlock", -UNLOCK_HEART, 0, "photos of " + u.nickname);
                pay(u, "unlock", 0, UNLOCK_HEART * COIN_PER_HEART, "photos opened by " + me.nickname);
                rel(m_unlocks, me.id).add(u.id);
            }
            return ok("heartpoint", me.heart);
        });
    }

    static int filled(User u) {
        int n = 0;
        for (String s : u.slots) if (s != null) n++;
        return n;
    }

    /** Active users other than p_me, not blocked either way, that match p_filter. */
    List<User> listUsers(User p_me, Predicate<User> p_filter) {
        List<User> w_out = new ArrayList<>();
        for (User u : m_users.values()) {
            if (active(u) && u != p_me && !blocked(p_me, u) && p_filter.test(u)) w_out.add(u);
        }
        return w_out;
    }

    /**
     * Sorts and pages a user list by the cursor modes of the main screen: 0 = last login (cursor: the
     * last row's login), 1 = newest member (cursor: last id), 2 = rank (cursor: offset), 3 = chat board
     * (cursor: last reg_time = time of the chat post). A cursor "0" means the first page.
     */
    List<Object> rows(List<User> p_users, User p_me, int p_mode, String p_cursor, String p_keys) {
        long c = (long) num(p_cursor);
        List<User> w_list = new ArrayList<>();
        for (User u : p_users) {
            boolean w_in = c <= 0 || p_mode == 2 || (p_mode == 0 && u.login < c) || (p_mode == 1 && u.id < c) || (p_mode == 3 && u.chatTime < c);
            if (w_in) w_list.add(u);
        }
        Map<Integer, Integer> w_rank = new HashMap<>();
        if (p_mode == 2) for (User u : w_list) w_rank.put(u.id, rankPoint(u, 0));
        w_list.sort(p_mode == 0 ? Comparator.comparing((User u) -> -u.login).thenComparing(u -> -u.id)
                : p_mode == 1 ? Comparator.comparing((User u) -> -u.id)
                : p_mode == 2 ? Comparator.comparing((User u) -> -w_rank.get(u.id)).thenComparing(u -> u.id)
                : Comparator.comparing((User u) -> -u.chatTime).thenComparing(u -> -u.id));
        List<Object> w_rows = new ArrayList<>();
        for (User u : page(w_list, p_mode == 2 ? (int) c : 0)) w_rows.add(shape(null, p_keys, u, p_me, p_mode == 3));
        return w_rows;
    }

    // ------------------------------------------------------------------ friends / blocks / reports
    private void friendsApi() {
        on("getFriendList", r -> {
            User me = r.u(0);
            return ok("users", relRows(me, rel(m_friends, me.id), r.i(1)));
        });
        on("getFriendBlockList", r -> {
            User me = r.u(0);
            return ok("users", relRows(me, rel(m_blocks, me.id), r.i(1)));
        });
        on("addFriend", r -> {
            User me = r.self(0), u = r.u(1);
            if (me == u) throw fail(10031, "server_msg_self");
            if (blocked(me, u)) throw fail(10005, "server_error_10005");
            rel(m_friends, me.id).add(u.id);
            return ok("friend", fstatus(me, u));
        });
        on("removeFriend", r -> {
            rel(m_friends, r.self(0).id).remove(r.i(1));
            return ok();
        });
        on("addFriendBlock", r -> {
            User me = r.self(0);
            if (me.id == r.i(1)) throw fail(10031, "server_msg_self");
            rel(m_blocks, me.id).add(r.u(1).id);
            return ok();
        });
        on("removeFriendBlock", r -> {
            rel(m_blocks, r.self(0).id).remove(r.i(1));
            return ok();
        });
        on("report", r -> {     // shape C without credentials: the reporter must exist
            User me = m_users.get((int) num(r.f("userid", false)));
            if (!active(me)) throw fail(10005, "server_error_10005");
            Map<String, Object> w_rep = new LinkedHashMap<>();
            w_rep.put("userid", me.id);
            w_rep.put("peer_userid", (int) num(r.f("peer_userid", false)));
            w_rep.put("content", r.f("content", true));
            w_rep.put("category", (int) num(r.f("category", false)));
            w_rep.put("report", r.f("report", true));
            w_rep.put("time", now());
            m_reports.add(w_rep);
            return ok();
        });
    }

    /** FB rows of the active users in p_ids, newest relation first. */
    private List<Object> relRows(User p_me, java.util.Set<Integer> p_ids, int p_offset) {
        List<User> w_list = new ArrayList<>();
        for (int id : p_ids) {
            User u = m_users.get(id);
            if (active(u)) w_list.add(0, u);
        }
        List<Object> w_rows = new ArrayList<>();
        for (User u : page(w_list, p_offset)) w_rows.add(shape(null, FB, u, p_me, false));
        return w_rows;
    }

    // ------------------------------------------------------------------ community posts
    Post addPost(Map<Integer, Post> p_into, User u, String p_content, String p_image) {
        Post p = new Post();
        p.id = m_nextId++;
        p.userId = u.id;
        p.content = p_content;
        p.image = p_image;
        p.category = u.category;
        p.regtime = now();
        p_into.put(p.id, p);
        return p;
    }

    private Post post(Map<Integer, Post> p_from, int p_id) {
        Post p = p_from.get(p_id);
        if (p == null) throw fail(10032, "server_msg_not_found");
        return p;
    }

    private int comments(Map<Integer, Comment> p_from, int p_postId) {
        int n = 0;
        for (Comment c : p_from.values()) if (c.postId == p_postId) n++;
        return n;
    }

    /** Posts (newest first) whose author is visible to p_me. */
    private List<Post> visible(Map<Integer, Post> p_from, User p_me, Predicate<Post> p_filter) {
        List<Post> w_out = new ArrayList<>();
        for (Post p : p_from.values()) {
            User a = m_users.get(p.userId);
            if (active(a) && (p_me == null || !blocked(p_me, a)) && p_filter.test(p)) w_out.add(0, p);
        }
        return w_out;
    }

    private Map<String, Object> postKeys(Map<String, Object> w_m, Post p, Map<Integer, Comment> p_comments) {
        w_m.put("image", p.image);
        w_m.put("content", p.content);
        w_m.put("regtime", p.regtime);
        w_m.put("recommends", p.recs.size());
        w_m.put("comments", comments(p_comments, p.id));
        return w_m;
    }

    private void commentApi(String p_write, String p_list, String p_listKey, String p_delete, String p_recommend,
                            Map<Integer, Post> p_posts, Map<Integer, Comment> p_comments) {
        on(p_write, r -> {
            User me = r.self(0);
            Post p = post(p_posts, r.i(1));
            if (rel(m_blocks, p.userId).contains(me.id)) throw fail(10029, "server_error_10029");
            Comment c = new Comment();
            c.id = m_nextId++;
            c.postId = p.id;
            c.userId = me.id;
            c.text = r.e(2);
            c.regtime = now();
            p_comments.put(c.id, c);
            return ok();
        });
        on(p_list, r -> {
            Post p = post(p_posts, r.i(0));
            if (p_posts == m_photos && r.i(1) == 0) p.hits++;
            List<Comment> w_list = new ArrayList<>();
            for (Comment c : p_comments.values()) {
                User a = m_users.get(c.userId);
                if (c.postId == p.id && active(a) && (r.m_me == null || !blocked(r.m_me, a))) w_list.add(c);
            }
            List<Object> w_rows = new ArrayList<>();
            for (Comment c : page(w_list, r.i(1))) {
                Map<String, Object> w_m = new LinkedHashMap<>();
                w_m.put("comment_id", c.id);
                w_m.put("comment", c.text);
                w_m.put("regtime", c.regtime);
                w_rows.add(shape(w_m, AU + ",category", m_users.get(c.userId), r.m_me, false));
            }
            return ok(p_listKey, w_rows);
        });
        on(p_delete, r -> {
            Comment c = p_comments.get(r.i(1));
            if (c == null) throw fail(10032, "server_msg_not_found");
            Post p = p_posts.get(c.postId);
            if (r.m_me.id != c.userId && (p == null || r.m_me.id != p.userId)) throw fail(10030, "server_msg_not_allowed");
            p_comments.remove(c.id);
            return ok();
        });
        on(p_recommend, r -> {
            User me = r.self(0);
            if (!post(p_posts, r.i(1)).recs.add(me.id)) throw fail(10033, "server_msg_already_recommended");
            return ok();
        });
    }

    private void postsApi() {
        on("createPost", r -> {
            addPost(m_posts, r.self(0), r.e(1).trim(), r.b(2));
            return ok();
        });
        on("createChat", r -> {     // a chat-board post: also shown as the user's row on the chat board
            User u = r.self(0);
            Post p = addPost(m_posts, u, r.e(1).trim(), r.b(2));
            u.chatContent = p.content;
            u.chatImage = p.image.isEmpty() ? " " : p.image;
            u.chatTime = p.regtime;
            return ok();
        });
        on("getPosts", r -> {
            User w_owner = r.u(0);
            List<Object> w_rows = new ArrayList<>();
            for (Post p : page(visible(m_posts, r.m_me, p -> p.userId == w_owner.id), r.i(1), POST_PAGE)) {
                Map<String, Object> w_m = new LinkedHashMap<>();
                w_m.put("post_id", p.id);
                w_m.put("user_id", p.userId);
                postKeys(w_m, p, m_postComments);
                w_m.put("category", p.category);
                w_m.put("status", p.status);
                w_m.put("sex", w_owner.sex);
                w_m.put("vip", grade(w_owner));
                w_m.put("nickname", w_owner.nickname);
                w_m.put("user_image", w_owner.image);
                w_rows.add(w_m);
            }
            return ok("posts", w_rows);
        });
        on("getPostsOne", r -> {
            Post p = post(m_posts, r.i(0));
            Map<String, Object> w_m = ok("post_id", p.id, "user_id", p.userId);
            postKeys(w_m, p, m_postComments).put("category", p.category);
            return w_m;
        });
        on("getPostList", r -> {
            User me = r.u(0);
            int w_select = r.i(1), w_cursor = r.i(2), w_cat = r.i(3);
            List<Post> w_list = visible(m_posts, me, p -> (w_cursor <= 0 || p.id < w_cursor)
                    && (w_cat <= 0 || p.category == w_cat)
                    && (w_select != 1 || rel(m_friends, me.id).contains(p.userId))
                    && (w_select != 2 || commented(m_postComments, p.id, me.id)));
            List<Object> w_rows = new ArrayList<>();
            for (Post p : page(w_list, 0)) {
                Map<String, Object> w_m = new LinkedHashMap<>();
                w_m.put("post_id", p.id);
                w_m.put("pcategory", p.category);
                postKeys(w_m, p, m_postComments).put("status", p.status);
                w_rows.add(shape(w_m, AU + ",category,distance", m_users.get(p.userId), me, false));
            }
            return ok("posts", w_rows);
        });
        on("deletePost", r -> {
            User me = r.self(0);
            Post p = post(m_posts, r.i(1));
            if (p.userId != me.id) throw fail(10030, "server_msg_not_allowed");
            m_posts.remove(p.id);
            m_postComments.values().removeIf(c -> c.postId == p.id);
            return ok();
        });
        commentApi("writePostComment", "getPostComments", "comments", "deletePostComment", "recommendPost", m_posts, m_postComments);
    }

    private static boolean commented(Map<Integer, Comment> p_comments, int p_post, int p_user) {
        for (Comment c : p_comments.values()) if (c.postId == p_post && c.userId == p_user) return true;
        return false;
    }

    // ------------------------------------------------------------------ photo talk
    private void photosApi() {
        on("createPhotalk", r -> {
            Post p = addPost(m_photos, r.self(0), r.e(3).trim(), r.b(4));
            p.title = r.e(1).trim();
            p.category = r.i(2);
            return ok();
        });
        on("getPhotoDetailList", r -> {
            User me = r.u(0);
            int w_cat = r.i(1);     // 0-3 a category, 4 recommended (most first), 5 my own, 6 all
            List<Post> w_list = visible(m_photos, me, p -> w_cat > 5 || (w_cat == 5 ? p.userId == me.id
                    : w_cat == 4 ? !p.recs.isEmpty() : p.category == w_cat));
            if (w_cat == 4) w_list.sort((a, b) -> b.recs.size() - a.recs.size());
            List<Object> w_rows = new ArrayList<>();
            for (Post p : page(w_list, r.i(2))) {
                Map<String, Object> w_m = new LinkedHashMap<>();
                w_m.put("photo_detail_id", p.id);
                postKeys(w_m, p, m_photoComments);
                w_m.put("status", p.status);
                w_m.put("title", p.title);
                w_m.put("p_category", p.category);
                w_m.put("hits", p.hits);
                w_rows.add(shape(w_m, AU + ",distance", m_users.get(p.userId), me, false));
            }
            return ok("photodetails", w_rows);
        });
        commentApi("writePhotoComment", "getPhotoDetailComments", "photodetailcomments", "deletePhotoComment", "recommendPhoto",
                m_photos, m_photoComments);
    }

    // ------------------------------------------------------------------ video calls
    /**
     * params time, user, user, room, sent by the one who accepted the call and made the room (the 2nd
     * user of a normal call, the 3rd of a toll-free one; "caller" below): a toll-free call needs his toll-free setting on.
     */
    private VideoLog newLog(Req r, boolean p_tollfree) {
        User w_a = r.u(1), w_b = r.u(2);
        if (r.m_me != w_a && r.m_me != w_b) throw fail(10030, "server_msg_not_allowed");
        User w_caller = r.m_me, w_callee = r.m_me == w_a ? w_b : w_a;
        if (blocked(w_caller, w_callee)) throw fail(10005, "server_error_10005");
        if (p_tollfree && w_caller.tollfree != 1) throw fail(10034, "server_msg_tollfree_off");
        VideoLog v = new VideoLog();
        v.id = m_nextId++;
        v.timeMs = r.l(0);
        v.caller = w_caller.id;
        v.callee = w_callee.id;
        v.room = r.e(3);
        v.tollfree = p_tollfree;
        v.start = now();
        m_logs.put(v.id, v);
        return v;
    }

    private void videoApi() {
        on("getVideoUrl", r -> {
            User me = r.self(0), u = r.u(1);
            if (blocked(me, u)) throw fail(10005, "server_error_10005");
            return ok("roomid", r.m_base + "/room");
        });
        on("getVideoLog", r -> ok("logid", newLog(r, false).id));
        on("getTollFreeVideoLog", r -> ok("logid", newLog(r, true).id));
        on("getVideoEndLog", r -> {
            VideoLog v = m_logs.get(r.i(4));
            int w_sec = r.i(3);
            if (v != null) v.seconds = Math.max(v.seconds, w_sec);
            return ok("coin", v == null ? 0 : v.coin, "time", w_sec);
        });
        on("addVideoHeartpointLog", r -> {
            User w_peer = r.u(0), me = r.self(1);
            int w_heart = Math.max(0, r.i(2));
            VideoLog v = m_logs.get(r.i(4));
            // the one who sends it pays (in a toll-free call the one who accepted it), the peer earns
            pay(me, "video", -w_heart, 0, "video call with " + w_peer.nickname);
            if (r.i(3) == 1 && w_heart > 0) {
                pay(w_peer, "video", 0, w_heart * COIN_PER_HEART, "video call with " + me.nickname);
                if (v != null) v.coin += w_heart * COIN_PER_HEART;
            }
            if (v != null) v.subs++;
            return ok("heartpoint", me.heart);
        });
        on("checkVideoHeartpointSublog", r -> {
            VideoLog v = m_logs.get(r.i(2));
            return ok("logcnt", v == null ? 0 : v.subs);
        });
        on("checkPresent", r -> {   // the receiver confirms a video gift sent with PresentHeartpointLog
            Gift g = findGift(false, r.i(1), r.i(0), r.i(2));
            if (g != null) g.done = true;
            return ok("check", g == null ? 0 : 1);
        });
        on("getCheckMask", r -> ok("check", MASK));
        on("getIpPort", r -> ok("ip", StubXmpp.host(), "port", StubXmpp.port()));
    }

    private Gift findGift(boolean p_msg, int p_from, int p_to, int p_heart) {
        for (Gift g : m_gifts.values()) {
            if (g.msg == p_msg && !g.done && g.from == p_from && g.to == p_to && g.heart == p_heart) return g;
        }
        return null;
    }

    private Gift gift(User p_from, User p_to, int p_heart, boolean p_msg) {
        if (p_from == p_to) throw fail(10031, "server_msg_self");
        if (blocked(p_from, p_to)) throw fail(10005, "server_error_10005");
        if (p_heart <= 0) throw fail(10035, "server_msg_bad_request");
        pay(p_from, "gift", -p_heart, 0, "gift to " + p_to.nickname);
        Gift g = new Gift();
        g.id = m_nextId++;
        g.from = p_from.id;
        g.to = p_to.id;
        g.heart = p_heart;
        g.msg = p_msg;
        g.time = now();
        m_gifts.put(g.id, g);
        return g;
    }

    // ------------------------------------------------------------------ hearts / coins / gifts
    private void heartsApi() {
        on("PresentHeartpointLog", r -> {
            User w_to = r.u(0), me = r.self(1);
            Gift g = gift(me, w_to, r.i(2), false);
            pay(w_to, "gift", 0, g.heart * COIN_PER_HEART, "gift from " + me.nickname);
            return ok("heartpoint", me.heart);
        });
        on("PresentHeartpointLogOnMsg", r -> {     // the receiver claims it with PresentCoinLogOnMsg
            User w_to = r.u(0), me = r.self(1);
            Gift g = gift(me, w_to, r.i(2), true);
            return ok("heartpoint", me.heart, "logid", g.id, "iphone", 1);   // 1: the client sends the notice over XMPP
        });
        on("PresentCoinLogOnMsg", r -> {
            User me = r.self(0);
            Gift g = m_gifts.get(r.i(2));
            if (g == null || !g.msg || g.done || g.to != me.id || g.from != r.i(1)) throw fail(10036, "server_msg_gift_invalid");
            g.done = true;
            User w_from = m_users.get(g.from);
            pay(me, "gift", 0, g.heart * COIN_PER_HEART, "gift from " + (w_from == null ? "" : w_from.nickname));
            return ok("coin", me.coin);
        });
        on("checkPresentOnMsg", r -> {
            Gift g = m_gifts.get(r.i(2));
            boolean w_ok = g != null && g.msg && g.to == r.i(0) && g.from == r.i(1) && g.heart == r.i(3);
            return ok("check", w_ok ? 1 : 0);
        });
        on("getSendMsgCharge", r -> ok("charge", MSG_CHARGE));
        on("addUserHeartpoint", r -> {
            User u = r.self(0);
            pay(u, "message", r.i(1) == 3 ? -VIDEO_MSG_CHARGE : -MSG_CHARGE, 0, "message");
            return ok("heartpoint", u.heart);
        });
        on("getCheckInCharge", r -> ok("heartpoint", CHECKIN_HEART, "coin", CHECKIN_COIN));
        on("checkIn", r -> {
            User u = r.self(0);
            String w_today = LocalDate.now().toString();
            if (w_today.equals(u.lastCheckIn)) throw fail(10037, "server_msg_already_checked_in");
            u.lastCheckIn = w_today;
            pay(u, "checkin", u.sex == 1 ? 0 : CHECKIN_HEART, u.sex == 1 ? CHECKIN_COIN : 0, "daily check-in");
            return ok("heartpoint", u.heart, "coin", u.coin);
        });
        on("getEventHeartpoint", r -> ok("event_heartpoint", EVENT_BONUS_PERCENT));
        on("transferCoin", r -> {
            User u = r.self(0);
            int w_coin = r.i(1);
            if (w_coin <= 0 || w_coin > u.coin) throw fail(10026, "server_error_10026");
            pay(u, "transfer", w_coin / COINS_PER_HEART, -w_coin, "coins to hearts");
            return ok("heartpoint", u.heart, "coin", u.coin);
        });
        on("requestRefund", r -> {
            User u = r.self(0);
            int w_coin = r.i(3);
            if (w_coin < REFUND_MIN_COIN) throw fail(10038, "server_msg_refund_minimum");
            pay(u, "refund", 0, -w_coin, "cash-out request");
            Map<String, Object> w_req = new LinkedHashMap<>();
            w_req.put("userid", u.id);
            w_req.put("paypal", r.e(1));
            w_req.put("email", r.e(2));
            w_req.put("coin", w_coin);
            w_req.put("name", r.e(4));
            w_req.put("bank", r.e(5));
            w_req.put("socialno", r.e(6));
            m_refunds.add(w_req);
            return ok("coin", u.coin);
        });
        on("getRefund", r -> ok("check", r.u(0).coin >= REFUND_MIN_COIN ? 1 : 0));
        on("getpaylist", r -> ok("cnt", String.valueOf(purchases(r.u(0)))));
    }

    private int purchases(User u) {
        int n = 0;
        for (Object[] p : m_purchases.values()) if ((int) p[0] == u.id) n++;
        return n;
    }

    // ------------------------------------------------------------------ purchases (shape C)
    /** Reads the Play PurchaseData JSON; answers {productId, token, n} where n = the number after the last "_". */
    private Object[] purchase(Req r, String p_prefix) {
        Object w_json;
        try {
            w_json = StubJson.parse(r.f("PurchaseData", true));
        } catch (IllegalArgumentException e) {
            throw fail(10039, "server_msg_invalid_purchase");
        }
        if (!(w_json instanceof Map)) throw fail(10039, "server_msg_invalid_purchase");
        Map<?, ?> w_m = (Map<?, ?>) w_json;
        String w_product = String.valueOf(w_m.get("productId"));
        Object w_token = w_m.containsKey("purchaseToken") ? w_m.get("purchaseToken") : w_m.get("orderId");
        if (w_token == null || !w_product.startsWith(p_prefix) || !w_product.substring(p_prefix.length()).matches("\\d+")) {
            throw fail(10039, "server_msg_invalid_purchase");
        }
        if (m_purchases.containsKey(String.valueOf(w_token))) throw fail(999, "server_msg_already_purchased");
        return new Object[]{w_product, String.valueOf(w_token), Integer.parseInt(w_product.substring(p_prefix.length()))};
    }

    private void purchaseApi() {
        for (String w_func : new String[]{"boughtHeartpoint", "boughtHeartpoint_event"}) {
            on(w_func, r -> {
                User u = r.m_me;
                Object[] w_p = purchase(r, "heart_");
                Integer w_pack = HEART_PACKS.get((int) w_p[2]);
                if (w_pack == null) throw fail(10039, "server_msg_invalid_purchase");
                int w_hearts = w_pack;
                if (w_func.endsWith("_event")) w_hearts += w_hearts * EVENT_BONUS_PERCENT / 100;
                m_purchases.put((String) w_p[1], new Object[]{u.id, w_p[0], w_hearts, now()});
                pay(u, "purchase", w_hearts, 0, "bought " + w_p[0]);
                return ok("heartpoint", u.heart, "purchased_heartpoint", w_hearts);
            });
        }
        on("boughtHeartpointAutopay", r -> {
            User u = r.m_me;
            Object[] w_p = purchase(r, "vip_");
            int w_grade = Math.max(1, Math.min(VIP_HEARTS.length - 1, (int) w_p[2]));
            m_purchases.put((String) w_p[1], new Object[]{u.id, w_p[0], VIP_HEARTS[w_grade], now()});
            u.grade = w_grade;
            u.endDate = Math.max(now(), u.endDate) + VIP_DAYS * 86400L;
            pay(u, "purchase", VIP_HEARTS[w_grade], 0, "subscription " + w_p[0]);
            return ok("heartpoint", u.heart, "grade", u.grade, "end_date", u.endDate);
        });
        on("registerDirect", r -> {
            User u = r.m_me;
            Map<String, Object> w_req = new LinkedHashMap<>();
            w_req.put("userid", u.id);
            w_req.put("name", r.f("name", false));
            w_req.put("phone", r.f("phone", false));
            w_req.put("money", r.f("money", false));
            w_req.put("time", now());
            m_directs.add(w_req);
            return ok("heartpoint", u.heart, "msg", "Your bank-transfer request for " + r.f("money", false)
                    + " was received. The hearts are added once the transfer is confirmed.");
        });
    }

    // ------------------------------------------------------------------ raffle
    private void raffleApi() {
        on("getRafflePoint", r -> {
            User u = r.u(0);
            return ok("point", u.rafflePoint, "cnt", u.raffleCnt);
        });
        on("getRaffleResult", r -> {
            User u = r.self(0);
            int w_sex = r.i(1);
            int w_prize = RAFFLE_PRIZES[m_random.nextInt(RAFFLE_PRIZES.length)];
            if (r.i(2) == 1) {          // paid draw: costs hearts, wins hearts
                pay(u, "raffle", -RAFFLE_HEART_COST, 0, "paid raffle draw");
                pay(u, "raffle", w_prize, 0, "raffle prize");
            } else {
                if (Math.min(RAFFLE_MAX, u.rafflePoint / RAFFLE_STEP) - u.raffleCnt <= 0) throw fail(10040, "server_msg_raffle_no_draw");
                u.raffleCnt++;
                pay(u, "raffle", w_sex == 1 ? 0 : w_prize, w_sex == 1 ? w_prize : 0, "raffle prize");
            }
            return ok("result", w_prize);
        });
        on("getRaffleReset", r -> {
            User u = r.self(0);
            if (u.raffleCnt < RAFFLE_MAX) throw fail(10041, "server_msg_raffle_reset_refused");
            u.rafflePoint = Math.max(0, u.rafflePoint - RAFFLE_MAX * RAFFLE_STEP);
            u.raffleCnt = 0;
            return ok("check", 1);
        });
    }

    // ------------------------------------------------------------------ config / misc
    private void configApi() {
        on("getPkgName", r -> ok("pkgname", PKG_NAME, "version", pkgVersion));
        on("getCheckUpdate", r -> ok("check", forceUpdate));
        on("getCheckPopup", r -> ok("check", popups.isEmpty() ? 0 : 1));
        on("getPopupImg", r -> {
            List<Object> w_rows = new ArrayList<>();
            for (String[] p : popups) w_rows.add(new LinkedHashMap<>(Map.of("img", abs(r, p[0]), "link", abs(r, p[1]))));
            return ok("lists", w_rows);
        });
        on("getEmoticonList", r -> {
            List<Object> w_rows = new ArrayList<>();
            for (int k = 1; k <= EMOTICONS; k++) w_rows.add(Map.of("emoticon_url", r.m_base + "/emoticons/" + k + ".png"));
            return ok("emoticons", w_rows);
        });
    }

    /** a path of this server ("/...") made absolute; full URLs stay as they are */
    static String abs(Req r, String p_url) {
        return p_url.startsWith("/") ? r.m_base + p_url : p_url;
    }
}
