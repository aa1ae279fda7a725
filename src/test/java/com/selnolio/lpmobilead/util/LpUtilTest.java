/*
 * Unit tests that pin the util helpers to fixed cases: input rules, URL encoding in two charsets,
 * JSON reads that fall back to defaults, view scaling on a fixed screen, and a single-choice
 * dialog. The Android-backed tests each build a fresh Activity under AppTestRunner, so no state
 * carries between tests.
 */
package com.selnolio.lpmobilead.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.melrazo.chat.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class LpUtilTest {
    @Test
    public void dataCheckRules() {
        assertTrue(DataCheck.isIdCheck("abc123"));
        assertFalse(DataCheck.isIdCheck("abc-123"));
        // These cases show that a password with no digit ("abcd") and a two-character one ("a1")
        // are both rejected, while "abc1" passes.
        assertTrue(DataCheck.isPwdCheck("abc1"));
        assertFalse(DataCheck.isPwdCheck("abcd"));
        assertFalse(DataCheck.isPwdCheck("a1"));
        assertTrue(DataCheck.isMailCheck("me@example.com"));
        assertFalse(DataCheck.isMailCheck("me@"));
        assertTrue(DataCheck.isLengthCheck("abc", 3, 3));
        // A null string yields false rather than throwing, even when the minimum length is 0.
        assertFalse(DataCheck.isLengthCheck((String) null, 0, 3));
        assertEquals("", DataCheck.isEtry(null));
    }

    @Test
    public void dataCodingRoundTrip() {
        String enc = DataCoding.getEncodeUtf8("a b/한");
        // Space becomes '+', '/' is escaped, and the Hangul character becomes its three UTF-8
        // bytes, each percent-encoded.
        assertEquals("a+b%2F%ED%95%9C", enc);
        assertEquals("a b/한", DataCoding.getDecodeUTF8(enc));
        // In EUC-KR the same character is only two bytes.
        assertEquals("%C7%D1", DataCoding.getEncodeEucKr("한"));
        assertEquals("", DataCoding.getEncodeUtf8(null));
    }

    @Test
    public void jsonDataCheckGivesDefaults() throws Exception {
        JsonDataCheck j = new JsonDataCheck(new JSONObject("{\"n\":\"7\",\"s\":\"x\",\"bad\":\"q\"}"));
        assertEquals(7, j.getInt("n"));
        // "n" is stored as the string "7" yet reads as 7, while the unparsable "q" reads as 0
        // instead of throwing.
        assertEquals(0, j.getInt("bad"));
        assertEquals("x", j.getString("s"));
        assertEquals("", j.getString("missing"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void resizeViewsScalesToTheShorterSide() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ResizeViews.setCtx(a);
        ResizeViews.setPhysicalWidth(0);
        assertEquals(720, ResizeViews.getDeviceSize(true));
        // A value of 100 comes out as 66 on this 720-pixel-wide screen.
        assertEquals(66, ResizeViews.convertValue(100));
    }

    @Test
    public void selectItemDialogPicksAnItem() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextView v = new TextView(a);
        new LinearLayout(a).addView(v);
        SelectItemDialog d = new SelectItemDialog(a, v);
        d.initDialog("Pick", new CharSequence[] {"one", "two"});
        // Before any item is chosen, getItem returns null.
        assertNull(d.getItem());
        // Clicking the bound view is what opens the dialog.
        v.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is "two", and the choice is both stored and written into the view's text.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("two", d.getItem());
        assertEquals("two", v.getText().toString());
        assertEquals(a.getString(com.melrazo.chat.R.string.check_cancel),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.reset("Pick");
        // After reset, the index goes back to -1.
        assertEquals(-1, d.getIndex());
    }
}
