/*
 * Tests the home screens against the stub server through the HomeScreens base class. Each test
 * tags its nicknames with uniq, so a search for the tag matches only that test's accounts. It
 * seeds peers and their counters directly on the StubServer, logs in a fresh member with start,
 * and narrows the users list with search. Checks read the list through listed(), the local
 * database through app().getDbManager(), and the server's user records. They wait with waitFor
 * because replies arrive later. The private helpers at the end drive the user card, the quick-text
 * dialog and the writing screen; clickStarts catches started activities without following them.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.ChatWritingActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.melrazo.chat.ui.fragment.MainFragment;
import com.melrazo.chat.ui.fragment.ProfileFragment;
import com.melrazo.chat.ui.fragment.RankFragment;
import com.melrazo.chat.ui.fragment.ShopFragment;
import com.melrazo.chat.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubModel;
import stubserver.StubServer;

/** The video-chat home (MainFragment): the users list, today's matches, the user card and its rules. */
@RunWith(AppTestRunner.class)
public class MainScreensTest extends HomeScreens {

    @Test
    public void usersListFiltersBySexRegionSortAndSearch() {
        // The tag goes in front of every nickname here, so search(t) below shows only these four
        // accounts.
        String t = uniq("Ls");
        int w1 = peer(t + "W1", 1), e1 = peer(t + "E1", 1);
        peer(t + "W2", 1);
        peer(t + "M1", 0);
        // Moving e1 to region 4 takes it out of the man's own-region list; choosing spinner_local
        // 4 later brings it back, alone.
        s.user(e1).flagcode = "de";
        s.user(e1).local = 4;
        s.user(w1).login -= 100;                                // w2 visited last
        // The hearts w1 spent put it first once spinner_new switches to the rank order at position
        // 2.
        s.spent(w1, 500, 1);
        start(0);
        search(t);
        assertEquals(List.of(t + "W2", t + "W1"), listed());    // a man sees women of his region, last visitors first
        assertTrue(d.show().contains(t + "W2"));

        select(R.id.spinner_new, 2);                             // rank: w1 spent hearts
        awaitListed(List.of(t + "W1", t + "W2"));
        select(R.id.spinner_sex, 0);                             // all: the man too
        // With sex set to all, the count is 3 and not 4: M1 joins W1 and W2, while E1 stays
        // outside the region.
        assertTrue(d.waitFor(() -> listed().size() == 3 && listed().contains(t + "M1"), 5000));
        select(R.id.spinner_local, 4);                           // Europe
        awaitListed(List.of(t + "E1"));
        assertTrue(d.show().contains(t + "E1"));
    }

    @Test
    public void usersListPagesOnMoreAndPullToRefresh() {
        String t = uniq("Pg");
        long w_visit = System.currentTimeMillis() / 1000 - 1;     // W0 visited last, a second apart (no ties at the page cursor)
        // There are 32 women, each a second older than the one before, so W0 is newest and W31
        // oldest. The check at 181 and the pull-up rely on StubModel.PAGE being below 32.
        for (int i = 0; i < 32; i++) s.user(peer(t + "W" + i, 1)).login = w_visit - i;
        start(0);
        search(t);
        assertEquals(StubModel.PAGE, listed().size());
        ((PullToRefreshListView) d.view(R.id.lv_main)).pullUp();     // pull-up: the next page
        assertTrue(d.waitFor(() -> listed().size() == 32, 5000));
        assertEquals(t + "W31", listed().get(31));

        peer(t + "New", 1);                                       // visits now: first after a refresh
        // The list is scrolled to its top before the pull-down.
        list().setSelection(0);
        ((PullToRefreshListView) d.view(R.id.lv_main)).pullDown();
        // The refresh throws away the loaded pages and loads only the first one again: the size
        // goes back to PAGE, with New first.
        assertTrue(d.waitFor(() -> listed().size() == StubModel.PAGE && listed().get(0).equals(t + "New"), 5000));
        list().setSelection(StubModel.PAGE - 1);                 // showing the last row asks for more
        assertTrue(d.waitFor(() -> listed().size() == 33, 5000));
        // 32 women plus New makes 33, and the set check proves no nickname comes twice, so the
        // next page after the refresh continues from the right place.
        assertEquals(33, new java.util.HashSet<>(listed()).size());

        row(t + "W20").performClick();                           // a profile, then back: the list stays where it was
        d.run(100);
        d.click(R.id.propop_profile);
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null, 3000));
        main.onBackPressed();
        assertTrue(d.waitFor(() -> fragment(MainFragment.class) != null && d.view(R.id.lv_main) != null, 3000));
        d.run(200);
        assertEquals(33, listed().size());
        // Back from the profile, W20's index is still the first visible row.
        assertEquals(listed().indexOf(t + "W20"), list().getFirstVisiblePosition());

        row(t + "W20").performClick();                           // a profile, then the ranking tab: back shows the list
        d.run(100);
        d.click(R.id.propop_profile);
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null, 3000));
        d.click(R.id.main_btn_btm_rank);
        assertTrue(d.waitFor(() -> fragment(RankFragment.class) != null, 3000));
        main.onBackPressed();
        assertTrue(d.waitFor(() -> fragment(MainFragment.class) != null && d.view(R.id.lv_main) != null, 3000));

        // Stopping the stub server cuts the connection; the wait allows up to 20000 for the error
        // toast.
        s.stop();                                                 // no connection: the pull-down says why
        list().setSelection(0);
        ((PullToRefreshListView) d.view(R.id.lv_main)).pullDown();
        assertTrue(d.waitFor(() -> d.app.getString(R.string.net_connect_error).equals(d.lastToast()), 20000));
    }

    @Test
    public void todaysMatchesOpenTheCardAndTheProfile() {
        String t = uniq("Td");
        peer(t + "W", 1);
        start(0);
        // Today's matches sit in a pull-to-refresh grid; its inner GridView holds UserInfo items,
        // which indexOf reads.
        GridView w_today = ((PullToRefreshGridView) d.view(R.id.gv_day)).getRefreshableView();
        assertTrue(d.waitFor(() -> indexOf(w_today, t + "W") >= 0, 5000));
        assertEquals(View.VISIBLE, d.view(R.id.gv_day).getVisibility());
        int i = indexOf(w_today, t + "W");
        w_today.setSelection(i);
        // Idling the main looper lays out the grid after setSelection, so the wanted cell exists
        // as a child view.
        shadowOf(Looper.getMainLooper()).idle();
        // Children are counted from the first visible item: item 7, with item 4 first on screen,
        // is child 3.
        w_today.getChildAt(i - w_today.getFirstVisiblePosition()).performClick();
        d.run(100);
        assertEquals(t + "W", text(R.id.propop_txt_nick));
        d.click(R.id.propop_profile);
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null, 3000));
        assertTrue(d.waitFor(() -> d.show().contains(t + "W"), 3000));
        assertEquals(t + "W", text(R.id.pro_txt_nickname));
    }

    @Test
    public void cardAddsAFriendForHeartsAndRemovesIt() {
        String t = uniq("Fr");
        int w = peer(t + "W", 1);
        int me = start(0);
        search(t);
        row(t + "W").performClick();
        d.run(100);
        assertEquals(d.app.getString(R.string.msguser_friend), text(R.id.propop_friend));
        d.click(R.id.propop_friend);                              // PAY: enough hearts -> "pay?"
        // The confirm dialog shows message_dlgmsg_send filled in with MSG_CHARGE.
        assertTrue(d.show().contains(String.format(d.app.getString(R.string.message_dlgmsg_send), StubModel.MSG_CHARGE)));
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> app().getDbManager().isFriendUser(w) > 0, 5000));
        assertEquals(d.app.getString(R.string.friend_add), d.lastToast());
        // One charge has come off INITIAL_HEART on the server, and the app's own Heart count
        // matches it.
        assertEquals(StubModel.INITIAL_HEART - StubModel.MSG_CHARGE, s.user(me).heart);
        assertEquals(s.user(me).heart, app().getMe().Heart);
        // AppDriver.listed calls the backend's getFriendList for the member.
        assertEquals(java.util.List.of(w), AppDriver.listed(me, "getFriendList"));   // the backend knows it
        // Adding a friend also stores a message whose text is msguser_friend. isMsgHeartTime(w)
        // records the payment that makes the third add free.
        assertEquals(d.app.getString(R.string.msguser_friend), last(w).message);
        assertTrue(app().getDbManager().isMsgHeartTime(w));

        row(t + "W").performClick();
        d.run(100);
        // The card's button now carries the remove label, and removing asks nothing before it
        // acts.
        assertEquals(d.app.getString(R.string.msguser_friend_d), text(R.id.propop_friend));
        d.click(R.id.propop_friend);
        assertTrue(d.waitFor(() -> app().getDbManager().isFriendUser(w) == 0, 5000));
        assertEquals(d.app.getString(R.string.friend_remove), d.lastToast());
        assertEquals(java.util.List.of(), AppDriver.listed(me, "getFriendList"));

        row(t + "W").performClick();                              // paid less than a day ago: free
        d.run(100);
        d.click(R.id.propop_friend);
        assertTrue(d.waitFor(() -> app().getDbManager().isFriendUser(w) > 0, 5000));
        // The heart count is unchanged from after the first payment, so the re-add cost nothing.
        assertEquals(StubModel.INITIAL_HEART - StubModel.MSG_CHARGE, s.user(me).heart);
    }

    @Test
    public void payRuleVipAddsAFriendFreeEvenWithoutHearts() {
        String t = uniq("Vp");
        int w = peer(t + "W", 1);
        // d.setup changes the account that start() creates: grade 2, with no hearts at all.
        d.setup = u -> {
            u.grade = 2;
            u.heart = 0;
        };
        int me = start(0);
        search(t);
        row(t + "W").performClick();
        d.run(100);
        d.click(R.id.propop_friend);                              // no question, no charge
        assertTrue(d.waitFor(() -> app().getDbManager().isFriendUser(w) > 0, 5000));
        assertEquals(d.app.getString(R.string.friend_add), d.lastToast());
        assertEquals(0, s.user(me).heart);
        // Nothing was paid, so no payment time is kept for w.
        assertFalse(app().getDbManager().isMsgHeartTime(w));
    }

    @Test
    public void quickTextPaysThenIsStoredEmptyTextIsRefusedAndShortOfHeartsGoesToTheShop() {
        String t = uniq("Qt");
        int w = peer(t + "W", 1), x = peer(t + "X", 1);
        // The member starts with exactly one charge's worth of hearts.
        d.setup = u -> u.heart = StubModel.MSG_CHARGE;
        int me = start(0);
        search(t);
        quickText(t + "W", "");                                   // TXT: empty
        assertEquals(d.app.getString(R.string.msg_send_notmsg), d.lastToast());

        quickText(t + "W", "hello there");                        // PAY: exactly enough hearts
        assertTrue(d.show().contains(String.format(d.app.getString(R.string.message_dlgmsg_send), StubModel.MSG_CHARGE)));
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> last(w) != null && "hello there".equals(last(w).message), 5000));
        // me is 1 because this member sent the message.
        assertEquals(1, last(w).me);
        assertEquals(0, s.user(me).heart);
        assertEquals(0, app().getMe().Heart);

        quickText(t + "X", "and you?");                           // PAY: short of hearts -> the shop
        assertTrue(d.show().contains(String.format(d.app.getString(R.string.message_dlgmsg_heart), StubModel.MSG_CHARGE)));
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> fragment(ShopFragment.class) != null, 3000));
        // Nothing was stored for x, since the dialog went to the shop instead of sending.
        assertEquals(null, last(x));
    }

    @Test
    public void cardCallChecksHeartsAndTollFreeAsksTheServer() {
        String t = uniq("Tf");
        // The peers are men because the member logged in at 324 is a woman, and the list shows the
        // other sex.
        int free = peer(t + "Free", 0), paid = peer(t + "Paid", 0), dear = peer(t + "Dear", 0);
        // tollfree 1 is what makes the server allow a toll-free call to this peer.
        s.user(free).tollfree = 1;
        // The call price is one above INITIAL_HEART, so the member's starting hearts fall short by
        // one.
        s.user(dear).callheart = StubModel.INITIAL_HEART + 1;
        start(1);
        search(t);

        row(t + "Free").performClick();                           // TOLL: the server allows it
        d.run(100);
        assertEquals(View.VISIBLE, d.view(R.id.propop_video_tollfree).getVisibility());
        Intent i = clickStarts(R.id.propop_video_tollfree);
        assertEquals(VideoTollFreeActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(free, ((UserInfo) i.getSerializableExtra("user")).UserId);

        row(t + "Paid").performClick();                           // TOLL: refused
        d.run(100);
        // null means no activity started within the 3 s clickStarts waits.
        assertTrue(clickStarts(R.id.propop_video_tollfree) == null);
        assertEquals(d.app.getString(R.string.video_refusal), d.lastToast());

        Intent v = clickStartsAfterCard(t + "Paid", R.id.propop_video);   // CALL: hearts cover the price
        assertEquals(VideoConnectActivity.class.getName(), v.getComponent().getClassName());
        // The SendCall extra is true for a call this member places.
        assertTrue(v.getBooleanExtra("SendCall", false));

        assertTrue(clickStartsAfterCard(t + "Dear", R.id.propop_video) == null);   // CALL: too dear
        assertEquals(d.app.getString(R.string.video_no_heart), d.lastToast());
        // Yes on the short-of-hearts dialog opens the shop.
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> fragment(ShopFragment.class) != null, 3000));
    }

    @Test
    public void rankingBySexAndPeriod() {
        String t = uniq("Rk");
        int week = peer(t + "Week", 1), month = peer(t + "Month", 1), man = peer(t + "Man", 0);
        // Week leads the weekly ranking even though Month spent more. So spending given 20 as the
        // last argument counts only for the month, while 2 counts for both.
        s.spent(week, 50000, 2);
        s.spent(month, 90000, 20);
        s.spent(man, 70000, 1);
        start(0);
        d.click(R.id.main_btn_btm_rank);                         // women (the other sex), this week
        assertTrue(d.waitFor(() -> fragment(RankFragment.class) != null, 3000));
        awaitFirst(t + "Week");
        select(R.id.spinner_day, 1);                              // this month
        awaitFirst(t + "Month");
        assertEquals(t + "Week", listed().get(1));
        select(R.id.spinner_sex, 0);                              // men
        awaitFirst(t + "Man");
        assertFalse(listed().contains(t + "Week"));
        assertTrue(d.show().contains(t + "Man"));
    }

    @Test
    public void rankingPagesOnMore() {
        String t = uniq("Rp");
        // W0 spends the most and W34 the least; 35 entries need more than one page.
        for (int i = 0; i < 35; i++) s.spent(peer(t + "W" + i, 1), 1000 - i, 1);
        start(0);
        d.click(R.id.main_btn_btm_rank);
        assertTrue(d.waitFor(() -> fragment(RankFragment.class) != null && listed().size() == StubModel.PAGE, 5000));
        list().setSelection(StubModel.PAGE - 1);                 // showing the last row asks for more
        assertTrue(d.waitFor(() -> listed().size() == 35, 5000));
        assertEquals(t + "W0", listed().get(0));
        list().setSelection(0);                                   // the top row shows while Monthly's first page loads
        // The spinner change starts paging over: one page first, then the rest when the last row
        // shows.
        select(R.id.spinner_day, 1);                              // a spinner reload starts paging over
        assertTrue(d.waitFor(() -> listed().size() == StubModel.PAGE, 5000));
        list().setSelection(StubModel.PAGE - 1);
        assertTrue(d.waitFor(() -> listed().size() == 35, 5000));
    }

    @Test
    public void writingATalkWhileTheListIsScrolledDownReloadsItFromTheTop() {
        String t = uniq("Ts");
        long w_time = System.currentTimeMillis() / 1000 - 1;      // a second apart (no ties at the page cursor)
        for (int i = 0; i < 40; i++) {
            int o = peer(t + i, 1);
            // Each peer posts a talk, and its chatTime is then set one second apart, so the talk
            // list has 40 entries to page through.
            AppDriver.api(o, "pw", "createChat", o, "talk", " ");
            s.user(o).chatTime = w_time - i;
        }
        start(1);
        String w_nick = app().getMe().NickName;
        d.click(R.id.main_btn_btm_chat);
        assertTrue(d.waitFor(() -> listed().size() == StubModel.PAGE, 5000));
        list().setSelection(StubModel.PAGE - 1);                 // the next page, then its end
        assertTrue(d.waitFor(() -> listed().size() > StubModel.PAGE, 5000));
        // The list is scrolled to its very end before writing, which is the case the test name
        // describes.
        list().setSelection(listed().size() - 1);
        d.run(200);
        ChatWritingActivity w = openChatWriting();
        d.type(R.id.writing_et_content, "from below");
        d.click(R.id.witing_btn_ok);
        assertTrue(d.waitFor(w::isFinishing, 5000));
        // returnResult hands the writing screen's result back to main, which reloads the talk list
        // from the top with the member's own talk first.
        d.returnResult(main, w);
        assertTrue(d.waitFor(() -> !listed().isEmpty() && listed().get(0).equals(w_nick), 5000));   // no crash on the way
    }

    @Test
    public void talkListShowsPostsAndWritesOneWithAndWithoutAPhoto() throws Exception {
        String t = uniq("Tk");
        int other = peer(t + "Other", 1);
        // The text goes to the api URL-encoded and is expected back decoded, as "anyone here?", in
        // Motto.
        AppDriver.api(other, "pw", "createChat", other, "anyone%20here%3F", " ");
        int me = start(1);
        String w_nick = app().getMe().NickName;
        d.click(R.id.main_btn_btm_chat);
        assertTrue(d.waitFor(() -> listed().contains(t + "Other"), 5000));
        assertEquals("anyone here?", user(t + "Other").Motto);

        ChatWritingActivity w1 = openChatWriting();               // text only
        d.type(R.id.writing_et_content, "first talk");
        d.click(R.id.witing_btn_ok);
        assertTrue(d.waitFor(w1::isFinishing, 5000));
        assertEquals(d.app.getString(R.string.profile_wr_writing_success), d.lastToast());
        d.returnResult(main, w1);
        assertTrue(d.waitFor(() -> listed().contains(w_nick), 5000));
        assertEquals("first talk", user(w_nick).Motto);
        // A talk without a photo is stored with " " as its chatImage.
        assertEquals(" ", s.user(me).chatImage);

        ChatWritingActivity w2 = openChatWriting();               // with a photo: gallery, then the crop app
        d.type(R.id.writing_et_content, "with a photo");
        File w_picked = jpeg(new File(Util.getTempFolderPath(), "picked.jpg"));
        Intent w_crop = new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(w_picked), "image/*");
        ResolveInfo w_cropApp = new ResolveInfo();
        w_cropApp.activityInfo = new ActivityInfo();
        w_cropApp.activityInfo.packageName = "com.example.crop";
        w_cropApp.activityInfo.name = "com.example.crop.CropActivity";
        shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(w_crop, w_cropApp);
        d.click(R.id.witing_btn_imgchoice);
        d.click(R.id.picch_gallery);
        // d.external holds the intents sent to outside apps; the newest one is the gallery pick.
        Intent w_pick = d.external.get(d.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, w_pick.getAction());
        shadowOf(w2).receiveResult(w_pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(w_picked)));
        d.run(100);
        Intent w_cropRequest = d.external.get(d.external.size() - 1);
        assertEquals("com.android.camera.action.CROP", w_cropRequest.getAction());
        File w_out = newestCameraFile();                          // the crop app writes its output there
        jpeg(w_out);
        // The crop result carries no data: the app reads the output file it named itself.
        shadowOf(w2).receiveResult(w_cropRequest, Activity.RESULT_OK, null);
        d.run(100);
        d.click(R.id.witing_btn_ok);
        assertTrue(d.waitFor(w2::isFinishing, 8000));
        d.returnResult(main, w2);
        String w_url = s.user(me).chatImage;
        // The stored URL points into the server's /uploads/ and ends with the name of the cropped
        // file.
        assertTrue(w_url, w_url.startsWith(s.url() + "/uploads/") && w_url.endsWith(w_out.getName()));
        byte[] w_bytes = s.uploaded(w_url.substring(w_url.lastIndexOf('/') + 1));
        // The server received exactly as many bytes as the cropped file holds.
        assertEquals(w_out.length(), w_bytes.length);
        assertTrue(d.waitFor(() -> listed().contains(w_nick) && "with a photo".equals(user(w_nick).Motto), 5000));
        assertEquals(w_url, user(w_nick).ChatImageUrl);
    }

    // ------------------------------------------------------------------ helpers

    private ChatWritingActivity openChatWriting() {
        // The chat menu button opens the writing screen; if it does not appear within 3000, the
        // test fails here.
        d.click(R.id.chat_btn_menu);
        ChatWritingActivity w = d.waitForActivity(ChatWritingActivity.class, 3000);
        assertNotNull(w);
        return w;
    }

    /** Writes a small real JPEG to p_file. */
    private static File jpeg(File p_file) throws Exception {
        // A 32 by 24 RGB image with one coloured pixel; ImageIO.write answers false when no JPEG
        // writer exists, which the assert turns into a failure.
        BufferedImage w_img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        w_img.setRGB(3, 4, 0xff3366);
        p_file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(w_img, "jpg", p_file));
        return p_file;
    }

    private static File newestCameraFile() {
        File w_newest = null;
        // Only names starting with "IP" count. With >=, a file that has the same time as the
        // current pick and comes later in the listing replaces it.
        for (File f : new File(Util.getTempFolderPath()).listFiles()) {
            if (f.getName().startsWith("IP") && (w_newest == null || f.lastModified() >= w_newest.lastModified())) w_newest = f;
        }
        assertNotNull(w_newest);
        return w_newest;
    }

    private void quickText(String p_nick, String p_text) {
        // The row's lv_msg_img_off button opens the quick-text dialog, and the assert checks that
        // the dialog shows the right nickname.
        row(p_nick).findViewById(R.id.lv_msg_img_off).performClick();
        d.run(100);
        assertEquals(p_nick, text(R.id.msgdil_nick));
        d.type(R.id.msgdil_et_msg, p_text);
        d.click(R.id.msgdil_btn_send);
    }

    private Intent clickStartsAfterCard(String p_nick, int p_id) {
        row(p_nick).performClick();
        d.run(100);
        return clickStarts(p_id);
    }

    private void awaitFirst(String p_nick) {
        // On timeout, the error shows the list along with the server's last six requests, or fewer
        // if the log is shorter.
        if (!d.waitFor(() -> !listed().isEmpty() && listed().get(0).equals(p_nick), 5000)) {
            List<String> w_log = s.requestLog();
            throw new AssertionError("listed " + listed() + " after " + w_log.subList(Math.max(0, w_log.size() - 6), w_log.size()));
        }
    }

    private UserInfo user(String p_nick) {
        // Answers the first entry with this nickname, or null when the list does not hold it.
        for (UserInfo u : main.m_ArrayUserInfo) if (p_nick.equals(u.NickName)) return u;
        return null;
    }

    private MsgListInfo last(int p_peer) {
        List<MsgListInfo> w_list = app().getDbManager().getMsgList(p_peer);
        // The newest stored message with the peer is the last in the list; null when there are
        // none.
        return w_list.isEmpty() ? null : w_list.get(w_list.size() - 1);
    }

    private static int indexOf(GridView p_grid, String p_nick) {
        for (int i = 0; i < p_grid.getCount(); i++) {
            // Answers -1 when the grid does not hold the nickname.
            if (p_nick.equals(((UserInfo) p_grid.getItemAtPosition(i)).NickName)) return i;
        }
        return -1;
    }
}

/** What the screen tests of MainScreensTest and ProfileScreensTest share: a member on the home screen and its lists. */
abstract class HomeScreens {
    /**
     * JUnit makes a new test object for each test method, so every test gets its own driver.
     */
    final AppDriver d = new AppDriver();
    final StubServer s = AppDriver.server();
    /**
     * Set by start(); the list, fragment and row helpers read it and must not run before it is
     * set.
     */
    MainActivity main;

    static String uniq(String p_base) {
        // The nanosecond clock's value within the current second is written in base 36, at most
        // six digits, since 36 to the 6th power is about 2.18e9.
        return p_base + Long.toString(System.nanoTime() % 1000000000L, 36);
    }

    int peer(String p_nick, int p_sex) {
        // Every peer gets a fresh login id from uniq("m") and password "pw"; the server's user id
        // comes back.
        return s.createUser(uniq("m"), "pw", p_nick, p_sex);
    }

    /** Logs in a new member of this sex and waits for the home screen; answers the member's id. */
    int start(int p_sex) {
        main = d.loginAs(uniq("me"), "pw", uniq("Me"), p_sex);
        d.waitFor(() -> fragment(MainFragment.class) != null, 5000);
        d.run(1000);
        // The photo prompt shows up only some of the time, so it is dismissed only when its no
        // button is present.
        if (d.view(R.id.dil_yn_no) != null) d.click(R.id.dil_yn_no);      // the daily "add a photo" prompt
        return app().getMe().UserId;
    }

    ApplicationSetting app() {
        return (ApplicationSetting) d.app;
    }

    /** MainActivity's search entry. */
    void search(String p_text) {
        d.type(R.id.menu_et_search, p_text);
        d.click(R.id.menu_btn_search);
        // The wait does not assert: a list still holding other nicknames is left for the calling
        // test's checks to catch.
        d.waitFor(() -> !listed().isEmpty() && listed().stream().allMatch(n -> n.startsWith(p_text)), 5000);
    }

    /** Picks a spinner entry; the selection is reported once, by the spinner's layout, as on a device. */
    void select(int p_spinner, int p_position) {
        // The property is set only around setSelection and cleared in finally, so it never carries
        // over to later code, even if the call throws.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ((Spinner) d.view(p_spinner)).setSelection(p_position);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // A short run lets the selection handler start the reload.
        d.run(100);
    }

    /** The nicknames the users list holds, in order. */
    List<String> listed() {
        List<String> w_out = new ArrayList<>();
        // main.m_ArrayUserInfo backs the users, ranking and talk lists alike, so the same reader
        // serves all of them.
        for (UserInfo u : main.m_ArrayUserInfo) w_out.add(u.NickName);
        return w_out;
    }

    void awaitListed(List<String> p_expected) {
        if (!d.waitFor(() -> listed().equals(p_expected), 5000)) {
            List<String> w_log = s.requestLog();
            throw new AssertionError("listed " + listed() + " after " + w_log.subList(Math.max(0, w_log.size() - 6), w_log.size()));
        }
    }

    /** Finds p_nick with the search entry and opens the profile from the user card. */
    void openProfile(String p_nick) {
        search(p_nick);
        row(p_nick).performClick();
        d.run(100);
        d.click(R.id.propop_profile);
        // The wait ends only when the profile shows p_nick, not just when the fragment exists.
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null && d.view(R.id.pro_txt_nickname) != null
                && p_nick.equals(text(R.id.pro_txt_nickname)), 5000));
    }

    ListView list() {
        // The pull-to-refresh wrapper holds the ListView that scrolls and selects.
        return ((PullToRefreshListView) d.view(R.id.lv_main)).getRefreshableView();
    }

    /** The users list's row that shows p_nick, scrolled into view. */
    View row(String p_nick) {
        ListView w_list = list();
        int i = listed().indexOf(p_nick);
        assertTrue(p_nick + " is listed", i >= 0);
        w_list.setSelection(i);
        // Idling lays out the list after setSelection. Only the rows on screen exist as children,
        // so only they are searched for lv_nick.
        shadowOf(Looper.getMainLooper()).idle();
        for (int k = 0; k < w_list.getChildCount(); k++) {
            View v = w_list.getChildAt(k);
            if (p_nick.contentEquals(((TextView) v.findViewById(R.id.lv_nick)).getText())) return v;
        }
        throw new AssertionError(p_nick + " not shown: " + d.show());
    }

    String text(int p_id) {
        TextView v = d.view(p_id);
        // The failure message names the id's resource entry and includes the screen dump.
        assertNotNull("no view " + d.app.getResources().getResourceEntryName(p_id) + " on " + d.show(), v);
        return v.getText().toString();
    }

    Fragment fragment(Class<? extends Fragment> p_cls) {
        // Answers the first attached fragment of that class, or null.
        for (Fragment f : AppDriver.fragments(main)) if (p_cls.isInstance(f)) return f;
        return null;
    }

    /**
     * Clicks p_id and lets the app run (without following started activities) until it starts an
     * activity or 3 s pass; answers that activity's intent, or null.
     */
    Intent clickStarts(int p_id) {
        // The queue of started activities is cleared first, so an activity started before the
        // click is never returned.
        shadowOf(d.app).clearNextStartedActivities();
        d.view(p_id).performClick();
        long w_end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < w_end) {
            Intent i = shadowOf(d.app).getNextStartedActivity();
            if (i != null) return i;
            // Each round moves the main looper forward 20 ms and then sleeps 20 ms of real time,
            // so replies from other threads can arrive. The loop ends by wall clock after 3000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }
}
