/*
 * Shows a one-to-one video call screen with the other user's profile, either placing the call or
 * ringing for an incoming one. onCreate reads the "user", "SendCall" and "Encoding" extras,
 * registers this activity as the XMPP endpoint's video listener and raises the media volume, then
 * init builds the screen, sends the invite or starts ringing, and arms a timeout that finishes the
 * activity. Accepting runs a permission check, then Connect, makeVideoRoom, connectRoom and
 * gotoVideoChatting, which opens VideoChatActivity. Its result posts an end log. onDestroy stops
 * ringing, restores volume and sends "video_disconnect" unless the peer reported "no_heart".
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

public class VideoTollFreeActivity extends Activity implements VideoConnectListener
{
	/**
	 * Request code for VideoChatActivity; onActivityResult only handles results that carry this
	 * code.
	 */
	private static final int VIDEO_DIRET_REQ = 10;

	String TAG = "VideoTollFreeActivity";

	private ApplicationSetting m_app = null;

	private AudioManager mAudioManager = null;
	/**
	 * Replaced in onCreate by the current music-stream volume, so onDestroy can restore it.
	 */
	private int wVolmn = 50;

	private UserInfo m_UserInfo;

	private ImageLoader m_volleyImageLoader = null;
	/**
	 * True when this side placed the call. The "SendCall" extra defaults to false, so this initial
	 * value is only kept when there is no intent.
	 */
	private boolean SendCall = true;

	/**
	 * Passed unchanged to getVideoUrl and to VideoChatActivity.
	 */
	private int m_nEncoding = 0;
	/**
	 * Set first from the server's video log response, then again from the fifth segment of the
	 * room id in gotoVideoChatting; onActivityResult sends it with the end log.
	 */
	private int m_VideoIndex = 0;

	/**
	 * Counts Connect calls and is never reset. Only the first call proceeds; later taps just show
	 * a wait toast.
	 */
	private int click_videochat_cnt = 0;

	/**
	 * Set to 1 only when the peer sends "no_heart". onDestroy then skips sending
	 * "video_disconnect".
	 */
	private int no_heart = 0;

	MediaPlayer mAudio = null;
	Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		if (savedInstanceState != null)
		{
			finish();
			m_app = (ApplicationSetting) getApplicationContext();
			// 프로세스 그대로 남아있는 상태 일수 있으므로 모두 종료후
			Intent intent = new Intent(this, IntroActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// The framework requires super.onCreate even on this early-finish path; passing null
			// discards the saved state.
			super.onCreate(null);
			return;
		}

		super.onCreate(null);

		// These flags let an incoming call appear over the lock screen and wake the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		m_app = (ApplicationSetting) getApplicationContext();

		m_volleyImageLoader = m_app.getImageLoader();

		// Routes the endpoint's video messages to onVideoConnMessage and onVideoConnOkMessage.
		// onDestroy undoes both calls by clearing the listener and setting the Ready state.
		m_app.getXmppEndPoint().setVideoConnectListener(this);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Connect);

		Intent intent = getIntent();
		if (intent != null)
		{
			m_UserInfo = (UserInfo) intent.getSerializableExtra("user");
			SendCall = intent.getBooleanExtra("SendCall", false);
			m_nEncoding = intent.getIntExtra("Encoding", 0);
		}

		setContentView(R.layout.activity_videofree);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Raises the music stream to at least 8 so the bell can be heard. For example, 3 becomes 8
		// and 12 stays 12; onDestroy restores the value saved here.
		wVolmn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (wVolmn < 8)
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		else
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn, 0);

		mAudioManager.setMode(AudioManager.MODE_NORMAL);

		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IgawCommon.startSession(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		IgawCommon.endSession();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mAudioManager is still null only when onCreate took the saved-state branch, where init
		// never ran. Returning here keeps the cleanup below from touching mAudio, vibrator and
		// m_UserInfo.
		if (mAudioManager == null)
			return;

		bellStop();
		if (mAudio != null)
			mAudio.release();

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn, 0);

		// Removes any pending timeout so it cannot call finish after destruction.
		mDisconnectTimeHandler.removeMessages(0);
		if (no_heart != 1)
			m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");

		m_app.getXmppEndPoint().setVideoConnectListener(null);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
		// Set back to -1 together with the Ready state.
		m_app.getXmppEndPoint().m_VideoReady_First = -1;
	}

	/**
	 * Loads the raw "phonebell" resource into the player made in init and loops it. Errors while
	 * loading are ignored, and start() is still attempted. It is only called from init's incoming
	 * branch.
	 */
	public void bellPlay()
	{
		try
		{
			mAudio.setDataSource(this, Uri.parse("android.resource://" + m_app.getPackageName() + "/raw/phonebell"));
			mAudio.setLooping(true);
			mAudio.prepare();
		}
		catch (Exception e)
		{
		}
		mAudio.start();
	}

	/**
	 * Stops the bell and vibration and also cancels the disconnect timeout, so after accept,
	 * refuse or block no automatic finish fires. It runs from those handlers, from Connect and
	 * from onDestroy, and each time it relies on init having created mAudio and vibrator.
	 */
	public void bellStop()
	{
		mDisconnectTimeHandler.removeMessages(0);
		if (mAudio.isPlaying())
			mAudio.stop();
		vibrator.cancel();
		mVibratorHandler.removeMessages(0);
	}

	/**
	 * Each message vibrates for 2 s and posts itself again 3 s later, giving 2 s on and 1 s off
	 * until bellStop removes the pending message.
	 */
	private Handler mVibratorHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			vibrator.vibrate(2000);
			mVibratorHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * Creates mAudio and vibrator here, so bellStop and onDestroy depend on this having run. It
	 * also picks the outgoing or incoming layout and arms the matching timeout.
	 */
	private void init()
	{
		NetworkImageView imgUserImage = (NetworkImageView) findViewById(R.id.vtollfree_userimg);

		ImageView imgVipLevel = (ImageView) findViewById(R.id.vtollfree_img_viplevel);
		ImageView imgFlag = (ImageView) findViewById(R.id.vtollfree_flag);
		TextView txtNickName = (TextView) findViewById(R.id.vtollfree_nickname);
		TextView txtState = (TextView) findViewById(R.id.vtollfree_state);
		TextView txtInfo = (TextView) findViewById(R.id.vtollfree_info);
		ImageView imgSex = (ImageView) findViewById(R.id.vtollfree_sex);
		TextView txtAge = (TextView) findViewById(R.id.vtollfree_age);

		LinearLayout llDisconnect = (LinearLayout) findViewById(R.id.vtollfree_ll_disconnect);
		LinearLayout llConnect = (LinearLayout) findViewById(R.id.vtollfree_ll_connect);
		ImageView imgDisconnect = (ImageView) findViewById(R.id.vtollfree_disconnect);
		ImageView imgAccept = (ImageView) findViewById(R.id.vtollfree_accept);
		ImageView imgRefusal = (ImageView) findViewById(R.id.vtollfree_refusal);
		ImageView imgBlock = (ImageView) findViewById(R.id.vtollfree_block);

		ImageView imgLogo = (ImageView) findViewById(R.id.vtollfree_logo);
		Animation aniLoding = AnimationUtils.loadAnimation(this, R.anim.ani_loding);
		imgLogo.startAnimation(aniLoding);

		mAudio = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Sex 1 gets the female placeholder and any other value the male one; Volley shows it
		// while ImageUrl loads or when it fails.
		if (m_UserInfo.Sex == 1)
			imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
		else
			imgUserImage.setDefaultImageResId(R.drawable.user_face_m);

		imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);

		// VipLevel 1 to 4 maps to a badge; any other value hides the badge but keeps its space
		// (INVISIBLE).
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
		}

		// FlagCode must be a drawable name. An unknown name gives 0, and setImageResource(0)
		// leaves the flag empty.
		int flagCode = this.getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", this.getPackageName());
		imgFlag.setImageResource(flagCode);

		txtNickName.setText(m_UserInfo.NickName);

		Calendar thisYear = Calendar.getInstance();
		// Age holds a birth year, so the shown age is the current year minus that year.
		int iage = thisYear.get(Calendar.YEAR) - m_UserInfo.Age;
		txtAge.setText(String.valueOf(iage));

		if (m_UserInfo.Sex == 1)
		{
			imgSex.setImageResource(R.drawable.msg_img_f);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_f));
		}
		else
		{
			imgSex.setImageResource(R.drawable.msg_img_m);
			txtAge.setTextColor(getResources().getColor(R.color.main_sex_m));
		}

		// The info line formats the peer's CallHeart price; the outgoing branch hides it.
		txtInfo.setText(String.format(getResources().getString(R.string.propop_infotxt_col), m_UserInfo.CallHeart));

		if (SendCall)
		{
			txtState.setText(getString(R.string.video_connect));
			txtInfo.setVisibility(View.GONE);

			llDisconnect.setVisibility(View.VISIBLE);
			llConnect.setVisibility(View.GONE);

			// The invite carries this user's own CallHeart; for example, CallHeart 30 sends
			// "video_tollfree_30".
			m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_tollfree_" + m_app.getMe().CallHeart);

			// Finishes after 25 s if the call is not answered; the incoming branch waits 20 s.
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 25 * 1000);

			// 메세지에 추가
			if (m_UserInfo.UserId > 1000)
			{
				// Only for user ids above 1000, the call is also sent as chat text and stored
				// locally. The shared w_Time keeps the message row and the chat-list entry on the
				// same timestamp.
				long w_Time = System.currentTimeMillis();

				m_app.getXmppEndPoint().sendMsgText(m_UserInfo, "#msguser#videotollfree#", w_Time);
				m_app.getDbManager().addMessage(m_UserInfo.UserId, m_app.getResources().getString(R.string.msguser_tollfree), w_Time, 1, 0, 0);
				m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, m_app.getResources().getString(R.string.msguser_tollfree), false, m_UserInfo.Vip);
			}
		}
		else
		{
			txtState.setText(getString(R.string.video_calls));
			txtInfo.setVisibility(View.VISIBLE);

			// In vibrate mode, either setting set to 1 starts vibration. In normal mode, the bell
			// and vibration each follow their own setting. Silent mode does neither.
			switch (mAudioManager.getRingerMode())
			{
			case AudioManager.RINGER_MODE_VIBRATE:
				if (m_app.getMe().NotiSound == 1)
				{
					mVibratorHandler.sendEmptyMessage(0);
				}
				else
				{
					if (m_app.getMe().NotiVibration == 1)
					{
						mVibratorHandler.sendEmptyMessage(0);
					}
				}
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				if (m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1)
				{
					bellPlay();
					mVibratorHandler.sendEmptyMessage(0);
				}
				else if (m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0)
				{
					bellPlay();
				}
				else if (m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1)
				{
					mVibratorHandler.sendEmptyMessage(0);
				}
				break;
			case AudioManager.RINGER_MODE_SILENT:
				break;
			}

			llDisconnect.setVisibility(View.GONE);
			llConnect.setVisibility(View.VISIBLE);
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 20 * 1000);

		}

		imgDisconnect.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				// Cancels an outgoing call; onDestroy sends "video_disconnect" again unless
				// no_heart is 1.
				m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");
				finish();

			}
		});

		imgAccept.setOnClickListener(new View.OnClickListener()
        {

			// On API 23 and later, func_PermissionCheck fills w_RequestPermission with the missing
			// permissions, and onRequestPermissionsResult calls Connect once all are granted.
			@Override
			public void onClick(View v)
			{
				// 마쉬멜로(API 23) 버전 이상
				if (Build.VERSION.SDK_INT >= 23)
				{
					// 권한확인 하기
					if (!func_PermissionCheck())
						requestPermissions(w_RequestPermission, 1);
					else
						Connect();

				}
				else
				{
					Connect();
				}
			}
		});

		imgRefusal.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				bellStop();
				// Tells the caller the call was refused; the caller's onVideoConnMessage shows a
				// toast for it and finishes.
				m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
				finish();
			}
		});

		imgBlock.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				bellStop();
				m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
				// Also blocks the caller on the server; the local block record is only written
				// when that request succeeds.
				memberBlock();
				finish();
			}
		});
	}

	/**
	 * Proceeds only on the first call. If this user's Heart is at least the peer's CallHeart, it
	 * builds a room. Otherwise, for example with Heart 20 against CallHeart 30, it finishes and
	 * opens MainActivity with "go_shop" = 1.
	 */
	public void Connect()
	{
		click_videochat_cnt++;
		if (click_videochat_cnt > 1)
		{
			Toast.makeText(VideoTollFreeActivity.this, getString(R.string.random_connect_waite), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (m_app.getMe().Heart >= m_UserInfo.CallHeart)
			{
				bellStop();
				makeVideoRoom();
			}
			else
			{
				bellStop();
				finish();
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
				Intent w_i = new Intent(getApplicationContext(), MainActivity.class);
				w_i.putExtra("go_shop", 1);
				w_i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(w_i);
			}
		}
	}

	private void memberBlock()
	{
		m_app.getWeb().setBlock(this, m_app.getMe().UserId, m_UserInfo.UserId, false, new Net.OnResponseListener()
        {

			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{

				m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg)
			{
				// The server error text names a string resource; an unknown name gives id 0 and
				// the text itself is shown.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(VideoTollFreeActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();

			}
		});
	}

	/**
	 * Any message finishes the activity. It is posted with a 25 s or 20 s delay in init and
	 * removed by bellStop, gotoVideoChatting and onDestroy.
	 */
	private Handler mDisconnectTimeHandler = new Handler()
    {

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			finish();
		}
	};

	/**
	 * Asks the server for a room URL, falling back to the app's signal URL when it is null or
	 * empty, and builds a room id from the time and both user ids.
	 */
	private void makeVideoRoom()
	{
		m_app.getWeb().getVideoUrl(this, m_app.getMe().UserId, m_UserInfo.UserId, m_nEncoding, new Net.OnResponseListener()
        {
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				Net.GetVideoUrl w_result = (Net.GetVideoUrl) p_result;

				String roomUrl = w_result.roomUrl;
				if (roomUrl == null || "".equals(roomUrl))
				{
					roomUrl = m_app.getSignalUrl();
				}
				// With URL U, millis T, peer 42 and self 7, this gives "U/?r=liveroom_T_42_7".
				String roomId = String.format(Locale.US, roomUrl + "/?r=" + "liveroom" + "_%d_%d_%d", System.currentTimeMillis(), m_UserInfo.UserId, m_app.getMe().UserId);

				connectRoom(roomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg)
			{
				Toast.makeText(VideoTollFreeActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	private void connectRoom(final String p_roomId)
	{
		// After splitting on "_", indexes 1 to 3 are the time, the peer id and this user's id.
		// That holds only while the URL part contains no underscore.
		String[] w_split = p_roomId.split("_");

		m_app.getWeb().getVideoFreeLog(this, w_split[1], w_split[2], w_split[3], URLEncoder.encode(p_roomId), new Net.OnResponseListener()
        {
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
				m_VideoIndex = w_result.videoIndex;
				// Appends the server's log index as the fifth segment, which gotoVideoChatting
				// requires and parses.
				final String p_RoomId = p_roomId + "_" + m_VideoIndex;

				gotoVideoChatting(p_RoomId);

				m_app.getXmppEndPoint().sendVideoStartMsg(m_UserInfo, p_RoomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg)
			{
				Toast.makeText(VideoTollFreeActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Ignores a null id, one with fewer than five "_" segments, or one whose fifth segment is not
	 * an integer. Otherwise it cancels the timeout and opens VideoChatActivity with the segments
	 * as separate extras. The same path serves the local accept and a room id received through
	 * onVideoConnOkMessage.
	 */
	private void gotoVideoChatting(String p_roomId)
	{
		// 방 ID 형식: ..._시간_받는사람_보낸사람_영상로그번호
		if (p_roomId == null)
			return;
		String[] temp = p_roomId.split("_");
		if (temp.length < 5)
			return;
		int w_nVideoIndex;
		try
		{
			w_nVideoIndex = Integer.parseInt(temp[4]);
		}
		catch (NumberFormatException e)
		{
			return;
		}

		mDisconnectTimeHandler.removeMessages(0);

		int w_nMaxTimeInSeconds = -1;

		m_VideoIndex = w_nVideoIndex;

		Intent w_i = new Intent(this, VideoChatActivity.class);
		w_i.putExtra("user", m_UserInfo);
		w_i.putExtra("roomId", p_roomId);
		w_i.putExtra("MaxTimeInSeconds", w_nMaxTimeInSeconds);
		w_i.putExtra("DeviceTime", temp[1]);
		w_i.putExtra("ToUser", temp[2]);
		w_i.putExtra("FromUser", temp[3]);
		w_i.putExtra("VideoLogIndex", m_VideoIndex);
		w_i.putExtra("Encoding", m_nEncoding);
		startActivityForResult(w_i, VIDEO_DIRET_REQ);
	}

	/**
	 * Refreshes this user's Heart and Coin from the server and saves them; a failure shows the
	 * error and finishes.
	 */
	private void getUserItem()
	{
		m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener()
        {

			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;
				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().Coin = w_result.Coin;
				m_app.getMe().save(VideoTollFreeActivity.this);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg)
			{
				Toast.makeText(VideoTollFreeActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int p_nRequestCode, int p_nResultCode, Intent p_data)
	{
		// Only a RESULT_OK for VIDEO_DIRET_REQ is handled. It clears the busy flag against
		// FromUser and posts the end log with the chat duration and m_VideoIndex.
		if (p_nResultCode == RESULT_OK)
		{
			if (p_nRequestCode == VIDEO_DIRET_REQ)
			{
				int w_nVideoChattingTimeInSeconds = p_data.getIntExtra("ChatTimeInSeconds", 0);
				p_data.getBooleanExtra("AutoDisconnected", false);
				String w_time = p_data.getStringExtra("DeviceTime");
				String w_toUser = p_data.getStringExtra("ToUser");
				String w_fromUser = p_data.getStringExtra("FromUser");
				p_data.getIntExtra("ReturnCoin", 0);
				p_data.getIntExtra("GiftCoin", 0);

				m_app.getWeb().func_setBusy(this, m_app.getMe().UserId, Integer.parseInt(w_fromUser), 0, null);

				m_app.getWeb().getVideoEndLog(this, w_time, w_toUser, w_fromUser, w_nVideoChattingTimeInSeconds,
						m_VideoIndex, new Net.OnResponseListener()
						{
							@Override
							public void onSuccess(Net.ResponseResult p_result)
							{
								getUserItem();
								finish();
							}

							@Override
							public void onFailure(int ErrCode, String p_strErrorMsg)
							{
								Toast.makeText(VideoTollFreeActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
								finish();
							}
						});

				// finish runs right away, so the end-log callbacks, including getUserItem,
				// complete after the activity has started finishing.
				finish();
			}
		}
	}

	@Override
	public void onVideoConnMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime)
	{
		// Messages from the current peer each show a toast and finish. "no_heart" first sets
		// no_heart, so onDestroy sends no "video_disconnect".
		if (m_UserInfo.UserId == p_userInfo.UserId)
		{
			if ("video_disconnect".equals(p_Content))
			{
				finish();
			}
			else if ("video_change_heart".equals(p_Content))
			{
				Toast.makeText(VideoTollFreeActivity.this, getString(R.string.video_change_heart), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_refusal".equals(p_Content))
			{
				Toast.makeText(VideoTollFreeActivity.this, getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_not".equals(p_Content))
			{
				Toast.makeText(VideoTollFreeActivity.this, getString(R.string.video_refusal_state), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_connect".equals(p_Content))
			{
				Toast.makeText(VideoTollFreeActivity.this, getString(R.string.video_on_the_phone), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_not_ready".equals(p_Content))
			{
				Toast.makeText(VideoTollFreeActivity.this, getString(R.string.video_error), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_no_time".equals(p_Content))
			{
				Toast.makeText(VideoTollFreeActivity.this, getString(R.string.video_no_time), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("no_heart".equals(p_Content))
			{
				no_heart = 1;
				Toast.makeText(VideoTollFreeActivity.this, getString(R.string.video_chat_no_heart), Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else if (p_Content.startsWith("video_call_") || p_Content.startsWith("video_tollfree_"))
		{
			// An invite from any other user gets "video_connect" back. On a sender running this
			// same handler, that shows the on-the-phone toast and finishes.
			m_app.getXmppEndPoint().sendMsg(p_userInfo, "video_connect");
		}

	}

	@Override
	public void onVideoConnOkMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime)
	{
		// The content is a room id; malformed ids are dropped by gotoVideoChatting.
		gotoVideoChatting(p_Content);
	}

	// 권한 변수
	String[] w_RequestPermission;

	// 권한 확인
	public boolean func_PermissionCheck()
	{
		// Returns true only when both camera and microphone are granted. It always rewrites
		// w_RequestPermission with just the missing ones, which the accept handler then requests.
		boolean isCheck = true;

		String[] w_Permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
		List<String> w_ListPermission = new ArrayList<String>();

		for (int i = 0; w_Permissions.length > i; i++)
		{
			// 권한 체크
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, w_Permissions[i]))
			{
				isCheck = false;
				w_ListPermission.add(w_Permissions[i]);
			}
		}

		w_RequestPermission = w_ListPermission.toArray(new String[w_ListPermission.size()]);

		return isCheck;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 comes from the accept handler. Connect runs only when every result is
		// granted; an empty result (a cancelled dialog) or any denial does nothing until accept is
		// tapped again.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0)
			{
				boolean isCheck = true;

				for (int i = 0; grantResults.length > i; i++)
				{
					// 권한 체크
					if (PackageManager.PERMISSION_GRANTED != grantResults[i])
					{
						isCheck = false;
						break;
					}
				}

				if (isCheck)
				{
					Connect();
				}
				else
				{
					return;
				}
			}
			return;
		}
	}

}
