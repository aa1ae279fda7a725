/*
 * Opens the detail screen for one photo post. onCreate reads the post and author fields, passed as
 * string extras, into a PhotodetailComInfo and adds a PhotoDetailViewFragment built from it to the
 * layout container. FragProfile and FragShop return to MainActivity, cleared to the top of the
 * stack, with an extra that names the screen to open there. A non-cancelable yes/no dialog is
 * prepared up front; its two callbacks share the m_ClickCheck flag and reset it only for the -1
 * code.
 */
package com.melrazo.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.PhotodetailComInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.fragment.PhotoDetailViewFragment;
import com.melrazo.chat.ui.fragment.YorNDialogFragment;

import java.util.ArrayList;

public class PhotoDetailViewActivity extends FragmentActivity implements
        YorNDialogFragment.OnDialogYorNInputListener {

	/**
	 * Starts true, and either dialog answer carrying -1 sets it back to true; no code in this
	 * class sets it false.
	 */
	private boolean m_ClickCheck = true;
	public static final int PROFILE_OPEN = 1000;

	private EditText m_et_Comment;

	private YorNDialogFragment m_YorNDialogFragment;

	private PhotodetailComInfo m_PhotodetailComInfo;

	private ArrayList<PhotodetailComInfo> m_arrCommentInfo;

	String TAG = "PhotoDetailViewActivity";

	private MainActivity m_mainActivity = new MainActivity();

	private Intent intent;

	private ApplicationSetting m_app = null;

	private Fragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// a restored instance is discarded and the app is restarted from the intro screen
		if(savedInstanceState != null)
		{

			finish();
			m_app = (ApplicationSetting)getApplicationContext();

			Intent intent = new Intent(this, IntroActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		super.onCreate(null);
		setContentView(R.layout.activity_photo_detailview);

		// FLAG_SECURE keeps this screen out of screenshots and shows it blank in the recent-apps
		// list.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		intent = getIntent();

		String p_photoid = intent.getStringExtra("photoid");
		String p_content = intent.getStringExtra("content");
		String p_time = intent.getStringExtra("time");
		String p_recomcnt = intent.getStringExtra("recomcnt");
		String p_image = intent.getStringExtra("image");

		String u_userid = intent.getStringExtra("userid");
		String u_usernickname = intent.getStringExtra("usernickname");
		String u_usersex = intent.getStringExtra("usersex");
		String u_userage = intent.getStringExtra("userage");
		String u_userimage = intent.getStringExtra("userimage");
		String u_userflag = intent.getStringExtra("userflag");
		String u_category = intent.getStringExtra("category");
		String u_title = intent.getStringExtra("title");
		String u_hite = intent.getStringExtra("hits");
		

		// Integer.parseInt throws NumberFormatException if photoid, recomcnt, userid, usersex or
		// userage is missing or not a decimal number, so callers must send these as digit strings.
		// The arguments are positional, and here u_title comes before u_category.
		m_PhotodetailComInfo = new PhotodetailComInfo(
				Integer.parseInt(p_photoid), 
				p_content, 
				p_time,
				Integer.parseInt(p_recomcnt), 
				p_image, 
				Integer.parseInt(u_userid), 
				u_usernickname,
				Integer.parseInt(u_usersex), 
				Integer.parseInt(u_userage), 
				u_userimage, 
				u_userflag,
				u_title,
				u_category, 
				u_hite);

		fragment = PhotoDetailViewFragment.newInstance(m_PhotodetailComInfo);

		fregmentStart(fragment);



		// Built once and made non-cancelable, so a shown dialog can only close through onDialogYes
		// or onDialogNo.
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);


	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void fregmentStart(Fragment p_fragment) {
		FragmentTransaction w_ft = getSupportFragmentManager()
				.beginTransaction();
		// The fragment is added, not swapped in, so each call stacks another fragment in the same
		// container.
		w_ft.add(R.id.photodetailview_content, p_fragment);
		// commitAllowingStateLoss lets the add go through even after the activity state has been
		// saved, at the cost of losing the transaction if that state is restored.
		w_ft.commitAllowingStateLoss();
	}

	public void FragProfile(UserInfo p_userInfo) {

		intent = new Intent(this, MainActivity.class);

		// The whole UserInfo is sent along with each field as a string; String.valueOf turns a
		// null field into the text "null" instead of throwing.
		intent.putExtra("userinfo", p_userInfo);
		intent.putExtra("userid", String.valueOf(p_userInfo.UserId));
		intent.putExtra("imageurl", String.valueOf(p_userInfo.ImageUrl));
		intent.putExtra("flagcode", String.valueOf(p_userInfo.FlagCode));
		intent.putExtra("nickname", String.valueOf(p_userInfo.NickName));
		intent.putExtra("sex", String.valueOf(p_userInfo.Sex));
		intent.putExtra("age", String.valueOf(p_userInfo.Age));
		intent.putExtra("viplevel", String.valueOf(p_userInfo.VipLevel));
		intent.putExtra("videostate", String.valueOf(p_userInfo.VideoState));
		intent.putExtra("motto", String.valueOf(p_userInfo.Motto));
		// CLEAR_TOP finishes the activities above an existing MainActivity, this one included, so
		// the back stack returns to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("go_profile", 1);

		startActivity(intent);

	}

	public void FragShop() {
		Log.d("retun check", "ok");
        intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("go_shop", 1);
        startActivity(intent);
	}

	public void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = getCurrentFocus();
		// Hiding the keyboard needs the window token of the focused view, so with no focus there
		// is nothing to hide from.
		if (focused == null) {
			return;
		}
		imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}




	@Override
	public void onDialogYes(int p_data) {
		// Any code other than -1 leaves the flag unchanged; onDialogNo applies the same rule.
		if (p_data == -1) {
			m_ClickCheck = true;
		}
	}

	@Override
	public void onDialogNo(int p_data) {
		if (p_data == -1) {
			m_ClickCheck = true;
		}

	}
}
