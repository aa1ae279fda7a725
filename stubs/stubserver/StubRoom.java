// Part of the stub backend (stand-in for the app's own server, which can't be had; see StubServer):
// the video-room signalling server under <URL>/room/ (the project's common protocol):
//   POST join/<roomId>               -> {"client_id":"<id>","is_initiator":true|false}
//   POST message/<roomId>/<clientId>  body: one JSON message -> {"result":"SUCCESS"}
//   GET  poll/<roomId>/<clientId>     -> {"messages":[...]} (waits up to 10 s for at least one)
//   POST leave/<roomId>/<clientId>    -> {"result":"SUCCESS"}; the others get {"type":"bye"}
// Messages sent while the peer has not joined yet are kept and handed to the next client that joins.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StubRoom {

    static final long POLL_WAIT_MS = 10000;

    private static final class Room {
        final Map<String, ArrayDeque<Object>> m_clients = new LinkedHashMap<>();
        /** {senderId, message} sent before anyone else was there to receive them. */
        final List<Object[]> m_backlog = new ArrayList<>();
    }

    private final Map<String, Room> m_rooms = new HashMap<>();
    private int m_nextClient = 1;
    private boolean m_closed;

    /** p_rest = the path after "/room/"; p_body = the request body. Answers the JSON object. */
    synchronized Map<String, Object> handle(String p_rest, String p_body) throws InterruptedException {
        String[] w_p = p_rest.split("/", -1);
        String w_op = w_p[0];
        String w_room = w_p.length > 1 ? dec(w_p[1]) : "";
        String w_client = w_p.length > 2 ? dec(w_p[2]) : "";
        Map<String, Object> w_res = new LinkedHashMap<>();
        Room w_r = m_rooms.get(w_room);
        switch (w_op) {
            case "join": {
                if (w_r == null) m_rooms.put(w_room, w_r = new Room());
                String w_id = String.valueOf(m_nextClient++);
                boolean w_initiator = w_r.m_clients.isEmpty();
                ArrayDeque<Object> w_queue = new ArrayDeque<>();
                for (Object[] w_m : w_r.m_backlog) {
                    if (!w_m[0].equals(w_id)) w_queue.add(w_m[1]);
                }
                w_r.m_backlog.clear();
                w_r.m_clients.put(w_id, w_queue);
                w_res.put("client_id", w_id);
                w_res.put("is_initiator", w_initiator);
                notifyAll();
                return w_res;
            }
            case "message": {
                Object w_msg = StubJson.parse(p_body == null || p_body.isEmpty() ? "{}" : p_body);
                if (w_r != null) send(w_r, w_client, w_msg);
                w_res.put("result", "SUCCESS");
                return w_res;
            }
            case "leave": {
                if (w_r != null && w_r.m_clients.remove(w_client) != null) {
                    Map<String, Object> w_bye = new LinkedHashMap<>();
                    w_bye.put("type", "bye");
                    for (ArrayDeque<Object> w_q : w_r.m_clients.values()) w_q.add(w_bye);
                    if (w_r.m_clients.isEmpty()) m_rooms.remove(w_room);
                    notifyAll();
                }
                w_res.put("result", "SUCCESS");
                return w_res;
            }
            case "poll": {
                long w_end = System.currentTimeMillis() + POLL_WAIT_MS;
                List<Object> w_out = new ArrayList<>();
                while (!m_closed) {
                    Room w_now = m_rooms.get(w_room);
                    ArrayDeque<Object> w_q = w_now == null ? null : w_now.m_clients.get(w_client);
                    if (w_q != null && !w_q.isEmpty()) {
                        w_out.addAll(w_q);
                        w_q.clear();
                        break;
                    }
                    long w_left = w_end - System.currentTimeMillis();
                    if (w_left <= 0) break;
                    wait(w_left);
                }
                w_res.put("messages", w_out);
                return w_res;
            }
            default:
                w_res.put("result", "ERROR");
                return w_res;
        }
    }

    private void send(Room p_room, String p_from, Object p_msg) {
        boolean w_sent = false;
        for (Map.Entry<String, ArrayDeque<Object>> w_e : p_room.m_clients.entrySet()) {
            if (!w_e.getKey().equals(p_from)) {
                w_e.getValue().add(p_msg);
                w_sent = true;
            }
        }
        if (!w_sent) p_room.m_backlog.add(new Object[]{p_from, p_msg});
        notifyAll();
    }

    synchronized void close() {
        m_closed = true;
        notifyAll();
    }

    private static String dec(String p_s) {
        try {
            return URLDecoder.decode(p_s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return p_s;
        }
    }
}
