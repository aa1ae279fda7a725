/*
 * Runs a raffle event screen. On creation it binds the views, loads the event banner through the
 * shared Volley image loader and asks the server for the user's raffle points and draws used. The
 * response fills `cnt` (draws used), `raffle` (draws left) and `point_ck`, which unlocks the draw
 * button. Buttons open the reusable RaffleDialogFragment with a code: 97, 98 or 99 for the list
 * dialogs, or the remaining draw count for a draw. onDialogClose refetches points after a draw,
 * and the reset button confirms through YorNDialogFragment before onDialogYes calls the reset
 * endpoint and refetches.
 */
package com.melrazo.chat.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.RaffleDialogFragment;
import com.melrazo.chat.ui.fragment.YorNDialogFragment;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class RaffleActivity extends FragmentActivity implements RaffleDialogFragment.OnRaffleDialogListener,
		YorNDialogFragment.OnDialogYorNInputListener{

	// 기본
	private String TAG = "Raffle_Activity";
	private RaffleDialogFragment m_RaffleDialogFragment;
	private YorNDialogFragment m_YorNDialogFragment;

	// Image 로더
	private ApplicationSetting m_app = null;
	private ImageLoader m_volleyImageLoader = null;
	private NetworkImageView top_banner;


	// View
	private TextView raf_point, raf_point2,raf_pocnt;
	private LinearLayout raf_product, raf_product2, raf_ok, raf_ok2,raf_reset, ll_gift, ll_heart, ll_tab,ll_gift_form, ll_heart_form;

	/**
	 * Stays false until getRafflePoint succeeds; raf_ok ignores taps while it is false, so a draw
	 * never starts from stale counts.
	 */
	private boolean point_ck = false;
	/**
	 * Draws already used, as reported by the server; 10 is treated as the cap throughout.
	 */
	private int cnt = 0;
	/**
	 * Draws still available, computed as min(Point / 10000, 10) - cnt in getRafflePoint.
	 */
	private int raffle = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When recreated from saved state, the activity finishes and restarts IntroActivity with
		// CLEAR_TOP, but it still runs the rest of onCreate because finish() does not return
		// early.
		if (savedInstanceState != null) {
			finish();

			m_app = (ApplicationSetting) getApplicationContext();

			Intent intent = new Intent(this, IntroActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}
		// Passing null means the framework restores no saved fragments for this instance.
		super.onCreate(null);


		setContentView(R.layout.activity_raffle);

		init(); // 초기화

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**

	 -------------------------------------------------------------
	 * 초기화 설정
	 -------------------------------------------------------------
	 *
	 */
	private void init() {
		m_app = (ApplicationSetting) getApplicationContext(); // Application State 받기
		m_volleyImageLoader = m_app.getImageLoader(); // 이미지 로더

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
		// 보안 플래그 설정 - 캡쳐 및 미리보기 화면에서 보기방지

		// TopView

		top_banner = (NetworkImageView) findViewById(R.id.top_banner);

		raf_point = (TextView)findViewById(R.id.raf_point);
		raf_point2 = (TextView)findViewById(R.id.raf_point2);
		raf_pocnt = (TextView)findViewById(R.id.raf_cnt);

		raf_product = (LinearLayout)findViewById(R.id.raf_product);
		raf_product2 = (LinearLayout)findViewById(R.id.raf_product2);
		raf_ok = (LinearLayout)findViewById(R.id.raf_ok);
		raf_ok2 = (LinearLayout)findViewById(R.id.raf_ok2);

		raf_reset = (LinearLayout)findViewById(R.id.raf_reset);

		ll_gift = (LinearLayout)findViewById(R.id.ll_gift);
		ll_heart = (LinearLayout)findViewById(R.id.ll_heart);
		ll_tab = (LinearLayout)findViewById(R.id.ll_tab);
		ll_gift_form = (LinearLayout)findViewById(R.id.ll_gift_form);
		ll_heart_form = (LinearLayout)findViewById(R.id.ll_heart_form);


		top_banner.setImageUrl( ApplicationSetting.URL +	"/images/img/event_top.png" , m_volleyImageLoader);

		// A Sex of 1 hides the tab row; any other value shows it.
		if(m_app.getMe().Sex == 1){
			ll_tab.setVisibility(LinearLayout.GONE);
		}else{
			ll_tab.setVisibility(LinearLayout.VISIBLE);
		}
		// The heart label is set here and redrawn only when a dialog with code 97 closes.
		raf_point2.setText(getString(R.string.main_spn_sort_heart)+" ♥ : "+m_app.getMe().Heart);

		// Both dialogs are built once and reused; with setCancelable(false), back and outside taps
		// don't dismiss them, so results arrive only through the listener callbacks below.
		m_RaffleDialogFragment = RaffleDialogFragment.newInstance(this);
		m_RaffleDialogFragment.setCancelable(false);

		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);

		// This is the first fetch; until it returns, point_ck stays false and draws are blocked.
		getRafflePoint();


		// The heart tab shows the heart form, marks itself white, greys the gift tab and swaps the
		// banner image; the gift tab below does the reverse.
		ll_heart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ll_gift_form.setVisibility(LinearLayout.GONE);
				ll_heart_form.setVisibility(LinearLayout.VISIBLE);
				ll_gift.setBackgroundColor(Color.parseColor("#cecece"));
				ll_heart.setBackgroundColor(Color.parseColor("#ffffff"));
				top_banner.setImageUrl(ApplicationSetting.URL +   "/images/img/event_top2.png", m_volleyImageLoader);
			}
		});

		ll_gift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ll_gift_form.setVisibility(LinearLayout.VISIBLE);
				ll_heart_form.setVisibility(LinearLayout.GONE);
				ll_gift.setBackgroundColor(Color.parseColor("#ffffff"));
				ll_heart.setBackgroundColor(Color.parseColor("#cecece"));
				top_banner.setImageUrl(ApplicationSetting.URL +   "/images/img/event_top.png", m_volleyImageLoader);
			}
		});

		raf_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_RaffleDialogFragment.show(getSupportFragmentManager(), 99, getString(R.string.event_raffle_list));
			}
		});

		raf_ok2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This is a client-side check: with 9 hearts a toast is shown instead of the
				// dialog.
				if(m_app.getMe().Heart >= 10) {
					m_RaffleDialogFragment.show(getSupportFragmentManager(), 97, getString(R.string.event_raffle_list));
				}
				else{
					Toast.makeText(RaffleActivity.this, getResources().getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
				}
			}
		});

		raf_product2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_RaffleDialogFragment.show(getSupportFragmentManager(), 98, getString(R.string.event_raffle_list));
			}
		});
		raf_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset is offered only once all 10 draws are used; the warning text is chosen by
				// whether Sex is 0.
				if(cnt >= 10){
					if(m_app.getMe().Sex == 0) {
						m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.event_raffle_reset), getString(R.string.event_raffle_reset_warning_m), 1);
					}else{
						m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.event_raffle_reset), getString(R.string.event_raffle_reset_warning_f), 1);
					}
				}else{
					Toast.makeText(getApplicationContext(),  getString(R.string.event_raffle_reset_warning), Toast.LENGTH_LONG).show();
				}
			}
		});


		raf_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps before the first response, or while a refetch is pending, do nothing.
				if(point_ck){
					// raffle is passed as the dialog code; since it is at most 10, it can't
					// collide with 97–99, so onDialogClose treats its close as a draw. Example:
					// Point 35,000 and cnt 1 give raffle 2.
					if(raffle > 0 && cnt < 10) {
						m_RaffleDialogFragment.show(getSupportFragmentManager(), raffle, getString(R.string.event_raffle));
					}else{
						Toast.makeText(getApplicationContext(),  getString(R.string.event_raffle_no_point), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

	}

	/**

	 -------------------------------------------------------------
	 * 포인트 가져오기
	 -------------------------------------------------------------
	 *
	 */
	private void getRafflePoint() {
		m_app.getWeb().getRafflePoint(getBaseContext(), m_app.getMe().UserId, new Net.OnResponseListener() {

			@Override
			public void onSuccess(final Net.ResponseResult p_result) { // 응답 처리
				final Net.RafflePoint w_result = (Net.RafflePoint) p_result;


				// The "#,###" pattern groups thousands in the default locale, e.g. 35000 becomes
				// "35,000".
				java.text.DecimalFormat df = new java.text.DecimalFormat("#,###");

				raf_point.setText(getString(R.string.event_raffle_point) +" : "+df.format(w_result.Point)+"/10,000");


				// Integer division truncates: 99,999 gives 9, 35,000 gives 3, and anything from
				// 100,000 up is capped at 10.
				if(w_result.Point < 100000) {
					raffle = (w_result.Point/10000);
				}else{
					raffle = 10;
				}
				cnt = w_result.cnt;
				// If cnt is greater than the earned draws, raffle goes to zero or below, and
				// raf_ok then shows the no-point toast.
				raffle = raffle - cnt;

				raf_pocnt.setText( cnt+"/10");
				// The used count turns red at the cap of 10 and is grey otherwise.
				if(cnt >= 10){
					raf_pocnt.setTextColor(Color.RED);
				}else{
					raf_pocnt.setTextColor(Color.parseColor("#6e6e6e"));
				}
				// This is set last, so the draw button unlocks only after cnt, raffle and the
				// labels are all updated.
				point_ck = true;

			}

			@Override
			public void onFailure(final int p_ErrCode, final String p_strErrorMsg) {
				// The server error message is looked up as the name of a string resource; a name
				// with no match gives id 0, and the message itself is shown.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());

				Toast.makeText(RaffleActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}

		});

	}

	@Override
	public void onDialogClose(int p_data) {
		// Codes 97, 98 and 99 are list dialogs that spend no points; any other code is a draw, so
		// the draw button is locked and points are refetched.
		if(p_data != 99 && p_data != 98 && p_data != 97) {
			point_ck = false;
			getRafflePoint();
		}
		if(p_data == 97){
			raf_point2.setText(getString(R.string.main_spn_sort_heart) + " ♥ : " + m_app.getMe().Heart);
		}
	}

	@Override
	public void onDialogYes(int p_data) {

		// Locks the draw button during the reset; it stays locked until a later getRafflePoint
		// succeeds, which happens only on the success path here.
		point_ck = false;
		m_app.getWeb().getRaffleReset(getApplicationContext(), m_app.getMe().UserId, m_app.getMe().Sex ,  new Net.OnResponseListener() {

			@Override
			public void onSuccess(final Net.ResponseResult p_result) { // 응답 처리
				// The local counters are zeroed first; the refetch then overwrites them with the
				// server's values.
				cnt = 0;
				raffle = 0;
				getRafflePoint();

			}

			@Override
			public void onFailure(final int p_ErrCode, final String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());

				Toast.makeText(RaffleActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Declining the reset leaves all state unchanged.
	 */
	@Override
	public void onDialogNo(int p_data) {

	}
}
