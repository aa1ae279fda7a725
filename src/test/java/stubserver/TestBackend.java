package stubserver;

/**
 * The one stub backend of a test JVM, on a free loopback port that the app's server_url setting is
 * pointed at. Loaded outside Robolectric's sandbox (AppTestRunner), so it starts before the app.
 */
public final class TestBackend {
    private static StubServer s_server;

    public static synchronized StubServer get() {
        if (s_server == null) {
            s_server = StubServer.start(0);
            System.setProperty("server_url", s_server.url());
        }
        return s_server;
    }
}
