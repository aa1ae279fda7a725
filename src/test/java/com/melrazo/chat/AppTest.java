/*
 * Starts the app through AppDriver and checks that it points at the stub server's address, opens a
 * writable database and has no signed-in user yet (UserId -1).
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The Application class against the stub backend. */
@RunWith(AppTestRunner.class)
public class AppTest {
    @Test
    public void applicationStartsWithItsParts() {
        AppDriver d = new AppDriver();
        ApplicationSetting app = (ApplicationSetting) d.app;
        assertEquals(AppDriver.server().url(), ApplicationSetting.URL);
        assertNotNull(app.getDbManager().getWritableDatabase());
        assertEquals(-1, app.getMe().UserId);
        // The XMPP endpoint appears asynchronously, so this polls for up to 5000 ms instead of
        // asserting at once.
        assertTrue(d.waitFor(() -> app.getXmppEndPoint() != null, 5000));
    }
}
