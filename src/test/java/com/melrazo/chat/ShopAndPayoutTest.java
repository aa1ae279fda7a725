/*
 * Covers how coins leave and hearts enter the app: payout by bank or PayPal, the shop and the
 * event shop over the stub billing service, bank charge requests, and the raffle. Tests drive the
 * screens through AppDriver and check that the stub server's user, the app's in-memory user and
 * the text on screen agree, and they read the server's request log for what was sent. The stub
 * billing service ends each purchase screen as cancelled, so hearts arrive only from purchases a
 * test adds as already owned, which the shops credit and consume. Popups and owned purchases stay
 * between tests, so reset clears them after each one.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.ChargeDirectActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.PopupActivity;
import com.melrazo.chat.ui.RaffleActivity;
import com.melrazo.chat.ui.ShopEventActivity;
import com.melrazo.chat.ui.fragment.PaypalFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubModel;
import stubserver.StubServer;

/** Payout, the shops (Play billing stays unpaid unless a test adds a purchase), bank charge, raffle. */
@RunWith(AppTestRunner.class)
public class ShopAndPayoutTest {
    private final StubServer s = AppDriver.server();

    @After
    public void reset() {
        s.popups.clear();
        IInAppBillingService.Stub.clearPurchases();
    }

    private static UserInfo me(AppDriver d) {
        return ((ApplicationSetting) d.app).getMe();
    }

    private static String text(AppDriver d, int id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    /**
     * A Korean SIM country gives the payout screen its bank transfer form; without it, the tests
     * see the PayPal-only layout.
     */
    private static void setKorea(AppDriver d) {
        shadowOf((TelephonyManager) d.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
    }

    /** Opens the payout screen from the side menu once its amount list has come. */
    private static void openPayout(AppDriver d) {
        d.click(R.id.menu_btn_refund);
        // The amount list fills only once the server answers, so the wait covers both the fragment
        // being attached and the spinner having items.
        assertTrue(d.waitFor(() -> AppDriver.fragments((MainActivity) d.top()).stream().anyMatch(f -> f instanceof PaypalFragment)
                && ((Spinner) d.view(R.id.refund_spin_coin)).getCount() > 0, 5000));
    }

    /** Clicks send and answers the toast. */
    private static String send(AppDriver d) {
        // Failed checks toast at once, so the toast is read right after the click; successful
        // sends are waited for separately.
        d.click(R.id.refund_btn_send);
        return d.lastToast();
    }

    @Test
    public void bankPayoutChecksEachFieldTheResidentNumberAndTheBalance() {
        AppDriver d = new AppDriver();
        setKorea(d);
        d.startAs("pay_kr", "pw", "Paykr", 1, u -> u.coin = 5000, MainActivity.class);
        int id = me(d).UserId;
        openPayout(d);
        assertEquals(View.VISIBLE, d.view(R.id.refund_ll_transfer_input).getVisibility());
        assertEquals("1,500 Coin", ((Spinner) d.view(R.id.refund_spin_coin)).getItemAtPosition(0));   // no payout yet
        // Worked through: 5000 × 10.8 = 54,000; plus 1 % gives 54,540; less 3.3 % of that gives
        // 52,740.18, shown as whole won.
        assertEquals("₩ 52,740", text(d, R.id.refund_txt_mymoney));       // 5000 x 10.8, +1 % refund rate, -3.3 % above 33,000
        assertEquals(d.app.getString(R.string.refund_no_bankname), send(d));
        d.type(R.id.refund_et_bank, "Hana");
        assertEquals(d.app.getString(R.string.refund_no_bankaccount), send(d));
        d.type(R.id.refund_et_account, "123-456");
        assertEquals(d.app.getString(R.string.refund_no_name), send(d));
        d.type(R.id.refund_et_name, "Kim");
        // Each check toasts its own message in turn: bank name, account, name, and then the
        // resident number, which fails when empty, when its second part has six digits, and when
        // its check digit is wrong.
        for (String[] rrn : new String[][]{{"", ""}, {"900101", "123456"}, {"900101", "1234567"}}) {   // empty, short, bad check digit
            d.type(R.id.refund_et_socialno1, rrn[0]);
            d.type(R.id.refund_et_socialno2, rrn[1]);
            assertEquals(d.app.getString(R.string.refund_no_social), send(d));
        }
        // Changing only the last digit turns the number valid; selection 3 then asks for more
        // coins than the 5,000 held, so the balance check is the one that fails.
        d.type(R.id.refund_et_socialno2, "1234568");
        ((Spinner) d.view(R.id.refund_spin_coin)).setSelection(3);                              // 10,000 coins
        assertEquals(d.app.getString(R.string.refund_no_coin), send(d));
        // None of the rejected attempts may reach the server.
        assertFalse(String.join(" ", s.requestLog()).contains("requestRefund/" + id + "/"));

        ((Spinner) d.view(R.id.refund_spin_coin)).setSelection(0);
        // Selection 0 pays out 1,500 of 5,000, leaving 3,500 on the server, in the app and on
        // screen.
        d.click(R.id.refund_btn_send);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.refund_ok).equals(d.lastToast()), 5000));
        assertEquals(3500, s.user(id).coin);
        assertEquals(3500, me(d).Coin);
        assertEquals("3,500", text(d, R.id.refund_txt_mycoin));
        // The request carries the account, an empty email slot, the amount, the name, the bank and
        // the two resident number parts joined together.
        assertTrue(s.requestLog().contains("requestRefund/" + id + "/123-456//1500/Kim/Hana/9001011234568"));
        // A successful send clears the form.
        assertEquals("", text(d, R.id.refund_et_socialno1));
    }

    @Test
    public void payPalPayoutIsTheOnlyWayOutsideKorea() {
        AppDriver d = new AppDriver();
        d.startAs("pay_us", "pw", "Payus", 1, u -> u.coin = 4000, MainActivity.class);
        int id = me(d).UserId;
        openPayout(d);
        // Outside Korea the bank tab and the transfer inputs are hidden, and the smallest payout
        // is 3,000 coins.
        assertEquals(View.GONE, d.view(R.id.refund_tab_bank).getVisibility());
        assertEquals(View.GONE, d.view(R.id.refund_ll_transfer_input).getVisibility());
        assertEquals("3,000 Coin", ((Spinner) d.view(R.id.refund_spin_coin)).getItemAtPosition(0));
        // The money text updates after the selection, so a short run comes before it is read.
        d.run(100);
        assertEquals("US＄27.00", text(d, R.id.refund_txt_money));
        assertEquals(d.app.getString(R.string.refund_no_id), send(d));
        d.type(R.id.refund_payid, "pp-kim");
        // The email is emptied so that, once the payout id is filled, the missing-email check is
        // the one reached.
        d.type(R.id.refund_email, "");
        assertEquals(d.app.getString(R.string.refund_no_mail), send(d));
        d.type(R.id.refund_email, "kim@example.com");
        d.click(R.id.refund_btn_send);
        assertTrue(d.waitFor(() -> d.app.getString(R.string.refund_ok).equals(d.lastToast()), 5000));
        // 4,000 less the 3,000 paid out leaves 1,000.
        assertEquals(1000, s.user(id).coin);
        assertEquals("1,000", text(d, R.id.refund_txt_mycoin));
        // The email is URL-encoded, with @ as %40, and the three bank-only slots are sent as
        // encoded single spaces.
        assertTrue(s.requestLog().contains("requestRefund/" + id + "/pp-kim/kim%40example.com/3000/%20/%20/%20"));
    }

    @Test
    public void shopPurchaseScreenEndsUnpaidAndAnOwnedPurchaseIsCredited() throws Exception {
        AppDriver d = new AppDriver();
        MainActivity main = d.loginAs("shop1", "pw", "Shop", 0);
        int id = me(d).UserId;
        d.click(R.id.menu_btn_buy);
        assertTrue(d.waitFor(() -> d.view(R.id.shop_frag_txt_heart) != null, 5000));
        // A new user starts with 100 hearts, the base that the later heart sums build on.
        assertEquals("100", text(d, R.id.shop_frag_txt_heart));
        // The 51-heart pack opens the purchase screen for sku heart_5; the stub finishes it as
        // cancelled, so nothing is credited.
        d.click(R.id.shop_frag_ll_51);
        assertTrue(d.waitFor(() -> d.activities.stream().anyMatch(c -> c.get() instanceof PurchaseActivity), 5000));
        Activity buy = d.activities.stream().map(c -> c.get()).filter(a -> a instanceof PurchaseActivity).findFirst().get();
        assertEquals("heart_5", buy.getIntent().getStringExtra("sku"));
        assertTrue(buy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
        d.run(500);
        assertEquals(100, s.user(id).heart);
        assertEquals(100, me(d).Heart);

        // Once an owned purchase is added, reopening the shop credits it: 100 + 51 = 151 on the
        // server and on screen. The purchase is then consumed, leaving the owned list empty.
        IInAppBillingService.Stub.addPurchase("inapp", "{\"productId\":\"heart_5\",\"purchaseToken\":\"tok-shop1\"}", "sig");
        d.click(R.id.menu_btn_buy);                  // the shop credits what is owned
        assertTrue(d.waitFor(() -> d.app.getString(R.string.scr_shop_buy_ok, 51).equals(d.lastToast()), 5000));
        assertEquals(151, s.user(id).heart);
        assertEquals("151", text(d, R.id.shop_frag_txt_heart));
        d.run(300);
        assertTrue(IInAppBillingService.Stub.asInterface(null).getPurchases(3, "", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());       // consumed
    }

    @Test
    public void eventShopCreditsOwnedPurchasesAndSubscriptions() throws Exception {
        // The popup carries a shop link, but the test closes it and reaches the event shop from
        // the main screen's gift button instead.
        s.popups.add(new String[]{"/images/gift.png", "javascript:window.Android.ShowShop();"});
        AppDriver d = new AppDriver();
        Activity popup = d.startAs("eshop1", "pw", "Eshop", 0, null, PopupActivity.class);
        int id = me(d).UserId;
        popup.findViewById(R.id.dil_ad_btn_close).performClick();
        assertNotNull(d.waitForActivity(MainActivity.class, 5000));
        // One owned in-app pack and one subscription are waiting before the event shop opens, and
        // it must credit both without any click.
        IInAppBillingService.Stub.addPurchase("inapp", "{\"productId\":\"heart_10\",\"purchaseToken\":\"tok-ev1\"}", "sig");
        IInAppBillingService.Stub.addPurchase("subs", "{\"productId\":\"vip_1\",\"purchaseToken\":\"tok-ev2\"}", "sig2");
        d.click(R.id.main_btn_btm_gift_li);
        assertNotNull(d.waitForActivity(ShopEventActivity.class, 5000));
        int hearts = 100 + 104 + 10 + StubModel.VIP_HEARTS[1];      // the 104-heart pack + 10 % event bonus, VIP hearts
        // The VIP level, the server's grade and a VIP end date in the future all come from the
        // subscription.
        assertTrue(d.waitFor(() -> me(d).VipLevel == 1 && s.user(id).heart == hearts, 5000));
        assertEquals(1, s.user(id).grade);
        assertTrue(me(d).VipLevelDate > System.currentTimeMillis());
        d.run(300);
        assertTrue(IInAppBillingService.Stub.asInterface(null).getPurchases(3, "", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        // A new purchase from the event shop is cancelled by the stub, so hearts stay at the sum
        // above and the event shop stays on top.
        d.click(R.id.shop_ll_104);                   // Play's screen: cancelled, nothing bought
        assertTrue(d.waitFor(() -> d.activities.stream().anyMatch(c -> c.get() instanceof PurchaseActivity), 5000));
        d.run(300);
        assertEquals(hearts, s.user(id).heart);
        assertTrue(d.top() instanceof ShopEventActivity);
    }

    @Test
    public void bankChargeRequestChecksTheForm() {
        AppDriver d = new AppDriver();
        d.loginAs("charge1", "pw", "Charge", 0);
        d.click(R.id.menu_btn_buy);
        assertTrue(d.waitFor(() -> d.view(R.id.shop_frag_btn_direct) != null, 5000));
        d.click(R.id.shop_frag_btn_direct);
        assertNotNull(d.waitForActivity(ChargeDirectActivity.class, 5000));
        // Each case breaks one rule: an empty name, a name too long, a short phone number, and
        // then the unselected amount at position 0. Each expects its own toast.
        String[][] cases = {{"", "01012345678", "2", "입금자명을 넣어주세요."}, {"Kimchulsoo", "01012345678", "2", "입금자명은 6글자 이하로 넣어주세요."},
                {"Kim", "0101234", "2", "전화번호를 정확히 적어주세요."}, {"Kim", "01012345678", "0", "입금금액을 선택해주세요."}};
        for (String[] c : cases) {
            d.type(R.id.cd_name, c[0]);
            d.type(R.id.cd_phone, c[1]);
            ((Spinner) d.view(R.id.cd_spin_money)).setSelection(Integer.parseInt(c[2]));
            d.click(R.id.cd_btn_ok);
            assertEquals(c[3], d.lastToast());
        }
        ((Spinner) d.view(R.id.cd_spin_money)).setSelection(2);
        d.run(100);
        assertEquals("104 Heart", text(d, R.id.cd_txt_heart));
        d.click(R.id.cd_btn_ok);
        assertTrue(d.waitFor(() -> d.view(R.id.dil_ok_txt) != null, 5000));
        assertTrue(text(d, R.id.dil_ok_txt).contains("12000"));
        assertEquals("", text(d, R.id.cd_name));
        assertTrue(s.requestLog().contains("registerDirect/" + me(d).UserId));
    }

    /** Opens the raffle through an EventShop popup for a user set up by p_setup. */
    private static RaffleActivity openRaffle(AppDriver d, String p_member, int p_sex, java.util.function.Consumer<StubModel.User> p_setup) {
        // Clicking the popup's second image runs its EventShop link, which opens the raffle.
        AppDriver.server().popups.add(new String[]{"/images/raffle.png", "javascript:window.Android.EventShop();"});
        Activity popup = d.startAs(p_member, "pw", "Raf", p_sex, p_setup, PopupActivity.class);
        popup.findViewById(R.id.dil_ad_imgad2).performClick();
        RaffleActivity raffle = d.waitForActivity(RaffleActivity.class, 5000);
        assertNotNull(raffle);
        // Waiting for '/10' makes sure the server's counts have reached the screen before tests
        // read them.
        assertTrue(d.waitFor(() -> text(d, R.id.raf_cnt).contains("/10"), 5000));
        return raffle;
    }

    @Test
    public void raffleFreeAndPaidDrawsChangeTheBalance() {
        AppDriver d = new AppDriver();
        // The user begins with 35,000 raffle points and one of ten draws used.
        openRaffle(d, "raf1", 0, u -> {
            u.rafflePoint = 35000;
            u.raffleCnt = 1;
        });
        int id = me(d).UserId;
        assertEquals(d.app.getString(R.string.event_raffle_point) + " : 35,000/10,000", text(d, R.id.raf_point));
        assertEquals("1/10", text(d, R.id.raf_cnt));
        d.click(R.id.raf_ok);                        // 2 free draws left
        // Confirming the dialog makes the draw; afterwards the app balance must match the server
        // and be above the starting 100.
        d.click(R.id.dil_ok_ok);
        assertTrue(d.waitFor(() -> text(d, R.id.dil_ok_text).equals(d.app.getString(R.string.event_raffle_replay)), 5000));
        assertEquals(2, s.user(id).raffleCnt);
        assertEquals(s.user(id).heart, me(d).Heart);
        assertTrue(me(d).Heart > 100);
        d.click(R.id.picch_close);
        assertTrue(d.waitFor(() -> "2/10".equals(text(d, R.id.raf_cnt)), 5000));

        // The log size before the paid draw marks where the search starts, so only requests from
        // this draw are checked.
        int paid = s.requestLog().size();
        d.click(R.id.ll_heart);
        d.click(R.id.raf_ok2);                       // a paid draw: 10 hearts
        d.click(R.id.dil_ok_ok2);
        assertTrue(d.waitFor(() -> text(d, R.id.dil_ok_text2).equals(d.app.getString(R.string.event_raffle_replay)), 5000));
        assertTrue(s.requestLog().subList(paid, s.requestLog().size()).contains("getRaffleResult/" + id + "/0/1"));
        assertEquals(s.user(id).heart, me(d).Heart);
        d.click(R.id.picch_close);
        // The label shows the heart balance left after the paid draw.
        assertEquals(d.app.getString(R.string.main_spn_sort_heart) + " ♥ : " + me(d).Heart, text(d, R.id.raf_point2));
    }

    @Test
    public void raffleDrawsAndResetFollowTheirLimits() {
        AppDriver d = new AppDriver();
        openRaffle(d, "raf2", 1, u -> {
            // Ten used draws, 100,000 points and only 5 hearts make both draw buttons refuse.
            u.rafflePoint = 100000;
            u.raffleCnt = 10;
            u.heart = 5;
        });
        int id = me(d).UserId;
        d.click(R.id.raf_ok);                        // all 10 used
        assertEquals(d.app.getString(R.string.event_raffle_no_point), d.lastToast());
        d.click(R.id.raf_ok2);                       // 5 hearts < 10
        assertEquals(d.app.getString(R.string.video_no_heart), d.lastToast());
        // The reset asks for confirmation, then sets both the used count and the points to zero on
        // the server.
        d.click(R.id.raf_reset);
        d.clickInDialog(d.app.getString(R.string.event_raffle_reset), R.id.dil_yn_yes);
        assertTrue(d.waitFor(() -> "0/10".equals(text(d, R.id.raf_cnt)), 5000));
        assertEquals(0, s.user(id).raffleCnt);
        assertEquals(0, s.user(id).rafflePoint);
        d.click(R.id.raf_ok);                        // no points: no draw
        assertEquals(d.app.getString(R.string.event_raffle_no_point), d.lastToast());
        d.click(R.id.raf_reset);                     // fewer than 10 used: no reset
        assertEquals(d.app.getString(R.string.event_raffle_reset_warning), d.lastToast());
    }
}
