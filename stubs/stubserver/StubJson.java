// Part of the stub backend (stand-in for the app's own server, which can't be had; see StubServer):
// a minimal JSON writer and reader, so the server runs on a plain JVM without org.json.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializes nested maps, collections and scalars to a JSON string by recursive descent, and
 * parses text back with a cursor-based reader that must consume the whole input.
 */
final class StubJson {

    private StubJson() {
    }

    /** Writes maps, collections, arrays of Object, strings, numbers, booleans and null. */
    static String write(Object p_value) {
        StringBuilder w_sb = new StringBuilder();
        write(w_sb, p_value);
        return w_sb.toString();
    }

    private static void write(StringBuilder p_sb, Object p_value) {
        if (p_value == null) {
            p_sb.append("null");
        } else if (p_value instanceof Map) {
            p_sb.append('{');
            boolean w_first = true;
            for (Map.Entry<?, ?> w_e : ((Map<?, ?>) p_value).entrySet()) {
                if (!w_first) p_sb.append(',');
                w_first = false;
                string(p_sb, String.valueOf(w_e.getKey()));
                p_sb.append(':');
                write(p_sb, w_e.getValue());
            }
            p_sb.append('}');
        } else if (p_value instanceof Collection) {
            p_sb.append('[');
            boolean w_first = true;
            for (Object w_o : (Collection<?>) p_value) {
                if (!w_first) p_sb.append(',');
                w_first = false;
                write(p_sb, w_o);
            }
            p_sb.append(']');
        } else if (p_value instanceof Number || p_value instanceof Boolean) {
            p_sb.append(p_value);
        } else {
            string(p_sb, p_value.toString());
        }
    }

    private static void string(StringBuilder p_sb, String p_s) {
        p_sb.append('"');
        for (int i = 0; i < p_s.length(); i++) {
            char c = p_s.charAt(i);
            switch (c) {
                case '"': p_sb.append("\\\""); break;
                case '\\': p_sb.append("\\\\"); break;
                case '\n': p_sb.append("\\n"); break;
                case '\r': p_sb.append("\\r"); break;
                case '\t': p_sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') p_sb.append(String.format("\\u%04x", (int) c));
                    else p_sb.append(c);
            }
        }
        p_sb.append('"');
    }

    /** Parses one JSON value: Map (LinkedHashMap), List, String, Long/Double, Boolean or null. */
    static Object parse(String p_text) {
        Reader w_r = new Reader(p_text);
        Object w_v = w_r.value();
        w_r.ws();
        if (w_r.m_pos != p_text.length()) throw w_r.error();
        return w_v;
    }

    private static final class Reader {
        private final String m_s;
        private int m_pos;

        Reader(String p_s) {
            m_s = p_s.startsWith("\uFEFF") ? p_s.substring(1) : p_s;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + m_pos);
        }

        void ws() {
            while (m_pos < m_s.length() && Character.isWhitespace(m_s.charAt(m_pos))) m_pos++;
        }

        char next() {
            if (m_pos >= m_s.length()) throw error();
            return m_s.charAt(m_pos++);
        }

        Object value() {
            ws();
            if (m_pos >= m_s.length()) throw error();
            char c = m_s.charAt(m_pos);
            if (c == '{') {
                m_pos++;
                Map<String, Object> w_map = new LinkedHashMap<>();
                ws();
                if (m_s.startsWith("}", m_pos)) { m_pos++; return w_map; }
                do {
                    ws();
                    if (next() != '"') throw error();
                    String w_key = str();
                    ws();
                    if (next() != ':') throw error();
                    w_map.put(w_key, value());
                    ws();
                } while (m_s.startsWith(",", m_pos) && m_pos++ >= 0);
                if (next() != '}') throw error();
                return w_map;
            }
            if (c == '[') {
                m_pos++;
                List<Object> w_list = new ArrayList<>();
                ws();
                if (m_s.startsWith("]", m_pos)) { m_pos++; return w_list; }
                do {
                    w_list.add(value());
                    ws();
                } while (m_s.startsWith(",", m_pos) && m_pos++ >= 0);
                if (next() != ']') throw error();
                return w_list;
            }
            if (c == '"') { m_pos++; return str(); }
            for (String w_lit : new String[]{"true", "false", "null"}) {
                if (m_s.startsWith(w_lit, m_pos)) {
                    m_pos += w_lit.length();
                    return "null".equals(w_lit) ? null : Boolean.valueOf(w_lit);
                }
            }
            int w_start = m_pos;
            while (m_pos < m_s.length() && "+-0123456789.eE".indexOf(m_s.charAt(m_pos)) >= 0) m_pos++;
            String w_num = m_s.substring(w_start, m_pos);
            if (w_num.isEmpty()) throw error();
            try {
                return w_num.matches("-?\\d+") ? (Object) Long.valueOf(w_num) : (Object) Double.valueOf(w_num);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        String str() {
            StringBuilder w_sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return w_sb.toString();
                if (c != '\\') { w_sb.append(c); continue; }
                char e = next();
                switch (e) {
                    case 'n': w_sb.append('\n'); break;
                    case 't': w_sb.append('\t'); break;
                    case 'r': w_sb.append('\r'); break;
                    case 'b': w_sb.append('\b'); break;
                    case 'f': w_sb.append('\f'); break;
                    case 'u':
                        if (m_pos + 4 > m_s.length()) throw error();
                        w_sb.append((char) Integer.parseInt(m_s.substring(m_pos, m_pos + 4), 16));
                        m_pos += 4;
                        break;
                    // An unknown escape such as \q yields the bare character here, whereas the
                    // JSON standard rejects it.
                    default: w_sb.append(e);
                }
            }
        }
    }
}
