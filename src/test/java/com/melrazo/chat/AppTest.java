package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrazo.chat.network.Net;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The Application class and its server client against the stub backend. */
@RunWith(AppTestRunner.class)
public class AppTest {
    @Test
    public void applicationStartsWithItsParts() {
        AppDriver d = new AppDriver();
        ApplicationSetting app = (ApplicationSetting) d.app;
        assertEquals(AppDriver.server().url(), ApplicationSetting.URL);
        assertSame(app.getWeb(), app.getWeb());
        assertNotNull(app.getDbManager().getWritableDatabase());
        assertEquals(-1, app.getMe().UserId);
        assertTrue(d.waitFor(() -> app.getXmppEndPoint() != null, 5000));
        assertEquals(ApplicationSetting.URL + "/room", app.getSignalUrl());
    }

    @Test
    public void netLoginReadsSuccessAndFailure() {
        AppDriver d = new AppDriver();
        int id = AppDriver.server().createUser("netuser", "secret", "Neta", 0);
        Object[] got = new Object[2];
        Net net = ((ApplicationSetting) d.app).getWeb();
        Net.OnResponseListener listener = new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult r) {
                got[0] = r;
            }

            @Override
            public void onFailure(int code, String msg) {
                got[1] = msg;
            }
        };
        net.login(d.app, "id", "netuser", "secret", "dev", "", "", "1.0", "model", "kr", "", listener);
        assertTrue(d.waitFor(() -> got[0] != null, 5000));
        Net.LoginResult r = (Net.LoginResult) got[0];
        assertEquals(id, r.UserId);
        assertEquals("Neta", r.NickName);

        net.login(d.app, "id", "nobody", "secret", "dev", "", "", "1.0", "model", "kr", "", listener);
        assertTrue(d.waitFor(() -> got[1] != null, 5000));
        assertNotEquals(0, d.app.getResources().getIdentifier((String) got[1], "string", d.app.getPackageName()));
    }
}
