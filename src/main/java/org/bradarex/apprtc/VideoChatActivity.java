/*
 * Runs one WebRTC video call with a single matched peer, together with in-call text chat,
 * face-mask overlays and heart and coin gifting. onCreate checks that the intent's ToUser/FromUser
 * pair is this user and the peer, then starts the signaling client and audio manager and sets up
 * the GL renderers. The renderer's EGL-ready callback creates the peer connection factory, and
 * whichever of that callback and onConnectedToRoom comes second builds the peer connection; the
 * offer/answer and ICE callbacks then relay SDP and candidates between the signaling client and
 * the peer connection on the UI thread. Once ICE connects, Handler loops bill hearts or credit
 * coins each minute through the web API, while control strings from the XMPP endpoint drive
 * disconnects, gifts and the peer's mask. Ending the call goes through disconnect, which releases
 * the call objects, reports the talk time to the server and finishes with a result intent.
 */
package org.bradarex.apprtc;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.VideoChattingListAdapter;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.VideoChattingInfo;
import com.melrazo.chat.listener.VideoChattingListener;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.YorNDialogFragment;
import com.melrazo.chat.xmpp.VideoDateListener;

import java.util.ArrayList;

import org.bradarex.apprtc.util.LooperExecutor;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class VideoChatActivity extends FragmentActivity implements AppRTCClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents,
        CallFragment.OnCallEvents, VideoDateListener, VideoChattingListAdapter.OnVideoChattingListener, VideoChattingListener,
		YorNDialogFragment.OnDialogYorNInputListener
{
  private static final String TAG = "VideoChatActivity";
  /**
   * Intent extra keys; onCreate reads the peer-connection settings under these names, while the
   * room, the users and the log index come from plain keys such as "roomId" and "ToUser".
   */
  public static final String EXTRA_ROOMID =
      "org.bradarex.apprtc.ROOMID";
  public static final String EXTRA_LOOPBACK =
      "org.bradarex.apprtc.LOOPBACK";
  public static final String EXTRA_VIDEO_CALL =
      "org.bradarex.apprtc.VIDEO_CALL";
  public static final String EXTRA_VIDEO_WIDTH =
      "org.bradarex.apprtc.VIDEO_WIDTH";
  public static final String EXTRA_VIDEO_HEIGHT =
      "org.bradarex.apprtc.VIDEO_HEIGHT";
  public static final String EXTRA_VIDEO_FPS =
      "org.bradarex.apprtc.VIDEO_FPS";
  public static final String EXTRA_VIDEO_BITRATE =
      "org.bradarex.apprtc.VIDEO_BITRATE";
  public static final String EXTRA_VIDEOCODEC =
      "org.bradarex.apprtc.VIDEOCODEC";
  public static final String EXTRA_HWCODEC_ENABLED =
      "org.bradarex.apprtc.HWCODEC";
  public static final String EXTRA_AUDIO_BITRATE =
      "org.bradarex.apprtc.AUDIO_BITRATE";
  public static final String EXTRA_AUDIOCODEC =
      "org.bradarex.apprtc.AUDIOCODEC";
  public static final String EXTRA_CMDLINE =
      "org.bradarex.apprtc.CMDLINE";
  public static final String EXTRA_RUNTIME =
      "org.bradarex.apprtc.RUNTIME";
  public static final String EXTRA_DISPLAY_HUD =
      "org.bradarex.apprtc.DISPLAY_HUD";
  public static final String EXTRA_CPUOVERUSE_DETECTION =
      "org.bradarex.apprtc.CPUOVERUSE_DETECTION";

  /**
   * Period in milliseconds passed to enableStatsEvents once the call connects.
   */
  private static final int STAT_CALLBACK_PERIOD = 1000;

  private AppRTCClient appRtcClient;
  private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
  private PeerConnectionClient peerConnectionClient = null;
  private AppRTCAudioManager audioManager = null;
  private VideoRendererGui.ScalingType scalingType;
  private GLSurfaceView videoView;
  private VideoRenderer.Callbacks localRender;
  private VideoRenderer.Callbacks remoteRender;
  /**
   * Stays null until onConnectedToRoomInternal stores it; createPeerConnectionFactory replays it
   * if the room answered before the factory existed.
   */
  private AppRTCClient.SignalingParameters signalingParameters;
  private Toast logToast;
  /**
   * Set from EXTRA_CMDLINE; with a positive runTimeMs the call is ended by a delayed disconnect,
   * and error dialogs are skipped.
   */
  private boolean commandLineRun;
  private int runTimeMs;
  /**
   * Read by disconnectWithErrorMessage to choose between a dialog and an immediate disconnect;
   * disconnect and onDestroy clear it.
   */
  private boolean activityRunning;
  private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
  private boolean iceConnected;
  /**
   * Latch so that only the first error reported through reportError reaches
   * disconnectWithErrorMessage.
   */
  private boolean isError;
  private boolean callControlFragmentVisible = true;
  /**
   * Set in startCall; the delta values computed from it in the callbacks are elapsed times since
   * the room connection began.
   */
  private long callStartedTimeMs = 0;

  private View rootView;
  private LinearLayout btnMic;
  private LinearLayout btnSpeak;
  private View menuBar;
  /**
   * Mirrors whether hearMenu is visible; every handler that hides the menu also resets it so the
   * gift button's toggle stays in step.
   */
  private boolean heartMenuOn = false;
  private LinearLayout btnGift;
  private LinearLayout hearMenu;
  /**
   * Zero until onIceConnected; disconnect only computes talk time when it is positive, so a call
   * that never connected reports 0 seconds.
   */
  private long startTime = 0;
  /**
   * Start of the current billing minute; the minute handlers advance it by exactly 60000 ms per
   * charge so ticks that run late do not shift later minutes.
   */
  private long checkTime = 0;
  private int mMaxTimeInSeconds = -1;
  /**
   * Sent back in the result intent under "AutoDisconnected".
   */
  private boolean mAutoDisconnected = false;

  /**
   * Number of checkVideoHeart calls made so far; the server result is compared against it to
   * decide whether the call may continue.
   */
  private int m_VideoTimeCnt = 0;
  private ImageView imgMic;
  private ImageView imgSpeak;
  private ProgressDialog mProgressDialog;
  private UserInfo m_UserInfo;
  /**
   * These three values are echoed to the server in getVideoEndLog and returned unchanged in the
   * result intent.
   */
  private String mTime = "";
  private String mToUser = "";
  private String mFromUser = "";
  private int mVideoLogIndex = 0;

  /**
   * True means the microphone is muted; the mic button flips it and passes it to
   * setMicrophoneMute.
   */
  private boolean micSetting = false;
  /**
   * True means speakerphone on; applied right after startCall and on each speaker button press.
   */
  private boolean speakSetting = true;
  /**
   * Passed as the mirror flag for the local renderer in updateVideoView and flipped on each camera
   * switch.
   */
  private boolean cameraFront = true;

  private RelativeLayout rlGift;
  private TextView txtGift;

  private ApplicationSetting m_app = null;

  private LinearLayout w_video_chat_btn ; //비디오채팅메시지송신제어
  private ListView w_video_msglist ; //비디오채팅메시지목록
  private ArrayList<VideoChattingInfo> m_ArrList; //채팅내역
  private VideoChattingListAdapter m_ListAdapter;

  private EditText m_inputMsg; //메시지입력란
  private LinearLayout m_chat_menu; //채팅메뉴
  private ImageView m_chat_menu_img;
  private int chat_view = 0; //채팅이 감출것인가 보일것인가를 나타낸다. 0이면 감춘다. 1이면 보인다.
  private LinearLayout w_face_imglist;
  /**
   * 1 while the mask picker list is shown; the chat and mask panels close each other, so chat_view
   * and face_view are never both 1 after a menu click.
   */
  private int face_view = 0;

  private ImageView face_img_01;
  private ImageView face_img_02;
  private ImageView face_img_03;
  private ImageView face_img_04;
  private int face_img = 0; //1이면 마스크가 선택되어 있다.
  private ImageView v_face_img;
  private ImageView v_face_img_me;
  private LinearLayout m_face_menu;
  private ImageView m_line_face;

  /**
   * Pixel size of the local mask image, computed in onCreate from the display size and used by
   * btnMaskimg to scale the chosen mask.
   */
  int imgwidth = 0;
  int imgheight = 0;

  // Local preview screen position after call is connected.
  private static final int LOCAL_X_CONNECTED = 70;
  /**
   * Like every renderer rectangle here, these are percentages of the GL surface, so once connected
   * the local preview is a 25 by 25 percent box whose left edge is at 70 percent.
   */
  private static final int LOCAL_Y_CONNECTED = 6;
  private static final int LOCAL_WIDTH_CONNECTED = 25;
  private static final int LOCAL_HEIGHT_CONNECTED = 25;
  // Local preview screen position before call is connected.
  private static final int LOCAL_X_CONNECTING = 0;
  private static final int LOCAL_Y_CONNECTING = 0;
  private static final int LOCAL_WIDTH_CONNECTING = 100;
  private static final int LOCAL_HEIGHT_CONNECTING = 100;
  // Remote video screen position.
  private static final int REMOTE_X = 0;
  private static final int REMOTE_Y = 0;
  private static final int REMOTE_WIDTH = 100;
  private static final int REMOTE_HEIGHT = 100;

  private TextView txtHeart;
  private TextView txtCoin;

  /**
   * Which of the four masks is selected, 1 to 4, or 0 for none; it also prefixes the
   * face_img_start message sent to the peer.
   */
  int img_select = 0;

  private ProgressDialog w_dlgProgress; //공통 진행바 표시 다이얼로그
  private YorNDialogFragment m_YorNDialogFragment; //공통 질문 다이얼로그

  private String version;
  /**
   * Talk time in whole seconds computed by disconnect and sent to the server.
   */
  int nChatTimeInSeconds = 0;

  /**
   * Running total of coins credited from gifts received in this call, returned as "GiftCoin".
   */
  int coin3 = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Installed before any other setup so that a crash anywhere in the activity goes to
    // UnhandledExceptionHandler.
    Thread.setDefaultUncaughtExceptionHandler(
              new UnhandledExceptionHandler(this));
      // 创建公共质问Dialog作成
      m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
      // Not cancelable, so the end-call question can only be closed through onDialogYes or
      // onDialogNo.
      m_YorNDialogFragment.setCancelable(false);

      // Wait dialog shown from the start; it is dismissed by the disconnect button or when ICE
      // connects or disconnects.
      w_dlgProgress = ProgressDialog.show(this, null, this.getApplicationContext().getString(R.string.net_dlg_wait));
      w_dlgProgress.setCancelable(true);
      w_dlgProgress.setCanceledOnTouchOutside(true);
      m_app = (ApplicationSetting)getApplicationContext();
      // Routes control strings from the XMPP endpoint to onVideoDateMessage; onDestroy unregisters
      // it.
      m_app.getXmppEndPoint().setVideoDateListener(this);

      // Seeds the coin counter animation with the current balance, so the first credit counts up
      // from the value shown on screen.
      oldCoin = m_app.getMe().Coin;

    // Set window styles for fullscreen-window size. Needs to be done before
    // adding content.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_fullscreen);

    iceConnected = false;
    cameraFront= true;
    signalingParameters = null;
      scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;


    rootView = findViewById(android.R.id.content);
    menuBar = findViewById(R.id.menubar_fragment);
    videoView = (GLSurfaceView) findViewById(R.id.glview);
        txtHeart = (TextView) findViewById(R.id.video_txt_heart);
        txtCoin = (TextView) findViewById(R.id.video_txt_coin);
        txtHeart.setText(Integer.toString(m_app.getMe().Heart));
        txtCoin.setText(Integer.toString(m_app.getMe().Coin));

        hearMenu = (LinearLayout) findViewById(R.id.video_ll_heartmenu);
        btnGift = (LinearLayout) findViewById(R.id.btn_gift_menu);
        rlGift = (RelativeLayout) findViewById(R.id.video_rl_gift);
        txtGift = (TextView) findViewById(R.id.video_txt_gift);
        LinearLayout btHear10 = (LinearLayout) findViewById(R.id.video_hmenu_heart10);
        LinearLayout btHear30 = (LinearLayout) findViewById(R.id.video_hmenu_heart30);
        LinearLayout btHear50 = (LinearLayout) findViewById(R.id.video_hmenu_heart50);
        LinearLayout btHear100 = (LinearLayout) findViewById(R.id.video_hmenu_heart100);
        LinearLayout btHear200 = (LinearLayout) findViewById(R.id.video_hmenu_heart200);
        LinearLayout btHear500 = (LinearLayout) findViewById(R.id.video_hmenu_heart500);

        // Toggles the heart menu; picking an amount always closes it again.
        btnGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (heartMenuOn) {
                    hearMenu.setVisibility(View.GONE);
                    heartMenuOn = false;
                } else {
                    hearMenu.setVisibility(View.VISIBLE);
                    heartMenuOn = true;
                }
            }
        });

        // Each amount button gifts that many hearts through giftHeart and closes the menu right
        // away, before the server answers.
        btHear10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giftHeart(10);
                hearMenu.setVisibility(View.GONE);
                heartMenuOn = false;
            }
        });
        btHear30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giftHeart(30);
                hearMenu.setVisibility(View.GONE);
                heartMenuOn = false;
            }
        });
        btHear50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giftHeart(50);
                hearMenu.setVisibility(View.GONE);
                heartMenuOn = false;
            }
        });
        btHear100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giftHeart(100);
                hearMenu.setVisibility(View.GONE);
                heartMenuOn = false;
            }
        });
        btHear200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giftHeart(200);
                hearMenu.setVisibility(View.GONE);
                heartMenuOn = false;
            }
        });
        btHear500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giftHeart(500);
                hearMenu.setVisibility(View.GONE);
                heartMenuOn = false;
            }
        });

    // Create video renderers.
    VideoRendererGui.setView(videoView, new Runnable() {
      @Override
      public void run() {
        // Runs once the GL surface has its EGL context, which the factory needs;
        // createPeerConnectionFactory moves to the UI thread itself.
        createPeerConnectionFactory();
      }
    });
      // The remote renderer fills the view, while the local one starts full screen and mirrored
      // until ICE connects and updateVideoView shrinks it.
      remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y,
              REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
      localRender = VideoRendererGui.create(LOCAL_X_CONNECTING,
              LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);

      // Show/hide the menu bar on view click.
      videoView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Tapping the video toggles the menu bar and always closes the heart menu and mask
              // list, so no panel stays open under a hidden menu.
              int visibility = menuBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
              menuBar.setVisibility(visibility);

              hearMenu.setVisibility(View.GONE);
              heartMenuOn = false;

              w_face_imglist.setVisibility(View.GONE);
              face_view=0;

              if(visibility == View.VISIBLE){
                  menuBar.bringToFront();
                  rootView.invalidate();
              }
          }
      });

      findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // The wait dialog from onCreate is separate from mProgressDialog, so it is dismissed
              // here before disconnect.
              w_dlgProgress.dismiss();
              disconnect();
          }
      });

      findViewById(R.id.btn_switch_camera).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Ignored before the peer connection exists; cameraFront is flipped so the local
              // preview is re-mirrored for the new camera.
              if (peerConnectionClient != null) {
                  peerConnectionClient.switchCamera();
                  if (cameraFront) {
                      cameraFront = false;
                  } else {
                      cameraFront = true;
                  }
                  updateVideoView();
              }
          }
      });

      btnMic = (LinearLayout) findViewById(R.id.btn_mic);
      imgMic = (ImageView) findViewById(R.id.video_menu_img_mic);
      btnMic.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Icon and toast follow the new state; if the audio manager does not exist yet, only
              // the flag and icon change.
              if (micSetting) {
                  micSetting = false;
                  imgMic.setImageResource(R.drawable.btn_mic_on);
                  logAndToast("Mic on!");
              } else {
                  micSetting = true;
                  imgMic.setImageResource(R.drawable.btn_mic_off);
                  logAndToast("Mic off!");
              }
              if (audioManager != null) {
                  audioManager.setMicrophoneMute(micSetting);
              }
          }
      });

      btnSpeak = (LinearLayout) findViewById(R.id.btn_speak);
      imgSpeak = (ImageView) findViewById(R.id.video_menu_img_speak);
      btnSpeak.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Same pattern as the mic button, but with speakSetting true meaning the speaker is
              // on.
              if (speakSetting) {
                  speakSetting = false;
                  imgSpeak.setImageResource(R.drawable.btn_speaker_off);
                  logAndToast("Speakers off!");
              } else {
                  speakSetting = true;
                  imgSpeak.setImageResource(R.drawable.btn_speaker_on);
                  logAndToast("Speakers on!");
              }
              if (audioManager != null) {
                  audioManager.setSpeakerphoneOn(speakSetting);
              }
          }
      });

      Intent intent = getIntent();
      boolean loopback = intent.getBooleanExtra(EXTRA_LOOPBACK, false);
      // Missing numeric extras default to 0, while video call, hardware codec and CPU overuse
      // detection default to true.
      peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(        // PeerConnectionParameters构造函数。
              intent.getBooleanExtra(EXTRA_VIDEO_CALL, true), loopback,
              intent.getIntExtra(EXTRA_VIDEO_WIDTH, 0), intent.getIntExtra(EXTRA_VIDEO_HEIGHT, 0),
              intent.getIntExtra(EXTRA_VIDEO_FPS, 0), intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0),
              intent.getStringExtra(EXTRA_VIDEOCODEC), intent.getBooleanExtra(EXTRA_HWCODEC_ENABLED, true),
              intent.getIntExtra(EXTRA_AUDIO_BITRATE, 0), intent.getStringExtra(EXTRA_AUDIOCODEC),
              intent.getBooleanExtra(EXTRA_CPUOVERUSE_DETECTION, true));
      commandLineRun = intent.getBooleanExtra(EXTRA_CMDLINE, false);
      runTimeMs = intent.getIntExtra(EXTRA_RUNTIME, 0);
      mMaxTimeInSeconds = getIntent().getIntExtra("MaxTimeInSeconds", -1);
      startTime = 0;
      m_UserInfo = (UserInfo)intent.getSerializableExtra("user");

      // roomId must hold a query part: for a value shaped like base/?r=id, the part before the
      // question mark loses its final character to form url, and the r query parameter gives the
      // room id.
      String roomId = intent.getStringExtra("roomId");
      Uri uri = Uri.parse(roomId);
      String[] cutURL = roomId.split("\\?");
      String url = cutURL[0].substring(0, cutURL[0].length() - 1);

      mTime = intent.getStringExtra("DeviceTime");
      mToUser = intent.getStringExtra("ToUser");
      mFromUser = intent.getStringExtra("FromUser");
      mVideoLogIndex = intent.getIntExtra("VideoLogIndex", 0);
      intent.getIntExtra("Encoding", 0);

      // Proceeds only when the intent's two user ids are this user and the peer, in either
      // direction; any other pair ends the activity at once through disconnect.
      if(((Integer.parseInt(mToUser) == m_UserInfo.UserId) && (Integer.parseInt(mFromUser) == m_app.getMe().UserId)) ||
              ((Integer.parseInt(mFromUser) == m_UserInfo.UserId) && (Integer.parseInt(mToUser) == m_app.getMe().UserId))) {
          // Create connection client and connection parameters.房间客户端和参数
          appRtcClient = new WebSocketRTCClient(this, new LooperExecutor());
          roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(
                  url, uri.getQueryParameter("r"), loopback);

          // startCall creates audioManager, which the next line dereferences, so this order must
          // be kept.
          startCall();

          audioManager.setSpeakerphoneOn(speakSetting);       //设置免提是否打开
          // For command line execution run connection for <runTimeMs> and exit.
          if (commandLineRun && runTimeMs > 0) {
              // For command-line runs the call is ended after runTimeMs milliseconds, timed by the
              // video view's handler.
              videoView.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      disconnect();
                  }
              }, runTimeMs);
          }
      } else  {
          // No signaling client exists on this path, so disconnect only reports to the server and
          // finishes.
          disconnect();
      }

      w_video_chat_btn = (LinearLayout)findViewById(R.id.video_msgbtn); //비디오채팅메시지송신제어 RL
      w_video_msglist = (ListView)findViewById(R.id.video_msglist); //비디오채팅메시지목록
      m_inputMsg = (EditText)findViewById(R.id.video_msg_et_msg); //메시지입력란
      m_chat_menu = (LinearLayout)findViewById(R.id.chat_menu); //채팅메뉴
      m_chat_menu_img = (ImageView)findViewById(R.id.chat_menu_img);
      w_face_imglist = (LinearLayout)findViewById(R.id.face_imglist);
      v_face_img = (ImageView)findViewById(R.id.faceimg);

      m_face_menu = (LinearLayout)findViewById(R.id.btn_face);
      m_line_face = (ImageView)findViewById(R.id.line_face);

      v_face_img_me = (ImageView)findViewById(R.id.faceimg_me);
      face_img_01 = (ImageView)findViewById(R.id.face_img_01);
      face_img_02 = (ImageView)findViewById(R.id.face_img_02);
      face_img_03 = (ImageView)findViewById(R.id.face_img_03);
      face_img_04 = (ImageView)findViewById(R.id.face_img_04);

      // The server decides whether masks are offered: videoIndex 1 shows the mask button and its
      // divider; any other value or a failure leaves the layout as set, or hides them.
      m_app.getWeb().getCheckMask(VideoChatActivity.this, m_app.getMe().UserId, new Net.OnResponseListener() {
          @Override
          public void onSuccess(Net.ResponseResult p_result) {
              Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
              if (w_result.videoIndex == 1) {
                  m_face_menu.setVisibility(View.VISIBLE);
                  m_line_face.setVisibility(View.VISIBLE);
              } else {
                  m_face_menu.setVisibility(View.GONE);
                  m_line_face.setVisibility(View.GONE);
              }
          }

          @Override
          public void onFailure(int p_ErrCode, String p_strErrorMsg) {

          }
      });


      // Places the local mask image over the connected preview; on a 1080 by 1920 display left is
      // 1080/100*70 = 756, top is 1920/100*9 = 172, imgwidth is 270 and imgheight is 364 after
      // truncation.
      DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
      float width = (float) dm.widthPixels;
      float height = (float) dm.heightPixels;
      int left = (int) (width / 100 * LOCAL_X_CONNECTED);
      int top = (int) (height / 100 * 9);
      imgwidth = (int) (width / 100 * LOCAL_WIDTH_CONNECTED);
      imgheight = (int)(height / 100 * 19);

      ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)v_face_img_me.getLayoutParams();
      marginParams.setMargins(left, top, 0, 0);

      LinearLayout w_btnSend; //송신버턴

      w_btnSend = (LinearLayout)findViewById(R.id.video_msg_btn_send); //송신버턴

      // The adapter holds m_ArrList itself, so entries are added to this list and then
      // notifyDataSetChanged is called.
      m_ArrList = new ArrayList<VideoChattingInfo>();
      m_ListAdapter = new VideoChattingListAdapter(this, m_ArrList, this);
      w_video_msglist.setAdapter(m_ListAdapter);

      // New chat text and stickers from the XMPP endpoint arrive in onVideoNewChat and
      // onVideoNewSticker.
      m_app.getXmppEndPoint().setVideoChattingListener(this); //비디오채팅리스너를 등록한다.

      m_inputMsg.requestFocus();

      // Opening chat also closes the mask list; closing chat leaves the mask list as it is.
      m_chat_menu.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              if(chat_view==0) {
                  w_video_msglist.setVisibility(View.VISIBLE);
                  w_video_chat_btn.setVisibility(View.VISIBLE);
                  chat_view=1;
                  m_chat_menu_img.setImageResource(R.drawable.btn_chat_on);

                  w_face_imglist.setVisibility(View.GONE);
                  face_view=0;
              }
              else{
                  w_video_msglist.setVisibility(View.GONE);
                  w_video_chat_btn.setVisibility(View.GONE);
                  chat_view=0;
                  m_chat_menu_img.setImageResource(R.drawable.btn_chat);
              }
          }
      });

      // Opening the mask list also hides the chat panel and resets its icon, mirroring the chat
      // menu handler.
      m_face_menu.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              if(face_view==0) {
                  w_face_imglist.setVisibility(View.VISIBLE);
                  face_view=1;
                  w_video_msglist.setVisibility(View.GONE);
                  w_video_chat_btn.setVisibility(View.GONE);
                  chat_view=0;
                  m_chat_menu_img.setImageResource(R.drawable.btn_chat);
              }

              else{
                  w_face_imglist.setVisibility(View.GONE);
                  face_view=0;
              }
          }
      });

      //송신버턴눌리울때
      w_btnSend.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              sendMsg();
          }
      });

      //텍스트란을 감시한다. (현재 처리 없음)
      m_inputMsg.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {

          }

          @Override
          public void afterTextChanged(Editable editable) {
          }
      });
  }

  /**
   * Clicking a mask selects it and highlights only its thumbnail; clicking the selected mask again
   * clears the selection and sets face_img to 0.
   */
  public void btnMaskimg(View v){
      Bitmap orgImage = null;
      switch(v.getId()){
          case R.id.face_img_01:
              if(img_select != 1)
              {
                  img_select = 1;
                  face_img = 1;
                  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask1);
                  // White marks the chosen thumbnail and fully transparent clears the other three.
                  face_img_01.setBackgroundColor(Color.parseColor("#FFFFFF"));
                  face_img_02.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_03.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_04.setBackgroundColor(Color.parseColor("#00000000"));
              }else{
                  face_img = 0;
                  img_select = 0;
                  face_img_01.setBackgroundColor(Color.parseColor("#00000000"));
              }
              break;
          case R.id.face_img_02:
              if(img_select != 2)
              {
                  img_select = 2;
                  face_img = 1;
                  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask2);
                  face_img_01.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_02.setBackgroundColor(Color.parseColor("#FFFFFF"));
                  face_img_03.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_04.setBackgroundColor(Color.parseColor("#00000000"));
              }else{
                  face_img = 0;
                  img_select = 0;
                  face_img_02.setBackgroundColor(Color.parseColor("#00000000"));
              }
              break;
          case R.id.face_img_03:
              if(img_select != 3)
              {
                  img_select = 3;
                  face_img = 1;
                  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask3);
                  face_img_01.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_02.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_03.setBackgroundColor(Color.parseColor("#FFFFFF"));
                  face_img_04.setBackgroundColor(Color.parseColor("#00000000"));
              }else{
                  face_img = 0;
                  img_select = 0;
                  face_img_03.setBackgroundColor(Color.parseColor("#00000000"));
              }
              break;
          case R.id.face_img_04:
              if(img_select != 4)
              {
                  img_select = 4;
                  face_img = 1;
                  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask4);
                  face_img_01.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_02.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_03.setBackgroundColor(Color.parseColor("#00000000"));
                  face_img_04.setBackgroundColor(Color.parseColor("#FFFFFF"));
              }else{
                  face_img = 0;
                  img_select = 0;
                  face_img_04.setBackgroundColor(Color.parseColor("#00000000"));
              }
              break;
      }

      // Each branch that sets face_img to 1 also decodes orgImage in this call, so it is scaled
      // here to the size computed in onCreate.
      if(face_img==1){
          v_face_img_me.setVisibility(View.VISIBLE);
          Bitmap resize = Bitmap.createScaledBitmap(orgImage, imgwidth, imgheight, true);
          v_face_img_me.setImageBitmap(resize);
	      // The peer reads the first character as the mask number, so selecting mask 3 sends
	      // "3face_img_start".
	      m_app.getXmppEndPoint().sendVideoDateMsg(m_UserInfo, img_select+"face_img_start");
      }else{
	      m_app.getXmppEndPoint().sendVideoDateMsg(m_UserInfo, "face_img_end");
          v_face_img_me.setVisibility(View.GONE);
      }
  }

  //메시지를 송신한다.
  private void sendMsg(){
      // A fresh UserInfo carries only the peer's id, nickname, age and sex to sendVideoMsgText.
      UserInfo w_UserInfo = new UserInfo();

      //Matching사람의 ID를 얻는다.
      w_UserInfo.UserId = m_UserInfo.UserId;
      w_UserInfo.NickName = m_UserInfo.NickName;
      w_UserInfo.Age = m_UserInfo.Age;
      w_UserInfo.Sex = m_UserInfo.Sex;
      String w_Msg = m_inputMsg.getText().toString();

      // The field is cleared before the check, so an empty entry is simply dropped with nothing
      // sent.
      m_inputMsg.setText("");

      //채팅발송
      if (!"".equals(w_Msg)) {
          // The same timestamp goes to the peer and into the local list entry.
          long w_nowTime = System.currentTimeMillis(); //현재시간을 얻는다.

          //채팅
          VideoChattingInfo w_ChattingInfo = new VideoChattingInfo(m_app.getMe(), w_Msg, null, w_nowTime, 0);
          //채팅발송
          m_app.getXmppEndPoint().sendVideoMsgText(w_UserInfo, w_Msg, w_nowTime);
          m_ArrList.add(w_ChattingInfo);
          m_ListAdapter.notifyDataSetChanged();
          // Scrolling to size() moves the list to its newest entry.
          w_video_msglist.smoothScrollToPosition(m_ArrList.size());
      }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The camera is stopped while the activity is not in the foreground and restarted in onResume;
    // the peer connection is kept.
    if (peerConnectionClient != null) {
      peerConnectionClient.stopVideoSource();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Flag on the shared XMPP endpoint that is set here and cleared in onDestroy.
    m_app.getXmppEndPoint().playVideo = true;
    if (peerConnectionClient != null) {
      peerConnectionClient.startVideoSource();
    }
  }

    @Override
    public void onBackPressed() {
    	// Back does not leave directly; it asks first, and a yes answer reaches disconnect through
    	// onDialogYes.
    	m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.enddlg_title), getString(R.string.enddlg_video_content),0);
    }

  @Override
  protected void onDestroy() {
    // Unregistering first stops control messages from reaching an activity that is being torn
    // down.
    m_app.getXmppEndPoint().setVideoDateListener(null);
    m_app.getXmppEndPoint().playVideo = false;
    if (audioManager != null) {
      audioManager.close();
      audioManager = null;
    }
    // Stops the billing and check loops, which would otherwise keep rescheduling themselves every
    // second.
    mTenSecHandler.removeMessages(0);
    mTimeHandler.removeMessages(0);
    mCheckVideoHandler.removeMessages(0);
    super.onDestroy();
    if (logToast != null) {
    }
    activityRunning = false;

    // Puts the system audio mode back to normal after the call.
    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mAudioManager.setMode(AudioManager.MODE_NORMAL);
  }

  // CallFragment.OnCallEvents interface implementation.
  @Override
  public void onCallHangUp() {
    disconnect();
  }

  @Override
  public void onCameraSwitch() {
    if (peerConnectionClient != null) {
      peerConnectionClient.switchCamera();
    }
  }

  @Override
  public void onVideoScalingSwitch(VideoRendererGui.ScalingType scalingType) {
    // Only stored; it takes effect at the next updateVideoView.
    this.scalingType = scalingType;
  }

  // Helper functions.
  private void toggleCallControlFragmentVisibility() {
  }

  private void updateVideoView() {
    // The remote view always fills the surface; only the local rectangle depends on iceConnected.
    VideoRendererGui.update(remoteRender,
            REMOTE_X, REMOTE_Y,
            REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
    if (iceConnected) {
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, cameraFront);
    } else {
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, cameraFront);
    }
  }

  private void startCall() {
    // Null when the user check in onCreate failed, so nothing is started.
    if (appRtcClient == null) {
      return;
    }
    callStartedTimeMs = System.currentTimeMillis();     //System.currentTimeMillis()  以毫秒请求当前时间

    // Start room connection.
    showProgress("Connect video chat...");
    // Connection is asynchronous; the result comes back through onConnectedToRoom or
    // onChannelError.
    appRtcClient.connectToRoom(roomConnectionParameters);

    // Create an audio manager that will take care of audio routing.
    audioManager = AppRTCAudioManager.create(this, new Runnable() {
        @Override
        public void run() {
          onAudioManagerChangedState();     //音频状态改变
        }
      }
    );
    // Must run after create so that routing is set up before the call's audio starts.
    audioManager.init();
  }

  private void callConnected() {
    // Moves the local preview into its corner and starts stats callbacks every
    // STAT_CALLBACK_PERIOD ms.
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    // Enable statistics callback.
    updateVideoView();
    peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
  }

  private void onAudioManagerChangedState() {
  }

  // Create peer connection factory when EGL context is ready.
  private void createPeerConnectionFactory() {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Only the first run creates the client and factory, so repeated EGL callbacks reuse the
          // same PeerConnectionClient.
          if (peerConnectionClient == null) {       //PeerConnection客户
            final long delta = System.currentTimeMillis() - callStartedTimeMs;
            peerConnectionClient = PeerConnectionClient.getInstance();
            peerConnectionClient.createPeerConnectionFactory(VideoChatActivity.this, VideoRendererGui.getEGLContext(),
                    peerConnectionParameters, VideoChatActivity.this);
          }
          // Covers the case where the room answered first and onConnectedToRoomInternal found no
          // client.
          if (signalingParameters != null) {
            onConnectedToRoomInternal(signalingParameters);
          }
        }
      });
  }

  // Disconnect from remote resources, dispose of local resources, and exit.
  private void disconnect() {
    // Signaling, peer connection and audio are released and nulled first, so later callbacks hit
    // their null guards.
    hideProgress();
    activityRunning = false;
    if (appRtcClient != null) {
      appRtcClient.disconnectFromRoom();
      appRtcClient = null;
    }
    if (peerConnectionClient != null) {
      peerConnectionClient.close();
      peerConnectionClient = null;
    }
    if (audioManager != null) {
      audioManager.close();
      audioManager = null;
    }
    // Example: connected at startTime 10,000 ms and ended at 75,500 ms gives 65.5 s, cast to 65.
    nChatTimeInSeconds = 0;
    if(startTime > 0){
	    nChatTimeInSeconds = (int) ((System.currentTimeMillis() - startTime) / (float) 1000);
    }
    // Clears the busy state on the server, the reverse of setVideoChatStatus.
    m_app.getWeb().func_setBusy(VideoChatActivity.this, m_app.getMe().UserId, Integer.parseInt(mFromUser), 0, null);
    m_app.getWeb().getVideoEndLog(VideoChatActivity.this, mTime, mToUser, mFromUser, nChatTimeInSeconds, mVideoLogIndex, new Net.OnResponseListener(){

        @Override
        public void onSuccess(Net.ResponseResult p_result) {

            // Sets "chaMsg" to 1 in the "UserInfo" preferences before returning.
            SharedPreferences w_sp = getSharedPreferences("UserInfo", 0);
            SharedPreferences.Editor w_editor = w_sp.edit();
            w_editor.putInt("chaMsg", 1);
            w_editor.commit();

            Net.VideoEndLog w_result = (Net.VideoEndLog)p_result;
            Intent intent = new Intent();

            // The returned time and coin values come from the server reply, not from local counts.
            intent.putExtra("ChatTimeInSeconds", w_result.Time);

            intent.putExtra("AutoDisconnected", mAutoDisconnected);
            intent.putExtra("DeviceTime", mTime);
            intent.putExtra("ToUser", mToUser);
            intent.putExtra("FromUser", mFromUser);
            intent.putExtra("ReturnCoin", w_result.Coin);
            intent.putExtra("GiftCoin", coin3);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onFailure(int ErrCode, String p_strErrorMsg) {
            // On failure the activity still finishes, but without a result intent.
            Toast.makeText(VideoChatActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
            finish();
        }
    });
  }

  // Show the error in a dialog if possible, then disconnect.
  private void disconnectWithErrorMessage(final String errorMessage) {
    // Without a running activity or on a command-line run there is no dialog; otherwise disconnect
    // waits for the OK button.
    if (commandLineRun || !activityRunning) {
      disconnect();
    } else {
      new AlertDialog.Builder(this)
          .setTitle(getText(R.string.channel_error_title))
          .setMessage(errorMessage)
          .setCancelable(false)
          .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                disconnect();
              }
            }).create().show();
    }
  }

  // Toast about |msg|.
  private void logAndToast(String msg) {
    // Cancelling the previous toast stops rapid button presses from queueing a backlog of toasts.
    if (logToast != null) {
      logToast.cancel();
    }
    logToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    logToast.show();
  }

  private void reportError(final String description) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Runs on the UI thread, so the check and set of isError cannot interleave with another
          // report.
          if (!isError) {
            isError = true;
            disconnectWithErrorMessage(description);
          }
        }
      });
  }

  // AppRTCClient.SignalingEvents implementation.
  // All callbacks are invoked from the looper executor thread.
  @Override
  public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
    // Signaling callbacks arrive on the looper executor thread, so work touching the views and
    // peer connection is posted to the UI thread.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onConnectedToRoomInternal(params);
        }
      });
  }

  private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
    final long delta = System.currentTimeMillis() - callStartedTimeMs;

    // Stored even when no client exists yet, so createPeerConnectionFactory can replay it.
    signalingParameters = params;
    // Without a client the call waits; the factory callback completes the setup later.
    if (peerConnectionClient != null)
    {
        peerConnectionClient.createPeerConnection(localRender, remoteRender, signalingParameters);

        // The initiator sends the offer; the other side answers an offer that came with the room,
        // or later in onRemoteDescription.
        if (signalingParameters.initiator) {
            showProgress("Request video chat...");
            peerConnectionClient.createOffer();
        } else {
            // An offer already held by the room is applied before the answer is created, since an
            // answer needs the remote description.
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                showProgress("Video chat response...");
                peerConnectionClient.createAnswer();
            }
            // Candidates stored with the room are added at once; later ones come through
            // onRemoteIceCandidate.
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }
  }

  @Override
  public void onRemoteDescription(final SessionDescription sdp) {
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Descriptions that arrive after disconnect are ignored.
          if (peerConnectionClient == null) {
            return;
          }
          peerConnectionClient.setRemoteDescription(sdp);
          // Only the answering side reacts to a remote description by creating an answer.
          if (!signalingParameters.initiator) {
            showProgress("Video chat response...");
            peerConnectionClient.createAnswer();
          }
        }
      });
  }

  @Override
  public void onRemoteIceCandidate(final IceCandidate candidate) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (peerConnectionClient == null) {
            return;
          }
          // Candidates that arrive after disconnect are ignored by the guard above.
          peerConnectionClient.addRemoteIceCandidate(candidate);
        }
      });
  }

  @Override
  public void onChannelClose() {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Closing the signaling channel ends the whole call.
          hideProgress();
          disconnect();
        }
      });
  }

  @Override
  public void onChannelError(final String description) {
    // Errors go through reportError, so only the first one is shown.
    hideProgress();
    reportError(description);
  }

  // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
  // Send local peer connection SDP and ICE candidates to remote party.
  // Callbacks are routed to the UI thread.
  @Override
  public void onLocalDescription(final SessionDescription sdp) {
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Local SDP produced after disconnect is not sent.
          if (appRtcClient != null) {
            hideProgress();
            // Initiators send their SDP as an offer, the other side as an answer.
            if (signalingParameters.initiator) {
              appRtcClient.sendOfferSdp(sdp);
            } else {
              appRtcClient.sendAnswerSdp(sdp);
            }
          }
        }
      });
  }
  @Override
  public void onIceCandidate(final IceCandidate candidate) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (appRtcClient != null) {
            // Each local candidate is forwarded to the peer through the signaling client.
            appRtcClient.sendLocalIceCandidate(candidate);
          }
        }
      });
  }

  @Override
  public void onIceConnected() {
      //kind of different behaviour on caller and answerer
    w_dlgProgress.dismiss();
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          iceConnected = true;
          callConnected();
          hideProgress();

          if (m_app.getMe().Sex == 0 && m_UserInfo.Sex == 1 && m_UserInfo.CallHeart > 0) {
          }
          // Marks this user busy on the server for the length of the call.
          setVideoChatStatus();

          // Both the talk-time count and the billing minutes start from this moment.
          startTime = System.currentTimeMillis();
          checkTime = startTime;

          // The caller, when the peer has a positive CallHeart, is charged 3 s after connecting
          // and then once per full minute; the callee, when its own CallHeart is positive, starts
          // periodic checks after 12 s.
          if(Integer.parseInt(mFromUser) == m_app.getMe().UserId && m_UserInfo.CallHeart > 0) {
              mTenSecHandler.sendEmptyMessageDelayed(0, 3000);
              mTimeHandler.sendEmptyMessage(0);
          }else if (m_app.getMe().CallHeart > 0 && Integer.parseInt(mToUser) == m_app.getMe().UserId) {
              mCheckVideoHandler.sendEmptyMessageDelayed(0,12000);
          }
	      // Tells the peer that media is flowing.
	      m_app.getXmppEndPoint().sendVideoDateMsg(m_UserInfo, "video_connect_start");
        }
      });
  }

  @Override
  public void onIceDisconnected() {
    w_dlgProgress.dismiss();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Losing ICE ends the call rather than waiting for it to reconnect.
        iceConnected = false;
        hideProgress();
        disconnect();
      }
    });
  }

  /**
   * Asks the server to apply the heart change for this user and saves the returned heart count
   * into the local profile.
   */
  public void setVideoCall(){
      m_app.getWeb().setMsgHeartTime(VideoChatActivity.this, m_app.getMe().UserId, 3, new Net.OnResponseListener() {
          @Override
          public void onSuccess(Net.ResponseResult p_result) {
              Net.UserHeartResult w_result = (Net.UserHeartResult)p_result;
              m_app.getMe().Heart = w_result.UserHeart;
              m_app.getMe().save(VideoChatActivity.this);

          }

          @Override
          public void onFailure(int p_ErrCode, String p_strErrorMsg) {
              // The server error text is looked up as a string resource name; if none exists, the
              // raw text is shown.
              int num = getResources().getIdentifier(p_strErrorMsg, "string"
                      , getApplication().getPackageName());
              Toast.makeText(VideoChatActivity.this, num != 0 ? getString(num) : p_strErrorMsg, Toast.LENGTH_LONG).show();
          }
      });
  }

  public void setVideoChatStatus(){
      // Marks this user busy on the server (state 1); disconnect sets it back to 0.
      m_app.getWeb().func_setBusy(VideoChatActivity.this, m_app.getMe().UserId, 0, 1, null);
  }

  @Override
  public void onPeerConnectionClosed() {
    // Only the progress dialog is touched; disconnect handles the rest.
    hideProgress();
  }

  @Override
  public void onPeerConnectionStatsReady(final StatsReport[] reports) {
  }

  @Override
  public void onPeerConnectionError(final String description) {
    hideProgress();
    // Peer connection errors use the same single-report path as channel errors.
    reportError(description);
  }

  /**
   * Progress Dialog생성 및 표시
   * @param msg
   */
  private void showProgress(String msg) {
      // The dialog is created and shown once and then reused; later calls only change its message.
      if (mProgressDialog == null) {
          mProgressDialog = new ProgressDialog(this);
          mProgressDialog.show();
          mProgressDialog.setCancelable(false);
      }
      mProgressDialog.setMessage(msg);
  }

  /**
   * Progress Dialog 감추기
   */
  private void hideProgress(){
      // Dismisses the dialog but keeps the instance, so a later showProgress only updates its
      // text.
      if(mProgressDialog != null){
          mProgressDialog.dismiss();
      }
  }

  /**
   * 비디오채팅 Heart 정보를 Server에 기록한다.
   */
  private Handler mTenSecHandler = new Handler(){
      // Runs once, 3000 ms after connect, and does not reschedule itself; it logs the first charge
      // with a coin flag of 0.
      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          chatHeart(m_UserInfo.CallHeart, 0);
      }
  };

    /**
     * 비디오체크사용
     */
    private Handler mCheckVideoHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The first tick makes check 1 and schedules the next; after that a check runs once at
            // least 65 s have passed since checkTime, so with connect at 0 the checks fall near 12
            // s, 65 s and 125 s.
            if(m_VideoTimeCnt==0) {
                m_VideoTimeCnt++;
                checkVideoHeart();
                sendEmptyMessageDelayed(0, 1000);
            }else
            if(m_VideoTimeCnt>0 && (System.currentTimeMillis() - checkTime) >= 65000){
                // Adding 60000 instead of setting checkTime to now keeps later checks on a fixed
                // one-minute grid.
                checkTime = checkTime + 60000;
                m_VideoTimeCnt++;
                checkVideoHeart();
            }
            sendEmptyMessageDelayed(0,1000);
        }
    };

  /**
   * 1분마다 Heart 정보를 Server에 기록한다.
   */
  private Handler mTimeHandler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          // Polls once per second; connected at 0, the first charge comes near 60 s, then near 120
          // s.
          long minute = System.currentTimeMillis() - checkTime;
          if(minute>=60000){
              checkTime = checkTime + 60000;
              chatHeart(m_UserInfo.CallHeart, 1);
          }
          sendEmptyMessageDelayed(0,1000);
      }
  };

  /**
   * Counter animation state: oldCoin is the shown value, newCoin the target, countCoin the step
   * and countNum the steps done.
   */
  private int newCoin;
  private int oldCoin;
  private int countCoin;
  private int countNum = 0;
  /**
   * Counts the coin label up in ten steps 100 ms apart and then snaps to the target and hides the
   * gift banner.
   */
  private Handler mGiftHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Example: a credit of 21 gives countCoin 2, so ten steps add 20 and the eleventh message
        // sets the exact target.
        if(countNum < 10){
            countNum++;
            oldCoin = oldCoin + countCoin;
            txtCoin.setText(Integer.toString(oldCoin));
            sendEmptyMessageDelayed(0,100);
        }else{
	        // The steps can fall short of newCoin after integer division, so oldCoin takes the
	        // target here.
	        oldCoin = newCoin;
	        txtCoin.setText(Integer.toString(newCoin));
            rlGift.setVisibility(View.GONE);
        }
    }
  };

  /**
   * Logs the heart charge for this call's log index; on success the heart label shows the server's
   * balance.
   */
  private void chatHeart(int p_Heart, int p_Coin){
      m_app.getWeb().addVideoHeartpointLog(VideoChatActivity.this, m_UserInfo.UserId,
              m_app.getMe().UserId, p_Heart, p_Coin, mVideoLogIndex, new Net.OnResponseListener(){

          @Override
          public void onSuccess(Net.ResponseResult p_result) {
              Net.UserHeartResult w_result = (Net.UserHeartResult)p_result;
              m_app.getMe().Heart = w_result.UserHeart;
              txtHeart.setText(Integer.toString(m_app.getMe().Heart));
          }

          @Override
          public void onFailure(int p_ErrCode, String p_strErrorMsg) {
              int num = getResources().getIdentifier(p_strErrorMsg, "string"
                      , getPackageName());
              Toast.makeText(VideoChatActivity.this, num != 0 ? getString(num) : p_strErrorMsg, Toast.LENGTH_LONG).show();
              // A failed charge ends the call.
              disconnect();
          }
      });
  }

  /**
   * Asks the server whether the call may go on; too many checks for the server's allowance ends
   * it, and passing checks after the first credit coins.
   */
  private void checkVideoHeart() {
      m_app.getWeb().checkVideoHeart(VideoChatActivity.this, m_app.getMe().UserId, m_UserInfo.UserId,
              mVideoLogIndex, new Net.OnResponseListener(){

          @Override
          public void onSuccess(Net.ResponseResult p_result) {
              Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
              // Disconnects once m_VideoTimeCnt goes above the server's videoIndex.
              if (m_VideoTimeCnt > w_result.videoIndex) {
                  disconnect();
              }else{
                  if (m_VideoTimeCnt > 1) {
                      // If an animation is still running, the previous target is taken as the base
                      // so that credit is not lost.
                      if (mGiftHandler.hasMessages(0)) {
                          oldCoin = newCoin;
                      }
                      newCoin = oldCoin + (m_app.getMe().CallHeart * 3);
                      m_app.getMe().Coin = newCoin;
                      // Example: CallHeart 7 gives a credit of 21 and a step of 21/10 = 2 after
                      // integer division.
                      countCoin = (m_app.getMe().CallHeart * 3 / 10);
                      countNum = 0;
                      mGiftHandler.sendEmptyMessage(0);
                  }
              }
          }

          @Override
          public void onFailure(int p_ErrCode, String p_strErrorMsg) {
	   		  disconnect();
          }
      });
  }

  /**
   * Sends a heart gift to the peer; on success it updates the heart label and tells the peer the
   * amount over XMPP.
   */
  private void giftHeart(final int p_giftHeart){
	  m_app.getWeb().presentHeartpointLog(VideoChatActivity.this, m_UserInfo.UserId,
			  m_app.getMe().UserId, p_giftHeart, new Net.OnResponseListener(){

          @Override
          public void onSuccess(Net.ResponseResult p_result) {
              Net.UserHeartResult w_result = (Net.UserHeartResult)p_result;
		      m_app.getMe().Heart = w_result.UserHeart;
              txtHeart.setText(Integer.toString(m_app.getMe().Heart));
              // The peer parses the number after "video_date_gift_" from this string.
              m_app.getXmppEndPoint().sendVideoDateMsg(m_UserInfo,"video_date_gift_"+p_giftHeart);

	          // Only for peers with an id above 1000 is the gift also stored in the local message
	          // database.
	          if (m_UserInfo.UserId > 1000) {
		          long w_Time = System.currentTimeMillis();
		          m_app.getDbManager().addMessage(m_UserInfo.UserId, String.valueOf(p_giftHeart), w_Time, 1, 0, 2);
		          m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, "\u2665 \u00d7 " + String.valueOf(p_giftHeart), true, m_UserInfo.Vip);
	          }
          }

          @Override
          public void onFailure(int p_ErrCode, String p_strErrorMsg) {
              // Same resource-name lookup for the error text as in setVideoCall.
              int num = getResources().getIdentifier(p_strErrorMsg, "string"
                      , getPackageName());
              Toast.makeText(VideoChatActivity.this, num != 0 ? getString(num) : p_strErrorMsg, Toast.LENGTH_LONG).show();
          }
      });
  }

    /**
     * Confirms a received gift with the server: videoIndex 1 plays the animation, any other result
     * or a failure ends the call.
     */
    private void checkVideoGiftHeart(final int p_Heart) {
        m_app.getWeb().checkVideoGiftHeart(VideoChatActivity.this, m_app.getMe().UserId,
                m_UserInfo.UserId, p_Heart, new Net.OnResponseListener(){

            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
                // Only a videoIndex of 1 counts as confirmed.
                if(w_result.videoIndex == 1){
                    GiftHeartAni(p_Heart);
                }else{
                    disconnect();
                }
            }

            @Override
            public void onFailure(int ErrCode, String p_strErrorMsg) {
                disconnect();
            }
        });
    }

    /**
     * Shows the gift banner and counts the coin label up by three coins per heart.
     */
    private void GiftHeartAni(int p_Heart){
	  Animation aniGiftHeart = AnimationUtils.loadAnimation(this, R.anim.ani_gifthart);
      rlGift.startAnimation(aniGiftHeart);
      rlGift.setVisibility(View.VISIBLE);
      // Keeps an unfinished earlier credit by taking its target as the new base before adding.
      if (mGiftHandler.hasMessages(0)) {
          oldCoin = newCoin;
      }
      newCoin = oldCoin + (p_Heart * 3);
      m_app.getMe().Coin = newCoin;
      countCoin = (p_Heart * 3 / 10);
      mGiftHandler.removeMessages(0);
      countNum = 0;
      mGiftHandler.sendEmptyMessage(0);

	  // Example: a 50-heart gift adds 150 to coin3, which is returned as "GiftCoin".
	  coin3 = coin3 + p_Heart * 3;

	  long w_Time = System.currentTimeMillis();
	  // Stored like a sent gift in giftHeart, but with 0 instead of 1 as the fourth argument to
	  // addMessage.
	  m_app.getDbManager().addMessage(m_UserInfo.UserId, String.valueOf(p_Heart), w_Time, 0, 0, 2);
	  m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, "\u2665 \u00d7 " + String.valueOf(p_Heart), true, m_UserInfo.Vip);
    }

  @Override
  public void onVideoDateMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {
	  // Only strings from the current peer control the call; others are handled in the else branch
	  // below.
	  if (m_UserInfo.UserId == p_userInfo.UserId) {
		  if ("video_disconnect".equals(p_Content)) {
			  disconnect();
		  } else if ("video_refusal".equals(p_Content)) {
              Toast.makeText(this,getString(R.string.video_refusal),Toast.LENGTH_LONG).show();
              disconnect();
          } else if ("video_not_ready".equals(p_Content)) {
			  Toast.makeText(this, getString(R.string.video_error),Toast.LENGTH_LONG).show();
	          disconnect();
          }else
	      if (p_Content.startsWith("video_date_gift")) {
             // Example: "video_date_gift_50" leaves "50", which is shown in the banner and checked
             // with the server.
             String giftHeart = p_Content.substring("video_date_gift_".length());
             txtGift.setText(giftHeart);
             checkVideoGiftHeart(Integer.parseInt(giftHeart));
          }else
          if(p_Content.startsWith("video_date_plus")){
	          // Credits three coins per heart in the suffix through the same counter animation,
	          // without a server check.
	          String timeHeart = p_Content.substring("video_date_plus_".length());
              if (mGiftHandler.hasMessages(0)) {
                  oldCoin = newCoin;
              }
              newCoin = oldCoin + (Integer.parseInt(timeHeart) * 3);
              m_app.getMe().Coin = newCoin;
              countCoin = (Integer.parseInt(timeHeart) * 3 / 10);
              countNum = 0;
              mGiftHandler.sendEmptyMessage(0);
          }
		  else if(p_Content.substring(1).startsWith("face_img_start")){
			  // The mask number sent by btnMaskimg is the first character; the rest must read
			  // "face_img_start".
			  v_face_img.setVisibility(View.VISIBLE);
			  Bitmap orgImage=null;
			  DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
			  float width = (float) dm.widthPixels;
			  float height = (float) dm.heightPixels;
			  // These locals shadow the fields, so the peer's mask is scaled to the full display
			  // rather than the small local size.
			  int imgwidth = (int) width;
			  int imgheight = (int)height;

			  // Digits 1 to 4 pick the matching large mask drawable.
			  if(p_Content.substring(0,1).startsWith("1")) {
				  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask1_b);
			  }else
			  if(p_Content.substring(0,1).startsWith("2")) {
				  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask2_b);
			  }else
			  if(p_Content.substring(0,1).startsWith("3")) {
				  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask3_b);
			  }else
			  if(p_Content.substring(0,1).startsWith("4")) {
				  orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask4_b);
			  }

			  // The bitmap is scaled to fill the display before it is shown.
			  Bitmap resize = Bitmap.createScaledBitmap(orgImage, imgwidth, imgheight, true);
			  v_face_img.setImageBitmap(resize);
		  }else
		  if(p_Content.startsWith("face_img_end")){
			  // Hides the peer's mask overlay.
			  v_face_img.setVisibility(View.GONE);
		  }
	  } else {
		  // A call request from another user gets an automatic "video_connect" reply.
		  if (p_Content.startsWith("video_call_")) {
              m_app.getXmppEndPoint().sendMsg(p_userInfo, "video_connect");
          }
	  }
  }

  /**
   * 비디오채팅메시지를 송신한다. (메세지송신클릭)
   * @param p_UserInfo : 송신대상자정보
   */
  @Override
  public void onVideoMsg(UserInfo p_UserInfo) {
	  // Sends whatever is in the input field; the argument is not used.
	  sendMsg();
  }

  @Override
  public void onVideoSticker(String p_ImageUrl) {

  }

  /**
   * 비디오채팅메시지를 수신한다.
   * @param p_Chat : 채팅메시지
   * @param p_Time : 채팅메시지수신시간
   */
    @Override
    public void onVideoNewChat(UserInfo p_UserInfo, String p_Chat, long p_Time) {
        // Messages from anyone other than the current peer are ignored; an incoming message opens
        // the chat panel if it is hidden.
        if (m_UserInfo.UserId == p_UserInfo.UserId) {
	        if (chat_view == 0) {
		        w_video_msglist.setVisibility(View.VISIBLE);
		        w_video_chat_btn.setVisibility(View.VISIBLE);
		        chat_view = 1;
		        m_chat_menu_img.setImageResource(R.drawable.btn_chat_on);

		        w_face_imglist.setVisibility(View.GONE);
		        face_view = 0;
	        }

            // Stored the same way as outgoing messages, with the sender's UserInfo and the
            // received time.
            VideoChattingInfo w_ChattingInfo = new VideoChattingInfo(p_UserInfo, p_Chat, null, p_Time, 0);
            m_ArrList.add(w_ChattingInfo);
            m_ListAdapter.notifyDataSetChanged();
            w_video_msglist.smoothScrollToPosition(m_ArrList.size());
        }
    }

  /**
   * 비디오채팅스티커를 수신한다.
   * @param p_Chat : 스티커정보
   * @param p_Time : 채팅메시지수신시간
   */
    @Override
    public void onVideoNewSticker(UserInfo p_UserInfo, String p_Chat, long p_Time) {
        // Stickers are added to the list without opening the chat panel.
        if (m_UserInfo.UserId == p_UserInfo.UserId) {
            VideoChattingInfo w_ChattingInfo = new VideoChattingInfo(p_UserInfo, p_Chat, null, p_Time, 0);
            m_ArrList.add(w_ChattingInfo);
            m_ListAdapter.notifyDataSetChanged();
            w_video_msglist.smoothScrollToPosition(m_ArrList.size());
        }
    }

    /**
     * YorNDialog에서 예를 선택했을때의 처리
     */
    @Override
    public void onDialogYes(int p_data) {
	    // A yes on the end-call question ends the call.
	    disconnect();
    }


    @Override
    public void onDialogNo(int p_data) {

    }

  // Fragment holding the call menu bar.
  public static class MenuBarFragment extends Fragment {
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Not attached to the root, so the fragment manager adds the view to the container.
      View controlView = inflater.inflate(R.layout.fragment_menubar, container, false);
      return controlView;
    }
  }
}
