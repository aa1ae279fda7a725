// Part of the stub backend (stand-in for the app's own server, which can't be had; see StubServer):
// creates a user's chat account on the XMPP server (Debian's prosody, in-band registration) the way
// the real backend did when it created the user: name = numeric user id, password = login password.
// Host/port come from the system properties stub.xmpp.host / stub.xmpp.port (localhost / 5222:
// the app takes the host it is given as the XMPP domain too);
// the XMPP domain from stub.xmpp.domain ("localhost"). If the server can't be reached the stub logs
// it and goes on, so tests without XMPP still work.
package stubserver;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

final class StubXmpp {

    /** Accounts registered from this JVM (name -> password), so a later stub instance can take one over. */
    private static final Map<String, String> s_known = new ConcurrentHashMap<>();

    private StubXmpp() {
    }

    static String host() {
        return System.getProperty("stub.xmpp.host", "localhost");
    }

    static int port() {
        return Integer.getInteger("stub.xmpp.port", 5222);
    }

    private static String domain() {
        return System.getProperty("stub.xmpp.domain", "localhost");
    }

    private static boolean reachable() {
        try (Socket w_s = new Socket()) {
            w_s.connect(new InetSocketAddress(host(), port()), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static XMPPTCPConnection open() throws Exception {
        ConnectionConfiguration w_cfg = new ConnectionConfiguration(host(), port(), domain());
        w_cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        w_cfg.setReconnectionAllowed(false);
        w_cfg.setSendPresence(false);
        XMPPTCPConnection w_con = new XMPPTCPConnection(w_cfg);
        w_con.connect();
        return w_con;
    }

    private static void close(XMPPTCPConnection p_con) {
        try {
            if (p_con != null) p_con.disconnect();
        } catch (Exception e) {
            // already gone
        }
    }

    /**
     * Registers the account p_name (or takes it over when this JVM knows its old password). Answers
     * false only when the name is taken by an account whose password is unknown (e.g. left in prosody
     * by an earlier stub run): the caller then uses another name. An unreachable server answers true.
     */
    static boolean register(String p_name, String p_password) {
        if (!reachable()) {
            System.err.println("stubserver: XMPP " + host() + ":" + port() + " not reachable, account " + p_name + " not created");
            return true;
        }
        XMPPTCPConnection w_con = null;
        try {
            w_con = open();
            try {
                AccountManager.getInstance(w_con).createAccount(p_name, p_password);
                s_known.put(p_name, p_password);
                return true;
            } catch (XMPPException.XMPPErrorException e) {
                // the name is taken
            }
        } catch (Exception e) {
            System.err.println("stubserver: XMPP registration of " + p_name + " failed: " + e);
            return true;
        } finally {
            close(w_con);
        }
        String w_old = s_known.get(p_name);
        return w_old != null && changePassword(p_name, w_old, p_password);
    }

    /** Logs in with the old password and sets the new one (password reset, signup retry). */
    static boolean changePassword(String p_name, String p_old, String p_new) {
        if (p_old.equals(p_new) || !reachable()) return true;
        XMPPTCPConnection w_con = null;
        try {
            w_con = open();
            w_con.login(p_name, p_old, "stub");
            AccountManager.getInstance(w_con).changePassword(p_new);
            s_known.put(p_name, p_new);
            return true;
        } catch (Exception e) {
            System.err.println("stubserver: XMPP password change of " + p_name + " failed: " + e);
            return false;
        } finally {
            close(w_con);
        }
    }
}
