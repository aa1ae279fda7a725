/*
 * Runs a one-to-one chat screen with a single other user, identified by the id passed to
 * newInstance. After the view is inflated, initData fetches that user's profile from the server,
 * and only on success does init build the header, the message list, the emoticon panel and the
 * button handlers. Each outgoing action (text, emoticon, image, heart gift, friend add) goes out
 * over the XMPP endpoint, is appended to arrMsgList and is written to the local database with a
 * conversation summary row. Paid sends ask for confirmation through a YorN dialog whose integer
 * code comes back to onDialogYes, and SendMsgHeart charges the sender before performing the
 * deferred send. Images go from camera or gallery through an optional crop and a resize, then are
 * uploaded, and the returned URL is sent as an image message.
 */
package com.melrazo.chat.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.EmoticonAdapter;
import com.melrazo.chat.adapter.MsgListAdapter;
import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.ImageViewActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.VideoAiConnectActivity;
import com.melrazo.chat.ui.VideoConnectActivity;
import com.melrazo.chat.ui.VideoTollFreeActivity;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.MessagListener;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.igaworks.gson.JsonArray;
import com.igaworks.gson.JsonElement;
import com.igaworks.gson.JsonObject;
import com.igaworks.gson.JsonParser;
import com.igaworks.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements every dialog and adapter callback interface itself, so each dialog created in init
 * reports back through the onDialog*, onDPC_* and on*ClickView methods below, and the XMPP
 * endpoint delivers incoming messages through onNewMessage.
 */
public class MessageFragment extends Fragment implements MessagListener, PicChoiceDialogFragment.OnDialogPicChoiceListener, MsgListAdapter.OnImageClickListener, EmoticonAdapter.OnEmoticonClickListener,
        YorNDialogFragment.OnDialogYorNInputListener,  MsgMenuDialogFragment.OnDialogMsgMenuListener, ReportDialogFragment.OnDialogReportListener, MsgHeartDialogFragment.OnDialogMsgHeartListener {

    private String TAG = MessageFragment.class.getSimpleName();

    /**
     * Assigned in onCreate from the application context. It supplies the web client, the local
     * database manager, the XMPP endpoint, the image loader and the signed-in user (getMe) used
     * throughout.
     */
    private ApplicationSetting m_app = null;
    /**
     * Assigned in onAttach, which runs before onCreate, so it is already set when onCreate and
     * onCreateView use it. The host activity must be a MainActivity or the cast fails.
     */
    private MainActivity m_mainActivity = null;
    private ImageLoader m_volleyImageLoader = null;

    private InputMethodManager m_immKeyboard;
    private EditText m_inputMsg;

    /**
     * Read from the fragment's arguments in onCreate, so each instance keeps the id it was created
     * with.
     */
    private int m_UserId = 0;
    /**
     * Stays null until getUserInfo succeeds in initData. init and every click handler it installs
     * dereference it, which is why the UI is only built from that success callback.
     */
    private UserInfo m_UserInfo;

    /**
     * Null until init runs. onResume checks it for null so that a resume before the profile
     * response arrives does not reload. The same list object is handed to MsgListAdapter, so
     * reloads use clear and addAll rather than replacing the reference.
     */
    private ArrayList<MsgListInfo> arrMsgList = null;
    private MsgListAdapter m_MsgListAdapter;
    private ListView m_MsgList;

    private LinearLayout btnVideo;
    private ImageView imgFriend, imgBlock;

    /**
     * Integer state from the database or from the addFriend response. Any value above 0 shows the
     * "re" friend icon, while onDialogImage separately requires exactly 2 before it allows a
     * picture.
     */
    private int isFriend = 0;
    private boolean isBlock = false;

    /**
     * Default only. onCreate overwrites both language codes from Util.getLanguage. The target code
     * is baked into each GoogleTranslatorTask when that task is constructed.
     */
    private String m_OrgLanguageCode = "en";
    private String m_TrnLanguageCode = "en";

    private YorNDialogFragment m_YorNDialogFragment;
    private PicChoiceDialogFragment m_PicChoiceDialogFragment;
    private MsgMenuDialogFragment m_MsgMenuDialogFragment;
    private ReportDialogFragment m_ReportDialogFragment;
    private MsgHeartDialogFragment m_MsgHeartDialogFragment;

    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     * IMAGE_CROP is used only by cropImage, which starts the crop activity.
     */
    private final static int IMAGE_CROP = 10000;
    private final static int IMAGE_CAMERA = 10001;
    private final static int IMAGE_GALLERY = 10002;

    /**
     * Passed both as the YorN dialog's data value and as SendMsgHeart's action index. They start
     * at 3 because onDialogYes already gives 0 (delete) and 1 or 2 (shop) their own meaning.
     */
    private final static int SENDMSG_MSG_TEXT   = 3;
    private final static int SENDMSG_MSG_IMAGE  = 4;
    private final static int SENDMSG_MSG_FRIEND = 5;

    /**
     * Filesystem path of the current capture or crop output file. createImageFile_old and
     * cropImage set it, and onActivityResult reads it when building the file to upload.
     */
    private String strUserImage;
    private Uri uriUserImage;
    /**
     * Per-message heart cost, refreshed by checkMsgHeart on every onResume. It stays 0 until the
     * first response arrives, so a comparison such as Heart >= m_MsgHeart passes for any balance
     * until then.
     */
    private int m_MsgHeart;

    /**
     * Shared between steps of the image flow. It first holds the camera output URI (or the gallery
     * pick on M and above) and is then replaced by cropImage with the crop output URI, which the
     * IMAGE_CROP result reads.
     */
    Uri uriCameraImage;

    /**
     * Read only by onMessageClickView, where it decides whether tapping a message starts a
     * translation.
     */
    private boolean isTrans = true;

    /**
     * isEmoticon tracks whether the emoticon pager is open. isEmoticonChoice marks that an
     * emoticon was picked and is waiting for the send button. m_EmoticontURL holds that pick and
     * is reset to empty after sendMsg sends it.
     */
    private boolean isEmoticon = false;
    private boolean isEmoticonChoice = false;
    private String m_EmoticontURL = "";

    private ArrayList<String> arrEmoticonList = null;
    private EmoticonAdapter m_EmoticonAdapter;
    private LinearLayout m_llDot;
    private RelativeLayout m_rlEmoticon, m_rlEmoticonPager;
    /**
     * One dot per emoticon page, allocated by setEmoticonPaser. The pager listener in init indexes
     * it by page position.
     */
    private ImageView[] m_ImgDot;
    private NetworkImageView m_imgChoiceEmoticon;
    private TextView m_EmoticonZero;
    private ViewPager m_vpEmoticon;

    private String version;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     * getEmoticonList posts to it after the dot row is built, and the adapter is created from
     * whatever arrEmoticonList holds when the message is handled.
     */
    private Handler mEmoticonSettingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            m_EmoticonAdapter = new EmoticonAdapter(m_mainActivity, arrEmoticonList, MessageFragment.this);
            m_vpEmoticon.setAdapter(m_EmoticonAdapter);
        }
    };

    /**
     * Stores the user id in the fragment's arguments bundle, so the id is carried through the
     * Bundle the framework uses to recreate fragments.
     */
    public static Fragment newInstance(int p_userId) {
        // onCreate reads the same "user_id" key back, with 0 as the default when no arguments are
        // set.
        MessageFragment fragment = new MessageFragment();
        Bundle w_args = new Bundle();
        w_args.putInt("user_id", p_userId);
        fragment.setArguments(w_args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an ApplicationSetting.
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
        if (getArguments() != null) m_UserId = getArguments().getInt("user_id", 0);

        // Util.getLanguage must return at least two '#'-separated parts, or indexing [1] throws.
        // For example, "ko#en" gives m_TrnLanguageCode "ko" and m_OrgLanguageCode "en".
        String[] w_LanCode = Util.getLanguage(getActivity()).split("#");
        m_TrnLanguageCode = w_LanCode[0];
        m_OrgLanguageCode = w_LanCode[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The stored messages are marked read before anything else, so the badge count computed
        // just after excludes this conversation. Building the widgets is deferred to initData's
        // network callback, so the returned view is empty of data at first.
        View w_view = inflater.inflate(R.layout.fragment_message, container, false);

        m_app.getDbManager().setReadAll(m_UserId);

        // Turns off the main activity's new-message handling while this conversation is open. The
        // launcher badge is then reset to the database's remaining unread count.
        m_mainActivity.mNewMsgHandlerOff();
        Util.setIconBadgeCount(getActivity(), m_app.getDbManager().getNewMsgCount());

        initData(w_view);

        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the per-message cost every time the screen returns, since the value may have
        // changed while another screen was shown.
        checkMsgHeart();

        // Reloads from the database so that messages stored while this screen was paused appear.
        // It is skipped until init has created the list and adapter.
        if (arrMsgList != null) getMsgList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes init's registration. Without it the endpoint would keep calling onNewMessage on a
        // destroyed fragment, and setMsgUserId would still hold this user's id; -1 replaces it.
        m_app.getXmppEndPoint().removeMessagListener(this);
        m_app.getXmppEndPoint().setMsgUserId(-1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the soft keyboard through the activity as the fragment leaves it.
        m_mainActivity.hideKeypad();
    }

    private void initData(final View w_view) {
        // Gates the whole screen on the server's answer. Success either closes the chat or builds
        // it; failure shows the server's message, and only the error named "server_error_10005"
        // also closes the chat.
        m_app.getWeb().getUserInfo(getActivity(), m_UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetUserInfo w_result = (Net.GetUserInfo) p_result;
                m_UserInfo = w_result.userInfo;

                // For UserState 5 or 2 the user is added to the local block list, the stored
                // conversation is deleted and the screen closes. init never runs in that case, so
                // arrMsgList stays null.
                if (w_result.UserState == 5 || w_result.UserState == 2) {
                    m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
                    removeMsg(m_UserId);            //이전 대화 메시지 삭제
                    m_mainActivity.onBackPressed();
                } else {
                    init(w_view);

                    Toast.makeText(getActivity(), getString(R.string.msguser_translate_info), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The server sends a string-resource name as its error message. If no resource has
                // that name, getIdentifier returns 0 and the message itself is shown.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();

                // This one error name also clears the local conversation and leaves the screen, in
                // addition to the toast shown above.
                if ("server_error_10005".equals(p_strErrorMsg)) {
                    removeMsg(m_UserId);            //이전 대화 메시지 삭제
                    m_mainActivity.onBackPressed();
                }
            }
        });
    }

    /**
     * Must run only after m_UserInfo is set. It creates the message list and adapter, registers
     * with the XMPP endpoint, loads stored messages, starts the emoticon request, fills the header
     * from m_UserInfo and installs every click handler and dialog.
     */
    private void init(View p_view) {

        m_immKeyboard = (InputMethodManager) m_app.getSystemService(Context.INPUT_METHOD_SERVICE);
        strUserImage = "";

        // The adapter keeps this exact list, so every later add, clear or addAll followed by
        // notifyDataSetChanged is what updates the ListView.
        arrMsgList = new ArrayList<>();
        m_MsgListAdapter = new MsgListAdapter(m_mainActivity, arrMsgList, this);
        m_MsgList = (ListView) p_view.findViewById(R.id.msg_list);
        m_MsgList.setAdapter(m_MsgListAdapter);

        // Registration happens here rather than in onCreate because onNewMessage dereferences
        // m_UserInfo. The user id recorded on the endpoint is reset to -1 in onDestroy.
        m_app.getXmppEndPoint().addMessagListener(this);
        m_app.getXmppEndPoint().setMsgUserId(m_UserInfo.UserId);

        // Fills the list from the database and scrolls to the position getNoReadPosion returns.
        getMsgList();

        NetworkImageView imgUserImage = (NetworkImageView) p_view.findViewById(R.id.msg_img_face);
        m_imgChoiceEmoticon = (NetworkImageView) p_view.findViewById(R.id.msg_img_emoticon);
        ImageView imgFlag = (ImageView) p_view.findViewById(R.id.msg_img_flag);
        ImageView imgVipLevel = (ImageView) p_view.findViewById(R.id.msg_img_viplevel);
        ImageView imgSex = (ImageView) p_view.findViewById(R.id.msg_img_sex);
        TextView txtNickName = (TextView) p_view.findViewById(R.id.msg_txt_nickname);
        TextView txtAge = (TextView) p_view.findViewById(R.id.msg_txt_age);
        TextView txtHeart = (TextView) p_view.findViewById(R.id.msg_txt_heart);
        ImageView btnImgChoice = (ImageView) p_view.findViewById(R.id.msg_btn_imgchoice);
        ImageView btnEmoticon = (ImageView) p_view.findViewById(R.id.msg_btn_emoticon);
        LinearLayout btnDelete = (LinearLayout) p_view.findViewById(R.id.msg_btn_del);
        m_vpEmoticon = (ViewPager) p_view.findViewById(R.id.msg_viewpager);
        m_rlEmoticon = (RelativeLayout) p_view.findViewById(R.id.msg_ll_emoticonbg);
        m_rlEmoticonPager = (RelativeLayout) p_view.findViewById(R.id.msg_rl_emoticon_pager);
        m_llDot = (LinearLayout) p_view.findViewById(R.id.emoticon_ll_dot);
        m_EmoticonZero = (TextView) p_view.findViewById(R.id.msg_txt_emoticon_zero);

        // The list must exist before getEmoticonList, whose success callback clears it. Exceptions
        // thrown while issuing the request are swallowed here, so the panel may simply stay empty.
        arrEmoticonList = new ArrayList<>();
        try {
            getEmoticonList();
        } catch (Exception e) {}

        // Lights the dot whose index equals the selected page and turns every other dot off. For
        // example, selecting page 1 of 3 gives off, on, off.
        m_vpEmoticon.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                for(int i=0; m_ImgDot.length > i; i++){
                    if(position == i){
                        m_ImgDot[i].setImageResource(R.drawable.msg_dot_on);
                    }else{
                        m_ImgDot[i].setImageResource(R.drawable.msg_dot_off);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        LinearLayout layout = (LinearLayout) p_view.findViewById(R.id.msg_btn_friend);

        LinearLayout btnBlock = (LinearLayout) p_view.findViewById(R.id.msg_btn_block);

        imgFriend = (ImageView) p_view.findViewById(R.id.msg_img_friend);
        imgBlock = (ImageView) p_view.findViewById(R.id.msg_img_block);
        btnVideo = (LinearLayout) p_view.findViewById(R.id.msg_btn_video);

        // Friend and block state come from the local database, not from the profile response, and
        // decide which icons are shown and whether video calling is offered.
        isFriend = m_app.getDbManager().isFriendUser(m_UserInfo.UserId);

        isBlock = m_app.getDbManager().isBlockUser(m_UserInfo.UserId);

        if (isFriend > 0)
            imgFriend.setImageResource(R.drawable.msg_friend_re);
        else
            imgFriend.setImageResource(R.drawable.msg_friend_add);

        // A blocked user never gets the video button. Otherwise it is shown only when VideoState
        // is non-zero, the same rule addBlock reapplies after an unblock.
        if (isBlock) {
            imgBlock.setImageResource(R.drawable.msg_unblock);
            btnVideo.setVisibility(View.INVISIBLE);
        } else {
            imgBlock.setImageResource(R.drawable.msg_block);

            if (m_UserInfo.VideoState == 0)
                btnVideo.setVisibility(View.INVISIBLE);
            else
                btnVideo.setVisibility(View.VISIBLE);
        }

        // getString on a color resource yields its text form, which Color.parseColor parses. The
        // value is reassigned in both branches below.
        String w_sexTxtColor = getString(R.color.main_sex_m);
        if (m_UserInfo.Sex == 1) { //Female
            imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            imgSex.setImageResource(R.drawable.msg_img_f);
            w_sexTxtColor = getString(R.color.main_sex_f);
        }else { //Male
            imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
            imgSex.setImageResource(R.drawable.msg_img_m);
            w_sexTxtColor = getString(R.color.main_sex_m);
        }

        txtAge.setTextColor(Color.parseColor(w_sexTxtColor));

        imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);
        txtNickName.setText(m_UserInfo.NickName);

        // Looks up a drawable whose resource name equals FlagCode. getIdentifier returns 0 when no
        // drawable has that name.
        int flagCode = m_mainActivity.getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", m_mainActivity.getPackageName());
        imgFlag.setImageResource(flagCode);

        //레벨에 따른 아이콘 설정.

        switch (m_UserInfo.VipLevel) {
            // Levels 1 to 4 each show their badge. Any other value, including 0, removes the badge
            // from the layout with GONE.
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
                imgVipLevel.setVisibility((View.GONE));
                break;
        }

        //Age
        Calendar cal = Calendar.getInstance();
        // The displayed number is the current calendar year minus the Age field, so Age is used as
        // a year. A value equal to the current year displays 0.
        int thisYear = cal.get(Calendar.YEAR);

        txtAge.setText(String.valueOf(thisYear - m_UserInfo.Age));

        //HeartCall
        txtHeart.setText(String.valueOf(m_UserInfo.CallHeart + "/min"));

        m_inputMsg = (EditText)p_view.findViewById(R.id.msg_et_msg);
        // Focus goes to the input box once the screen is built. None of the registered TextWatcher
        // callbacks changes any state.
        m_inputMsg.requestFocus();
        m_inputMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (m_immKeyboard.isAcceptingText()) {
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Tapping the input drops any pending emoticon choice and closes the emoticon pager if it
        // is open, so the keyboard and the pager are not shown together.
        m_inputMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isEmoticonChoice = false;
                if(isEmoticon){
                    setEmoticon();
                }
            }
        });

        LinearLayout w_btnSend = (LinearLayout)p_view.findViewById(R.id.msg_btn_send);
        // Decides whether a text send is free, paid or refused. A blocked user gets a toast and
        // the input is cleared. A target id below 200 with a sender Vip of 99 sends at once. A
        // sender with VipLevel 0 or less and no recorded heart time with this user is asked to
        // pay, for example with Heart 10 and cost 5 a dialog carrying SENDMSG_MSG_TEXT. Everyone
        // else sends directly. Targets with ids of 910 or less get neither branch.
        w_btnSend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                if (isBlock) {
                    Toast.makeText(getActivity(), getString(R.string.message_block), Toast.LENGTH_LONG).show();
                    m_inputMsg.setText("");
                } else {
                    if (m_UserInfo.UserId < 200 && m_app.getMe().Vip == 99) { //운영자 아이디.
                        sendMsg(false);
                    } else {
                        if (m_app.getMe().VipLevel <= 0 && !m_app.getDbManager().isMsgHeartTime(m_UserId)) {

                            if (m_UserInfo.UserId > 910) {
                                // Enough hearts opens the payment confirmation, whose Yes leads to
                                // SendMsgHeart and then sendMsg(true). Too few opens the same
                                // dialog with data 2, whose Yes opens the shop.
                                if (m_app.getMe().Heart >= m_MsgHeart)
                                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_send), String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_TEXT);
                                else
                                    m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_heart), String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 2);
                            }
                        } else {
                            if (m_UserInfo.UserId > 910) {
                                sendMsg(false);
                            }
                        }
                    }
                }
            }
        });

        // Each dialog is created once per init with this fragment as listener and is not
        // cancelable, so the user must answer Yes or No. The integer passed to show comes back
        // unchanged to onDialogYes or onDialogNo.
        m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
        m_PicChoiceDialogFragment.setCancelable(false);

        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);

        m_MsgMenuDialogFragment = MsgMenuDialogFragment.newInstance(this);
        m_MsgMenuDialogFragment.setCancelable(false);

        m_ReportDialogFragment = ReportDialogFragment.newInstance(this);
        m_ReportDialogFragment.setCancelable(false);

        m_MsgHeartDialogFragment = MsgHeartDialogFragment.newInstance(this);
        m_MsgHeartDialogFragment.setCancelable(false);

        // Opens the message menu, whose choices arrive at onDialogGift, onDialogImage and
        // onDialogReport.
        btnImgChoice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                m_MsgMenuDialogFragment.show(getFragmentManager());
            }
        });

        btnEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setEmoticon();

            }
        });

        // Tapping the emoticon preview area hides that layout and nothing else.
        m_rlEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_rlEmoticon.setVisibility(View.GONE);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Data 0 tells onDialogYes to delete the stored conversation and leave the screen.
                m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_del), getString(R.string.message_dlgmsg_del), 0);
            }
        });

        imgFriend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Friend and block actions are only offered for target ids above 910.
                // onFriendClickView applies the same check.
                if (m_UserInfo.UserId > 910)
                    addreFriend();
            }
        });

        btnBlock.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                if (m_UserInfo.UserId > 910)
                    addBlock();
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                videoConnect(m_UserInfo);
            }
        });

        imgUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile screen for this user through the main activity.
                m_mainActivity.FragProfile(m_UserInfo, true);
            }
        });
    }

    /**
     * Toggles the emoticon pager. Closing also clears the pending choice; opening hides the
     * keyboard first and hides the single-emoticon preview, since only the pager should show.
     */
    private void setEmoticon(){
        if(isEmoticon){
            isEmoticonChoice = false;
            isEmoticon = false;
            m_rlEmoticon.setVisibility(View.GONE);
            m_rlEmoticonPager.setVisibility(View.GONE);

        }else{
            isEmoticon = true;
            m_mainActivity.hideKeypad();
            m_rlEmoticon.setVisibility(View.GONE);
            m_rlEmoticonPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success the list field is replaced by the server's list, the empty-state text is toggled,
     * the page dots are built from the count, and the handler then creates the pager adapter. The
     * dots must exist before the pager can raise page-change events.
     */
    private void getEmoticonList(){
        m_app.getWeb().getEmoticonList(getActivity(), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Empties the list built in init before the field is pointed at the response's
                // Emoticonlist. The handler later reads the field, so it gets the new list.
                arrEmoticonList.clear();
                Net.EmoticonList w_result = (Net.EmoticonList) p_result;
                arrEmoticonList = w_result.Emoticonlist;

                if(arrEmoticonList.size() > 0) {
                    m_EmoticonZero.setVisibility(View.GONE);
                }else{
                    m_EmoticonZero.setVisibility(View.VISIBLE);
                }
                setEmoticonPaser(arrEmoticonList.size());
                mEmoticonSettingHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Inflates one dot per page of 8 emoticons into m_llDot. The first dot starts lit to match
     * page 0, and every later dot gets a 10dp left margin converted to pixels.
     */
    private void setEmoticonPaser(int p_MaxCount){
        int w_Left, w_Right, w_Top, w_Bottom;
        LayoutInflater w_li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 8 emoticons per page, one dot per page
        int w_Count = p_MaxCount / 8;
        w_Count = p_MaxCount % 8 > 0 ? w_Count + 1 : w_Count;
        m_ImgDot = new ImageView[w_Count];
        for(int i=0; w_Count > i; i++){
            LinearLayout w_lldot = (LinearLayout)w_li.inflate(R.layout.item_dot, null ,false);
            m_ImgDot[i] = (ImageView)w_lldot.findViewById(R.id.msg_img_dot);

            if(i==0) m_ImgDot[i].setImageResource(R.drawable.msg_dot_on);
            else m_ImgDot[i].setImageResource(R.drawable.msg_dot_off);

            LinearLayout.LayoutParams w_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Resources r = getActivity().getResources();
            // applyDimension turns dp into pixels with the display density; at density 2.0, 10dp
            // becomes 20px. The zero margins stay 0 at any density.
            if (i != 0) w_Left = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
            else w_Left = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics()));
            w_Right = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics()));
            w_Top = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics()));
            w_Bottom = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics()));
            w_lp.setMargins(w_Left, w_Top, w_Right, w_Bottom);

            m_llDot.addView(w_lldot, w_lp);
        }
    }

    /**
     * Rebuilds the visible list from the database, the source of truth for stored messages, then
     * scrolls to the position getNoReadPosion reports for this user.
     */
    private void getMsgList() {

        arrMsgList.clear();
        arrMsgList.addAll(m_app.getDbManager().getMsgList(m_UserId));

        m_MsgListAdapter.notifyDataSetChanged();
        m_MsgList.smoothScrollToPosition(m_app.getDbManager().getNoReadPosion(m_UserId));
    }

    /**
     * Same reload as getMsgList but scrolls to the caller's position instead of the unread
     * position.
     */
    private void getMsgListPosition(int p_Position) {

        arrMsgList.clear();
        arrMsgList.addAll(m_app.getDbManager().getMsgList(m_UserId));

        m_MsgListAdapter.notifyDataSetChanged();
        m_MsgList.smoothScrollToPosition(p_Position);
    }

    /**
     * Handles two sends in one tap. A pending emoticon is sent first when isEmoticonChoice is set
     * and m_EmoticontURL is non-empty; any typed text is then sent independently, so both can go
     * out together. p_isHeart is true only when called after SendMsgHeart has charged the sender,
     * and it selects addMsgUserHeartTime, which takes the timestamp a second time.
     */
    private void sendMsg(boolean p_isHeart) {

        if(isEmoticonChoice && !m_EmoticontURL.isEmpty()){
            // One timestamp is reused for the XMPP message, the list row and both database writes,
            // so the local copy and the sent copy carry the same time.
            long w_Time = System.currentTimeMillis();

            m_app.getXmppEndPoint().sendMsgEmoticon(m_UserInfo, m_EmoticontURL, w_Time);

            MsgListInfo w_MsgListInfo = new MsgListInfo();
            w_MsgListInfo.userId = m_UserInfo.UserId;
            w_MsgListInfo.message = m_EmoticontURL;
            w_MsgListInfo.time = w_Time;
            // Rows built here use me 1 for outgoing and status 0. Type 5 is an emoticon; elsewhere
            // 0 is text, 1 is an image and 2 is a heart gift, which msgText relies on.
            w_MsgListInfo.me = 1;
            w_MsgListInfo.status = 0;
            w_MsgListInfo.type = 5;

            arrMsgList.add(w_MsgListInfo);
            m_app.getDbManager().addMessage(w_MsgListInfo.userId, w_MsgListInfo.message, w_Time, w_MsgListInfo.me, w_MsgListInfo.status, w_MsgListInfo.type);

            // The conversation summary shows a fixed emoticon label from resources rather than the
            // image URL.
            if (p_isHeart) m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, getResources().getString(R.string.msguser_emoticon), false, m_UserInfo.VipLevel, w_Time);
            else m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, getResources().getString(R.string.msguser_emoticon), false, m_UserInfo.VipLevel);

            m_MsgListAdapter.notifyDataSetChanged();
            // Scrolls toward the end of the list, where the new row was appended.
            m_MsgList.smoothScrollToPosition(arrMsgList.size());

            m_EmoticontURL = "";
            m_rlEmoticon.setVisibility(View.GONE);
        }

        // With an emoticon choice active the empty-text warning is suppressed, so an emoticon-only
        // send shows no toast.
        if (m_inputMsg.getText().toString().isEmpty()) {
            if(!isEmoticonChoice)
                Toast.makeText(getActivity(), getString(R.string.message_no_msg), Toast.LENGTH_LONG).show();
        } else {
            long w_Time = System.currentTimeMillis();

            m_app.getXmppEndPoint().sendMsgText(m_UserInfo, m_inputMsg.getText().toString(), w_Time);

            MsgListInfo w_MsgListInfo = new MsgListInfo();
            w_MsgListInfo.userId = m_UserInfo.UserId;
            w_MsgListInfo.message = m_inputMsg.getText().toString();
            w_MsgListInfo.time = w_Time;
            w_MsgListInfo.me = 1;
            w_MsgListInfo.status = 0;
            w_MsgListInfo.type = 0;

            arrMsgList.add(w_MsgListInfo);
            m_app.getDbManager().addMessage(w_MsgListInfo.userId, w_MsgListInfo.message, w_Time, w_MsgListInfo.me, w_MsgListInfo.status, w_MsgListInfo.type);

            if (p_isHeart)
                m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_MsgListInfo.message, false, m_UserInfo.VipLevel, w_Time);
            else
                m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_MsgListInfo.message, false, m_UserInfo.VipLevel);

            // Clearing the input only after both the database and the list are updated keeps
            // getText valid for every step above.
            m_inputMsg.setText("");

            m_MsgListAdapter.notifyDataSetChanged();
            m_MsgList.smoothScrollToPosition(arrMsgList.size());
        }
    }

    /**
     * An empty URL shows message_no_image. Otherwise the same payment rule as text applies: a
     * sender with VipLevel 0 or less and no heart time with this user is charged through
     * SendMsgHeart before the image is sent; anyone else sends free.
     */
    private void sendMsgImage(String p_imgUrl) {

        if (p_imgUrl.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        } else {
            if (m_app.getMe().VipLevel <= 0 && !m_app.getDbManager().isMsgHeartTime(m_UserId)) {
                SendMsgHeart(SENDMSG_MSG_IMAGE, p_imgUrl);
            } else {
                sendMsgImageHeart(p_imgUrl, false);
            }
        }
    }

    /**
     * Sends an already uploaded image URL as type 1, stores it, and uses a fixed image label for
     * the conversation summary. p_isHeart has the same meaning as in sendMsg.
     */
    private void sendMsgImageHeart(String p_imgUrl, boolean p_isHeart) {
        long w_Time = System.currentTimeMillis();

        m_app.getXmppEndPoint().sendMsgImage(m_UserInfo, p_imgUrl, w_Time);

        MsgListInfo w_MsgListInfo = new MsgListInfo();
        w_MsgListInfo.userId = m_UserInfo.UserId;
        w_MsgListInfo.message = p_imgUrl;
        w_MsgListInfo.time = w_Time;
        w_MsgListInfo.me = 1;
        w_MsgListInfo.status = 0;
        w_MsgListInfo.type = 1;

        arrMsgList.add(w_MsgListInfo);
        m_app.getDbManager().addMessage(w_MsgListInfo.userId, w_MsgListInfo.message, w_Time, w_MsgListInfo.me, w_MsgListInfo.status, w_MsgListInfo.type);

        if(p_isHeart) m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, getResources().getString(R.string.msguser_imgmsg), false, m_UserInfo.VipLevel, w_Time);
        else m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, getResources().getString(R.string.msguser_imgmsg), false, m_UserInfo.VipLevel);

        // Also clears the text input, although an image send does not read it.
        m_inputMsg.setText("");

        m_MsgListAdapter.notifyDataSetChanged();
        m_MsgList.smoothScrollToPosition(arrMsgList.size());
    }

    private void removeMsg(int p_UserId) {
        // Deletes every stored message for the given user id from the local database.
        m_app.getDbManager().removeMessage(p_UserId);
    }

    private void checkMsgHeart() {

        // Stores the current per-message cost in m_MsgHeart. Failure leaves the previous value and
        // shows the server's message.
        m_app.getWeb().getMsgHeart(getActivity(), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult)p_result;

                m_MsgHeart = w_result.UserHeart;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Charges the sender on the server (with the sender's id and the constant 2), stores the
     * returned balance on the signed-in user and saves it, then runs the deferred action chosen by
     * p_Index. An index other than 3, 4 or 5 only updates the balance, and on failure nothing is
     * sent.
     */
    private void SendMsgHeart(final int p_Index, final String p_ImageUrl) {

        m_app.getWeb().setMsgHeartTime(getActivity(), m_app.getMe().UserId, 2, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserHeartResult w_result = (Net.UserHeartResult)p_result;

                m_app.getMe().Heart = w_result.UserHeart;
                m_app.getMe().save(getActivity());

                switch (p_Index) {
                    case SENDMSG_MSG_TEXT:
                        // Re-enters sendMsg with p_isHeart true, which reads the input box again,
                        // so the text sent is whatever it holds when the server answers.
                        sendMsg(true);
                        break;

                    case SENDMSG_MSG_IMAGE:
                        sendMsgImageHeart(p_ImageUrl, true);
                        break;

                    case SENDMSG_MSG_FRIEND:
                        addFriend(true);
                        break;
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }
    //친구관련
    private void addreFriend() {

        // With isFriend above 0 this removes the friendship on the server, then locally, and
        // notifies the peer with a "Friend#remove#" message. Without a friendship it applies the
        // same payment rule as a text send, using SENDMSG_MSG_FRIEND as the dialog code.
        if (isFriend > 0) {
            m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isFriend = 0;
                    m_app.getDbManager().removeFriendUser(m_UserInfo.UserId);

                    long w_Time = System.currentTimeMillis();
                    m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#remove#", w_Time);

                    imgFriend.setImageResource(R.drawable.msg_friend_add);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            if (m_app.getMe().VipLevel <= 0 && !m_app.getDbManager().isMsgHeartTime(m_UserId)) {
                    if (m_app.getMe().Heart >= m_MsgHeart)
                        m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_send), String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_FRIEND);
                    else
                        m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_heart), String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 2);
            } else {
                addFriend(false);
            }
        }
    }

    /**
     * Adds the friendship on the server, stores the isFriend value the server returns, notifies
     * the peer with "Friend#add#", and records a local outgoing text row with the msguser_friend
     * string.
     */
    private void addFriend(final boolean p_isHeart) {
        m_app.getWeb().addFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                        Net.IsCheckFriend w_result = (Net.IsCheckFriend) p_result;
                        isFriend = w_result.isFriend;
                        m_app.getDbManager().addFriendUser(m_UserInfo.UserId, isFriend);

                        long w_Time = System.currentTimeMillis();
                        m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#add#", w_Time);

                        // When the database reports a friend-add message count above 0 for this
                        // user, setFriendAddMsg is called for that user.
                        if (m_app.getDbManager().getFriendAddMsg(m_UserInfo.UserId) > 0) {
                            m_app.getDbManager().setFriendAddMsg(m_UserInfo.UserId);
                        }

                        imgFriend.setImageResource(R.drawable.msg_friend_re);

                        MsgListInfo w_MsgListInfo = new MsgListInfo();
                        w_MsgListInfo.userId = m_UserInfo.UserId;
                        w_MsgListInfo.message = getString(R.string.msguser_friend);
                        w_MsgListInfo.time = w_Time;
                        w_MsgListInfo.me = 1;
                        w_MsgListInfo.status = 0;
                        w_MsgListInfo.type = 0;

                        arrMsgList.add(w_MsgListInfo);
                        m_app.getDbManager().addMessage(w_MsgListInfo.userId, w_MsgListInfo.message, w_Time, w_MsgListInfo.me, w_MsgListInfo.status, w_MsgListInfo.type);
                        if (p_isHeart)
                            m_app.getDbManager().addMsgUserHeartTime(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_MsgListInfo.message, false, m_UserInfo.VipLevel, w_Time);
                        else
                            m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, w_MsgListInfo.message, false, m_UserInfo.VipLevel);

                        // The reload replaces the list contents, including the row appended above.
                        // That row still appears because addMessage stored it first, so addMessage
                        // must stay before this call.
                        getMsgList();
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void addBlock() {

        // Toggles the block state through the server. The local flag, the database and the icons
        // change only in the success callback, so a failed request leaves the screen unchanged.
        if (isBlock) {
            m_app.getWeb().setUnblock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isBlock = false;
                    m_app.getDbManager().removeBlockUser(m_UserInfo.UserId);

                    imgBlock.setImageResource(R.drawable.msg_block);

                    // Unblocking restores the video button by the same VideoState rule init uses.
                    if (m_UserInfo.VideoState == 0)
                        btnVideo.setVisibility(View.INVISIBLE);
                    else
                        btnVideo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            m_app.getWeb().setBlock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, true, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isBlock = true;
                    m_app.getDbManager().addBlockUser(m_UserInfo.UserId);

                    imgBlock.setImageResource(R.drawable.msg_unblock);

                    btnVideo.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void videoConnect(UserInfo p_userInfo) {

        // The call starts only when the signed-in user's Heart is at least the target's CallHeart.
        // For example, Heart 20 against CallHeart 30 shows the toast and then a YorN dialog with
        // data 1, whose Yes opens the shop.
        if (m_app.getMe().Heart >= p_userInfo.CallHeart) {
            Intent intent;

            // Target ids of 910 or less open VideoAiConnectActivity; higher ids open
            // VideoConnectActivity. Both receive the user and SendCall=true.
            if (m_UserInfo.UserId <= 910)
                intent = new Intent(getActivity(), VideoAiConnectActivity.class);
            else
                intent = new Intent(getActivity(), VideoConnectActivity.class);

            intent.putExtra("user", p_userInfo);
            intent.putExtra("SendCall", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
            m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 1);
        }
    }


    /**
     * Builds an HTML transcript of arrMsgList for postReport. Each row is the time formatted as
     * "y/MM/dd HH:mm", a colored label chosen by me, the body and "<br>". For example, a received
     * text "a<b" becomes "<font color='red'>" plus the label and "a&lt;b</font><br>". Text and
     * other types are HTML-escaped; an image URL is escaped into an img tag after the font is
     * closed; a gift (type 2) inserts the heart count as is.
     */
    private String msgText() {

        String w_MsgText = "";
        MsgListInfo w_MsgListInfo;
        // Uses the device's default locale, so month and digit rendering follow the system
        // settings.
        SimpleDateFormat w_Date = new SimpleDateFormat("y/MM/dd HH:mm");

        for (int i = 0; i < arrMsgList.size(); i++) {
            w_MsgListInfo = new MsgListInfo();
            w_MsgListInfo = arrMsgList.get(i);

            w_MsgText += w_Date.format(w_MsgListInfo.time) + " ";

            if (w_MsgListInfo.me == 0)
                w_MsgText += "<font color='red'>상대방 : ";
            else
                w_MsgText += "<font color='black'>신고자 : ";

            if (w_MsgListInfo.type == 0) { //텍스트
                w_MsgText += TextUtils.htmlEncode(w_MsgListInfo.message) + "</font>";
            } else {
                if (w_MsgListInfo.type == 1) { //이미지
                    w_MsgText += "</font><br><img src ='" + TextUtils.htmlEncode(w_MsgListInfo.message) + "'>";
                } else {
                    if (w_MsgListInfo.type == 2) { //하트보내기
                        w_MsgText += "하트선물 => " + w_MsgListInfo.message + "개</font>";
                    } else { //이모티콘 등
                        w_MsgText += TextUtils.htmlEncode(w_MsgListInfo.message) + "</font>";
                    }
                }
            }

            w_MsgText += "<br>";
        }

        return w_MsgText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IMAGE_CAMERA:
                    try {
                        // On M and above the captured file is sent on to cropImage, and the upload
                        // happens later in the IMAGE_CROP branch. A media scan is requested for
                        // the capture.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            cropImage();

                            MediaScannerConnection.scanFile(getActivity(), new String[] { uriCameraImage.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {}
                                    });
                        }else{
                            // Below M the file written by the camera (strUserImage, from
                            // createImageFile_old) is loaded with orientation corrected within
                            // 1000x1000, written to a size-limited file, decoded again at a
                            // quarter of each side, saved, and uploaded.
                            String w_strFilePath = strUserImage;
                            Bitmap w_bmpGallery = Util.loadOrientationAdjustedBitmap(w_strFilePath, 1000, 1000);

                            // Save the given bitmap as an image file, and get the file path of it.
                            String w_strLimitedImageFilePath = Util.getSizeLimitedImageFilePath(w_bmpGallery);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // down sizing image as it throws OutOfMemory Exception for larger
                            // images
                            options.inSampleSize = 4;

                            Bitmap w_bmpResized = BitmapFactory.decodeFile(w_strLimitedImageFilePath, options);

                            // Save the resized bitmap as an image file again.
                            String w_strResizedFilePath = Util.getImageFilePath(w_bmpResized);
                            // When getImageFilePath returns null, the resized bitmap is written as
                            // a JPEG at quality 100 to a timestamped file in the temp folder. If
                            // that write fails the branch returns without uploading.
                            if (w_strResizedFilePath != null) {
                                w_strFilePath = w_strResizedFilePath;
                            } else {
                                // Fall back to writing the resized bitmap into the temp folder.
                                w_strFilePath = Util.getTempFolderPath() + String.format(Locale.US, "photo_%d.jpg", System.currentTimeMillis());
                                try {
                                    File w_file = new File(w_strFilePath);
                                    w_file.createNewFile();
                                    FileOutputStream w_out = new FileOutputStream(w_file);
                                    w_bmpResized.compress(Bitmap.CompressFormat.JPEG, 100, w_out);
                                    w_out.flush();
                                    w_out.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(getActivity(), getString(R.string.message_no_camera), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            upLoadImage(w_strFilePath);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
                    }
                    break;

                case IMAGE_CROP:
                    try {
                        // uriCameraImage was replaced by cropImage with the crop output URI, and
                        // strUserImage holds the filesystem path of that output.
                        String w_strFilePath = strUserImage;
                        Bitmap w_bmpGallery = null;

                        try {
                            // If reading the crop output fails, the bitmap stays null; a later
                            // step then throws, the outer catch shows message_no_image, and no
                            // upload happens. Only w_strFilePath is passed to upLoadImage.
                            w_bmpGallery = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uriCameraImage);

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        Bitmap photo = ThumbnailUtils.extractThumbnail(w_bmpGallery, 128, 128); //selected from camera
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, bs);

                        upLoadImage(w_strFilePath);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
                    }
                    break;
                case IMAGE_GALLERY:
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On M and above the picked content URI becomes the crop input;
                            // cropImage then replaces uriCameraImage with its output URI.
                            uriCameraImage = data.getData();

                            cropImage();
                        }else{
                            Uri w_uri = data.getData();
                            // Below M the content URI is resolved to a file path. A null result
                            // stops with message_no_file; otherwise the same resize steps as the
                            // camera branch run, but when saving the resized bitmap returns null
                            // the original path is uploaded instead.
                            String w_strPath = Util.getPath(getActivity(), w_uri);
                            if (w_strPath == null) {
                                Toast.makeText(getActivity(), getString(R.string.message_no_file), Toast.LENGTH_LONG).show();
                                return;
                            }

                            Bitmap w_bmpGallery = Util.loadOrientationAdjustedBitmap(w_strPath, 1000, 1000);
                            // Save the given bitmap as an image file, and get the file path of it.
                            String w_strLimitedImageFilePath = Util.getSizeLimitedImageFilePath(w_bmpGallery);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // down sizing image as it throws OutOfMemory Exception for larger
                            // images
                            options.inSampleSize = 4;

                            Bitmap w_bmpResized = BitmapFactory.decodeFile(w_strLimitedImageFilePath, options);

                            // Save the resized bitmap as an image file again.
                            String w_strResizedFilePath = Util.getImageFilePath(w_bmpResized);
                            if (w_strResizedFilePath != null) w_strPath = w_strResizedFilePath;

                            upLoadImage(w_strPath);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Sets strUserImage as a side effect, because onActivityResult later reads that path. It only
     * builds a File object; the camera app creates the file through EXTRA_OUTPUT.
     */
    private File createImageFile_old() {
        File w_fFileForCapturedImage = null;
        String w_strImageFileName = "captured_" + System.currentTimeMillis();

        try {
            strUserImage = Util.getTempFolderPath() + "/" + w_strImageFileName + ".jpg";
            w_fFileForCapturedImage = new File(strUserImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return w_fFileForCapturedImage;
    }


    /**
     * An empty path is ignored with no message. On success the server's file URL goes to
     * sendMsgImage, so the payment check happens after the upload.
     */
    private void upLoadImage(String p_strImageUrl) {

        if (!p_strImageUrl.isEmpty()) {
            m_app.getWeb().uploadFile(getActivity(), m_app.getMe().UserId, p_strImageUrl, 2, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.UploadFileResult w_result = (Net.UploadFileResult)(p_result);
                    sendMsgImage(w_result.FileUrl);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // MessagListener Override
    @Override
    public void onNewMessage(MsgListInfo p_MsgListInfo) {

        // The endpoint delivers messages for every conversation; only those from this screen's
        // user are appended, and others are left to the database and other screens.
        if (m_UserInfo.UserId == p_MsgListInfo.userId) {
            arrMsgList.add(p_MsgListInfo);
            m_MsgListAdapter.notifyDataSetChanged();
            m_MsgList.smoothScrollToPosition(arrMsgList.size());
        }
    }

    // PicChoiceDialogFragment.OnDialogPicChoiceListener Override
    @Override
    public void onDPC_Galley() {

        // Both branches start the same image-type ACTION_PICK request. The result arrives in
        // onActivityResult under IMAGE_GALLERY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            startActivityForResult(intent, IMAGE_GALLERY);
        }else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            startActivityForResult(intent, IMAGE_GALLERY);
        }

    }

    @Override
    public void onDPC_Camera() {

        // On M and above the capture target is a FileProvider content URI from createImageFile,
        // and nothing starts when that returns null. Below M a plain file URI from
        // createImageFile_old is used, with a toast when no File could be built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uriCameraImage = createImageFile();

            if (uriCameraImage != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
                startActivityForResult(intent, IMAGE_CAMERA);
            }
        }else {
            File w_fFileForCapturedImage = createImageFile_old();

            if (w_fFileForCapturedImage == null)
                Toast.makeText(getActivity(), getString(R.string.message_no_imgfile), Toast.LENGTH_LONG).show();
            else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(w_fFileForCapturedImage));
                startActivityForResult(intent, IMAGE_CAMERA);
            }
        }
    }

    /**
     * The timestamp has only hours, minutes and seconds, but createTempFile appends a unique
     * suffix, so names do not collide. If creation fails, null is returned.
     */
    private Uri createImageFile(){
        // The directory is created when missing. The FileProvider authority built from
        // DEBUG_MAIN_TAG plus ".provider" must match a provider declared in the app manifest, or
        // getUriForFile throws.
        String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
        String imageFileName = "IP" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camerast/");
        if (!storageDir.exists()) storageDir.mkdirs();
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (image == null) return null;

        uriCameraImage = FileProvider.getUriForFile(getActivity(), ApplicationSetting.DEBUG_MAIN_TAG + ".provider", image);

        return uriCameraImage;
    }

    /**
     * Same naming and createTempFile scheme as createImageFile, but in the Camera directory; it
     * returns the File itself, or null when creation fails. cropImage uses the returned name for
     * the crop output.
     */
    private File createImageFile2(){
        String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
        String imageFileName = "IP" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/");
        if (!storageDir.exists()) storageDir.mkdirs();
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Sends uriCameraImage to the first activity that answers the system crop action, asking for a
     * 4:3 result. The output goes to a new file whose path is stored in strUserImage and whose
     * content URI replaces uriCameraImage. Read and write access is granted to that package for
     * both the input and the output URI, because the crop app must read the source and write the
     * result.
     */
    private void cropImage() {

        try {
            Intent intent = new Intent("com.android.camera.action.CROP");

            intent.setDataAndType(uriCameraImage, "image/*");

            // When no activity handles the crop action the list is empty, get(0) throws, and the
            // catch below shows message_no_image.
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);

            getActivity().grantUriPermission(list.get(0).activityInfo.packageName, uriCameraImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop", "true");

            intent.putExtra("aspectX", 4);
            intent.putExtra("aspectY", 3);
            intent.putExtra("scale", true);

            File croppedFileName = createImageFile2();
            File folder = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/");
            File tempFile = new File(folder.toString(), croppedFileName.getName());
            // The path and URI are replaced before the crop starts, so the IMAGE_CROP result reads
            // the crop output rather than the original capture.
            strUserImage = tempFile.getAbsolutePath();
            uriCameraImage = FileProvider.getUriForFile(getActivity(), ApplicationSetting.DEBUG_MAIN_TAG + ".provider", tempFile);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // return-data false with EXTRA_OUTPUT asks the crop app to write the result to the
            // file instead of returning a bitmap in the result intent.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            Intent i = new Intent(intent);
            ResolveInfo res = list.get(0);
            // The copied intent is made explicit for the resolved activity so that it matches the
            // package given the URI grants.
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            getActivity().grantUriPermission(res.activityInfo.packageName, uriCameraImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(i, IMAGE_CROP);
        } catch (Exception e)
        {
            Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        }
    }

    // MsgListAdapter.OnImageClickListener Override
    @Override
    public void onMessageClickView(String p_MSG, int p_Position) {

        // The text, the user id and the list position are passed as strings because AsyncTask
        // takes a single parameter type; doInBackground parses the last two back to ints.
        if (isTrans) {
            GoogleTranslatorTask tt = new GoogleTranslatorTask();
            tt.execute(p_MSG, "" + m_UserId, "" + p_Position);
        }
    }

    @Override
    public void onImageClickView(String p_imgUrl) {

        // Drops the first seven characters before passing the rest as ImageURL. A string shorter
        // than seven characters throws StringIndexOutOfBoundsException.
        String s = p_imgUrl.substring(7);
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("ImageURL", s);

        startActivity(intent);
    }

    @Override
    public void onFriendClickView() {
        if (m_UserInfo.UserId > 910)
            addreFriend();
    }

    @Override
    public void onGiftHeart(String p_logoId) {
        // Expects "<hearts>_<log number>", the form onDialogHeart sends. For example, "30_1234"
        // sends 1234 to the server and passes "30" to setReceiveGiftHeartMsg. Without an
        // underscore, or with a non-numeric second part, this throws before any request is made.
        String[] w_GiftHeart = p_logoId.split("_");

        m_app.getWeb().msgReceiveGiftHeart(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, Integer.parseInt(w_GiftHeart[1]), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetGiftHeart w_result = (Net.GetGiftHeart)p_result;

                // The returned Heart value is stored in the user's Coin field and saved; the
                // stored messages are then reloaded to show the updated gift row.
                m_app.getMe().Coin = w_result.Heart;
                m_app.getMe().save(getActivity());

                m_app.getDbManager().setReceiveGiftHeartMsg(m_UserInfo.UserId, p_logoId, w_GiftHeart[0]);

                getMsgList();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onMessageTollFree() {
        // Target ids of 1000 or less are refused. Otherwise Check is set to 1 so that the
        // permission result knows to continue. On M and above, camera and microphone access must
        // be granted before onMessageTollFree_Start; if any is missing, only the missing ones are
        // requested with code 1.
        if (m_UserInfo.UserId <= 1000) {
            Toast.makeText(getActivity(), getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
        } else {
            Check   = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!func_PermissionCheck()){
                    requestPermissions(w_RequestPermission, 1);
                }else{
                    onMessageTollFree_Start();
                }
            }else{
                onMessageTollFree_Start();
            }
        }

    }

    public void onMessageTollFree_Start() {
        // The call opens only when the server returns videoIndex 1; any other value shows the
        // refusal toast.
        m_app.getWeb().getUserTollFree(getActivity(), m_UserInfo.UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
                if (w_result.videoIndex == 1) {
                    Intent intent = new Intent(getActivity(), VideoTollFreeActivity.class);

                    intent.putExtra("user", m_UserInfo);
                    intent.putExtra("SendCall", true);

                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // YorNDialogFragment.OnDialogYorNInputListener Override
    @Override
    public void onDialogYes(int p_data) {
        // Routes the confirmed dialog code. 1 and 2 open the shop. The text and friend codes go
        // straight to SendMsgHeart. The image code only opens the picture chooser, because the
        // image is charged later in sendMsgImage after upload.
        if (p_data == 0) { //대화내용 삭제
            removeMsg(m_UserInfo.UserId);
            m_mainActivity.onBackPressed();
        } else {
            if (p_data == 1 || p_data == 2) {
                m_mainActivity.FragShop();
            } else {
                if (p_data == SENDMSG_MSG_TEXT || p_data == SENDMSG_MSG_FRIEND) {
                    SendMsgHeart(p_data, "");
                } else {
                    if (p_data == SENDMSG_MSG_IMAGE)
                        m_PicChoiceDialogFragment.show(getFragmentManager());
                }
            }
        }
    }

    @Override
    public void onDialogNo(int p_data) {

    }

    //메시지 선물하기 다이얼로그 이벤트 처리
    @Override
    public void onDialogGift() {
        // The heart amount chosen in that dialog comes back through onDialogHeart.
        m_MsgHeartDialogFragment.show(getFragmentManager());
    }

    //메시지 사진선택 다이얼로그 이벤트 처리
    @Override
    public void onDialogImage() {
        // For the non-operator path a picture is allowed only when the database returns exactly 2
        // for this friendship; any other value shows msg_no_friend. Allowed senders then face the
        // same payment rule, with SENDMSG_MSG_IMAGE as the code.
        if (isBlock) {
            Toast.makeText(getActivity(), getString(R.string.message_block), Toast.LENGTH_SHORT).show();
        } else {
            if (m_UserInfo.UserId < 200 && m_app.getMe().Vip == 99) { //운영자 아이디.
                m_PicChoiceDialogFragment.show(getFragmentManager());
            } else{
                if (m_app.getDbManager().isFriendUser(m_UserInfo.UserId) == 2) {
                    if (m_app.getMe().VipLevel <= 0 && !m_app.getDbManager().isMsgHeartTime(m_UserId)) {

                        if (m_app.getMe().Heart >= m_MsgHeart)
                            m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_send), String.format(getString(R.string.message_dlgmsg_send), m_MsgHeart), SENDMSG_MSG_IMAGE);
                        else
                            m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.message_dlgtitle_heart), String.format(getString(R.string.message_dlgmsg_heart), m_MsgHeart), 2);
                    } else {
                        m_PicChoiceDialogFragment.show(getFragmentManager());
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_no_friend), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //메시지 신고 다이얼로그 이벤트 처리
    @Override
    public void onDialogReport() {
        // Reporting is only offered for target ids above 200; smaller ids do nothing.
        if (m_UserInfo.UserId > 200) {
            m_ReportDialogFragment.show(getFragmentManager());
        }
    }

    @Override
    public void onDialogReport(int p_Select, String p_Report) {

        // The transcript sent with the report is built from arrMsgList at the moment of the call,
        // so it holds exactly the rows currently loaded.
        m_app.getWeb().postReport(
                getActivity(),
                m_app.getMe().UserId,
                m_UserInfo.UserId,
                msgText(),
                p_Select,
                p_Report,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                            Toast.makeText(getActivity(), getString(R.string.msg_report_succece), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    //메시지 하트 다이얼로그 이벤트 처리
    @Override
    public void onDialogHeart(final int p_Heart) {
        // The timestamp is taken before the request so that the server record, the XMPP message
        // and the local row all carry the same time. On success the returned balance is saved, and
        // the peer is notified over XMPP only when the response's Iphone value is 1. The local row
        // is type 2 with the heart count, and the summary reads, for example, "♥ × 10".
        final long w_Time = System.currentTimeMillis();
        m_app.getWeb().msgGiftHeart(getActivity(), m_UserInfo.UserId, m_app.getMe().UserId, p_Heart, w_Time, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetGiftHeart w_result = (Net.GetGiftHeart)p_result;
                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().save(getActivity());

                    if (w_result.Iphone == 1)
                        m_app.getXmppEndPoint().sendMsgGiftHeart(m_UserInfo, p_Heart + "_" + w_result.LogNo, w_Time);

                MsgListInfo w_MsgListInfo = new MsgListInfo();
                w_MsgListInfo.userId = m_UserInfo.UserId;
                w_MsgListInfo.message = String.valueOf(p_Heart);
                w_MsgListInfo.time = w_Time;
                w_MsgListInfo.me = 1;
                w_MsgListInfo.status = 0;
                w_MsgListInfo.type = 2;

                arrMsgList.add(w_MsgListInfo);
                m_app.getDbManager().addMessage(w_MsgListInfo.userId, w_MsgListInfo.message, w_Time, w_MsgListInfo.me, w_MsgListInfo.status, w_MsgListInfo.type);
                m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, "♥" + " × " + p_Heart, false, m_UserInfo.VipLevel);

                m_inputMsg.setText("");

                m_MsgListAdapter.notifyDataSetChanged();
                m_MsgList.smoothScrollToPosition(arrMsgList.size());
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onEmoticonClickView(String p_EmoticonURL) {
        // Only stages the emoticon and shows its preview; sendMsg sends it when the send button is
        // pressed.
        m_EmoticontURL = p_EmoticonURL;
        m_imgChoiceEmoticon.setImageUrl(p_EmoticonURL, m_volleyImageLoader);

        m_rlEmoticon.setVisibility(View.VISIBLE);
        isEmoticonChoice = true;

    }

    /**
     * Translates one message off the main thread and stores the result with setTranslateMsg. The
     * request URL is TRANSLATE_URL followed by "?key=", the key, "&target=" with the target code
     * and "&q=" with the encoded text. The target code is read when the task is constructed.
     */
    public class GoogleTranslatorTask extends AsyncTask<String, String, String> {

        private static final String KEY = "YOUR_GOOGLE_API_KEY";
        private static final String QEURY = "&q=";
        private final String Url = ApplicationSetting.TRANSLATE_URL + "?key=";
        private final String TARGET = "&target=" + m_TrnLanguageCode;
        String englishString = "";
        public String koreaString;
        public int p_Position;

        /**
         * Created when the task is constructed, so it runs on the constructing thread.
         * doInBackground cannot touch views, so it posts here to reload the list from the database
         * and scroll to p_Position.
         */
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {

                arrMsgList.clear();
                arrMsgList.addAll(m_app.getDbManager().getMsgList(m_UserId));

                m_MsgListAdapter.notifyDataSetChanged();
                m_MsgList.smoothScrollToPosition(p_Position);

                handler.removeMessages(0);
            }
        };

        @Override
        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            englishString = params[0];
            try {

                englishString = params[0];

                // URL-encodes as UTF-8, so spaces become '+' and non-ASCII text becomes percent
                // escapes; for example, "hi there" becomes "hi+there".
                String encodedText = URLEncoder.encode(englishString, "UTF-8");

                final URL url = new URL(Url + KEY + TARGET + QEURY + encodedText);
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                InputStream stream;
                if (conn.getResponseCode() == 200) {
                    // 정상 응답 스트림
                    stream = conn.getInputStream();
                } else {
                    // 오류 응답 스트림
                    stream = conn.getErrorStream();
                }
                // getErrorStream can return null when the server sends no error body; the task
                // then ends without a translation.
                if (stream == null) return null;

                // 답변 버퍼 리더 설정
                final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                /** JSONObject가 아닌 모양의 데이터 들어올 수 있으므로 try~catch 처리 필요 */
                final JsonParser parser = new JsonParser();
                final JsonElement element = parser.parse(result.toString());
                if (element.isJsonObject()) {
                    final JsonObject obj = element.getAsJsonObject();

                    if (obj.get("error") == null) {
                        final JsonElement translations = obj.get("data").getAsJsonObject().get("translations");
                        final JsonArray translations_array = translations.getAsJsonArray();
                        final JsonElement inform = translations_array.get(0);
                        final String translate_text = inform.getAsJsonObject().get("translatedText").getAsString();
                        koreaString = translate_text;

                        // params[1] is the user id sent by onMessageClickView; the row is matched
                        // by that id and the original text.
                        m_app.getDbManager().setTranslateMsg(Integer.parseInt(params[1]), englishString, koreaString);

                        // p_Position is set before the message is sent, so the handler reads the
                        // new position when it scrolls.
                        p_Position = Integer.parseInt(params[2]);

                        Message msg = handler.obtainMessage();
                        handler.sendMessage(msg);
                    }
                }

                // For a non-200 answer the body is logged, whether or not it could be parsed.
                if (conn.getResponseCode() != 200) {
                    Log.e("GoogleTranslatorTask", result.toString());
                }
                return null;

            } catch (IOException | JsonSyntaxException e) {
                // Only I/O and JSON syntax errors are caught here; the task then logs and returns
                // null.
                Log.e("GoogleTranslatorTask", e.getMessage());
                return null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    //권한 확인
    String[] w_RequestPermission;
    /**
     * Remembers which action asked for permissions. onMessageTollFree sets it to 1, and
     * onRequestPermissionsResult continues only for 1.
     */
    int Check = 0;
    /**
     * Checks CAMERA and RECORD_AUDIO and collects those not granted. For example, with the camera
     * granted and audio denied it returns false and leaves only RECORD_AUDIO in
     * w_RequestPermission.
     */
    public boolean func_PermissionCheck() {
        boolean isCheck         = true;
        String[] w_Permissions  = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<String> w_ListPermission   = new ArrayList<>();

        for (int i = 0; w_Permissions.length > i; i++) {
            if (ContextCompat.checkSelfPermission(getActivity(), w_Permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                isCheck = false;
                w_ListPermission.add(w_Permissions[i]);
            }
        }

        w_RequestPermission = w_ListPermission.toArray(new String[w_ListPermission.size()]);

        return isCheck;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grant array, which the system delivers when the request is interrupted, is
        // ignored. A single denial stops the flow without a message; only full approval with Check
        // 1 starts the toll-free call.
        if ( requestCode == 1 && grantResults.length > 0 ) {
            boolean isCheck = true;

            outWhile :
            for (int j = 0; grantResults.length > j; j++ ) {
                if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                    isCheck = false;
                    break outWhile;
                }
            }

            if (isCheck && Check == 1){
                switch (Check) {
                    case 1 :
                        onMessageTollFree_Start();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
