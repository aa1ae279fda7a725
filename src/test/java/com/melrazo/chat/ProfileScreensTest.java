/*
 * Exercises the friend and block grids, member profiles with paged posts and likes, the photo
 * history pager and a post's comment screen, all against the stub backend. Data is set up directly
 * through AppDriver.api with befriend, post and comment before the app reads it. The UI is then
 * checked mostly through adapter items rather than drawn text. d, s, main, start, peer, uniq,
 * openProfile, fragment, text and app come from the HomeScreens base class. The profile and the
 * post screens share the list profile_lv_list, whose row 0 is a header, which posts, comments and
 * postRow skip or count.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrazo.chat.data.CommentInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.WritingInfo;
import com.melrazo.chat.ui.PhotoHistoryActivity;
import com.melrazo.chat.ui.WritingActivity;
import com.melrazo.chat.ui.fragment.BlockListFragment;
import com.melrazo.chat.ui.fragment.FriendFragment;
import com.melrazo.chat.ui.fragment.ProfileFragment;
import com.melrazo.chat.ui.fragment.ProfileReadFragment;
import com.melrazo.chat.ui.fragment.ShopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubModel;

/** Friends and blocked grids, a member's profile with its posts and photos, a post with its comments. */
@RunWith(AppTestRunner.class)
public class ProfileScreensTest extends HomeScreens {

    @Test
    public void friendsGridPagesRefreshesAndOpensAProfile() {
        String t = uniq("Fg");
        int me = start(0);
        // 31 friends are added from F0 to F30, so F30 is the newest and F0 the oldest.
        for (int i = 0; i < 31; i++) befriend(me, peer(t + "F" + i, 1));
        d.click(R.id.menu_btn_friend);
        // The first load holds 30 cells; the 31st arrives only when the last cell is shown.
        assertTrue(d.waitFor(() -> fragment(FriendFragment.class) != null && count(grid(R.id.gv_friend)) == 30, 5000));
        assertEquals(t + "F30", nick(grid(R.id.gv_friend), 0));   // the newest friend first
        grid(R.id.gv_friend).setSelection(29);                   // showing the last cell asks for more
        assertTrue(d.waitFor(() -> count(grid(R.id.gv_friend)) == 31, 5000));
        assertEquals(t + "F0", nick(grid(R.id.gv_friend), 30));

        // A friend added now appears only after a pull-down; the refresh reloads a first page of
        // 30, and scrolling to its end brings the other 2, for 32 in all.
        befriend(me, peer(t + "New", 1));
        grid(R.id.gv_friend).setSelection(0);
        ((PullToRefreshGridView) d.view(R.id.gv_friend)).pullDown();
        assertTrue(d.waitFor(() -> t.concat("New").equals(nick(grid(R.id.gv_friend), 0)), 5000));
        grid(R.id.gv_friend).setSelection(29);                   // after a refresh the paging starts over
        assertTrue(d.waitFor(() -> count(grid(R.id.gv_friend)) == 32, 5000));
        // The first cell is the newest friend, and clicking it opens that member's profile.
        cell(grid(R.id.gv_friend), 0).performClick();
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null && d.view(R.id.pro_txt_nickname) != null, 3000));
        assertEquals(t + "New", text(R.id.pro_txt_nickname));
    }

    @Test
    public void blockingFromTheProfileFillsTheBlockListWhichLeadsBackToUnblock() {
        String t = uniq("Bl");
        int b = peer(t + "B", 1);
        int me = start(0);
        openProfile(t + "B");
        d.click(R.id.pro_btn_block);
        // Blocking from the profile is checked both in the local store and on the backend's block
        // list.
        assertTrue(d.waitFor(() -> app().getDbManager().isBlockUser(b), 5000));
        assertEquals(List.of(b), AppDriver.listed(me, "getFriendBlockList"));

        // The block list shows its members in a grid with the same gv_friend id.
        d.click(R.id.menu_btn_block);
        assertTrue(d.waitFor(() -> fragment(BlockListFragment.class) != null && count(grid(R.id.gv_friend)) == 1, 5000));
        assertEquals(t + "B", nick(grid(R.id.gv_friend), 0));
        cell(grid(R.id.gv_friend), 0).performClick();
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null && d.view(R.id.pro_btn_block) != null, 3000));
        assertEquals(View.GONE, d.view(R.id.pro_btn_video).getVisibility());   // a blocked member can't be called
        // Unblocking from the reopened profile clears both the local flag and the backend list.
        d.click(R.id.pro_btn_block);
        assertTrue(d.waitFor(() -> !app().getDbManager().isBlockUser(b), 5000));
        assertEquals(List.of(), AppDriver.listed(me, "getFriendBlockList"));
    }

    @Test
    public void profileShowsPostsInPagesAndLikesTheMember() {
        String t = uniq("Pp");
        int p = peer(t + "P", 1);
        for (int i = 0; i < 12; i++) post(p, "post" + i);
        start(0);
        openProfile(t + "P");
        // The first load brings one page of StubModel.POST_PAGE posts; showing the last row loads
        // the rest, 12 in all, newest first.
        assertTrue(d.waitFor(() -> posts().size() == StubModel.POST_PAGE, 5000));
        assertEquals("post11", posts().get(0).Content);          // newest first
        profileList().setSelection(StubModel.POST_PAGE - 1);     // the last rows ask for more
        assertTrue(d.waitFor(() -> posts().size() == 12, 5000));
        assertEquals("post0", posts().get(11).Content);

        // Scrolls back to row 0, the profile header, so the like button is laid out.
        listRow(0);
        d.click(R.id.pro_btn_like);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.profile_like_success).equals(d.lastToast()), 5000));
        // The like is counted on the backend; the second click is refused with the failure toast
        // and the count stays 1.
        assertEquals(1, AppDriver.api(p, "pw", "getUserLike", p).optInt("like"));
        d.click(R.id.pro_btn_like);                               // once only
        assertTrue(d.waitFor(() -> d.app.getString(R.string.profile_like_failure).equals(d.lastToast()), 5000));
        assertEquals(1, AppDriver.api(p, "pw", "getUserLike", p).optInt("like"));
    }

    @Test
    public void recommendsAPostThenWritesAndDeletesOwnPost() throws Exception {
        String t = uniq("Wr");
        int p = peer(t + "P", 1);
        post(p, "recommend me");
        int me = start(0);
        openProfile(t + "P");
        assertTrue(d.waitFor(() -> posts().size() == 1, 5000));
        // postRow(0) is list row 1; the first recommend raises the count to 1 and the second gets
        // the already-recommended toast.
        postRow(0).findViewById(R.id.profile_btn_recommend).performClick();
        assertTrue(d.waitFor(() -> posts().size() == 1 && posts().get(0).Recommends == 1, 5000));
        postRow(0).findViewById(R.id.profile_btn_recommend).performClick();   // twice: refused
        assertTrue(d.waitFor(() -> d.app.getString(R.string.server_msg_already_recommended).equals(d.lastToast()), 5000));

        d.click(R.id.menu_btn_profile);                           // my own profile: write a post
        // Waits until the nickname shown is mine, because the other member's profile views may
        // still be on screen.
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null && d.view(R.id.pro_btn_msg) != null
                && app().getMe().NickName.equals(text(R.id.pro_txt_nickname)), 5000));
        d.click(R.id.pro_btn_msg);
        WritingActivity w = d.waitForActivity(WritingActivity.class, 3000);
        assertNotNull(w);
        d.type(R.id.wr_et_content, "my own post");
        d.click(R.id.wr_btn_ok);
        assertTrue(d.waitFor(w::isFinishing, 5000));
        // The writing screen finishes itself after OK; returnResult hands its result to main, and
        // the profile list must then show the new post.
        d.returnResult(main, w);
        assertTrue(d.waitFor(() -> posts().size() == 1 && "my own post".equals(posts().get(0).Content), 5000));
        assertEquals(1, AppDriver.api(me, "pw", "getPosts", me, 0).getJSONArray("posts").length());

        // Delete asks for confirmation first; after yes the post is gone on the backend and from
        // the list.
        postRow(0).findViewById(R.id.profile_btn_del).performClick();
        d.run(100);
        assertTrue(d.show().contains(d.app.getString(R.string.profile_wr_delete_qa)));
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> AppDriver.api(me, "pw", "getPosts", me, 0).optJSONArray("posts").length() == 0, 5000));
        assertTrue(d.waitFor(() -> posts().isEmpty(), 5000));
    }

    @Test
    public void photoHistoryUnlocksASecretPhotoForHearts() {
        String t = uniq("Ph");
        int p = peer(t + "P", 1);
        // Fills the peer's four photo slots with image URLs on the stub server.
        for (int k = 0; k < 4; k++) s.user(p).slots[k] = s.url() + "/images/" + t + k + ".png";
        int me = start(0);
        openProfile(t + "P");
        // The image gets its click listener only once the profile has loaded, so the test waits
        // for it.
        assertTrue(d.waitFor(() -> d.view(R.id.home_img).hasOnClickListeners(), 5000));
        d.click(R.id.home_img);
        PhotoHistoryActivity h = d.waitForActivity(PhotoHistoryActivity.class, 3000);
        assertNotNull(h);
        ViewPager w_pager = h.findViewById(R.id.pager);
        assertEquals(4, w_pager.getAdapter().getCount());
        assertEquals(View.GONE, page(w_pager, 0).findViewById(R.id.unlock_layout).getVisibility());   // the first two are open
        // Jumps to page 2 without smooth scrolling, then allows 100 ms for the pager to create
        // that page's view.
        w_pager.setCurrentItem(2, false);
        d.run(100);
        View w_third = page(w_pager, 2);
        assertEquals(View.VISIBLE, w_third.findViewById(R.id.unlock_layout).getVisibility());
        // Unlocking costs StubModel.UNLOCK_HEART and is recorded locally for that slot's URL only,
        // so page 3 stays locked.
        w_third.findViewById(R.id.unlock_btn).performClick();
        assertTrue(d.waitFor(() -> w_third.findViewById(R.id.unlock_layout).getVisibility() == View.GONE, 5000));
        assertEquals(StubModel.INITIAL_HEART - StubModel.UNLOCK_HEART, s.user(me).heart);
        assertEquals(s.user(me).heart, app().getMe().Heart);
        assertTrue(app().getDbManager().isUserImageUnlocked(p, s.user(p).slots[2]));
        assertFalse(app().getDbManager().isUserImageUnlocked(p, s.user(p).slots[3]));
        assertEquals(View.VISIBLE, page(w_pager, 3).findViewById(R.id.unlock_layout).getVisibility());
    }

    @Test
    public void readsAPostWithCommentsThenAVipWritesAndDeletesOne() {
        String t = uniq("Rd");
        int p = peer(t + "P", 1), c = peer(t + "C", 0);
        int w_post = post(p, "read me");
        comment(c, w_post, "first!");
        // grade 1 is set before login; as the later comment shows, such a member may comment on
        // another's post.
        d.setup = u -> u.grade = 1;
        int me = start(0);
        openPost(t + "P");
        assertEquals("read me", text(R.id.profile_read_content));
        assertTrue(d.waitFor(() -> comments().equals(List.of("first!")), 5000));

        // An empty comment is refused on the client with a toast.
        d.click(R.id.cmt_btn_comment);                            // empty
        assertEquals(d.app.getString(R.string.profile_wr_no_comment), d.lastToast());
        d.type(R.id.cmt_et_comment, "nice post");
        d.click(R.id.cmt_btn_comment);                            // VIP may comment
        assertTrue(d.waitFor(() -> comments().equals(List.of("first!", "nice post")), 5000));
        assertEquals(d.app.getString(R.string.profile_wr_writing_success), d.lastToast());

        // Row 2 is my comment (row 0 is the post, row 1 the first comment); its profile button on
        // my own comment leads to a delete confirmation.
        commentRow(2).findViewById(R.id.comt_btn_profile).performClick();   // my comment: delete
        d.run(100);
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> comments().equals(List.of("first!")), 5000));
        // The backend must be back to a single comment.
        assertEquals(1, AppDriver.api(me, "pw", "getPostComments", w_post, 0).optJSONArray("comments").length());
    }

    @Test
    public void commentRuleAsksUnconfirmedMembersToBuyExceptOnTheirOwnPost() {
        String t = uniq("Cr");
        int p = peer(t + "P", 1);
        post(p, "can you comment?");
        int me = start(0);
        // My post is created on the backend before the app reads my profile, so the profile lists
        // it.
        post(me, "my post");
        openPost(t + "P");
        d.type(R.id.cmt_et_comment, "hello");
        d.click(R.id.cmt_btn_comment);
        // An unconfirmed member commenting on another's post gets the buy dialog; yes opens the
        // shop and no comment is stored.
        assertTrue(d.show().contains(d.app.getString(R.string.message_dlgmsg_comment)));
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> fragment(ShopFragment.class) != null, 3000));
        assertEquals(0, AppDriver.api(me, "pw", "getPostComments", postOf(p), 0).optJSONArray("comments").length());

        // On my own post the same member may comment without the dialog.
        d.click(R.id.menu_btn_profile);                           // on one's own post it is allowed
        assertTrue(d.waitFor(() -> fragment(ProfileFragment.class) != null && posts().size() == 1, 5000));
        postRow(0).findViewById(R.id.profile_ll_content).performClick();
        assertTrue(d.waitFor(() -> fragment(ProfileReadFragment.class) != null && d.view(R.id.cmt_btn_comment) != null, 3000));
        d.type(R.id.cmt_et_comment, "thanks all");
        d.click(R.id.cmt_btn_comment);
        assertTrue(d.waitFor(() -> comments().equals(List.of("thanks all")), 5000));
    }

    @Test
    public void confirmedMemberCommentsAndGiftsHeartsToTheAuthor() {
        String t = uniq("Gf");
        int p = peer(t + "P", 1);
        int w_post = post(p, "gift me");
        // confirm = 1 is set before login, so the comment goes through with no dialog.
        d.setup = u -> u.confirm = 1;
        int me = start(0);
        openPost(t + "P");
        d.type(R.id.cmt_et_comment, "confirmed here");
        d.click(R.id.cmt_btn_comment);
        assertTrue(d.waitFor(() -> comments().equals(List.of("confirmed here")), 5000));

        // A 30-heart gift adds a second comment line that starts with my nickname; 30 hearts leave
        // me and arrive as 30 × COIN_PER_HEART coins for the author.
        d.click(R.id.cmumain_read_btn_gift);
        d.click(R.id.msgheart_30);
        assertTrue(d.waitFor(() -> comments().size() == 2, 5000));
        assertEquals(StubModel.INITIAL_HEART - 30, s.user(me).heart);
        assertEquals(s.user(me).heart, app().getMe().Heart);
        assertEquals(30 * StubModel.COIN_PER_HEART, s.user(p).coin);
        assertTrue(comments().get(1).startsWith(app().getMe().NickName));
        assertEquals(View.VISIBLE, commentRow(2).findViewById(R.id.comt_gift).getVisibility());
        assertEquals(2, AppDriver.api(me, "pw", "getPostComments", w_post, 0).optJSONArray("comments").length());
    }

    // ------------------------------------------------------------------ helpers

    private static void befriend(int p_me, int p_friend) {
        // addFriend must answer result_code 0; a missing code reads as -1 and fails.
        assertEquals(0, AppDriver.api(p_me, "pw", "addFriend", p_me, p_friend).optInt("result_code", -1));
    }

    /** A post written by p_user on the backend; answers its number. */
    private static int post(int p_user, String p_text) {
        AppDriver.api(p_user, "pw", "createPost", p_user, p_text.replace(" ", "%20"), " ");
        // The new post's id is read back as the first entry of page 0 of the author's posts, which
        // lists the newest first.
        return postOf(p_user);
    }

    /** The newest post of p_user. */
    private static int postOf(int p_user) {
        return AppDriver.api(p_user, "pw", "getPosts", p_user, 0).optJSONArray("posts").optJSONObject(0).optInt("post_id");
    }

    private static void comment(int p_user, int p_post, String p_text) {
        AppDriver.api(p_user, "pw", "writePostComment", p_user, p_post, p_text.replace(" ", "%20"));
    }

    private GridView grid(int p_id) {
        return ((PullToRefreshGridView) d.view(p_id)).getRefreshableView();
    }

    private static String nick(GridView p_grid, int p_pos) {
        ListAdapter a = p_grid.getAdapter();
        // Answers null past the end, so wait conditions can be checked before the cell has loaded.
        return p_pos < a.getCount() ? ((UserInfo) a.getItem(p_pos)).NickName : null;
    }

    private static int count(GridView p_grid) {
        return p_grid.getAdapter().getCount();
    }

    private static View cell(GridView p_grid, int p_pos) {
        // Scrolls the cell into view and runs queued main-looper work so the grid lays it out; the
        // grid only holds views for visible cells, hence the child index is the position minus the
        // first visible one.
        p_grid.setSelection(p_pos);
        shadowOf(Looper.getMainLooper()).idle();
        return p_grid.getChildAt(p_pos - p_grid.getFirstVisiblePosition());
    }

    private ListView profileList() {
        return ((PullToRefreshListView) d.view(R.id.profile_lv_list)).getRefreshableView();
    }

    /** The posts the profile shows (row 0 is the profile itself). */
    private List<WritingInfo> posts() {
        List<WritingInfo> w_out = new ArrayList<>();
        // Answers an empty list while the list or the profile fragment is absent, so waits can
        // poll during screen changes.
        if (d.view(R.id.profile_lv_list) == null || fragment(ProfileFragment.class) == null) return w_out;
        ListAdapter a = profileList().getAdapter();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < a.getCount(); i++) w_out.add((WritingInfo) a.getItem(i));
        return w_out;
    }

    /** The comments a post shows (row 0 is the post). */
    private List<String> comments() {
        List<String> w_out = new ArrayList<>();
        // Same as posts, but only while the post-reading fragment is shown, and it answers the
        // comment texts.
        if (d.view(R.id.profile_lv_list) == null || fragment(ProfileReadFragment.class) == null) return w_out;
        ListAdapter a = profileList().getAdapter();
        for (int i = 1; i < a.getCount(); i++) w_out.add(((CommentInfo) a.getItem(i)).Comment);
        return w_out;
    }

    private View listRow(int p_pos) {
        ListView w_list = profileList();
        w_list.setSelection(p_pos);
        shadowOf(Looper.getMainLooper()).idle();
        // Same lay-out-then-offset step as cell, applied to the profile list.
        return w_list.getChildAt(p_pos - w_list.getFirstVisiblePosition());
    }

    private View postRow(int p_index) {
        // Adds 1 for the header, so post index 0 is list row 1.
        return listRow(p_index + 1);
    }

    private View commentRow(int p_pos) {
        // Comment positions already count the header, so row 1 is the first comment.
        return listRow(p_pos);
    }

    /** Opens p_nick's profile and the newest post on it. */
    private void openPost(String p_nick) {
        openProfile(p_nick);
        assertTrue(d.waitFor(() -> !posts().isEmpty(), 5000));
        postRow(0).findViewById(R.id.profile_ll_content).performClick();
        assertTrue(d.waitFor(() -> fragment(ProfileReadFragment.class) != null && d.view(R.id.profile_read_content) != null, 3000));
    }

    /** The pager's page for p_pos (ViewPager keeps a page's position in its layout params). */
    private static View page(ViewPager p_pager, int p_pos) {
        try {
            // ViewPager's layout params keep the page position in a field that is not public, so
            // it is read by reflection.
            java.lang.reflect.Field w_position = ViewPager.LayoutParams.class.getDeclaredField("position");
            w_position.setAccessible(true);
            // The pager holds views only for the current page and its neighbours, so a page that
            // was never created is not found.
            for (int i = 0; i < p_pager.getChildCount(); i++) {
                View v = p_pager.getChildAt(i);
                if (w_position.getInt(v.getLayoutParams()) == p_pos) return v;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // No child carries that position.
        throw new AssertionError("no page " + p_pos);
    }
}
