/*
 * Walks a first start from IntroActivity to LoginActivity. All four terms boxes are ticked before
 * OK, and two permission screens lead to a system permission request. Robolectric only records
 * that request, so the test grants the permissions and delivers the result itself.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.melrazo.chat.ui.IntroActivity;
import com.melrazo.chat.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

/** The app's first start, as the README's start command runs it: terms, permissions, login screen. */
@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTermsThenPermissionsThenLogin() {
        AppDriver d = new AppDriver();
        IntroActivity intro = d.launch(IntroActivity.class);
        assertTrue(d.waitFor(() -> d.view(R.id.terms_ok) != null, 5000));
        // The terms come up in a dialog, as the text from d.show() reports.
        assertTrue(d.show().contains("dialog"));
        for (int id : new int[] {R.id.terms_check_termsofuse, R.id.terms_check_privacypolicy,
                R.id.terms_check_personal, R.id.terms_check_cellphone}) {
            d.click(id);
        }
        d.click(R.id.terms_ok);
        assertTrue(d.waitFor(() -> d.view(R.id.permission_ok) != null, 5000));
        d.show();
        d.click(R.id.permission_ok);
        d.show();
        d.click(R.id.permission_ok1);

        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertNotNull(request);
        // The permissions are granted on the app before the callback, so any check the app makes
        // afterwards finds them granted.
        shadowOf(d.app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The result arrives by hand with every permission granted; the app then goes on to the
        // login screen.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        assertNotNull(d.waitForActivity(LoginActivity.class, 10000));
        d.show();
    }
}
