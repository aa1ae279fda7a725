/*
 * Runs the ringing screen of a one-to-one video call, for both the caller (SendCall true) and the
 * callee. onCreate reads the peer's UserInfo, call direction and encoding from the intent,
 * registers this screen as the XMPP endpoint's video listener, and raises music volume to at least
 * 8. init then fills the profile views and either sends the call message (caller) or rings and
 * vibrates (callee), with a timer that closes the screen if nobody answers. Accepting runs
 * Connect, makeVideoRoom, connectRoom and gotoVideoChatting in turn: they build a room id, log it
 * on the server and open VideoChatActivity. onDestroy undoes the audio and endpoint changes and
 * tells the peer the call is over.
 */
package com.melrazo.chat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

public class VideoConnectActivity extends Activity implements VideoConnectListener {
	/**
	 * Request code for VideoChatActivity; onActivityResult acts only on results that carry it.
	 */
	private static final int VIDEO_DIRET_REQ = 10;

	String TAG = "VideoConnectActivity";
	private UserInfo m_UserInfo;
	private ApplicationSetting m_app = null;
	private AudioManager mAudioManager = null;
	/**
	 * Music stream volume read in onCreate; onDestroy writes it back.
	 */
	private int wVolmn = 50;
	private ImageLoader m_volleyImageLoader = null;
	/**
	 * True when this user placed the call. It comes from the "SendCall" extra and defaults to
	 * false, so an intent without it shows the incoming-call layout.
	 */
	private boolean SendCall = true;
	/**
	 * Encoding value from the intent, passed on to getVideoUrl and to VideoChatActivity.
	 */
	private int m_nEncoding = 0;
	/**
	 * Server log index of this call. It is set from the getVideoLog response or from a parsed room
	 * id, and reported again in getVideoEndLog.
	 */
	private int m_VideoIndex = 0;
	/**
	 * Counts calls to Connect so that only the first one creates a room.
	 */
	private int click_videochat_cnt = 0;
	/**
	 * Ringtone player, created in init; bellPlay, bellStop and onDestroy all rely on init having
	 * run.
	 */
	MediaPlayer mAudio = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A recreated instance is not restored. It closes at once and reopens IntroActivity,
		// clearing the activities above it.
		if (savedInstanceState != null) {
			this.finish();
			m_app = (ApplicationSetting) getApplicationContext();

			Intent intent2 = new Intent(this, IntroActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			// super.onCreate must still be called on this early path, or Android throws
			// SuperNotCalledException. null is passed so no saved view state is restored.
			super.onCreate(null);
			return;
		}

		super.onCreate(null);
		
        // Lets the call screen appear over the lock screen and wake the display.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		m_app = (ApplicationSetting) getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		// The listener is registered before init sends any call message, so the peer's replies
		// reach onVideoConnMessage.
		m_app.getXmppEndPoint().setVideoConnectListener(this);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Connect);

		// 사용자 정보와 받은 콜/건 call을 가져온다.
		Intent intent = getIntent();
		if (intent != null) {
			m_UserInfo = (UserInfo)intent.getSerializableExtra("user");
			SendCall = intent.getBooleanExtra("SendCall",false);
			m_nEncoding = intent.getIntExtra("Encoding",0);
		}
		
		setContentView(R.layout.activity_videoconnect);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Keeps at least level 8 for the ringtone. For example, a volume of 3 is raised to 8,
		// while 12 is written back unchanged.
		wVolmn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (wVolmn < 8) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8,0);
		} else {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn,0);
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

		// mAudioManager is still null only when onCreate took the saved-state path. init never ran
		// in that case, so there is nothing to stop or report.
		if (mAudioManager == null) {
			return;
		}

		bellStop();

		if (mAudio != null) {
			mAudio.release();
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn,0);

		mDisconnectTimeHandler.removeMessages(0);

		// Sends video_disconnect whenever the call screen closes, including after the call was
		// accepted. It then detaches this listener and returns the endpoint to the Ready state.
		m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");
		m_app.getXmppEndPoint().setVideoConnectListener(null);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
		m_app.getXmppEndPoint().m_VideoReady_First = -1;
	}

	public void bellPlay() {
		try {
			// Plays the raw "phonebell" resource through an android.resource URI, looping.
			// Exceptions from loading or preparing the file are swallowed.
			mAudio.setDataSource(this, Uri.parse("android.resource://"
					+ m_app.getPackageName() + "/raw/phonebell"));
			mAudio.setLooping(true);
			mAudio.prepare();
		} catch (Exception e) {
		}
		mAudio.start();
	}

	public void bellStop() {
		// Also cancels the no-answer timer, so accepting, refusing or blocking stops the
		// auto-close.
		mDisconnectTimeHandler.removeMessages(0);

		if (mAudio.isPlaying()) {
			mAudio.stop();
		}

		vibrator.cancel();
		// Removing the pending message stops the repeating loop in mVibratorHandler; cancel only
		// stops the vibration now running.
		mVibratorHandler.removeMessages(0);
	}

	
	// 디바이스
	Vibrator vibrator;

	/**
	 * Binds the peer's profile to the views, starts ringing or calling depending on SendCall, and
	 * wires the four buttons.
	 */
	private void init() {
		final NetworkImageView imgUserImage = (NetworkImageView)findViewById(R.id.vc_userimg);
		final ImageView imgVipLevel = (ImageView)findViewById(R.id.vc_img_viplevel);
		final ImageView imgFlag = (ImageView)findViewById(R.id.vc_flag);
		final TextView txtNickName = (TextView)findViewById(R.id.vc_nickname);
		final TextView txtState = (TextView)findViewById(R.id.vc_state);
		final ImageView imgSex = (ImageView)findViewById(R.id.vc_sex);
		final TextView txtAge = (TextView)findViewById(R.id.vc_age);

		// 공통 버튼
		final LinearLayout llDisconnect = (LinearLayout)findViewById(R.id.vc_ll_disconnect);
		final LinearLayout llConnect = (LinearLayout)findViewById(R.id.vc_ll_connect);

		// 유저가 걸 때
		final ImageView imgDisconnect = (ImageView)findViewById(R.id.vc_disconnect);

		// 유저가 받을 때
		final ImageView imgAccept = (ImageView)findViewById(R.id.vc_accept);
		final ImageView imgRefusal = (ImageView)findViewById(R.id.vc_refusal);
		final ImageView imgBlock = (ImageView)findViewById(R.id.vc_block);

		final ImageView imgLogo = (ImageView)findViewById(R.id.vc_logo);
		Animation aniLoding = AnimationUtils.loadAnimation(this, R.anim.ani_loding);
		imgLogo.startAnimation(aniLoding);

		mAudio = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// 이미지
		if (m_UserInfo.Sex == 1) {
			imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
		}
		else {
			imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
		}
		imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);

		// VipLevel 1 to 4 selects the bronze, silver, gold or diamond badge; any other value hides
		// the badge.
		switch (m_UserInfo.VipLevel) {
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

		// FlagCode is used as a drawable resource name. getIdentifier returns 0 when no such
		// drawable exists.
		int flagCode = getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", getPackageName());
		imgFlag.setImageResource(flagCode);

		// 닉네임
		txtNickName.setText(m_UserInfo.NickName);


		// 나이
		final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Age is treated as a birth year, so the text shows the current year minus it.
		txtAge.setText(String.valueOf(thisYear - m_UserInfo.Age));


		// 성별
		if (m_UserInfo.Sex == 1) {
			imgSex.setImageResource(R.drawable.msg_img_f);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_f));
		}
		else {
			imgSex.setImageResource(R.drawable.msg_img_m);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_m));
		}

		// 콜 거는 사람 / 받는 사람 구분
		if (SendCall) {
			txtState.setText(getString(R.string.video_connect));

			llDisconnect.setVisibility(View.VISIBLE);
			llConnect.setVisibility(View.GONE);

			// The caller sends "video_call_" followed by CallHeart. If no answer closes the screen
			// first, the timer closes it after 25 seconds.
			m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_call_" + m_UserInfo.CallHeart);
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 25 * 1000);

			// 영상 통화 메시지를 보내고 대화 목록에 저장한다.
			if (m_UserInfo.UserId > 1000) {
				long w_Time = System.currentTimeMillis();

				m_app.getXmppEndPoint().sendMsgText(m_UserInfo, "#msguser#video#", w_Time);
				m_app.getDbManager().addMessage(m_UserInfo.UserId, m_app.getResources().getString(R.string.msguser_video), w_Time, 1, 0, 0);
				m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, m_app.getResources().getString(R.string.msguser_video), false, m_UserInfo.Vip);
			}
		} else {
			txtState.setText(getString(R.string.video_calls));

			// Chooses the callee's alert. In vibrate mode, vibration starts if either NotiSound or
			// NotiVibration is 1, and the bell never plays. In normal mode, sound plays the bell
			// and vibration starts the loop. Any other ringer mode gives no alert.
			switch (mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_VIBRATE:
					if (m_app.getMe().NotiSound == 1) {
						mVibratorHandler.sendEmptyMessage(0);
						break;
					}

					if (m_app.getMe().NotiVibration == 1) {
						mVibratorHandler.sendEmptyMessage(0);
					}

					break;

				case AudioManager.RINGER_MODE_NORMAL:
					if (m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1) {
						bellPlay();
						mVibratorHandler.sendEmptyMessage(0);
						break;
					}

					if (m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0) {
						bellPlay();
						break;
					}

					if (m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1) {
						mVibratorHandler.sendEmptyMessage(0);
					}

					break;
			}
			llDisconnect.setVisibility(View.GONE);
			llConnect.setVisibility(View.VISIBLE);
			// The callee gets 20 seconds to answer before the screen closes itself.
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 20 * 1000);
		}

		// 리스너
		// 걸 때 끊기 버튼
		imgDisconnect.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// For a NewUser, the flag is cleared and the screen closes without sending
				// video_disconnect here. onDestroy still sends it.
				if (m_app.getMe().NewUser) {
					m_app.getMe().NewUser = false;
					bellStop();
					VideoConnectActivity.this.finish();

				}
				else {
					m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");
					VideoConnectActivity.this.finish();
				}
			}
		});

		// 받을 때 연결 버튼
		imgAccept.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// From Android M on, CAMERA and RECORD_AUDIO are checked at run time. Missing ones
				// are requested with code 1, and onRequestPermissionsResult calls Connect once all
				// are granted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!func_PermissionCheck()) {
						requestPermissions(w_RequestPermission, 1);
						return;
					}
					Connect();
				}
				else {
					Connect();
				}
			}
		});

		// 받을 때 거절 버튼
		imgRefusal.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (m_app.getMe().NewUser) {
					m_app.getMe().NewUser = false;
					bellStop();
					VideoConnectActivity.this.finish();

				}
				else {
					bellStop();

					m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
					VideoConnectActivity.this.finish();
				}
			}
		});

		// 차단 버튼(받을때만)
		imgBlock.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (m_app.getMe().NewUser) {
					m_app.getMe().NewUser = false;
					bellStop();
					VideoConnectActivity.this.finish();

				}
				else {
					bellStop();

					m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
					// Sends video_refusal before blocking. The block request keeps running after
					// finish; its callbacks arrive later.
					memberBlock();
					VideoConnectActivity.this.finish();
				}
			}
		});
	}

	public void Connect() {
		click_videochat_cnt++;
		// Every call increments the counter first, so a second tap only shows the wait toast.
		if (click_videochat_cnt > 1) {
			Toast.makeText(VideoConnectActivity.this , getString(R.string.random_connect_waite), Toast.LENGTH_LONG).show();
		}
		else if (m_app.getMe().NewUser) {
			Toast.makeText(this, getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
			newuserHandler.sendEmptyMessageDelayed(0, 2 * 1000);
			bellStop();
			finish();
		}
		else {
			bellStop();
			makeVideoRoom();
		}
	}

	private void memberBlock() {
		// Blocks the peer on the server, and records the block locally only once the server
		// reports success.
		m_app.getWeb().setBlock(this, m_app.getMe().UserId, m_UserInfo.UserId, false, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// The server error text is used as the name of a string resource and shown through
				// it, or shown as is when no such resource exists.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(VideoConnectActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Builds the room id from the server's room URL. An empty or null URL falls back to
	 * getSignalUrl.
	 */
	private void makeVideoRoom() {
		m_app.getWeb().getVideoUrl(this, m_app.getMe().UserId, m_UserInfo.UserId, m_nEncoding, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.GetVideoUrl w_result = (Net.GetVideoUrl) p_result;
				String roomUrl = w_result.roomUrl;
				if (null == roomUrl || "".equals(roomUrl)) {
					roomUrl = m_app.getSignalUrl();
				}

				// The format is roomUrl + "/?r=liveroom_<millis>_<myId>_<peerId>". For example,
				// "U/?r=liveroom_T_12_34" for me 12 and peer 34.
				String roomId = String.format(Locale.US, roomUrl + "/?r=liveroom_%d_%d_%d", System.currentTimeMillis(),
														m_app.getMe().UserId, m_UserInfo.UserId);
				connectRoom(roomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	private void connectRoom(final String p_roomId) {
		// Splitting "U/?r=liveroom_T_12_34" on "_" gives ["U/?r=liveroom", "T", "12", "34"]. Items
		// 1 to 3 go to the log call, and the full id is URL-encoded.
		String[] videoLog = p_roomId.split("_");
		m_app.getWeb().getVideoLog(this, videoLog[1], videoLog[2], videoLog[3], URLEncoder.encode(p_roomId), new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
				m_VideoIndex = w_result.videoIndex;
				// Appending the index gives "..._T_12_34_7", the five-part form that
				// gotoVideoChatting parses.
				String p_RoomId = p_roomId + "_" + m_VideoIndex;
				gotoVideoChatting(p_RoomId);
				// The peer gets the final room id only after this side has started
				// VideoChatActivity.
				m_app.getXmppEndPoint().sendVideoStartMsg(m_UserInfo, p_RoomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	private void gotoVideoChatting(String p_roomId) {
		// Also receives peer-supplied content from onVideoConnOkMessage. It returns silently on
		// null, fewer than five "_" parts, or a non-numeric fifth part.
		if (p_roomId == null) {
			return;
		}

		String[] videoLog = p_roomId.split("_");
		if (videoLog.length < 5) {
			return;
		}

		int w_nVideoIndex;
		try {
			w_nVideoIndex = Integer.parseInt(videoLog[4]);
		} catch (NumberFormatException e) {
			return;
		}

		// Stops the no-answer timer, so the screen does not finish while the chat is open.
		mDisconnectTimeHandler.removeMessages(0);

		// Passed to VideoChatActivity as MaxTimeInSeconds; it is -1 on every path here.
		int w_nMaxTimeInSeconds = -1;

		m_VideoIndex = w_nVideoIndex;
		Intent w_i = new Intent(VideoConnectActivity.this, VideoChatActivity.class);
		w_i.putExtra("user", m_UserInfo);
		w_i.putExtra("roomId", p_roomId);
		w_i.putExtra("MaxTimeInSeconds", w_nMaxTimeInSeconds);
		// Room id parts 1, 2 and 3 are passed as DeviceTime, ToUser and FromUser, in that order.
		w_i.putExtra("DeviceTime", videoLog[1]);
		w_i.putExtra("ToUser", videoLog[2]);
		w_i.putExtra("FromUser", videoLog[3]);
		w_i.putExtra("VideoLogIndex", m_VideoIndex);
		w_i.putExtra("Encoding", m_nEncoding);

		startActivityForResult(w_i, VIDEO_DIRET_REQ);
	}

	private void getUserItem() {
		// Refreshes the user's Heart and Coin counts from the server and saves them.
		m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;
				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().Coin = w_result.Coin;
				m_app.getMe().save(VideoConnectActivity.this);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Fires 2 seconds after a NewUser tries to connect. It opens MainActivity with go_shop=1 and
	 * clears NewUser.
	 */
	private Handler newuserHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Intent intent = new Intent(VideoConnectActivity.this, MainActivity.class);
			intent.putExtra("go_shop", 1);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			m_app.getMe().NewUser = false;
			newuserHandler.removeMessages(0);
		};
	};

	/**
	 * Vibrates for 2 seconds and re-posts itself 3 seconds later, giving a 1-second pause each
	 * cycle. It stops only when bellStop removes the queued message.
	 */
	private Handler mVibratorHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			vibrator.vibrate(2000);
			mVibratorHandler.sendEmptyMessageDelayed(0, 3000);
		};
	};

	/**
	 * Runs when the 20- or 25-second no-answer window ends; it clears NewUser and closes the
	 * screen.
	 */
	private Handler mDisconnectTimeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			m_app.getMe().NewUser = false;
			finish();
		};
	};

	@Override
	public void onActivityResult(int p_nRequestCode, int p_nResultCode,	Intent p_data) {
		if (p_nResultCode == RESULT_OK) {
			if (p_nRequestCode == VIDEO_DIRET_REQ) {
				int w_nVideoChattingTimeInSeconds = p_data.getIntExtra("ChatTimeInSeconds", 0);
				boolean w_bAutoDisconnected = p_data.getBooleanExtra("AutoDisconnected", false);
				String w_time = p_data.getStringExtra("DeviceTime");
				String w_toUser = p_data.getStringExtra("ToUser");
				String w_fromUser = p_data.getStringExtra("FromUser");
				int w_nReturnCoin = p_data.getIntExtra("ReturnCoin", 0);
				int w_nGiftCoin = p_data.getIntExtra("GiftCoin", 0);

				// Sends func_setBusy with value 0 and no listener. FromUser is parsed as the
				// peer's user id.
				m_app.getWeb().func_setBusy(VideoConnectActivity.this, m_app.getMe().UserId, Integer.parseInt(w_fromUser), 0, null);

				m_app.getWeb().getVideoEndLog(this, w_time, w_toUser, w_fromUser, w_nVideoChattingTimeInSeconds, m_VideoIndex,
						new Net.OnResponseListener() {
					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						// 사용중인 소비코인과 하트를 갱신한다.
						getUserItem();

						VideoConnectActivity.this.finish();
					}

					@Override
					public void onFailure(int ErrCode, String p_strErrorMsg) {
						Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
						finish();
					}
				});

				// The screen finishes right after the end-log request starts. The response
				// callbacks run later; the success callback refreshes hearts and coins.
				VideoConnectActivity.this.finish();
			}
		}
	}

	@Override
	public void onVideoConnMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {
		if (m_UserInfo.UserId == p_userInfo.UserId) {
			if ("video_disconnect".equals(p_Content)) {
				// 상대가 끊기 버튼 눌렀을 때 종료, 던져줄 멘트 없음
				finish();
			}
			else if ("video_change_heart".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_change_heart), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_refusal".equals(p_Content)) {
				// 상대방이 거절버튼을 눌렀을 때
				Toast.makeText(this, getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_not".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_refusal_state), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_connect".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_on_the_phone), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_not_ready".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_error), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_no_time".equals(p_Content)) {
				Toast.makeText(this, getString(R.string.video_no_time), Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else {
			// A different user who calls during this call is answered with "video_connect", which
			// that caller's screen shows as the on-the-phone toast.
			if (p_Content.startsWith("video_call_") || p_Content.startsWith("video_tollfree_")) {
				m_app.getXmppEndPoint().sendMsg(p_userInfo, "video_connect");
			}
		}
	}

	@Override
	public void onVideoConnOkMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {
		if (p_userInfo == null || m_UserInfo.UserId != p_userInfo.UserId) {
			return;
		}
		gotoVideoChatting(p_Content);
	}

	/**
	 * Holds only the permissions that func_PermissionCheck found missing; the accept button
	 * requests these.
	 */
	String[] w_RequestPermission;

	/**
	 * Returns true only when CAMERA and RECORD_AUDIO are both granted. It refills
	 * w_RequestPermission with the missing ones on each call.
	 */
	public boolean func_PermissionCheck() {
		boolean isCheck = true;
		String[] w_Permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

		List<String> w_ListPermission = new ArrayList<>();

		for (int i = 0; w_Permissions.length > i; i++) {
			int permissionCheck = ContextCompat.checkSelfPermission(this, w_Permissions[i]);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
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
			case 1: {
				if (grantResults.length <= 0) {
					return;
				}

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
			}
		}
	}
}
