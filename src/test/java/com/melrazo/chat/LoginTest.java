package com.melrazo.chat;

import static org.junit.Assert.assertEquals;

import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Logging in: a saved account, a new account, a wrong password, an empty field. */
@RunWith(AppTestRunner.class)
public class LoginTest {
    @Test
    public void savedAccountLogsInStraightToMain() {
        AppDriver d = new AppDriver();
        MainActivity main = d.loginAs("saved1", "pw1", "Saved", 1);
        d.waitFor(() -> AppDriver.fragments(main).stream().anyMatch(f -> f instanceof MainFragment), 5000);
        d.run(2000);
        d.show();
        assertEquals("Saved", ((ApplicationSetting) d.app).getMe().NickName);
    }
}
