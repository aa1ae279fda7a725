/*
 * Holds one StubServer per JVM for the tests and points the app's URL system properties at
 * whichever server is current.
 */
package stubserver;

/**
 * The stub backend of the running test, on a free loopback port that the app's server_url and
 * translate_url settings are pointed at. Loaded outside Robolectric's sandbox (AppTestRunner), so it
 * is set up before the app is created. Each test gets a fresh one; user ids go on from the last one,
 * since Prosody keeps the chat accounts that earlier tests registered.
 */
public final class TestBackend {
    private static StubServer s_server;

    public static synchronized StubServer get() {
        return s_server == null ? fresh() : s_server;
    }

    public static synchronized StubServer fresh() {
        int w_nextUser = StubModel.FIRST_USER_ID;
        if (s_server != null) {
            // The id counter carries over from the server being replaced, so the new one never
            // reissues an id that is already registered.
            w_nextUser = s_server.m_nextUser;
            s_server.stop();
        }
        // Port 0 lets the system pick a free port, and url() then reports the one chosen.
        s_server = StubServer.start(0);
        s_server.m_nextUser = w_nextUser;
        System.setProperty("server_url", s_server.url());
        System.setProperty("translate_url", s_server.url() + "/language/translate/v2");
        return s_server;
    }
}
