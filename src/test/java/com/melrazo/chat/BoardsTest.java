/*
 * Drives the main screen, the community and photo boards, the image viewer and chat translation
 * against the stub server. Each test seeds users and posts directly through StubServer or
 * AppDriver.api, logs a member in with start, opens a screen with the helpers at the end, and then
 * acts by clicking views or by building list rows and grid tiles from their adapters. Results are
 * checked both on screen and in the backend's stored data. Answers arrive asynchronously, so
 * checks poll with waitFor for up to WAIT ms, and d.run advances time by a fixed amount where
 * there is no condition to wait for.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrazo.chat.data.CommunityInfo;
import com.melrazo.chat.db.DBManager;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.PhotoDetailViewActivity;
import com.melrazo.chat.ui.PhotoWritingActivity;
import com.melrazo.chat.ui.WritingActivity;
import com.melrazo.chat.ui.fragment.CommunityFragment;
import com.melrazo.chat.ui.fragment.CommunityViewFragment;
import com.melrazo.chat.ui.fragment.PhotoFragment;
import com.melrazo.chat.ui.fragment.ShopFragment;
import com.melrazo.chat.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import stubserver.StubModel;
import stubserver.StubServer;

/** The community and photo boards, the image viewer and the chat message's translation. */
@RunWith(AppTestRunner.class)
public class BoardsTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own driver and app handle.
     */
    private final AppDriver d = new AppDriver();
    /**
     * This is the backend kept outside the sandbox, so data seeded through it is what the app's
     * requests see.
     */
    private final StubServer s = AppDriver.server();
    /**
     * Set only by start. fragment() searches this activity, so start must run before any helper
     * that looks up fragments.
     */
    private MainActivity main;
    /** How long a screen may take to get the backend's answer. */
    private static final long WAIT = 10000;

    // ------------------------------------------------------------------ community board
    @Test
    public void communityListPagesRefreshesAndOpensAPost() {
        int ann = s.createUser("cann", "pw", "Ann", 1);
        // Adds PAGE + 1 posts, "post 0" to "post PAGE", so the first page is full and one post is
        // left over. With a PAGE of 10, row 0 is "post 10", and "post 0" becomes row 10 once the
        // second page arrives.
        for (int i = 0; i <= StubModel.PAGE; i++) s.addPost(ann, -1, "", "post " + i, "");
        start("cme", 0);
        openCommunity();
        ListView list = communityList();
        assertEquals(StubModel.PAGE, list.getAdapter().getCount());
        assertEquals("post " + StubModel.PAGE, post(list, 0).Content);
        row(list, StubModel.PAGE - 1);                      // the last row shown asks for the next page
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() > StubModel.PAGE, WAIT));
        assertEquals("post 0", post(list, StubModel.PAGE).Content);  // older posts of other tests follow

        // This post is added after the list has loaded, so only the pull-down reload can bring it
        // in.
        s.addPost(ann, -1, "", "newest", "");
        ((PullToRefreshListView) d.view(R.id.cmu_lv_list)).pullDown();
        // The reload cuts the list back to a single page with the new post first, dropping the
        // rows that paging had added.
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == StubModel.PAGE && "newest".equals(post(list, 0).Content), WAIT));
        row(list, StubModel.PAGE - 1);                      // paging starts over after the reload
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() > StubModel.PAGE, WAIT));

        // The click goes to the row's content area, because that is the view that opens the post.
        row(list, 0).findViewById(R.id.mcu_ll_content).performClick();
        assertTrue(d.waitFor(() -> fragment(CommunityViewFragment.class) != null, WAIT));
        assertTrue(d.show().contains("newest"));
    }

    @Test
    public void communityCategoriesTabsAndApprovalRule() {
        int ann = s.createUser("tann", "pw", "Ann", 1), bob = s.createUser("tbob", "pw", "Bob", 0);
        // Ann's category is set before addPost, so the post she writes next carries category 3,
        // while Bob's post is in category 0.
        s.user(ann).category = 3;
        int waiting = s.addPost(ann, -1, "", "in category 3", "");
        // Status 8 is set on this post only. Opening it must then be refused with the approval
        // toast instead of showing the post view.
        s.setStatus(waiting, 8);
        s.addPost(bob, -1, "", "in category 0", "");
        int me = start("tme", 0);
        openCommunity();
        ListView list = communityList();
        d.click(R.id.junggo_btn_cate_3);
        // waiting is the only category-3 post, so seeing it at the top shows the tab has loaded.
        // Every row is then checked to be in category 3.
        assertTrue(d.waitFor(() -> post(list, 0).No == waiting, WAIT));
        for (int i = 0; i < list.getAdapter().getCount(); i++) assertEquals(3, post(list, i).Category);
        row(list, 0).findViewById(R.id.mcu_ll_content).performClick();
        // Gives the click time to be handled before checking that no post view opened.
        d.run(300);
        assertEquals(d.app.getString(R.string.image_approval), d.lastToast());
        assertTrue(fragment(CommunityViewFragment.class) == null);

        // Comments through the API as me, so the commented-posts tab has exactly one post to list.
        AppDriver.api(me, "pw", "writePostComment", me, waiting, "hi");
        d.click(R.id.cmu_lv_comment);                       // the posts I commented on
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 1 && post(list, 0).No == waiting, WAIT));
        d.click(R.id.cmu_lv_friend);                        // no friends: nothing to show
        assertTrue(d.waitFor(() -> d.app.getString(R.string.no_postting).equals(d.lastToast()), WAIT));
    }

    @Test
    public void writingACommunityPostWithAPhoto() throws Exception {
        start("wme", 0);
        openCommunity();
        d.click(R.id.com_add_btn);
        WritingActivity w = d.waitForActivity(WritingActivity.class, WAIT);
        // An empty post is refused at once with the content hint, before any request is sent.
        d.click(R.id.wr_btn_ok);
        assertEquals(d.app.getString(R.string.profile_wr_content_hint), d.lastToast());
        d.type(R.id.wr_et_content, "my day");
        d.click(R.id.wr_btn_imgchoice);
        d.click(R.id.picch_gallery);
        // Answers the gallery pick that the chooser's gallery button started. The image box then
        // becomes visible.
        pickImage(w);
        assertEquals(View.VISIBLE, d.view(R.id.wr_fl_imagebox).getVisibility());
        d.click(R.id.wr_btn_ok);
        // The writing screen finishes only after the upload succeeds, so finishing marks the post
        // as stored.
        assertTrue(d.waitFor(w::isFinishing, WAIT));
        assertEquals(d.app.getString(R.string.profile_wr_writing_success), d.lastToast());
        // Backend row as read here: index 0 is the post number, 1 the writer, 3 the content and 4
        // the image address.
        Object[] created = mine(false);
        assertEquals("my day", created[3]);
        String image = (String) created[4];
        // The uploaded photo gets an absolute address under /uploads/ on the stub server.
        assertTrue(image, image.startsWith(s.url() + "/uploads/"));

        ((PullToRefreshListView) d.view(R.id.cmu_lv_list)).pullDown();
        ListView list = communityList();
        assertTrue(d.waitFor(() -> post(list, 0).No == (int) created[0], WAIT));
        String thumb = ((NetworkImageView) row(list, 0).findViewById(R.id.mcu_img_content)).getImageURL();
        // The list shows a thumbnail named after the stored file with an s_ prefix, so
        // /uploads/a.png is shown as /uploads/s_a.png.
        assertEquals(image.replace("/uploads/", "/uploads/s_"), thumb);
        // The thumbnail address must serve actual bytes, not merely be formed.
        assertTrue(fetch(thumb).length > 0);
    }

    @Test
    public void commentingOnAPostWritesShowsAndDeletes() {
        int ann = s.createUser("mann", "pw", "Ann", 1);
        int post = s.addPost(ann, -1, "", "ask me", "");
        AppDriver.api(ann, "pw", "writePostComment", ann, post, "first");
        // This change to my user record is set before start. confirm = 1 lets me comment on Ann's
        // post; without it the shop dialog appears, as the permission tests show.
        d.setup = u -> u.confirm = 1;
        int me = start("mme", 0);
        ListView list = openPost();
        // Two rows: the post itself at 0, then Ann's comment.
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        assertTrue(d.show().contains("first"));

        d.click(R.id.cmt_btn_comment);
        // An empty comment is refused locally with a toast, and the list stays at two rows.
        assertEquals(d.app.getString(R.string.profile_wr_no_comment), d.lastToast());
        d.type(R.id.cmt_et_comment, "second one");
        d.click(R.id.cmt_btn_comment);
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 3, WAIT));
        // s.comments returns the post's comments in the order they were stored on the backend.
        assertEquals(List.of("first", "second one"), s.comments(post));
        assertEquals(d.app.getString(R.string.profile_wr_writing_success), d.lastToast());

        // Row 2 is my own comment. Its profile button opens a yes/no dialog, and yes deletes the
        // comment on the backend.
        row(list, 2).findViewById(R.id.comt_btn_profile).performClick();
        d.run(100);
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        assertEquals(List.of("first"), s.comments(post));

        AppDriver.api(ann, "pw", "addFriendBlock", ann, me);    // the author blocks me: error 10029 names her
        d.type(R.id.cmt_et_comment, "third");
        d.click(R.id.cmt_btn_comment);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.server_error_10029, "Ann").equals(d.lastToast()), WAIT));
    }

    @Test
    public void commentPermissionNeedsVipConfirmOrOwnPost() {
        int ann = s.createUser("rann", "pw", "Ann", 1);
        // Ann's post is added before mine, so my post is the newest and becomes row 0.
        s.addPost(ann, -1, "", "not mine", "");
        start("rme", 0);
        // My post can only be added after login, because my UserId is known only then.
        int mine = s.addPost(((ApplicationSetting) d.app).getMe().UserId, -1, "", "mine", "");
        ListView list = openPost();                         // the newest: my own post
        d.type(R.id.cmt_et_comment, "on my own");
        d.click(R.id.cmt_btn_comment);
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        assertEquals(List.of("on my own"), s.comments(mine));

        // Going back and reopening the community tab gives a list with both posts, in which row 1
        // is Ann's older post.
        main.onBackPressed();
        d.run(300);
        openCommunity();
        row(communityList(), 1).findViewById(R.id.mcu_ll_content).performClick();
        assertTrue(d.waitFor(() -> fragment(CommunityViewFragment.class) != null, WAIT));
        d.type(R.id.cmt_et_comment, "stranger");
        d.click(R.id.cmt_btn_comment);
        // On a stranger's post the comment button shows this dialog instead of sending anything.
        assertEquals(d.app.getString(R.string.message_dlgtitle_comment), ((TextView) d.view(R.id.dil_yn_title)).getText().toString());
        // No only closes the dialog. The next try shows it again, and yes leads to the shop.
        d.click(R.id.dil_yn_no);
        d.click(R.id.cmt_btn_comment);
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> fragment(ShopFragment.class) != null, WAIT));
        // The request log shows that the comment never reached the server in either try.
        assertFalse(s.requestLog().stream().anyMatch(r -> r.startsWith("writePostComment") && r.contains("stranger")));
    }

    @Test
    public void recommendingAndGiftingHeartsOnAPost() {
        int ann = s.createUser("gann", "pw", "Ann", 1);
        int post = s.addPost(ann, -1, "", "like me", "");
        int me = start("gme", 0);
        ListView list = openPost();
        // The header view is kept so its recommend count can be polled after the click.
        View header = row(list, 0);
        header.findViewById(R.id.cmumain_read_btn_commend).performClick();
        assertTrue(d.waitFor(() -> s.recommends(post) == 1, WAIT));
        assertTrue(d.waitFor(() -> "1".equals(((TextView) header.findViewById(R.id.cmumain_read_recom)).getText().toString()), WAIT));

        // The balance is read from the backend before gifting, so the deduction can be checked
        // exactly.
        int hearts = s.user(me).heart;
        row(list, 0).findViewById(R.id.cmumain_read_btn_gift).performClick();
        d.run(100);
        // msgheart_10 picks a gift of 10 hearts.
        d.click(R.id.msgheart_10);
        // A gift is stored as a comment on the post, so the comment count shows the request has
        // completed.
        assertTrue(d.waitFor(() -> s.comments(post).size() == 1, WAIT));
        assertEquals(hearts - 10, s.user(me).heart);
        assertEquals(hearts - 10, ((ApplicationSetting) d.app).getMe().Heart);
        // Ann earns COIN_PER_HEART coins per heart, so 10 hearts give her 10 × COIN_PER_HEART. The
        // app's cached user also shows the new heart balance.
        assertEquals(10 * StubModel.COIN_PER_HEART, s.user(ann).coin);
        // The stored text is the sender's name, the gift message and a ####gift marker. The list
        // shows it without the marker and with the gift icon visible.
        assertEquals("Me" + d.app.getString(R.string.post_gift_message, 10) + "####gift", s.comments(post).get(0));
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        View gift = row(list, 1);
        assertEquals(View.VISIBLE, gift.findViewById(R.id.comt_gift).getVisibility());
        assertEquals("Me" + d.app.getString(R.string.post_gift_message, 10), ((TextView) gift.findViewById(R.id.comt_txt_comment)).getText().toString());

        s.user(me).heart = 5;                               // the balance does not cover the gift
        row(list, 0).findViewById(R.id.cmumain_read_btn_gift).performClick();
        d.run(100);
        d.click(R.id.msgheart_10);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.server_msg_not_enough_heart).equals(d.lastToast()), WAIT));
        // A refused gift leaves both the balance and the comment list unchanged.
        assertEquals(5, s.user(me).heart);
        assertEquals(1, s.comments(post).size());
    }

    @Test
    public void recommendingKeepsTheCommentsShown() {
        int ann = s.createUser("kann", "pw", "Ann", 1);
        int post = s.addPost(ann, -1, "", "like me", "");
        AppDriver.api(ann, "pw", "writePostComment", ann, post, "nice");
        start("kme", 0);
        ListView list = openPost();
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        row(list, 0).findViewById(R.id.cmumain_read_btn_commend).performClick();
        assertTrue(d.waitFor(() -> s.recommends(post) == 1, WAIT));
        // Lets any reload that the recommendation triggers finish, then checks that both rows
        // remain.
        d.run(1000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("nice", ((TextView) row(list, 1).findViewById(R.id.comt_txt_comment)).getText().toString());

        main.onBackPressed();
        d.run(300);
        // The same check for a photo post, which gets its comment through writePhotoComment.
        int photo = s.addPost(ann, 3, "cat", "my cat", s.url() + "/images/cat.png");
        AppDriver.api(ann, "pw", "writePhotoComment", ann, photo, "cute");
        ListView photoList = openPhoto();
        assertTrue(d.waitFor(() -> photoList.getAdapter().getCount() == 2, WAIT));
        row(photoList, 0).findViewById(R.id.photodetail_view_btn_commend).performClick();
        assertTrue(d.waitFor(() -> s.recommends(photo) == 1, WAIT));
        d.run(1000);
        assertEquals(2, photoList.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ photo board
    @Test
    public void photoBoardTabsScrollAndOpenAPhoto() {
        int ann = s.createUser("pann", "pw", "Ann", 1);
        // PAGE + 1 category-0 photos, so the grid has more than one page.
        for (int i = 0; i <= StubModel.PAGE; i++) s.addPost(ann, 0, "title " + i, "photo " + i, s.url() + "/images/p" + i + ".png");
        // A category-1 photo; the funny tab lists it, labelled with the funny string.
        int funny = s.addPost(ann, 1, "joke", "haha", s.url() + "/images/joke.png");
        int me = start("pme", 0);
        // My photo is added last, so it is the newest and becomes tile 0 of the first page.
        int selfie = s.addPost(me, 2, "me", "selfie", s.url() + "/images/me.png");
        RecyclerView rv = openPhotos();
        assertEquals(StubModel.PAGE, rv.getAdapter().getItemCount());
        // Tiles are told apart by the post number shown in photo_item_gv_img_photoid.
        assertEquals(String.valueOf(selfie), tileText(rv, 0, R.id.photo_item_gv_img_photoid));
        rv.scrollToPosition(StubModel.PAGE - 1);            // the end of the grid asks for the next page
        assertTrue(d.waitFor(() -> rv.getAdapter().getItemCount() > StubModel.PAGE, WAIT));

        d.click(R.id.photo_list__btn_funy);
        assertTrue(d.waitFor(() -> tileText(rv, 0, R.id.photo_item_gv_img_photoid).equals(String.valueOf(funny)), WAIT));
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Every tile on the funny tab carries the bracketed funny label.
            assertEquals("[" + d.app.getString(R.string.funny) + "]", tileText(rv, i, R.id.photo_item_gv_category));
        }
        // The my-photos tab lists only my own selfie.
        d.click(R.id.photo_btn_myphoto);
        assertTrue(d.waitFor(() -> rv.getAdapter().getItemCount() == 1
                && tileText(rv, 0, R.id.photo_item_gv_img_photoid).equals(String.valueOf(selfie)), WAIT));

        d.click(R.id.photo_list__btn_funy);
        assertTrue(d.waitFor(() -> tileText(rv, 0, R.id.photo_item_gv_img_photoid).equals(String.valueOf(funny)), WAIT));
        // Opening the funny tab's first tile shows the detail screen with the photo's title and
        // content.
        tile(rv, 0).performClick();
        assertNotNull(d.waitForActivity(PhotoDetailViewActivity.class, WAIT));
        d.run(500);
        assertTrue(d.show().contains("joke") && d.show().contains("haha"));
    }

    @Test
    public void writingAPhotoPostNeedsTitleContentAndPhoto() throws Exception {
        start("wpme", 0);
        d.click(R.id.main_btn_btm_phto);                          // an empty board: no grid until a photo is posted
        assertTrue(d.waitFor(() -> fragment(PhotoFragment.class) != null && d.view(R.id.photo_btn_insert) != null, WAIT));
        d.click(R.id.photo_btn_insert);
        PhotoWritingActivity w = d.waitForActivity(PhotoWritingActivity.class, WAIT);
        // The checks run in the order title, content, photo. Each submit reports the first field
        // still missing.
        d.click(R.id.witing_btn_ph_ok);
        assertEquals(d.app.getString(R.string.photo_title_none), d.lastToast());
        d.type(R.id.photo_title, "sunset");
        d.click(R.id.witing_btn_ph_ok);
        assertEquals(d.app.getString(R.string.profile_wr_content_hint), d.lastToast());
        d.type(R.id.writing_ph_content, "at the beach");
        d.click(R.id.witing_btn_ph_ok);
        assertEquals(d.app.getString(R.string.photo_none), d.lastToast());

        ((Spinner) d.view(R.id.photo_spinner)).setSelection(1);
        d.run(100);
        // Registers an activity that handles the crop action for images, so the app's crop intent
        // has a target to resolve to.
        ComponentName crop = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
        shadowOf(d.app.getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(d.app.getPackageManager()).addIntentFilterForActivity(crop, filter);
        d.click(R.id.witing_btn_ph_imgchoice);
        d.click(R.id.picch_gallery);
        pickImage(w);
        Intent cropping = d.external.get(d.external.size() - 1);     // the crop app writes its output
        assertEquals(crop, cropping.getComponent());
        Uri out = cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the output Uri's path, with its leading /external/ removed, under the external
        // storage directory, and writes a PNG there as the crop result. For example,
        // /external/x.png becomes <external storage>/x.png.
        File photo = png(new File(Environment.getExternalStorageDirectory(), out.getPath().replaceFirst("^/external/", "")));
        // Answers the crop with RESULT_OK, so the activity takes the file at its output Uri.
        shadowOf(w).receiveResult(cropping, Activity.RESULT_OK, new Intent());
        d.click(R.id.witing_btn_ph_ok);
        assertTrue(d.waitFor(w::isFinishing, WAIT));
        assertEquals(d.app.getString(R.string.profile_wr_writing_success), d.lastToast());
        Object[] created = mine(true);
        // For a photo post, index 2 is the title, 3 the content and 5 the category chosen in the
        // spinner.
        assertEquals(List.of("sunset", "at the beach", 1), List.of(created[2], created[3], created[5]));

        d.click(R.id.photo_list__btn_funy);
        RecyclerView rv = d.view(R.id.ph_main);
        // The new photo is the newest on the funny tab, so it is tile 0.
        assertTrue(d.waitFor(() -> tileText(rv, 0, R.id.photo_item_gv_img_photoid).equals(String.valueOf(created[0])), WAIT));
        String image = ((NetworkImageView) tile(rv, 0).findViewById(R.id.photo_gv_img_face)).getImageURL();
        assertEquals(created[4], image);
        assertTrue(image.startsWith(s.url() + "/uploads/"));
        // The server holds exactly the bytes that were written as the crop's output.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), fetch(image)));
    }

    @Test
    public void photoCommentsWriteDeleteAndOpenTheCommentersProfile() {
        int ann = s.createUser("dann", "pw", "Ann", 1), bob = s.createUser("dbob", "pw", "Bob", 0);
        int photo = s.addPost(ann, 0, "garden", "my roses", s.url() + "/images/roses.png");
        // The comment is sent through the API with %20 in it. Both the screen and the backend hold
        // it as "nice shot".
        AppDriver.api(bob, "pw", "writePhotoComment", bob, photo, "nice%20shot");
        d.setup = u -> u.confirm = 1;
        start("dme", 0);
        ListView list = openPhoto();
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        assertEquals("nice shot", ((TextView) row(list, 1).findViewById(R.id.photodetailcomt_txt_comment)).getText().toString());

        d.type(R.id.photodetail_et_comment, "lovely");
        d.click(R.id.photodetail_btn_comment);
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 3, WAIT));
        assertEquals(List.of("nice shot", "lovely"), s.comments(photo));
        // Row 2 is my own comment, so its profile button offers deletion, which is confirmed with
        // yes.
        row(list, 2).findViewById(R.id.photodetailcomt_btn_profile).performClick();
        d.run(100);
        d.click(R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        assertEquals(List.of("nice shot"), s.comments(photo));

        // The detail activity is kept so the test can tell when a new activity comes on top.
        Activity detail = d.top();
        // On Bob's comment, the same button opens MainActivity with go_profile set to 1, which
        // shows Bob's profile.
        row(list, 1).findViewById(R.id.photodetailcomt_btn_profile).performClick();
        assertTrue(d.waitFor(() -> d.top() != detail && d.top() instanceof MainActivity, WAIT));
        assertEquals(1, d.top().getIntent().getIntExtra("go_profile", 0));
        d.run(1000);
        assertTrue(d.show().contains("Bob"));
    }

    @Test
    public void recommendingGiftingAndTheCommentRuleOnAPhoto() {
        int ann = s.createUser("hann", "pw", "Ann", 1);
        int photo = s.addPost(ann, 3, "cat", "my cat", s.url() + "/images/cat.png");
        int me = start("hme", 0);
        ListView list = openPhoto();
        View header = row(list, 0);
        header.findViewById(R.id.photodetail_view_btn_commend).performClick();
        assertTrue(d.waitFor(() -> s.recommends(photo) == 1, WAIT));
        assertTrue(d.waitFor(() -> "1".equals(((TextView) header.findViewById(R.id.photodetail_view_recom)).getText().toString()), WAIT));

        int hearts = s.user(me).heart;
        row(list, 0).findViewById(R.id.photodetail_read_btn_gift).performClick();
        d.run(100);
        // A gift of 30 hearts this time, so Ann earns 30 × COIN_PER_HEART coins.
        d.click(R.id.msgheart_30);
        assertTrue(d.waitFor(() -> s.comments(photo).size() == 1, WAIT));
        assertEquals("Me" + d.app.getString(R.string.post_gift_message, 30) + "####gift", s.comments(photo).get(0));
        assertEquals(hearts - 30, s.user(me).heart);
        assertEquals(30 * StubModel.COIN_PER_HEART, s.user(ann).coin);
        assertTrue(d.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.photodetailcomt_gift).getVisibility());

        d.type(R.id.photodetail_et_comment, "meow");       // neither VIP nor confirmed: offered the shop
        d.click(R.id.photodetail_btn_comment);
        assertEquals(d.app.getString(R.string.message_dlgtitle_comment), ((TextView) d.view(R.id.dil_yn_title)).getText().toString());
        d.click(R.id.dil_yn_yes);
        // The shop opens in a MainActivity on top of the detail screen, so fragments are searched
        // there and not in main.
        assertTrue(d.waitFor(() -> d.top() instanceof MainActivity && AppDriver.fragments((MainActivity) d.top()).stream()
                .anyMatch(f -> f instanceof ShopFragment), WAIT));
        // Only the gift comment exists, so "meow" was never sent.
        assertEquals(1, s.comments(photo).size());
    }

    // ------------------------------------------------------------------ image viewer, translation
    @Test
    public void imageViewerShowsThePostsPictureOnTheBackendsPage() throws Exception {
        int ann = s.createUser("vann", "pw", "Ann", 1);
        String image = s.url() + "/images/view.png";
        s.addPost(ann, -1, "", "look", image);
        start("vme", 0);
        ListView list = openPost();
        row(list, 0).findViewById(R.id.cmumain_read_img).performClick();
        ImageViewActivity viewer = d.waitForActivity(ImageViewActivity.class, WAIT);
        String page = shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl();
        // The viewer loads the backend's imageviewer.php, passing the image address without its
        // first seven characters as the url parameter.
        assertEquals(ApplicationSetting.URL + "/imageview/imageviewer.php?url=" + image.substring(7), page);
        // The page the backend serves embeds the full image address as the img src.
        assertTrue(new String(fetch(page), "UTF-8").contains("src=\"" + image + "\""));
        assertTrue(fetch(image).length > 0);
    }

    @Test
    public void translatingAChatMessageShowsTheTranslation() {
        int tia = s.createUser("trtia", "pw", "Tia", 1);
        start("trme", 0);
        DBManager db = ((ApplicationSetting) d.app).getDbManager();
        long t = System.currentTimeMillis();
        // Seeds a received message and its chat-list entry straight into the local database, so
        // the message list has one row without any server round trip.
        db.addMessage(tia, "good morning", t, 0, 1, 0);
        db.addMsgUser(tia, " ", "Tia", 1, t, "good morning", true, 0);
        d.click(R.id.main_btn_btm_send);
        assertTrue(d.waitFor(() -> d.view(R.id.msguserlist_list) != null, WAIT));
        ListView users = d.view(R.id.msguserlist_list);
        // Clicking Tia's row opens the conversation with her.
        users.getAdapter().getView(0, null, users).performClick();
        assertTrue(d.waitFor(() -> d.view(R.id.msg_list) != null && d.view(R.id.msg_btn_send) != null, WAIT));
        d.run(300);

        ListView msgs = d.view(R.id.msg_list);
        // Tapping the received message's box starts the translation.
        row(msgs, 0).findViewById(R.id.msg_you_box).performClick();
        // Expected text: the original, a newline, then in brackets the part of Util.getLanguage
        // before its first '#', then the translation, which here reads the same as the original.
        String translated = "good morning\n[" + Util.getLanguage(d.app).split("#")[0] + "] good morning";
        assertTrue(d.waitFor(() -> d.show().contains(translated), WAIT));     // the task stores it, then the list reloads
        assertEquals(translated, db.getMsgList(tia).get(0).message);
        // After translation the stored row's type is 10.
        assertEquals(10, db.getMsgList(tia).get(0).type);
    }

    // ------------------------------------------------------------------ helpers
    private int start(String member, int sex) {
        // Logs in with password pw, name Me and the given sex, and keeps the MainActivity for
        // fragment lookups. It dismisses a yes/no dialog if one appears; when none appears, this
        // blocks for the full WAIT. It returns the app's user id.
        main = d.loginAs(member, "pw", "Me", sex);
        if (d.waitFor(() -> d.view(R.id.dil_yn_no) != null, WAIT)) d.click(R.id.dil_yn_no);
        return ((ApplicationSetting) d.app).getMe().UserId;
    }

    private void openCommunity() {
        d.click(R.id.main_btn_btm_cum);
        assertTrue(d.waitFor(() -> fragment(CommunityFragment.class) != null, WAIT));
        // Gives the first page time to load after the fragment appears.
        d.run(500);
    }

    /** Community tab, then the newest post: its comment list (row 0 is the post). */
    private ListView openPost() {
        openCommunity();
        row(communityList(), 0).findViewById(R.id.mcu_ll_content).performClick();
        assertTrue(d.waitFor(() -> fragment(CommunityViewFragment.class) != null, WAIT));
        d.run(500);
        // The pull-to-refresh wrapper holds the actual ListView.
        return ((PullToRefreshListView) d.view(R.id.profile_lv_list)).getRefreshableView();
    }

    /** Photo tab: its grid once the first page is shown. */
    private RecyclerView openPhotos() {
        d.click(R.id.main_btn_btm_phto);
        assertTrue(d.waitFor(() -> fragment(PhotoFragment.class) != null && d.view(R.id.ph_main) != null
                && ((RecyclerView) d.view(R.id.ph_main)).getAdapter() != null, WAIT));
        d.run(300);
        return d.view(R.id.ph_main);
    }

    /** Photo tab, then the newest photo: its comment list (row 0 is the photo). */
    private ListView openPhoto() {
        tile(openPhotos(), 0).performClick();
        assertNotNull(d.waitForActivity(PhotoDetailViewActivity.class, WAIT));
        d.run(500);
        return ((PullToRefreshListView) d.view(R.id.photodetail_lv_list)).getRefreshableView();
    }

    /** The grid's tile for a position, bound as the grid binds it (a click opens the photo). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View tile(RecyclerView rv, int at) {
        RecyclerView.Adapter a = rv.getAdapter();
        // A new holder is created and bound on every call. The tile reflects the adapter's current
        // data, but it is not the view on screen.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(at));
        a.bindViewHolder(h, at);
        return h.itemView;
    }

    private static String tileText(RecyclerView rv, int at, int id) {
        // Returns empty text for a missing adapter or position, so waitFor conditions can poll
        // before the grid fills.
        if (rv.getAdapter() == null || at >= rv.getAdapter().getItemCount()) return "";
        return ((TextView) tile(rv, at).findViewById(id)).getText().toString();
    }

    private ListView communityList() {
        return ((PullToRefreshListView) d.view(R.id.cmu_lv_list)).getRefreshableView();
    }

    private static CommunityInfo post(ListView list, int at) {
        // Past the end of the list it returns a new CommunityInfo, so polling conditions read its
        // default fields instead of throwing.
        return at < list.getAdapter().getCount() ? (CommunityInfo) list.getAdapter().getItem(at) : new CommunityInfo();
    }

    /** The row the list's adapter builds for a position (its buttons act as on screen). */
    private static View row(ListView list, int at) {
        // The row is built without a convertView each time, so every call inflates a new row.
        return list.getAdapter().getView(at, null, list);
    }

    private Fragment fragment(Class<? extends Fragment> cls) {
        // Only main's fragments are searched, not those of other activities on top.
        for (Fragment f : AppDriver.fragments(main)) if (cls.isInstance(f)) return f;
        return null;
    }

    /** Answers the gallery pick that the activity started with a new PNG photo. */
    private void pickImage(Activity a) throws Exception {
        // The newest recorded external intent must be the gallery pick.
        Intent pick = d.external.get(d.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // nanoTime in the name makes each picked file new.
        File f = png(new File(a.getCacheDir(), "pick" + System.nanoTime() + ".png"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        d.run(100);
    }

    private static File png(File f) throws Exception {
        // Draws a 40×30 RGB image with one red pixel and writes it as PNG, creating the parent
        // folders first.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(5, 5, 0xff0000);
        f.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    /** The newest community post (p_photo false) or photo talk of the logged-in user on the backend. */
    private Object[] mine(boolean p_photo) {
        int me = ((ApplicationSetting) d.app).getMe().UserId;
        Object[] w_last = null;
        for (Object[] p : s.posts(p_photo)) if ((int) p[1] == me) w_last = p;
        return w_last;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response through a plain URL connection, outside the app's network code.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
