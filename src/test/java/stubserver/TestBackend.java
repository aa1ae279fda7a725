package stubserver;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one stub backend of a test JVM, on the port of the app's server_url setting. Loaded outside
 * Robolectric's sandbox (AppTestRunner), so it is started before the app is created.
 */
public final class TestBackend {
    private static StubServer s_server;

    public static synchronized StubServer get() {
        if (s_server == null) s_server = StubServer.start(port());
        return s_server;
    }

    private static int port() {
        try {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/settings.xml")), "UTF-8");
            Matcher m = Pattern.compile("name=\"server_url\">([^<]+)<").matcher(xml);
            m.find();
            return URI.create(m.group(1).trim()).getPort();
        } catch (Exception e) {
            throw new IllegalStateException("server_url setting", e);
        }
    }
}
