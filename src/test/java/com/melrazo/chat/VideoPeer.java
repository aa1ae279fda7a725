/*
 * Plays a second user against the app in tests: it logs in to the local XMPP server with Smack and
 * keeps, in `received`, every chat message body that parses as an XmppPacket. It sends packets
 * built the same way, and makes backend calls through AppDriver.api with this user's id and
 * password. accept() chains the backend calls and the start notice, then join() runs the room
 * signalling on a daemon thread that long-polls over HTTP, fills `roomMessages` and answers
 * offers. leave() and close() end it. The lists are copy-on-write because the listener and room
 * thread add to them while test code reads them.
 */
package com.melrazo.chat;

import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.xmpp.XmppPacket;
import com.melrazo.chat.xmpp.XmppPacket.PacketSubType;
import com.melrazo.chat.xmpp.XmppPacket.PacketType;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * The other side of a call: a second user as its own app would act, speaking XMPP (Smack, the app's
 * XmppPacket JSON), the backend API (as that user) and the room signalling over HTTP.
 */
public class VideoPeer {
    /**
     * Filled from the stub server's record for this user, so outgoing packets carry the same
     * profile fields the app would see for a real peer.
     */
    public final UserInfo me = new UserInfo();
    private final String m_password;
    private final XMPPTCPConnection m_xmpp;
    /** XMPP packets received from the app, in order. */
    public final List<XmppPacket> received = new CopyOnWriteArrayList<>();
    /** Room messages received (offer, answer, candidate, bye), in order. */
    public final List<JSONObject> roomMessages = new CopyOnWriteArrayList<>();
    /**
     * Set by the room thread after a successful join and cleared by "bye", by any failure in that
     * thread, or by leave(); volatile so the polling loop sees a leave() made on the test thread.
     */
    public volatile boolean inRoom;
    /**
     * m_room is set before the room thread starts, but m_clientId only once the join answer
     * arrives, so a leave() before then posts nothing.
     */
    private volatile String m_room, m_clientId;

    /** Logs in to XMPP as the backend user p_id. */
    public VideoPeer(int p_id, String p_password) throws Exception {
        StubServer.User u = AppDriver.server().user(p_id);
        me.UserId = p_id;
        me.NickName = u.nickname;
        me.Sex = u.sex;
        me.Age = u.age;
        me.CallHeart = u.callheart;
        me.FlagCode = u.flagcode;
        me.VideoState = u.videostate;
        m_password = p_password;
        // Host localhost, port 5222 and service name localhost, so JIDs take the form
        // <id>@localhost as used in send().
        ConnectionConfiguration w_cfg = new ConnectionConfiguration("localhost", 5222, "localhost");
        // No TLS and no automatic reconnection: once the connection drops it stays down for the
        // rest of the test.
        w_cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        w_cfg.setReconnectionAllowed(false);
        m_xmpp = new XMPPTCPConnection(w_cfg);
        m_xmpp.connect();
        // The user id is the XMPP login name, and "peer" is the resource.
        m_xmpp.login(String.valueOf(p_id), p_password, "peer");
        // Only Message packets reach this listener; a null body, or one that fromJSONString turns
        // into null, is dropped, so `received` holds only parsed packets in arrival order.
        m_xmpp.addPacketListener(p -> {
            String w_body = ((Message) p).getBody();
            XmppPacket w_pkt = w_body == null ? null : XmppPacket.fromJSONString(w_body);
            if (w_pkt != null) received.add(w_pkt);
        }, new PacketTypeFilter(Message.class));
    }

    public void close() {
        // The room is left first, so the room server hears about it while the peer is still
        // around; errors from disconnect are ignored.
        leave();
        try {
            m_xmpp.disconnect();
        } catch (Exception e) {
            // gone already
        }
    }

    /** The last received packet of the subtype whose content starts with p_prefix, or null. */
    public XmppPacket got(PacketSubType p_sub, String p_prefix) {
        // Walks the whole list and keeps overwriting w_last, so when several packets match, the
        // newest one is returned.
        XmppPacket w_last = null;
        for (XmppPacket p : received) {
            if (p.SubType == p_sub && p.Content.startsWith(p_prefix)) w_last = p;
        }
        return w_last;
    }

    /**
     * Uses the same match as got(subtype, prefix) but counts the hits, so a test can tell a single
     * packet from repeats.
     */
    public int count(PacketSubType p_sub, String p_prefix) {
        int n = 0;
        for (XmppPacket p : received) if (p.SubType == p_sub && p.Content.startsWith(p_prefix)) n++;
        return n;
    }

    /** Whether a call-signalling packet (subtype Video) starting with p_content came. */
    public boolean got(String p_content) {
        return got(PacketSubType.PacketSubType_Video, p_content) != null;
    }

    /** Sends a video packet (subtype Video, Video_Start, Video_Date or Video_Text) to p_to. */
    public void send(UserInfo p_to, PacketSubType p_sub, String p_content) throws Exception {
        send(p_to, p_sub, p_content, System.currentTimeMillis());
    }

    /** The same, stamped as sent at p_time (ms), as a packet that waited on the server. */
    public void send(UserInfo p_to, PacketSubType p_sub, String p_content, long p_time) throws Exception {
        // The packet is addressed to p_to, with this user as sender and p_time as its time.
        XmppPacket w_pkt = new XmppPacket(PacketType.PacketType_Video, p_sub, p_time, me, p_to, p_content, 0);
        Message w_msg = new Message(p_to.UserId + "@localhost", Message.Type.chat);
        // The body is the packet's JSON with an extra "sendtime" field set to p_time; that field
        // replaces any "sendtime" key already in the JSON.
        w_msg.setBody(new JSONObject(w_pkt.toJSONString()).put("sendtime", p_time).toString());
        m_xmpp.sendPacket(w_msg);
    }

    /** One backend call as this user. */
    public JSONObject api(String p_func, Object... p_params) {
        return AppDriver.api(me.UserId, m_password, p_func, p_params);
    }

    /**
     * Accepts a call from p_caller as the callee's app does: room URL, call log, then the room id
     * (liveroom_<ms>_<me>_<caller>_<log>) over XMPP, and joins the room. p_tollFree takes the
     * toll-free log. Answers the log index.
     */
    public int accept(UserInfo p_caller, boolean p_tollFree) throws Exception {
        // The backend's answer carries the room base URL under the key "roomid".
        String w_url = api("getVideoUrl", me.UserId, p_caller.UserId, 0).getString("roomid");
        long w_ms = System.currentTimeMillis();
        // The caller's id comes first only for toll-free calls. With me = 7 and caller = 3, a
        // normal call gives "7_3" and a toll-free one "3_7"; the log call receives these as "7/3"
        // or "3/7".
        String w_ids = p_tollFree ? p_caller.UserId + "_" + me.UserId : me.UserId + "_" + p_caller.UserId;
        String w_room = w_url + "/?r=liveroom_" + w_ms + "_" + w_ids;
        JSONObject w_log = api(p_tollFree ? "getTollFreeVideoLog" : "getVideoLog", w_ms,
                w_ids.replace('_', '/'), URLEncoder.encode(w_room, "utf-8"));
        int w_logId = w_log.getInt("logid");
        // The caller receives the room URL with "_<logId>" appended. join() uses that same id
        // without the URL prefix, so both sides land in liveroom_<ms>_<ids>_<logId>.
        send(p_caller, PacketSubType.PacketSubType_Video_Start, w_room + "_" + w_logId);
        join("liveroom_" + w_ms + "_" + w_ids + "_" + w_logId);
        return w_logId;
    }

    /**
     * Joins the room on a thread of its own and plays the other peer: the initiator sends an offer,
     * the other answers an offer; both send one candidate. Runs until "bye" or leave().
     */
    public void join(String p_room) {
        // Set on the calling thread before the room thread starts, so sendSdp() and leave() see
        // the room name.
        m_room = p_room;
        String w_base = AppDriver.server().url() + "/room/";
        Thread t = new Thread(() -> {
            try {
                // The join POST has an empty body; its JSON answer supplies client_id and
                // is_initiator.
                JSONObject w_join = new JSONObject(http("POST", w_base + "join/" + p_room, ""));
                m_clientId = w_join.getString("client_id");
                inRoom = true;
                // The initiator sends its offer and candidate at once. The other side sends
                // nothing until an offer arrives in a poll.
                if (w_join.getBoolean("is_initiator")) sendSdp("offer");
                while (inRoom) {
                    // Each poll is bounded by the 20 s read timeout in http(). Every message in
                    // the answer is recorded before the peer acts on it.
                    JSONArray w_msgs = new JSONObject(http("GET", w_base + "poll/" + p_room + "/" + m_clientId, null))
                            .getJSONArray("messages");
                    for (int i = 0; i < w_msgs.length(); i++) {
                        JSONObject m = w_msgs.getJSONObject(i);
                        roomMessages.add(m);
                        // One answer plus one candidate is sent for every offer received, so
                        // repeated offers get repeated answers.
                        if ("offer".equals(m.optString("type"))) sendSdp("answer");
                        if ("bye".equals(m.optString("type"))) inRoom = false;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a timeout, an HTTP error status or a malformed JSON answer,
                // ends the loop; whatever roomMessages already holds is kept.
                inRoom = false;
            }
        }, "VideoPeer-room");
        // A daemon thread, so a room that never says "bye" does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
    }

    /** Joins the room that a room id from the app names (<url>/?r=<room>). */
    public void joinRoomOf(String p_roomId) {
        // Takes everything after "?r=": "<url>/?r=liveroom_1_7_3_5" joins "liveroom_1_7_3_5".
        join(p_roomId.substring(p_roomId.indexOf("?r=") + 3));
    }

    public boolean roomGot(String p_type) {
        // Matches a message of that type received at any point since this peer was created, not
        // only the latest one.
        for (JSONObject m : roomMessages) if (p_type.equals(m.optString("type"))) return true;
        return false;
    }

    public void leave() {
        if (inRoom && m_clientId != null) {
            // Cleared before the POST, so the room thread leaves its loop after its current poll
            // returns; a failed leave request is ignored.
            inRoom = false;
            try {
                http("POST", AppDriver.server().url() + "/room/leave/" + m_room + "/" + m_clientId, "");
            } catch (Exception e) {
                // the room is gone
            }
        }
    }

    private void sendSdp(String p_type) throws Exception {
        String w_url = AppDriver.server().url() + "/room/message/" + m_room + "/" + m_clientId;
        // Both messages go to this client's message endpoint in the room: first the fixed SDP of
        // the given type, then a single candidate.
        http("POST", w_url, new JSONObject().put("type", p_type).put("sdp", "v=0\r\ns=peer\r\n").toString());
        http("POST", w_url, new JSONObject().put("type", "candidate").put("label", 0).put("id", "audio")
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host").toString());
    }

    /**
     * A null body means no request body at all (used for GET). Any other body, even "", turns on
     * output and is sent as UTF-8. The answer body is read as UTF-8, and the connection is
     * disconnected even when reading fails; HttpURLConnection.getInputStream throws on error
     * statuses, which callers see as an exception.
     */
    private static String http(String p_method, String p_url, String p_body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(p_url).openConnection();
        c.setRequestMethod(p_method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(20000);
        if (p_body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(p_body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
