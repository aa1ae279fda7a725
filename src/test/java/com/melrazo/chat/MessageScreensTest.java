/*
 * Tests the conversation list and the one-to-one chat screen against the local DBManager store and
 * the stub backend. Peers are created on the backend by peer, incoming texts are written straight
 * into the store by received, and openChat reaches a chat through the messages tab and the peer's
 * row. A test therefore runs in this order: create peers, start, seed messages, then open. Paid
 * actions are checked on both sides: the stub user's hearts or coins and the app's cached member
 * must agree. start sets main and db, which every later helper uses.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.MsgUserListInfo;
import com.melrazo.chat.db.DBManager;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.fragment.MainFragment;
import com.melrazo.chat.ui.fragment.MsgUserListFragment;
import com.melrazo.chat.ui.fragment.ShopFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.Map;

/**
 * The conversation list (local store) and the 1:1 chat's jobs that go through the backend. Messages
 * a peer sent are put in the store as the XMPP endpoint stores them on receipt; the delivery itself
 * is XmppTest's.
 */
@RunWith(AppTestRunner.class)
public class MessageScreensTest {
    /** A new member's hearts and the price of a paid message (the backend's numbers). */
    private static final int HEART = stubserver.StubModel.INITIAL_HEART, MSG = stubserver.StubModel.MSG_CHARGE;
    /**
     * A new driver per test instance, so no app state, intents or toasts carry over between tests.
     */
    private final AppDriver d = new AppDriver();
    private MainActivity main;
    /**
     * The app's local store, taken from the application after login; tests both seed and inspect
     * messages through it.
     */
    private DBManager db;

    @Test
    public void conversationListTabsReadAllAndDeleteAll() {
        // Both peers send a text, but only friend is then stored as a friend, so the default tab
        // lists only stranger and the interest tab only friend.
        int stranger = peer("lstr", "Stranger"), friend = peer("lfri", "Buddy");
        start("lme", 0);
        received(stranger, "hi there");
        received(friend, "hello friend");
        db.addFriendUser(friend, 2);
        openList();
        assertEquals(List.of(stranger), listedIds());
        d.click(R.id.msguserlist_btn_interest);
        assertEquals(List.of(friend), listedIds());
        assertTrue(d.show().contains("hello friend"));

        d.click(R.id.fab_btn_menu);
        // Mark-all-read must zero the unread count and leave the first row of list 0 with Read 0.
        d.click(R.id.fab_allread);
        assertEquals(0, db.getNewMsgCount());
        assertEquals(0, db.getMsgUserList(0).get(0).Read);

        d.click(R.id.fab_btn_menu);
        // Delete-all asks for confirmation; after yes both lists (0 and 1) are empty, the friend's
        // messages are gone and the visible adapter has no rows.
        d.click(R.id.fab_alldel);
        d.click(R.id.dil_yn_yes);
        assertTrue(db.getMsgUserList(0).isEmpty() && db.getMsgUserList(1).isEmpty());
        assertTrue(db.getMsgList(friend).isEmpty());
        assertEquals(0, ((ListView) d.view(R.id.msguserlist_list)).getAdapter().getCount());
    }

    @Test
    public void openingAChatLoadsThePeerAndMarksItRead() {
        int p = peer("opeer", "Olivia");
        start("ome", 0);
        received(p, "are you there?");
        openChat(p);
        assertTrue(d.show().contains("Olivia") && d.show().contains("are you there?"));
        // Opening a chat shows the translate hint as a toast.
        assertEquals(d.app.getString(R.string.msguser_translate_info), d.lastToast());
        assertEquals(0, db.getNewMsgCount());
        // The emoticon list comes from the backend; once it has loaded, the empty placeholder is
        // hidden and the pager gets an adapter.
        assertTrue(d.waitFor(() -> d.view(R.id.msg_txt_emoticon_zero).getVisibility() == View.GONE, 3000));
        assertTrue(d.waitFor(() -> ((android.support.v4.view.ViewPager) d.view(R.id.msg_viewpager)).getAdapter() != null, 3000));
        // Eight emoticons per page, rounded up: with 20 emoticons, (20 + 7) / 8 = 3 pages.
        assertEquals((stubserver.StubModel.EMOTICONS + 7) / 8,
                ((android.support.v4.view.ViewPager) d.view(R.id.msg_viewpager)).getAdapter().getCount());
        // The request log must show the three calls that opening a chat makes: the peer's info,
        // the emoticon list and the message price.
        List<String> log = AppDriver.server().requestLog();
        assertTrue(log.contains("getUserInfo/" + p) && log.contains("getEmoticonList") && log.contains("getSendMsgCharge"));
    }

    @Test
    public void aPeerWhoBlockedMeOrLeftIsWipedAndTheChatCloses() {
        int blocker = peer("bblk", "Blocker"), gone = peer("bgone", "Gone");
        int me = start("bme", 0);
        // The blocker blocks me on the backend before the chat opens, so the peer lookup answers
        // an error whose string becomes the toast.
        AppDriver.api(blocker, "pw", "addFriendBlock", blocker, me);
        received(blocker, "bye");
        openChat(blocker);
        // The chat closes itself back to the main fragment, and the blocker's stored messages are
        // removed.
        assertTrue(d.waitFor(() -> fragment(MainFragment.class) != null, 3000));
        assertEquals(d.app.getString(R.string.server_error_10005), d.lastToast());
        assertTrue(db.getMsgList(blocker).isEmpty());

        // With the peer's backend status changed to 2, opening the chat marks the peer as blocked
        // locally and removes both its messages and its conversation row.
        AppDriver.server().user(gone).status = 2;
        received(gone, "so long");
        openChat(gone);
        assertTrue(d.waitFor(() -> fragment(MainFragment.class) != null, 3000));
        assertTrue(db.isBlockUser(gone));
        assertTrue(db.getMsgList(gone).isEmpty() && db.getMsgUserList(0).isEmpty());
    }

    @Test
    public void sendingATextAsksToPayThenChargesAndStoresIt() {
        int p = peer("spay", "Sue");
        int me = start("sme", 0);
        received(p, "hi");
        openChat(p);
        // A normal member's text first brings up the send-cost dialog.
        send("hello Sue");
        assertTrue(d.show().contains(d.app.getString(R.string.message_dlgtitle_send)));
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> sent(p, "hello Sue") != null, 3000));
        // After yes, the message price is taken once from the starting hearts, the cached member
        // matches the backend, and the store records a heart time for the peer.
        assertEquals(HEART - MSG, AppDriver.server().user(me).heart);
        assertEquals(AppDriver.server().user(me).heart, ((ApplicationSetting) d.app).getMe().Heart);
        assertTrue(db.isMsgHeartTime(p));
    }

    @Test
    public void paidMessageRuleFreeInPaidTimeShopWhenShortOfHearts() {
        int paid = peer("rpaid", "Paid"), other = peer("rother", "Other");
        // Only 3 hearts, fewer than a paid message needs in this test.
        d.setup = u -> u.heart = 3;
        int me = start("rme", 0);
        received(paid, "hi");
        // Gives the paid peer a heart time one hour (3,600,000 ms) ago; the app still counts the
        // chat as paid, so the next text goes out free and the balance stays 3.
        db.addMsgUserHeartTime(paid, " ", "Paid", 1, System.currentTimeMillis(), "hi", false, 0, System.currentTimeMillis() - 3600000);
        openChat(paid);
        send("still free");
        assertNotNull(sent(paid, "still free"));
        assertEquals(3, AppDriver.server().user(me).heart);

        // Lets pending work finish, then backs out of the chat before opening the other peer.
        d.run(500);
        d.top().onBackPressed();
        received(other, "hey");
        openChat(other);
        send("no hearts");
        // With no paid time for this peer and too few hearts, the heart dialog appears; yes leads
        // to the shop, nothing is stored and the balance stays 3.
        assertTrue(d.show().contains(d.app.getString(R.string.message_dlgtitle_heart)));
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> fragment(ShopFragment.class) != null, 3000));
        assertEquals(null, sent(other, "no hearts"));
        assertEquals(3, AppDriver.server().user(me).heart);
    }

    @Test
    public void aVipMemberSendsFree() {
        int p = peer("vpeer", "Vera");
        // grade 2 is set before login; the text goes out with no dialog, the balance is unchanged
        // and no heart-point request for me is logged.
        d.setup = u -> u.grade = 2;
        int me = start("vme", 0);
        received(p, "hi");
        openChat(p);
        send("free for vip");
        assertNotNull(sent(p, "free for vip"));
        assertEquals(HEART, AppDriver.server().user(me).heart);
        assertFalse(AppDriver.server().requestLog().stream().anyMatch(r -> r.startsWith("addUserHeartpoint/" + me + "/")));
    }

    @Test
    public void giftingHeartsChargesMeAndShowsTheGift() {
        int p = peer("gpeer", "Gina");
        int me = start("gme", 0);
        received(p, "hi");
        openChat(p);
        d.click(R.id.msg_btn_imgchoice);
        d.click(R.id.msgmu_btn_gift);
        // Picks the 30-heart gift; the backend and the cached balance may update at different
        // moments, hence two separate waits.
        d.click(R.id.msgheart_30);
        assertTrue(d.waitFor(() -> AppDriver.server().user(me).heart == HEART - 30, 3000));
        assertTrue(d.waitFor(() -> ((ApplicationSetting) d.app).getMe().Heart == HEART - 30, 3000));
        // Index 1 because index 0 is the received text; the gift is stored as type 2 with the
        // count as its text, and the conversation preview shows a heart sign times the count.
        MsgListInfo gift = db.getMsgList(p).get(1);
        assertEquals(2, gift.type);
        assertEquals("30", gift.message);
        assertEquals("\u2665 \u00d7 30", db.getMsgUserList(0).get(0).Msg);
    }

    @Test
    public void claimingAReceivedGiftPaysCoins() throws Exception {
        int p = peer("cpeer", "Carl");
        int me = start("cme", 1);
        // The peer gifts me 10 hearts on the backend; the message content joins the count and the
        // backend log id with an underscore, and the claim button uses it.
        JSONObject gift = AppDriver.api(p, "pw", "PresentHeartpointLogOnMsg", me, p, 10, System.currentTimeMillis());
        String content = "10_" + gift.getInt("logid");
        // Stored as an incoming message of type 4, which the claim below must turn into type 2.
        db.addMessage(p, content, System.currentTimeMillis(), 0, 1, 4);
        db.addMsgUser(p, " ", "Carl", 0, System.currentTimeMillis(), "\u2665 \u00d7 10", true, 0);
        openChat(p);
        d.view(R.id.msg_you_btn_giftheart).performClick();
        assertTrue(d.waitFor(() -> db.getMsgList(p).get(0).type == 2, 3000));
        assertEquals("10", db.getMsgList(p).get(0).message);
        // Each claimed heart pays 3 coins: 10 hearts give 30, both on the backend and in the
        // cached member.
        assertEquals(10 * 3, AppDriver.server().user(me).coin);
        assertEquals(10 * 3, ((ApplicationSetting) d.app).getMe().Coin);
    }

    @Test
    public void reportingSendsReasonTextAndTranscript() {
        int p = peer("rppeer", "Rude");
        int me = start("rpme", 0);
        received(p, "rude words");
        openChat(p);
        d.click(R.id.msg_btn_imgchoice);
        d.click(R.id.msgmu_btn_report);
        // The second radio button must produce category 2; the newest stored report must also
        // carry my id, the peer's id, the typed reason and a transcript containing the peer's
        // text.
        d.view(R.id.report_radio_02).performClick();
        d.type(R.id.report_et_report, "insults");
        d.click(R.id.report_btn_report);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.msg_report_succece).equals(d.lastToast()), 3000));
        List<Map<String, Object>> reports = AppDriver.server().reports();
        Map<String, Object> r = reports.get(reports.size() - 1);
        assertEquals(me, r.get("userid"));
        assertEquals(p, r.get("peer_userid"));
        assertEquals(2, r.get("category"));
        assertEquals("insults", r.get("report"));
        assertTrue(String.valueOf(r.get("content")).contains("rude words"));
    }

    @Test
    public void friendTogglePaysThenAddsAndRemoves() throws Exception {
        int p = peer("fpeer", "Fay");
        int me = start("fme", 0);
        received(p, "hi");
        openChat(p);
        // Adding a friend asks for confirmation and costs one message price; the backend friend
        // list, the local flag, the icon and an automatic friend message must all change.
        d.click(R.id.msg_img_friend);
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> db.isFriendUser(p) == 1, 3000));
        assertEquals(List.of(p), AppDriver.listed(me, "getFriendList"));
        assertEquals(HEART - MSG, AppDriver.server().user(me).heart);
        assertEquals(R.drawable.msg_friend_re, icon(R.id.msg_img_friend));
        assertNotNull(sent(p, d.app.getString(R.string.msguser_friend)));

        // Removing asks no confirmation and costs nothing more; the list empties and the icon goes
        // back.
        d.click(R.id.msg_img_friend);
        assertTrue(d.waitFor(() -> db.isFriendUser(p) == 0, 3000));
        assertEquals(List.of(), AppDriver.listed(me, "getFriendList"));
        assertEquals(R.drawable.msg_friend_add, icon(R.id.msg_img_friend));
    }

    @Test
    public void blockingHidesVideoStopsSendingAndUnblockingUndoesIt() throws Exception {
        int p = peer("kpeer", "Kim");
        int me = start("kme", 0);
        received(p, "hi");
        openChat(p);
        // Blocking needs no dialog; it updates the store and the backend list, swaps the icon and
        // makes the video button INVISIBLE.
        d.click(R.id.msg_btn_block);
        assertTrue(d.waitFor(() -> db.isBlockUser(p), 3000));
        assertEquals(List.of(p), AppDriver.listed(me, "getFriendBlockList"));
        assertEquals(R.drawable.msg_unblock, icon(R.id.msg_img_block));
        assertEquals(View.INVISIBLE, d.view(R.id.msg_btn_video).getVisibility());

        d.run(500);
        // The chat is reopened while the peer is blocked; a send is then refused on the client
        // with a toast and nothing is stored.
        d.top().onBackPressed();
        openChat(p);
        send("let me talk");
        assertEquals(d.app.getString(R.string.message_block), d.lastToast());
        assertEquals(null, sent(p, "let me talk"));

        // The same button unblocks, which empties the list and shows the video button again.
        d.click(R.id.msg_btn_block);
        assertTrue(d.waitFor(() -> !db.isBlockUser(p), 3000));
        assertEquals(List.of(), AppDriver.listed(me, "getFriendBlockList"));
        assertEquals(View.VISIBLE, d.view(R.id.msg_btn_video).getVisibility());
    }

    @Test
    public void deletingTheConversationEmptiesItAndLeaves() {
        int p = peer("dpeer", "Dan");
        start("dme", 0);
        received(p, "old talk");
        openChat(p);
        // After yes the chat closes to the main screen, and the peer's messages and conversation
        // row are gone.
        d.click(R.id.msg_btn_del);
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> fragment(MainFragment.class) != null, 3000));
        assertTrue(db.getMsgList(p).isEmpty() && db.getMsgUserList(0).isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private int peer(String member, String nick) {
        // Creates a backend member with password "pw" and sex 1, and answers its user id.
        return AppDriver.server().createUser(member, "pw", nick, 1);
    }

    /** Logs in, answers the first-day photo prompt with no, and answers my id. */
    private int start(String member, int sex) {
        main = d.loginAs(member, "pw", "Me", sex);
        db = ((ApplicationSetting) d.app).getDbManager();
        // The prompt is optional: waitFor gives false after 3 seconds if it never appears.
        if (d.waitFor(() -> d.view(R.id.dil_yn_no) != null, 3000)) d.click(R.id.dil_yn_no);
        return ((ApplicationSetting) d.app).getMe().UserId;
    }

    /** A text from the peer, stored as the XMPP endpoint stores one that arrives (unread). */
    private void received(int peer, String text) {
        long t = System.currentTimeMillis();
        // The message row and the conversation row share one timestamp, and the conversation's
        // preview is the text itself.
        db.addMessage(peer, text, t, 0, 1, 0);
        db.addMsgUser(peer, " ", AppDriver.server().user(peer).nickname, 1, t, text, true, 0);
    }

    private void openList() {
        d.click(R.id.main_btn_btm_send);
        assertTrue(d.waitFor(() -> fragment(MsgUserListFragment.class) != null, 3000));
    }

    /** Messages tab, then the peer's row: the chat screen once the backend answered. */
    private void openChat(int peer) {
        openList();
        ListView list = d.view(R.id.msguserlist_list);
        // The row position follows the adapter's order, so the peer must already have a
        // conversation row; otherwise indexOf answers -1.
        int at = listedIds().indexOf(peer);
        // Builds the row view straight from the adapter and clicks it, so it does not depend on
        // which rows the list has laid out.
        list.getAdapter().getView(at, null, list).performClick();
        // the chat, or the main screen when the chat closed itself
        assertTrue(d.waitFor(() -> d.view(R.id.msg_btn_send) != null || fragment(MainFragment.class) != null, 5000));
        // Gives the chat 300 ms for its follow-up work before the test acts.
        d.run(300);
    }

    private List<Integer> listedIds() {
        ListView list = d.view(R.id.msguserlist_list);
        List<Integer> ids = new java.util.ArrayList<>();
        // Reads each row's member id from the adapter, in displayed order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((MsgUserListInfo) list.getAdapter().getItem(i)).UserId);
        return ids;
    }

    private void send(String text) {
        d.type(R.id.msg_et_msg, text);
        d.click(R.id.msg_btn_send);
    }

    /** My stored message to the peer with this text, or null. */
    private MsgListInfo sent(int peer, String text) {
        for (MsgListInfo m : db.getMsgList(peer)) if (m.me == 1 && text.equals(m.message)) return m;
        return null;
    }

    private Fragment fragment(Class<? extends Fragment> cls) {
        for (Fragment f : AppDriver.fragments(main)) if (cls.isInstance(f)) return f;
        return null;
    }

    private int icon(int id) {
        // Robolectric's drawable shadow records the resource that created the image, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) d.view(id)).getDrawable()).getCreatedFromResId();
    }
}
