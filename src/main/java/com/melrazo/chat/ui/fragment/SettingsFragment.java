/*
 * Shows and edits the signed-in user's settings screen: video and toll-free video availability,
 * notification, push, SMS, sound, vibration and comment-notification toggles, quiet-hour times,
 * daily check-in, legal pages, unregistering and a store link. Most toggles flip an integer field
 * on the user object from getMe(), save it and redraw the button image. The two video toggles and
 * check-in go through web requests and settle their state in the response callbacks. The fragment
 * registers itself with the host activity as a settings listener in init and deregisters in
 * onDestroy, so the activity can push changes back through the onSettings methods. Yes/no and time
 * dialogs report back through the listener interfaces it implements, with an integer code saying
 * which action or which time was chosen.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.WebViewActivity;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.SettingsListener;
import com.melrazo.chat.xmpp.XmppEndPoint;
import com.melrazo.chat.xmpp.XmppEndPointService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Must be attached to a MainActivity, because onAttach casts the activity to it; any other host
 * throws ClassCastException there.
 */
public class SettingsFragment extends Fragment implements TimeDialogFragment.OnDialogTimeListener, SettingsListener, YorNDialogFragment.OnDialogYorNInputListener{
	
	private String TAG = "FriendFragment";
	/**
	 * Cast from the application context in onCreate; it supplies the user object, the web client,
	 * the XMPP endpoint and the database manager used throughout.
	 */
	private ApplicationSetting m_app;
	/**
	 * Null until onAttach; init and onDestroy dereference it, so both rely on onAttach having run
	 * first.
	 */
	private MainActivity m_mainActivity = null;
	/**
	 * A fresh dialog is created on each tap of a time row, and the reference is dropped when the
	 * dialog reports ok or cancel.
	 */
	private TimeDialogFragment m_TimeDialogFragment;
	/**
	 * Created once in init and shared by the check-in and unregister prompts; the code passed to
	 * show tells onDialogYes which prompt was answered.
	 */
	private YorNDialogFragment m_YorNDialogFragment;
	
	private ImageView m_btnVideoState;
	private ImageView m_btnVideoTollFreeState;
	private ImageView m_btnNoti;
	private ImageView m_btnNoti_push;
	private ImageView m_btnSms;
	private ImageView m_btnSound;
	private ImageView m_btnVibration;
	private ImageView m_btnPostCommentNoti;
	private TextView m_TimeStart;
	private TextView m_TimeEnd;
	private TextView m_txtCheckInInfo;
	
	/**
	 * One busy flag shared by the video toggle, the toll-free toggle and check-in: a tap is
	 * ignored while it is false, and each request's callbacks set it back to true, so at most one
	 * of these requests is pending at a time.
	 */
	private boolean blVideoState = true;
	/**
	 * Mirrors the video button image; setUserVideoState reads it to choose the direction, and its
	 * failure path reads it to work out the earlier state.
	 */
	private boolean videoBtnCheck = true;
	private boolean videoTollFreeBtnCheck = true;
	/**
	 * Takes no arguments; all shown values are read from the application object when the view is
	 * built.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment w_fragment = new SettingsFragment();
		return w_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity is already set here because onAttach runs before onCreate; the cast requires
		// the application class to be ApplicationSetting.
		m_app = (ApplicationSetting)getActivity().getApplicationContext();
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false, so the container only supplies layout params and the fragment
		// manager adds the view.
		View w_view = inflater.inflate(R.layout.fragment_settings,container,false);

		// Runs on every view creation, so listener registration and the check-in info request
		// repeat whenever the view is rebuilt.
		init(w_view);
		return w_view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_mainActivity = (MainActivity)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in init so the activity stops calling into this fragment
		// once it is destroyed.
		m_mainActivity.setSettingsListener(null);
	}
		
	private void init(View p_view){
		m_mainActivity.setSettingsListener(this);
		TextView txtId				= (TextView)p_view.findViewById(R.id.setting_txt_id);
		m_btnVideoState 			= (ImageView)p_view.findViewById(R.id.setting_btn_video);
		m_btnVideoTollFreeState		= (ImageView)p_view.findViewById(R.id.setting_btn_videotollfree);
		m_btnNoti					= (ImageView)p_view.findViewById(R.id.setting_btn_noti);
		m_btnNoti_push				= (ImageView)p_view.findViewById(R.id.setting_btn_noti_push);
		m_btnSms                    = (ImageView)p_view.findViewById(R.id.setting_btn_sms);
		m_btnSound					= (ImageView)p_view.findViewById(R.id.setting_btn_sound);
		m_btnVibration				= (ImageView)p_view.findViewById(R.id.setting_btn_vibration);
		m_btnPostCommentNoti		= (ImageView)p_view.findViewById(R.id.setting_btn_comment);
		LinearLayout w_llTimeStart	= (LinearLayout)p_view.findViewById(R.id.setting_btn_time_start);
		LinearLayout w_llTimeEnd	= (LinearLayout)p_view.findViewById(R.id.setting_btn_time_end);
		m_TimeStart					= (TextView)p_view.findViewById(R.id.setting_time_start);
		m_TimeEnd					= (TextView)p_view.findViewById(R.id.setting_time_end);
		LinearLayout w_btnCheckIn = (LinearLayout)p_view.findViewById(R.id.setting_btn_checkin);
		
		LinearLayout terms			= (LinearLayout)p_view.findViewById(R.id.setting_terms);
		LinearLayout privacy		= (LinearLayout)p_view.findViewById(R.id.setting_privacy);
		LinearLayout unregister		= (LinearLayout)p_view.findViewById(R.id.setting_unregister);
		LinearLayout version		= (LinearLayout)p_view.findViewById(R.id.setting_version);
		TextView txtVersion			= (TextView)p_view.findViewById(R.id.setting_txt_version);
		m_txtCheckInInfo			= (TextView)p_view.findViewById(R.id.setting_txt_checkininfo);

		// Mode 0 is private mode; this same "UserInfo" file supplies the password in
		// func_Unregister and is reset in unregisterFnc.
		SharedPreferences w_sp = m_mainActivity.getSharedPreferences("UserInfo", 0);
		String w_Signup = "";
		String w_Id = "";
		if (w_sp != null){
			w_Signup 	= w_sp.getString("Signup", "");
			w_Id 		= w_sp.getString("Id", "");
		}
		// For this one signup value, a string resource replaces the stored Id, so the row shows a
		// fixed label instead of an account id.
		if ("facebook".equals(w_Signup)){
			w_Id = getString(R.string.setting_id_facebook);
		}
		txtId.setText(w_Id);
		
		// Video state buttons
		if(m_app.getMe().VideoState == 0){
			m_btnVideoState.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
		}else{
			m_btnVideoState.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
		}
		// As with VideoState, only 0 counts as off; any other value shows the on image and sets
		// the check flag.
		if(m_app.getMe().VideoTollFreeState == 0){
			m_btnVideoTollFreeState.setImageResource(R.drawable.menu_btn_off);
            videoTollFreeBtnCheck = false;
		}else{
			m_btnVideoTollFreeState.setImageResource(R.drawable.menu_btn_on);
            videoTollFreeBtnCheck = true;
		}

		// These only paint images from the user object; setNotification also paints sound and
		// vibration, because those depend on the master switch.
		setNotification();
		setNotification_push();
		setPostComment();
		

		// Asynchronous: the check-in text appears when the response arrives, and an error shows as
		// a toast.
		func_getCheckInInfo();
		setSms();
		
		String w_strVersion = Util.getAppVersion(getActivity());
		txtVersion.setText(w_strVersion);
		
		// Hour and minute are joined as "H:m" text, parsed, then formatted in the device's time
		// style; for example hour 22 and minute 0 give "22:0", shown as "10:00 PM" or "22:00".
		m_TimeStart.setText(getTimeChange(getTimeMake(m_app.m_TimeS_h + ":" + m_app.m_TimeS_m)));
		m_TimeEnd.setText(getTimeChange(getTimeMake(m_app.m_TimeE_h + ":" + m_app.m_TimeE_m)));
		
		// Not cancelable, so the prompt closes only through yes or no.
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);
		
		// Video Button
		m_btnVideoState.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Ignored while any video, toll-free or check-in request is pending; the callbacks
				// of setUserVideoState re-enable it.
				if(blVideoState == true){
					blVideoState = false;
					setUserVideoState();
				}
			}
		});

		// Toll Free Button
		m_btnVideoTollFreeState.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(blVideoState == true){
					blVideoState = false;
					setUserVideoTollFreeState();
				}
			}
		});
		
		// Notification Button
		m_btnNoti.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				// Any value other than 1 counts as off and becomes 1; saving before
				// setNotification keeps the stored value and the images in step.
				if ( m_app.getMe().Notification == 1 ){
					m_app.getMe().Notification = 0;
				}else{
					m_app.getMe().Notification = 1;
				}
				m_app.getMe().save(getActivity());
				setNotification();
			}
		});
		
		m_btnNoti_push.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				// Same toggle rule as above: only 1 is on, anything else becomes 1.
				if ( m_app.getMe().Notification_push == 1 ){
					m_app.getMe().Notification_push = 0;
				}else{
					m_app.getMe().Notification_push = 1;
				}
				m_app.getMe().save(getActivity());
				setNotification_push();
			}
		});
		// SMS
		m_btnSms.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (m_app.getMe().Sms == 1){
					m_app.getMe().Sms = 0;
				}else{
					m_app.getMe().Sms = 1;
				}
				m_app.getMe().save(getActivity());
				setSms();
			}
		});
		
		// Sound Button
		m_btnSound.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// setSound does nothing while the master notification switch is off.
				setSound();
			}
		});

		// Vibration Button
		m_btnVibration.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				setVibration();
			}
		});
		// Comment Button
		m_btnPostCommentNoti.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Here the test is on 0, so any nonzero value counts as on and is turned to 0.
				if (m_app.getMe().PostCommentNoti == 0){
					m_app.getMe().PostCommentNoti = 1;
				}else{
					m_app.getMe().PostCommentNoti = 0;
				}
				m_app.getMe().save(getActivity());
				setPostComment();
			}
		});
		
		w_llTimeStart.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// onTimeDialogOk treats code 0 as the start time and 1 as the end time, so the
				// number passed to show picks the row to update.
				m_TimeDialogFragment = TimeDialogFragment.newInstance(SettingsFragment.this);
				m_TimeDialogFragment.setCancelable(false);
				m_TimeDialogFragment.show(getFragmentManager(), 0);
			}
		});
		
		w_llTimeEnd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				m_TimeDialogFragment = TimeDialogFragment.newInstance(SettingsFragment.this);
				m_TimeDialogFragment.setCancelable(false);
				m_TimeDialogFragment.show(getFragmentManager(), 1);
			}
		});
		
		// CheckIn
		w_btnCheckIn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Unconfirmed users get a yes/no prompt with code 1, whose yes opens profile
				// editing; confirmed users check in unless a request is pending.
				if(m_app.getMe().Confirm == 1){
					if(blVideoState == true){
						blVideoState = false;
						func_CheckIn();
					}
				} else {
					m_YorNDialogFragment.show(getFragmentManager(),getString(R.string.setting_checkin_title), getString(R.string.setting_checkin_text), 1);
				}
			}
		});
		
		// terms
		terms.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Both legal pages open in the in-app WebViewActivity under the base URL held by
				// ApplicationSetting.
				webViewGo(ApplicationSetting.URL + "/imageview/user_agreement.php");
				
			}
		});
		
		// privacy
		privacy.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				webViewGo(ApplicationSetting.URL + "/imageview/privacy_agreement.php");
			}
		});
		
		// unregister
		unregister.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Code 0 routes a yes answer to func_Unregister.
				m_YorNDialogFragment.show(getFragmentManager(),getString(R.string.setting_unregist_title), getString(R.string.setting_unregist_text), 0);
			}
		});
		
		// version update
		version.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The store-app intent is tried first; if no activity handles that scheme,
				// ActivityNotFoundException falls back to a web page for the same package.
				final String appPackageName = m_mainActivity.getPackageName();
			    try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			    }
				
			}
		});
	}

	// VideoState 버튼
	private void setUserVideoState() {
		// The button image, videoBtnCheck, the XMPP video state and Me.VideoState all change
		// before the server answers, and onFailure sets them back; Me is saved only on success.
		int	w_OnOFF = 1;
		// Direction comes from videoBtnCheck, not from VideoState; w_OnOFF is the new value sent
		// to the server, so turning off sends 0.
		if( videoBtnCheck == true ){
			m_btnVideoState.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
			w_OnOFF = 0;
			m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_NoCall);
			m_app.getMe().VideoState = 0;
		}else{
			m_btnVideoState.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
			w_OnOFF = 1;
			m_app.getMe().VideoState = 1;
			m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
		}
		// Both callbacks clear the busy flag; the new state is saved only on success.
		m_app.getWeb().setUserVideoState(getActivity(), m_app.getMe().UserId, w_OnOFF, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				blVideoState = true;
				m_app.getMe().save(getActivity());
				// Tells the host to refresh its video-call state after the new value is stored.
				m_mainActivity.setVideoCall();
			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				blVideoState = true;
				// After the early flip, videoBtnCheck holds the new state, so its inverse is the
				// old one: a failed switch-off left it false, restoring VideoState 1 and the Ready
				// state; onSettingsVideo then repaints and resets the flag.
				m_app.getMe().VideoState = videoBtnCheck ? 0 : 1;
				m_app.getXmppEndPoint().setVideoState(videoBtnCheck ? XmppEndPoint.VideoState.VideoState_NoCall : XmppEndPoint.VideoState.VideoState_Ready);
				onSettingsVideo();
				// The server error message is looked up as a string resource name; if no resource
				// has that name getIdentifier returns 0 and the message itself is shown.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg,"string", m_app.getPackageName());
			    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void setUserVideoTollFreeState() {
		int	w_OnOFF = 1;

		// Only 1 counts as on; any other value is switched to 1, and the image changes before the
		// server answers.
		if ( m_app.getMe().VideoTollFreeState == 1 ){
			m_btnVideoTollFreeState.setImageResource(R.drawable.menu_btn_off);			
			m_app.getMe().VideoTollFreeState = 0;
			w_OnOFF = 0;
		}else{
			m_btnVideoTollFreeState.setImageResource(R.drawable.menu_btn_on);
			m_app.getMe().VideoTollFreeState = 1;
			w_OnOFF = 1;
		}
		m_app.getWeb().setUserTollFree(getActivity(), m_app.getMe().UserId, w_OnOFF, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				blVideoState = true;
				m_app.getMe().save(getActivity());
				m_mainActivity.setVideoCall();
			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				blVideoState = true;
				// The flip left 0 or 1, so 1 minus it gives the opposite: a failed switch-off
				// restores 1 and a failed switch-on restores 0, and the image is redrawn from that
				// value.
				m_app.getMe().VideoTollFreeState = 1 - m_app.getMe().VideoTollFreeState;
				m_btnVideoTollFreeState.setImageResource(m_app.getMe().VideoTollFreeState == 0 ? R.drawable.menu_btn_off : R.drawable.menu_btn_on);
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg,"string", m_app.getPackageName());
			    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void setNotification(){
		// While the master switch is off, sound and vibration show off whatever their stored
		// values are; those values are kept unchanged.
		if ( m_app.getMe().Notification == 1 ){
			m_btnNoti.setImageResource(R.drawable.menu_btn_on);
			if(m_app.getMe().NotiSound == 0) m_btnSound.setImageResource(R.drawable.menu_btn_off);
			else 	m_btnSound.setImageResource(R.drawable.menu_btn_on);
			
			if(m_app.getMe().NotiVibration == 0) m_btnVibration.setImageResource(R.drawable.menu_btn_off);
			else	 m_btnVibration.setImageResource(R.drawable.menu_btn_on);
		}else{
			m_btnNoti.setImageResource(R.drawable.menu_btn_off);		
			m_btnSound.setImageResource(R.drawable.menu_btn_off);
			m_btnVibration.setImageResource(R.drawable.menu_btn_off);
		}
	}
	
	private void setNotification_push(){
		if ( m_app.getMe().Notification_push == 1 ){
			m_btnNoti_push.setImageResource(R.drawable.menu_btn_on);
		}else{
			m_btnNoti_push.setImageResource(R.drawable.menu_btn_off);		
		}
	}
	private void setSms() {
		if ( m_app.getMe().Sms == 1 ){
			m_btnSms.setImageResource(R.drawable.menu_btn_on);
		}else{
			m_btnSms.setImageResource(R.drawable.menu_btn_off);
		}
	}
	
	private void setSound(){
		// A tap is ignored and nothing is saved unless the master notification value is exactly 1.
		if ( m_app.getMe().Notification == 1 ){
			if ( m_app.getMe().NotiSound == 0 ){
				m_app.getMe().NotiSound = 1;
				m_btnSound.setImageResource(R.drawable.menu_btn_on);
			}else{
				m_app.getMe().NotiSound = 0;
				m_btnSound.setImageResource(R.drawable.menu_btn_off);
			}
			m_app.getMe().save(getActivity());
		}
	}

	private void setVibration(){
		if ( m_app.getMe().Notification == 1 ){
			if ( m_app.getMe().NotiVibration == 0 ){
				m_app.getMe().NotiVibration = 1;			
				m_btnVibration.setImageResource(R.drawable.menu_btn_on);
			}else{
				m_app.getMe().NotiVibration = 0;
				m_btnVibration.setImageResource(R.drawable.menu_btn_off);						
			}
			m_app.getMe().save(getActivity());
		}
	}

	private void setPostComment(){
		if ( m_app.getMe().PostCommentNoti == 0 ){
			m_btnPostCommentNoti.setImageResource(R.drawable.menu_btn_off);
		}else{
			m_btnPostCommentNoti.setImageResource(R.drawable.menu_btn_on);
		}
	}
	/**
	 * The pattern has only time fields, so the parsed date falls on the epoch day in the default
	 * zone and the millis count only as a time of day; on a parse error the exception is swallowed
	 * and the current time is returned.
	 */
	public long getTimeMake(String p_time){
		Date w_Date = new Date();
		
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("H:m", Locale.getDefault());
			w_Date =  dateFormat.parse(p_time);
		} catch (Exception e) {};

		return w_Date.getTime();
	}
	
	public String getTimeChange(long p_time){
		int flags = 0;
 		// With only FORMAT_SHOW_TIME set, formatDateTime prints the time without a date, in the
 		// device's 12- or 24-hour style.
 		flags |= DateUtils.FORMAT_SHOW_TIME;
		String strDate = DateUtils.formatDateTime(getActivity(), p_time, flags);
		return strDate;
	}
	
	private void func_getCheckInInfo() {
		// Does not use the busy flag, and the result is cast to HeartCoinResult, so the response
		// must be of that type.
		m_app.getWeb().getCheckInInfo(getActivity(),new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.HeartCoinResult w_result = (Net.HeartCoinResult)p_result;
				// A Sex value of 1 shows the coin-based text; any other value shows the
				// heart-based text.
				if( m_app.getMe().Sex == 1){
					m_txtCheckInInfo.setText(String.format(getString(R.string.setting_checkininfo_f), w_result.Coin));
				}else{
					m_txtCheckInInfo.setText(String.format(getString(R.string.setting_checkininfo_m), w_result.Heart));
				}
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg,"string", m_app.getPackageName());
			    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void func_CheckIn() {
		// Sends the current day of the month as a number: on the 7th, getDateChange gives "7" and
		// Integer.valueOf gives 7.
		m_app.getWeb().setCheckIn(getActivity(), m_app.getMe().UserId, Integer.valueOf(getDateChange(System.currentTimeMillis())),new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				blVideoState = true;
				Net.HeartCoinResult w_result = (Net.HeartCoinResult)p_result;
				// Copies the server's heart and coin totals into the user object and saves them.
				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().Coin = w_result.Coin;
				m_app.getMe().save(getActivity());
				Toast.makeText(getActivity(), getString(R.string.setting_checkin_success), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// Shows a fixed failure message rather than the server's message.
				blVideoState = true;
			    Toast.makeText(getActivity(), getString(R.string.setting_checkin_fail), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Pattern "d" gives the day of the month without padding, from 1 to 31.
	 */
	public String getDateChange(long p_time){
		Date w_time = new Date(p_time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());
		
		return dateFormat.format(w_time);
	}

	public void webViewGo(String url){
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("URL", url);
		startActivity(intent);
	}
	private void func_Unregister() {
		// The password falls back to an empty string if it is not stored, and it is sent with the
		// user id.
		SharedPreferences w_sp = m_mainActivity.getSharedPreferences("UserInfo", 0);
		String w_Password = "";
		if (w_sp != null){
			w_Password = w_sp.getString("Pw", "");
		}
		
		m_app.getWeb().unregester(getActivity(),m_app.getMe().UserId,w_Password, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				
				Toast.makeText(getActivity(), getString(R.string.setting_unregist_ok), Toast.LENGTH_LONG).show();
				// Local data is wiped only after the server confirms; on failure everything stays
				// as it was.
				unregisterFnc();
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg,"string", getActivity().getPackageName());
			    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
		
	}
	private void unregisterFnc(){
		// Stops the XMPP service before the stored data it may use is cleared.
		m_app.stopService(new Intent(m_app,XmppEndPointService.class));
		
		
		//SharedPreferences 지움
		SharedPreferences w_sp = m_mainActivity.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor w_editor = w_sp.edit();
        // Resets the saved state to defaults: empty credentials and quiet hours from 0:00 to
        // 23:59; commit writes synchronously before the database and the user object are cleared.
        w_editor.putString("Signup"				, "");
        w_editor.putString("Id"					, "");
        w_editor.putString("Pw"					, "");
        w_editor.putInt("timeS_h"					, 0);
        w_editor.putInt("timeS_m"					, 0);
        w_editor.putInt("timeE_h"					, 23);
        w_editor.putInt("timeE_m"					, 59);
        w_editor.commit();

        // UserDB 지움
		m_app.getDbManager().allClearDB();
		
		//Me 지움
		m_app.getMe().allClear(getActivity());
		
		// Finishing the host closes this fragment along with it.
		m_mainActivity.finish();
	}

	@Override
	public void onTimeDialogOk(int p_SorE,long p_Time) {
		// Only the displayed text changes here, and nothing is saved; a code other than 0 or 1
		// updates no row but still drops the dialog reference.
		if (p_SorE == 0) m_TimeStart.setText(getTimeChange(p_Time));
		else if (p_SorE == 1) m_TimeEnd.setText(getTimeChange(p_Time));
        m_TimeDialogFragment = null;
	}

	@Override
	public void onTimeDialogCancle() {
        m_TimeDialogFragment = null;
	}

	@Override
	public void onSettingsVideo() {
		// Used by the failure path and by activity pushes; it re-derives videoBtnCheck so the next
		// tap's direction matches the stored state.
		if(m_app.getMe().VideoState == 0){
			m_btnVideoState.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
		}else{
			m_btnVideoState.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
		}
	}

	/**
	 * Repaints the notification, sound and vibration buttons together through setNotification.
	 */
	public void onSettingsNoti() {
		setNotification();
	}

	public void onSettingsSound() {
		// Unlike setNotification, this repaint does not check the master switch.
		if(m_app.getMe().NotiSound == 0){
			m_btnSound.setImageResource(R.drawable.menu_btn_off);
		}else{
			m_btnSound.setImageResource(R.drawable.menu_btn_on);
		}
	}

	public void onSettingsVibration() {
		if(m_app.getMe().NotiVibration == 0){
			m_btnVibration.setImageResource(R.drawable.menu_btn_off);
		}else{
			m_btnVibration.setImageResource(R.drawable.menu_btn_on);
		}
	}
	
	@Override
	public void onDialogYes(int p_data) {
		// Code 0 is the unregister prompt and 1 the check-in prompt; onDialogNo does nothing for
		// either.
		if(p_data == 0) func_Unregister();
		else if(p_data == 1) m_mainActivity.FragProfileEdit();
	}

	@Override
	public void onDialogNo(int p_data) {
	}
}
