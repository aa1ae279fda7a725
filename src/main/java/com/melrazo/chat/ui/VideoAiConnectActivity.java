/*
 * Runs the video-call connect screen for one peer, whose UserInfo comes from the launching intent.
 * An outgoing call sends a call message and waits. An incoming call rings and/or vibrates
 * according to the ringer mode and the user's notification settings, and offers accept, refuse and
 * block. Accepting checks camera and microphone permissions, asks the server for a room URL,
 * registers a video log to get an index, then opens VideoChatActivity with the indexed room id and
 * sends that id to the peer. Peer XMPP messages arrive through the VideoConnectListener callbacks
 * and mostly close the screen, while two Handlers time out an unanswered call and repeat the
 * vibration. When the chat returns, the call end is logged and the user's heart and coin counts
 * are refreshed.
 */
package com.melrazo.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.xmpp.VideoConnectListener;
import com.melrazo.chat.xmpp.XmppEndPoint;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.igaworks.IgawCommon;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.bradarex.apprtc.VideoChatActivity;

/**
 * Registered as the XmppEndPoint video listener in onCreate and unregistered in onDestroy, so peer
 * video messages reach it only while this screen exists.
 */
public class VideoAiConnectActivity extends Activity implements VideoConnectListener {

	String TAG = "VideoAiConnectActivity";
	private ApplicationSetting m_app = null;
	private UserInfo m_UserInfo;
	private AudioManager mAudioManager  = null;
	/**
	 * Music-stream volume read at creation; onDestroy restores it after onCreate may have raised
	 * the stream to 8.
	 */
	private int wVolmn = 50;
	private ImageLoader m_volleyImageLoader = null;
	/**
	 * True when this user places the call; once an intent is present, a missing extra makes it
	 * false, which is the incoming-call path.
	 */
	private boolean SendCall = true;
	/**
	 * Passed through unchanged from the intent to getVideoUrl and to VideoChatActivity.
	 */
	private int m_nEncoding = 0;
	private static final int VIDEO_DIRET_REQ = 10;
	/**
	 * Video log index, set from the getVideoLog response or parsed back from the room id, and sent
	 * with the end-of-call log.
	 */
	private int m_VideoIndex = 0;
	/**
	 * Guard count used by Connect so that only one room request is in flight at a time.
	 */
	private int click_videochat_cnt = 0;

	MediaPlayer mAudio = null;
	Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On recreation after process death, the screen is closed and the intro is relaunched, and
		// init() does not run again. Passing null to super.onCreate drops the saved view state.
		if (savedInstanceState != null) {
			this.finish();
			m_app = (ApplicationSetting) getApplicationContext();
			Intent intent = new Intent(this, IntroActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			super.onCreate(null);
			return;
		}

		super.onCreate(null);
		// Lets an incoming call appear over the lock screen and wake the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		m_app = (ApplicationSetting) getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();

		m_app.getXmppEndPoint().setVideoConnectListener(this);
		// The endpoint stays in the Connect state while this screen is up, and onDestroy puts it
		// back to Ready.
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Connect);

		Intent intent = getIntent();

		if (intent != null) {
			m_UserInfo = (UserInfo)intent.getSerializableExtra("user");
			// A missing "SendCall" extra means false, so the screen treats the call as incoming.
			SendCall = intent.getBooleanExtra("SendCall", false);
			m_nEncoding = intent.getIntExtra("Encoding",0);
		}

		setContentView(R.layout.activity_videoconnect);

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		wVolmn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Raises the stream to at least 8 so the bell can be heard: a volume of 5 becomes 8, while
		// 12 stays 12.
		if(wVolmn<8){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		}else{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn, 0);
		}
		mAudioManager.setMode(AudioManager.MODE_NORMAL);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IgawCommon.startSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		IgawCommon.endSession();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mAudioManager is null only after the recreation path in onCreate, where nothing was set
		// up, so teardown is skipped.
		if (mAudioManager == null)
			return;

		// bellStop must run before release because it calls isPlaying on mAudio.
		bellStop();
		if(mAudio!=null)
			mAudio.release();

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn, 0);
		mDisconnectTimeHandler.removeMessages(0);
		// Every normal close notifies the peer with video_disconnect, including after a refusal, a
		// timeout or a finished chat, and then detaches this screen from the endpoint.
		m_app.getXmppEndPoint().sendMsg(m_UserInfo,"video_disconnect");
		m_app.getXmppEndPoint().setVideoConnectListener(null);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
		m_app.getXmppEndPoint().m_VideoReady_First = -1;

	}

	/**
	 * Loads the raw "phonebell" resource into mAudio and plays it in a loop until bellStop; init
	 * must have created mAudio first.
	 */
	public void bellPlay(){
		try{
			mAudio.setDataSource(this, Uri.parse("android.resource://" + m_app.getPackageName() + "/raw/phonebell"));
			mAudio.setLooping(true);
			mAudio.prepare();
		}catch(Exception e){}
		mAudio.start();
	}
	/**
	 * Also cancels the pending unanswered-call timeout, so after accept or refuse the screen no
	 * longer closes itself; it then stops the vibration and its repeat.
	 */
	public void bellStop(){
		mDisconnectTimeHandler.removeMessages(0);
		if (mAudio.isPlaying())
		{
			mAudio.stop();
		}
		vibrator.cancel();
		mVibratorHandler.removeMessages(0);
	}


	/**
	 * Fills the peer's profile views, wires the four buttons, and starts the outgoing or incoming
	 * flow depending on SendCall.
	 */
	private void init() {
		NetworkImageView imgUserImage = (NetworkImageView) findViewById(R.id.vc_userimg);
		ImageView imgVipLevel = (ImageView) findViewById(R.id.vc_img_viplevel);
		ImageView imgFlag = (ImageView) findViewById(R.id.vc_flag);
		TextView txtNickName = (TextView) findViewById(R.id.vc_nickname);
		TextView txtState = (TextView) findViewById(R.id.vc_state);
		ImageView imgSex = (ImageView) findViewById(R.id.vc_sex);
		TextView txtAge = (TextView) findViewById(R.id.vc_age);
		LinearLayout llDisconnect = (LinearLayout) findViewById(R.id.vc_ll_disconnect);
		LinearLayout llConnect = (LinearLayout) findViewById(R.id.vc_ll_connect);
		ImageView imgDisconnect = (ImageView) findViewById(R.id.vc_disconnect);
		ImageView imgAccept = (ImageView) findViewById(R.id.vc_accept);
		ImageView imgRefusal = (ImageView) findViewById(R.id.vc_refusal);
		ImageView imgBlock = (ImageView) findViewById(R.id.vc_block);
		ImageView imgLogo = (ImageView) findViewById(R.id.vc_logo);

		Animation aniLoding = AnimationUtils.loadAnimation(this, R.anim.ani_loding);
		imgLogo.startAnimation(aniLoding);

		// Created here, before any bellPlay or bellStop call; onDestroy and bellStop depend on
		// both being non-null.
		mAudio = new MediaPlayer();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		// Sex 1 selects the female placeholder, sex icon and age colour; any other value selects
		// the male ones.
		if (m_UserInfo.Sex == 1) {
			imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
		} else {
			imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
		}
		imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);

		// VipLevel 1 to 4 selects a badge, and any other value hides it while keeping its space.
		switch (m_UserInfo.VipLevel)
		{
			case 1:
				imgVipLevel.setImageResource(R.drawable.level_bronze);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgVipLevel.setImageResource(R.drawable.level_silver);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 3:
				imgVipLevel.setImageResource(R.drawable.level_gold);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			case 4:
				imgVipLevel.setImageResource(R.drawable.level_dia);
				imgVipLevel.setVisibility(View.VISIBLE);
				break;
			default:
				imgVipLevel.setVisibility(View.INVISIBLE);
				break;
		}

		// FlagCode is used as a drawable resource name; getIdentifier returns 0 when no drawable
		// has that name.
		int flagCode = getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", getPackageName());

		imgFlag.setImageResource(flagCode);

		txtNickName.setText(m_UserInfo.NickName);

		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Age holds a birth year, so the number shown is the current year minus it.
		txtAge.setText(String.valueOf(thisYear - m_UserInfo.Age));

		if (m_UserInfo.Sex == 1) {
			imgSex.setImageResource(R.drawable.msg_img_f);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_f));
		} else {
			imgSex.setImageResource(R.drawable.msg_img_m);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_m));
		}

		if(SendCall) {
			txtState.setText(getString(R.string.video_connect));
			llDisconnect.setVisibility(View.VISIBLE);
			llConnect.setVisibility(View.GONE);
			// The peer's CallHeart value is appended to the call message, so a CallHeart of 5
			// sends "video_call_5".
			m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_call_" + m_UserInfo.CallHeart);
			// An outgoing call closes after 25 seconds without an answer, and an incoming one
			// after 20 seconds.
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 1000 * 25);

			// Only peers with a UserId above 1000 also get a text notice and a local message and
			// conversation entry.
			if (m_UserInfo.UserId > 1000) {
				long w_Time = System.currentTimeMillis();
				m_app.getXmppEndPoint().sendMsgText(m_UserInfo, "#msguser#video#", w_Time);
				m_app.getDbManager().addMessage(m_UserInfo.UserId, m_app.getResources().getString(R.string.msguser_video), w_Time, 1, 0, 0);
				m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time,
						m_app.getResources().getString(R.string.msguser_video), false, m_UserInfo.Vip);
			}
		}else{
			txtState.setText(getString(R.string.video_calls));
			//벨과 진동
			switch (mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_VIBRATE: //진동
					if(m_app.getMe().NotiSound==1){
						mVibratorHandler.sendEmptyMessage(0);
					}else{
						if(m_app.getMe().NotiVibration==1){
							mVibratorHandler.sendEmptyMessage(0);
						}
					}
					break;

				case AudioManager.RINGER_MODE_NORMAL: // 진동, 벨
					if(m_app.getMe().NotiSound==1
							&& m_app.getMe().NotiVibration==1){
						bellPlay();
						mVibratorHandler.sendEmptyMessage(0);
					}else if(m_app.getMe().NotiSound==1
							&& m_app.getMe().NotiVibration==0){
						bellPlay();
					}else if(m_app.getMe().NotiSound==0
							&& m_app.getMe().NotiVibration==1){
						mVibratorHandler.sendEmptyMessage(0);
					}
					break;
			}

			llDisconnect.setVisibility(View.GONE);
			llConnect.setVisibility(View.VISIBLE);
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 1000 * 20);
		}

		imgDisconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels an outgoing call; onDestroy then sends video_disconnect a second time.
				m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");
				finish();

			}
		});

		imgAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On API 23 and later, func_PermissionCheck also fills w_RequestPermission with
				// the missing permissions, and the result returns to onRequestPermissionsResult
				// with request code 1.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!func_PermissionCheck()) {
						requestPermissions(w_RequestPermission, 1);
					} else {
						Connect();
					}
				}else{
					Connect();
				}
			}
		});

		imgRefusal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bellStop(); //벨, 진동 스탑

				// The block button sends the same refusal message to the peer, then asks the
				// server to block them.
				m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
				finish();

			}
		});

		imgBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bellStop(); //벨, 진동 스탑

				m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
				memberBlock();
				finish();
			}
		});

	}
	public void Connect(){
		// Connect can run from both the click and the permission result. Only the first call
		// requests a room; the count is cleared again when the room request fails.
		if (click_videochat_cnt > 0) return;
		click_videochat_cnt++;
		bellStop(); //벨, 진동 스탑
		makeVideoRoom();
	}
	private void memberBlock() {
		m_app.getWeb().setBlock(this, m_app.getMe().UserId, m_UserInfo.UserId, false, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {

				// The block is stored locally only after the server call succeeds.
				m_app.getDbManager().addBlockUser(m_UserInfo.UserId);

			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {

				// The server error text is looked up as a string resource name, and an unknown name
				// shows the server text itself.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(VideoAiConnectActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();

			}
		});
	}
	private void makeVideoRoom() {

		// room id: <roomUrl>/?r=liveroom_<time>_<myUserId>_<toUserId>

		m_app.getWeb().getVideoUrl(this, m_app.getMe().UserId, m_UserInfo.UserId, m_nEncoding, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.GetVideoUrl w_result = (Net.GetVideoUrl) p_result;
				String roomUrl = w_result.roomUrl;

				// An empty or missing room URL from the server falls back to the app's signal URL.
				if (roomUrl == null || "".equals(roomUrl)) {
					roomUrl = m_app.getSignalUrl();
				}

				// With roomUrl "R", my id 7 and peer id 42, this gives
				// "R/?r=liveroom_<millis>_7_42".
				String roomId = String.format(Locale.US, roomUrl + "/?r=liveroom_%d_%d_%d", System.currentTimeMillis(), m_app.getMe().UserId, m_UserInfo.UserId);

				connectRoom(roomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				// Clearing the count lets the user press accept again.
				click_videochat_cnt = 0;
				Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});

	}

	private void connectRoom(String p_roomId) {

		// For "R/?r=liveroom_<millis>_7_42", the split gives the time at index 1, my id at 2 and
		// the peer id at 3; this holds only while roomUrl itself contains no underscore.
		String[] videoLog = p_roomId.split("_");

		m_app.getWeb().getVideoLog(this, videoLog[1], videoLog[2], videoLog[3], URLEncoder.encode(p_roomId), new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
				m_VideoIndex = w_result.videoIndex;

				// Appends the log index, so an index of 9 gives "..._7_42_9", which is the form
				// gotoVideoChatting parses.
				String p_RoomId = p_roomId + '_' + String.valueOf(m_VideoIndex);

				gotoVideoChatting(p_RoomId);
				// The peer receives the same indexed room id that this side passes to
				// VideoChatActivity.
				m_app.getXmppEndPoint().sendVideoStartMsg(m_UserInfo, p_RoomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				click_videochat_cnt = 0;
				Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}
	private void gotoVideoChatting(String p_roomId) {
		// Cancels the unanswered-call timeout so the screen stays open behind the chat activity
		// until its result comes back.
		mDisconnectTimeHandler.removeMessages(0);

		// Passed to VideoChatActivity as -1.
		int w_nMaxTimeInSeconds = -1;

		// The room id ends in "_<video log index>" (the fifth "_" part), and VideoChatActivity
		// receives the whole id as roomId.
		String[] videoLog = p_roomId.split("_");

		// For "..._7_42_9" this yields 9; a non-numeric fifth part makes parseInt throw.
		m_VideoIndex = Integer.parseInt(videoLog[4]);

		Intent w_i = new Intent(VideoAiConnectActivity.this, VideoChatActivity.class);

		w_i.putExtra("user", m_UserInfo);
		w_i.putExtra("roomId", p_roomId);
		w_i.putExtra("MaxTimeInSeconds", w_nMaxTimeInSeconds);
		w_i.putExtra("DeviceTime", "0");
		w_i.putExtra("ToUser", String.valueOf(m_UserInfo.UserId));
		w_i.putExtra("FromUser", String.valueOf(m_app.getMe().UserId));
		w_i.putExtra("VideoLogIndex", m_VideoIndex);
		w_i.putExtra("Encoding", m_nEncoding);

		// The chat result returns to onActivityResult under VIDEO_DIRET_REQ.
		startActivityForResult(w_i, VIDEO_DIRET_REQ);
	}

	/**
	 * Refreshes the user's Heart and Coin from the server and saves them; on failure it shows the
	 * error and closes the screen.
	 */
	private void getUserItem(){

		m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;
				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().Coin = w_result.Coin;
				m_app.getMe().save(VideoAiConnectActivity.this);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int p_nRequestCode, int p_nResultCode, Intent p_data) {

		Intent intent = new Intent();
		// The caller receives RESULT_OK whatever the chat result was.
		setResult(RESULT_OK, intent);

		// -1 is Activity.RESULT_OK, so a cancelled chat logs nothing.
		if (p_nResultCode == -1) {
			if (p_nRequestCode == VIDEO_DIRET_REQ) {

				int w_nVideoChattingTimeInSeconds = p_data.getIntExtra("ChatTimeInSeconds", 0);
				boolean w_bAutoDisconnected = p_data.getBooleanExtra("AutoDisconnected", false);
				String w_time = p_data.getStringExtra("DeviceTime");
				String w_toUser = p_data.getStringExtra("ToUser");
				String w_fromUser = p_data.getStringExtra("FromUser");

				// FromUser must be a numeric string, or parseInt throws.
				m_app.getWeb().func_setBusy(this,m_app.getMe().UserId,Integer.parseInt(w_fromUser),0,null);
				// Logs the chat duration against the index parsed from the room id in
				// gotoVideoChatting.
				m_app.getWeb().getVideoEndLog(this, w_time, w_toUser, w_fromUser, w_nVideoChattingTimeInSeconds, m_VideoIndex, new Net.OnResponseListener() {
					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						getUserItem();
						finish();
					}

					@Override
					public void onFailure(int ErrCode, String p_strErrorMsg) {
						Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
						finish();
					}
				});
				finish();
			}
		}
	}

	@Override
	public void onVideoConnMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {

		// Only messages from the current peer can close the screen. From anyone else, a
		// "video_call_" message is answered with "video_connect", which the caller's screen shows
		// as "on the phone".
		if (m_UserInfo.UserId == p_userInfo.UserId) {
			if ("video_disconnect".equals(p_Content)) {
				finish();
			} else if ("video_change_heart".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_change_heart), Toast.LENGTH_LONG).show();
				finish();
			} else if ("video_refusal".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
				finish();
			} else if ("video_not".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_refusal_state), Toast.LENGTH_LONG).show();
				finish();
			} else if ("video_connect".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_on_the_phone), Toast.LENGTH_LONG).show();
				finish();
			} else if ("video_not_ready".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_error), Toast.LENGTH_LONG).show();
				finish();
			} else if ("video_no_time".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_no_time), Toast.LENGTH_LONG).show();
				finish();
			}
		} else {

			if(p_Content.startsWith("video_call_")){
				// Replies so that a second caller learns this user is already busy.
				m_app.getXmppEndPoint().sendMsg(p_userInfo, "video_connect");
			}

		}
	}

	@Override
	public void onVideoConnOkMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {
		// The peer accepted: p_Content is the room id with its "_<index>" part.
		gotoVideoChatting(p_Content);
	}


	/**
	 * Written by func_PermissionCheck and read by the accept click when it requests permissions.
	 */
	String[] w_RequestPermission;


	/**
	 * Returns true only when both CAMERA and RECORD_AUDIO are granted, and records each missing
	 * one in w_RequestPermission.
	 */
	public boolean func_PermissionCheck() {

		boolean isCheck = true;

		String[] w_Permissions = {android.Manifest.permission.CAMERA,
				android.Manifest.permission.RECORD_AUDIO};
		List<String> w_ListPermission = new ArrayList<>();

		for (int i = 0; w_Permissions.length > i; i++) {
			if (ContextCompat.checkSelfPermission(this, w_Permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				isCheck = false;
				w_ListPermission.add(w_Permissions[i]);
			}
		}

		w_RequestPermission = w_ListPermission.toArray(new String[w_ListPermission.size()]);

		return isCheck;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 1:
				// An empty result, as when the request is cancelled, does nothing. If any
				// permission is denied, Connect is not called and the screen stays open.
				if (grantResults.length > 0) {
					boolean isCheck = true;
					for (int i = 0; grantResults.length > i; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							isCheck = false;
							break;
						}
					}
					if (isCheck) {
						Connect();
					}
					return;
				}
				break;

			default:
				break;
		}
	}

	// vibrates for 2 seconds and repeats every 3 seconds until removed
	private Handler mVibratorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			vibrator.vibrate( 2000 );
			// Reposts itself, so vibration continues until bellStop removes the pending message.
			mVibratorHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	// closes the screen when the call is not answered in time
	private Handler mDisconnectTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Finishing runs onDestroy, which sends video_disconnect to the peer.
			finish();
		}

	};
}
