/*
 * Shows a popup profile card for one user, with avatar, flag, nickname and VIP badge, the viewer's
 * own heart and coin counts, and buttons for profile, friend, video and toll-free video.
 * show(UserInfo, FragmentManager) stores the user in a static field before the dialog appears, and
 * init reads it while building the view. Friend and block state come from the application's
 * database manager, and the image loader comes from the ApplicationSetting instance fetched in
 * onCreate. The video buttons pass through a permission gate, with Check recording which button to
 * replay in onRequestPermissionsResult. Actions report to an OnDialogProfileListener and then
 * dismiss.
 */
package com.melrazo.chat.ui.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class ProfileDialogFragment extends DialogFragment {
    String TAG = "ProfilePopFragment";
    private ApplicationSetting m_app;
    /**
     * Static, so it is shared by every instance and holds the last user passed to show; init and
     * all click and permission callbacks read it.
     */
    private static UserInfo m_UserInfo = null;
    private ImageLoader m_volleyImageLoader = null;
    /**
     * Only newInstance sets this field; every action handler calls it.
     */
    private OnDialogProfileListener m_OnDialogProfileListener = null;
    /**
     * Recomputed in each init from the database and handed back through onDP_Friend, so the
     * listener receives the same state shown on the friend button.
     */
    private boolean m_isFriend = false;
    String [] w_RequestPermission;
    /**
     * 0 when the ordinary video button started the permission request, 1 for the toll-free button.
     */
    int Check = 0;

    public static ProfileDialogFragment newInstance(OnDialogProfileListener p_OnDialogProfileListener) {
        ProfileDialogFragment w_ProfileDialogFragment = new ProfileDialogFragment();
        w_ProfileDialogFragment.m_OnDialogProfileListener = p_OnDialogProfileListener;

        return w_ProfileDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be an ApplicationSetting; init depends on
        // m_app for the database, the viewer's own record and the image loader.
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_profile_pop, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;
    }

    private void init(View p_view) {
        ImageView   imgVipLevel  = (ImageView) p_view.findViewById(R.id.propop_viplevel);
        TextView    txtMyHearts  = (TextView) p_view.findViewById(R.id.propop_txt_heart);
        TextView    txtMyCoins  = (TextView) p_view.findViewById(R.id.propop_txt_coin);
        NetworkImageView imgUserImage  = (NetworkImageView) p_view.findViewById(R.id.propop_userimg);
        ImageView imgFlag  = (ImageView) p_view.findViewById(R.id.propop_img_flag);
        TextView    txtNickName  = (TextView) p_view.findViewById(R.id.propop_txt_nick);
        ImageView   imgClose  = (ImageView) p_view.findViewById(R.id.propop_close);
        ImageView   imgProfile  = (ImageView) p_view.findViewById(R.id.propop_profile);
        TextView   imgFriend  = (TextView) p_view.findViewById(R.id.propop_friend);
        ImageView   imgBlcok  = (ImageView) p_view.findViewById(R.id.propop_img_block);
        LinearLayout    llVideoBox  = (LinearLayout) p_view.findViewById(R.id.propop_ll_video);
        LinearLayout   btnVideo = (LinearLayout) p_view.findViewById(R.id.propop_video);
        LinearLayout   btnVideoTollFree = (LinearLayout) p_view.findViewById(R.id.propop_video_tollfree);
        TextView    txtNational  = (TextView) p_view.findViewById(R.id.propop_txt_national);
        TextView    txtInfo01  = (TextView) p_view.findViewById(R.id.propop_txt_info01);
        TextView    txtInfo02  = (TextView) p_view.findViewById(R.id.propop_txt_info02);
        TextView    textlike  = (TextView) p_view.findViewById(R.id.propop_txt_like);
        textlike.setText(m_UserInfo.Like);

        LinearLayout    llMsg  = (LinearLayout) p_view.findViewById(R.id.propop_ll_msg);
        final EditText etMsg = (EditText) p_view.findViewById(R.id.propop_et_msg);
        final ImageView btnSend  = (ImageView) p_view.findViewById(R.id.propop_btn_send);

        // Any value above zero marks the user as a friend, which selects the label on the friend
        // button below.
        if (m_app.getDbManager().isFriendUser(m_UserInfo.UserId) > 0) {
            m_isFriend = true;
        } else {
            m_isFriend = false;
        }

        if (m_isFriend) {
            imgFriend.setText(getContext().getString(R.string.msguser_friend_d));
        } else {
            imgFriend.setText(getContext().getString(R.string.msguser_friend));
        }

        etMsg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // 入力前に呼び出される
            }

            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // 入力が行われ、テキストが変更されるたびに呼び出される
            }

            public void afterTextChanged(Editable arg0) {
                // 入力後に呼び出される
                if (etMsg.length() > 0) {
                    btnSend.setImageResource(R.drawable.msg_bt_on);
                } else {
                    btnSend.setImageResource(R.drawable.msg_bt_off);
                }
            }
        });

        txtMyHearts.setText(Integer.toString(m_app.getMe().Heart));
        txtMyCoins.setText(Integer.toString(m_app.getMe().Coin));

        // 画像があれば描画、無ければ初期化
        if (m_UserInfo.ImageUrl.isEmpty() || "".equals(m_UserInfo.ImageUrl) || " ".equals(m_UserInfo.ImageUrl)) {
            if (m_UserInfo.Sex == 1) {
                btnVideoTollFree.setVisibility(View.GONE);
                imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            } else {
                if (m_app.getMe().Sex == 0) {
                    btnVideoTollFree.setVisibility(View.GONE);
                } else {
                    btnVideoTollFree.setVisibility(View.VISIBLE);
                }
                imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
            }
        }

        // Network image
        imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);

        // flag image
        int w_FImage = this.getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", getActivity().getPackageName());
        imgFlag.setImageResource(w_FImage);

        txtNickName.setText(m_UserInfo.NickName);

        //UI調整
        if( "ja".equals(Util.getThisLanguage(getActivity()))){
            // Japanese UI gets a 10sp first info line, and every other language gets 12sp.
            txtInfo01.setTextSize(10);
        }else{
            txtInfo01.setTextSize(12);
        }
        // propop_infotxt_01 is a format string that receives CallHeart as its argument.
        txtInfo01.setText(String.format(getResources().getString(R.string.propop_infotxt_01),m_UserInfo.CallHeart));
        txtInfo02.setText(m_UserInfo.Motto);
        txtNational.setText(m_UserInfo.National);

        // VIPレベル設定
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
                imgVipLevel.setVisibility(View.GONE);
                break;
        }

        // ブロックユーザ画像表示
        boolean w_BlockUser = m_app.getDbManager().isBlockUser(m_UserInfo.UserId);

        if (w_BlockUser) {
            imgBlcok.setVisibility(View.VISIBLE);
        } else {
            imgBlcok.setVisibility(View.GONE);
        }

        // Example: ChatStatus 0, VideoState 1 and not blocked shows the video box; the same user
        // when blocked hides it. The llMsg settings in these branches are overridden right after.
        if (m_UserInfo.ChatStatus == 1) {
            // ChatStatus 1 のときはビデオ欄を非表示
            llVideoBox.setVisibility(View.GONE);
        } else {
            if (m_UserInfo.VideoState == 0 || w_BlockUser) {
                llVideoBox.setVisibility(View.GONE);

                if (w_BlockUser) {
                    llMsg.setVisibility(View.GONE);
                } else {
                    llMsg.setVisibility(View.VISIBLE);
                }
            } else {
                llVideoBox.setVisibility(View.VISIBLE);
                llMsg.setVisibility(View.VISIBLE);
            }
        }

        // メッセージ欄は常に非表示
        llMsg.setVisibility(View.GONE);

        // イベント：閉じるボタン
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // イベント：プロフィール画像
        imgUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogProfileListener.onDP_Profile(m_UserInfo);
                dismiss();
            }
        });

        // イベント：プロフィールボタン
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogProfileListener.onDP_Profile(m_UserInfo);
                dismiss();
            }
        });

        // イベント：フレンドボタン
        imgFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //except guest user for friend
                if (m_UserInfo.UserId > 1000) {
                    m_OnDialogProfileListener.onDP_Friend(m_UserInfo,m_isFriend);
                }

                dismiss();
            }
        });

        // イベント：通常ビデオチャットボタン
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Check = 0;

                if (Build.VERSION.SDK_INT >= 23) {
                    if (func_PermissionCheck()) {
                        m_OnDialogProfileListener.onDP_Video(m_UserInfo);
                        dismiss();
                    } else {
                        // Request code 1 is shared by both video buttons; Check tells the result
                        // handler which one to replay.
                        requestPermissions(w_RequestPermission, 1);
                    }
                } else {
                    m_OnDialogProfileListener.onDP_Video(m_UserInfo);
                    dismiss();
                }
            }
        });

        // イベント：無料ビデオチャットボタン
        btnVideoTollFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Check = 1;

                if (Build.VERSION.SDK_INT >= 23) {
                    if (func_PermissionCheck()) {
                        m_OnDialogProfileListener.onDP_VideoTollFree(m_UserInfo);
                        dismiss();
                    } else {
                        requestPermissions(w_RequestPermission, 1);
                    }
                } else {
                    m_OnDialogProfileListener.onDP_VideoTollFree(m_UserInfo);
                    dismiss();
                }
            }
        });

        // イベント：送信ボタン
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //except guest user
                if (m_UserInfo.UserId > 1000) {
                    m_OnDialogProfileListener.onDP_Message(m_UserInfo, etMsg.getText().toString());
                }

                // The field is cleared before dismissing, whether or not the message was passed to
                // the listener.
                etMsg.setText("");
                dismiss();
            }
        });
    }

    public void show(UserInfo p_UserInfo, FragmentManager p_fm) {
        // Must come before show, because init runs when the dialog's view is created and reads
        // this field.
        m_UserInfo = p_UserInfo;

        show(p_fm, "User Profile Info");
    }

    /**
     * <b>function:</b>     Permission Check
     */
    public boolean func_PermissionCheck()
    {
        List<String> w_ListPermission;
        boolean w_Ret = true;
        // Video chat needs camera and microphone. Example: with only RECORD_AUDIO missing, the
        // method returns false and w_RequestPermission holds just that one permission.
        String[] w_Permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };

        w_ListPermission = new ArrayList<String>();

        for (int i=0; w_Permissions.length > i;i++)
        {
            if (ContextCompat.checkSelfPermission(getActivity(), w_Permissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                w_Ret = false;
                w_ListPermission.add(w_Permissions[i]);
            }
        }

        w_RequestPermission = w_ListPermission.toArray(new String [w_ListPermission.size()]);

        return w_Ret;
    }

    /**
     * <b>function:</b>     Permission対応
     * @param       p_RequestCode
     * @param       p_Permissions
     * @param       p_GrantResults
     */
    @Override
    public void onRequestPermissionsResult(int p_RequestCode, String[] p_Permissions, int[] p_GrantResults)
    {
        super.onRequestPermissionsResult(p_RequestCode, p_Permissions, p_GrantResults);

        // Only request code 1 with a non-empty result is handled; otherwise nothing happens and
        // the dialog stays open.
        if (p_RequestCode == 1) {
            if (p_GrantResults.length > 0) {
                // 0:permission_granted, -1:permission_denied
                boolean w_CallCheck = true;
                int i = 0;

                // Any exception from the loop, the listener or getDialog() ends the method
                // silently without being rethrown.
                try {
                    for (; p_GrantResults.length > i; i++)
                    {
                        if (p_GrantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            w_CallCheck = false;
                            break;
                        }
                    }

                    if (w_CallCheck) {
                        // Replays the button recorded in Check only when every requested
                        // permission was granted; one denial leaves the dialog open with no
                        // callback.
                        if (Check == 1) {
                            m_OnDialogProfileListener.onDP_VideoTollFree(m_UserInfo);
                            getDialog().dismiss();
                        } else {
                            m_OnDialogProfileListener.onDP_Video(m_UserInfo);
                            getDialog().dismiss();
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The user passed to each method is the static m_UserInfo, and the dialog dismisses itself
     * right after the call.
     */
    public interface OnDialogProfileListener {
        void onDP_Profile(UserInfo p_UserInfo);
        void onDP_Video(UserInfo p_UserInfo);
        void onDP_VideoTollFree(UserInfo p_UserInfo);
        void onDP_Message(UserInfo p_UserInfo, String p_Msg);
        void onDP_Friend(UserInfo p_UserInfo, boolean p_isFriend);
    }
}
