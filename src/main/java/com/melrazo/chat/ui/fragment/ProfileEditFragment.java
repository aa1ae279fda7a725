/*
 * Lets the signed-in user edit their own profile, prefilling the form from the application's Me
 * record and sending it back to the server. The OK button is gated by m_ClickCheck. It hides the
 * keypad and calls uploadImage, which checks the nickname, uploads a newly picked photo if there
 * is one, and hands the photo URL to saveProfile. saveProfile either completes a sign-up or sends
 * an edited copy of the profile, depending on the action argument. On success, done() returns
 * MainActivity to its main screen. New photos come from PicChoiceDialogFragment's gallery or
 * camera callbacks; onActivityResult prepares them as an upload file and shows a preview.
 */
package com.melrazo.chat.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.LoginActivity;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.WritingActivity;
import com.melrazo.chat.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * My profile: nickname, sex, year of birth (kept in Age, as EditprofileDialogFragment does), job,
 * motto and photo. With MainActivity.PROFILE_SIGNUP (an account from Net.signupready whose
 * profile was never sent) it completes the sign-up with Net.signup; otherwise it edits the
 * profile with Net.setUserInfo. On success Me is updated and saved and MainActivity goes back to
 * the main screen.
 */
public class ProfileEditFragment extends Fragment implements PicChoiceDialogFragment.OnDialogPicChoiceListener {

    /**
     * Bundle key under which newInstance stores the action code and onCreate reads it back.
     */
    private static final String ARG_ACTION = "movefreg";
    /**
     * Distinct request codes let onActivityResult tell a gallery pick from a camera shot.
     */
    private static final int IMAGE_GALLERY = 10000;
    private static final int IMAGE_CAMERA = 10001;

    /**
     * Set in onCreate; supplies Me, the image loader and the Net client used throughout.
     */
    private ApplicationSetting m_app;
    /**
     * Set in onAttach by a cast, so this fragment can only be hosted by MainActivity; a different
     * host fails there with ClassCastException.
     */
    private MainActivity m_mainActivity = null;

    /**
     * MainActivity's movefreg: PROFILE_BASIC (0), PROFILE_NICKNAME (1, login status 1) or
     * PROFILE_SIGNUP (2).
     */
    private int m_Action;

    private ImageView m_imgPhoto;
    private EditText m_etNickName;
    private RadioButton m_rbMale;
    private RadioButton m_rbFemale;
    private Spinner m_spYear;
    private EditText m_etJob;
    private EditText m_etMotto;

    /**
     * Created once in init and shown again on every tap on the photo.
     */
    private PicChoiceDialogFragment m_PicChoiceDialogFragment;
    /**
     * The pending load of the current profile photo, kept so that a newly picked photo can cancel
     * it before the load overwrites the preview.
     */
    private ImageLoader.ImageContainer m_imgContainer = null;
    /**
     * File the camera app writes into; onActivityResult deletes it and clears this field after
     * reading it.
     */
    private File m_fileCamera = null;

    /**
     * Path of a newly picked photo to upload; null keeps the current one.
     */
    private String m_strImageFileName = null;

    /**
     * True while the OK button may start a save. The click clears it, and every failure path shown
     * sets it back, as does done(), so a second tap cannot send a second request while one is
     * running.
     */
    private boolean m_ClickCheck = true;

    /**
     * Keeping the action code in the arguments lets it survive when the system re-creates the
     * fragment.
     */
    public static ProfileEditFragment newInstance(int p_Action) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        Bundle w_args = new Bundle();
        w_args.putInt(ARG_ACTION, p_Action);
        fragment.setArguments(w_args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        // Missing arguments or a missing key fall back to 0.
        m_Action = (getArguments() != null) ? getArguments().getInt(ARG_ACTION, 0) : 0;
    }

    /**
     * Decides both whether the sex buttons are enabled and whether saveProfile signs up or edits.
     */
    private boolean isSignup() {
        return m_Action == MainActivity.PROFILE_SIGNUP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View w_view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        // Me is read once here to prefill the form; saveProfile reads it again when sending.
        UserInfo w_me = m_app.getMe();

        m_imgPhoto = (ImageView) p_view.findViewById(R.id.pe_img_photo);
        m_etNickName = (EditText) p_view.findViewById(R.id.pe_et_nickname);
        m_rbMale = (RadioButton) p_view.findViewById(R.id.pe_rb_male);
        m_rbFemale = (RadioButton) p_view.findViewById(R.id.pe_rb_female);
        m_spYear = (Spinner) p_view.findViewById(R.id.pe_spin_year);
        m_etJob = (EditText) p_view.findViewById(R.id.pe_et_job);
        m_etMotto = (EditText) p_view.findViewById(R.id.pe_et_motto);

        m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
        // Not cancelable, so back or an outside touch does not dismiss the photo chooser.
        m_PicChoiceDialogFragment.setCancelable(false);

        // Years of birth down from the youngest allowed age, as in EditprofileDialogFragment.
        ArrayList<String> w_arrYear = new ArrayList<String>();
        // The first year offered is the current year minus 19 when the flag code is "kr",
        // otherwise minus 17, and the list then runs down to 1900 inclusive, newest first.
        int w_nYear = Calendar.getInstance().get(Calendar.YEAR) - ("kr".equals(Util.getFlagCode(getActivity())) ? 19 : 17);
        for (int i = w_nYear; i >= 1900; i--) {
            w_arrYear.add(Integer.toString(i));
        }
        ArrayAdapter<String> w_adpYear = new ArrayAdapter<String>(getActivity(), R.layout.spinner_main_item, w_arrYear);
        w_adpYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spYear.setAdapter(w_adpYear);
        // If Me.Age is not one of the listed years (for example 0), indexOf returns -1 and the
        // spinner stays on its first, most recent year.
        int w_nPos = w_arrYear.indexOf(Integer.toString(w_me.Age));
        if (w_nPos >= 0) m_spYear.setSelection(w_nPos);

        // Sex 1 means female; any other value is shown as male.
        if (w_me.Sex == 1) m_rbFemale.setChecked(true);
        else m_rbMale.setChecked(true);
        // The sex is chosen once, when the account is completed.
        m_rbMale.setEnabled(isSignup());
        m_rbFemale.setEnabled(isSignup());

        // Opened for a missing nickname, the field starts empty (Net's login fills in a placeholder).
        m_etNickName.setText(m_Action == MainActivity.PROFILE_NICKNAME ? "" : trim(w_me.NickName));
        m_etJob.setText(trim(w_me.Job));
        m_etMotto.setText(trim(w_me.Motto));

        // Default face chosen by sex; it stays when there is no photo URL and is also the loader's
        // placeholder and error image.
        int w_nDefault = (w_me.Sex == 1) ? R.drawable.user_face_f : R.drawable.user_face_m;
        m_imgPhoto.setImageResource(w_nDefault);
        if (hasImage(w_me.ImageUrl)) {
            // Volley's listener puts the loaded bitmap into m_imgPhoto when the request completes;
            // the container is kept for cancelling.
            m_imgContainer = m_app.getImageLoader().get(w_me.ImageUrl, ImageLoader.getImageListener(m_imgPhoto, w_nDefault, w_nDefault));
        }

        m_imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_PicChoiceDialogFragment.show(getFragmentManager());
            }
        });

        p_view.findViewById(R.id.pe_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before any work so that a quick double tap runs uploadImage only once.
                if (m_ClickCheck) {
                    m_ClickCheck = false;
                    m_mainActivity.hideKeypad();
                    uploadImage();
                }
            }
        });
    }

    /**
     * A null field becomes an empty string, so setText never shows "null".
     */
    private static String trim(String p_str) {
        return (p_str == null) ? "" : p_str.trim();
    }

    /**
     * A null or whitespace-only URL counts as no photo.
     */
    private static boolean hasImage(String p_strUrl) {
        return p_strUrl != null && !p_strUrl.trim().isEmpty();
    }

    private void uploadImage() {
        // The nickname must be non-blank after trimming; otherwise a toast is shown and the button
        // is re-enabled.
        if (m_etNickName.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.scr_profile_no_nickname), Toast.LENGTH_LONG).show();
            m_ClickCheck = true;
            return;
        }

        if (m_strImageFileName == null) {
            // Without a newly picked photo the current URL is kept; if there is none, a single
            // space is sent in its place.
            saveProfile(hasImage(m_app.getMe().ImageUrl) ? m_app.getMe().ImageUrl : " ");
            return;
        }

        // A picked photo is uploaded first, and its returned FileUrl becomes the photo URL that
        // saveProfile sends.
        boolean w_bStarted = m_app.getWeb().uploadFile(getActivity(), m_app.getMe().UserId, m_strImageFileName, 1, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UploadFileResult w_result = (Net.UploadFileResult) p_result;
                saveProfile(w_result.FileUrl);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The callback may arrive after the fragment has left its activity, so the toast
                // needs isAdded; the button is re-enabled either way.
                if (isAdded()) WritingActivity.toastServerMsg(getActivity(), p_strErrorMsg);
                m_ClickCheck = true;
            }
        });
        // A false return means the upload never started and no callback will come, so the button
        // must be re-enabled here.
        if (!w_bStarted) {
            Toast.makeText(getActivity(), getString(R.string.message_no_file), Toast.LENGTH_LONG).show();
            m_ClickCheck = true;
        }
    }

    private void saveProfile(final String p_ImageUrl) {
        final UserInfo w_me = m_app.getMe();
        final String w_strNickName = m_etNickName.getText().toString().trim();
        final int w_nSex = m_rbFemale.isChecked() ? 1 : 0;
        // All spinner items are strings made by Integer.toString in init, so this parses back to
        // the selected year of birth, which is kept in Age.
        final int w_nAge = Integer.parseInt(m_spYear.getSelectedItem().toString());
        final String w_strJob = m_etJob.getText().toString().trim();
        final String w_strMotto = m_etMotto.getText().toString().trim();

        if (isSignup()) {
            // The sign-up request carries the form values together with device, token, phone, flag
            // code, referrer and location data from the app and from Me.
            m_app.getWeb().signup(getActivity(), w_me.UserId, Util.getDeviceId(getActivity()), m_app.getGcmToken(), Util.getPhoneNumber(getActivity()),
                    w_strNickName, w_nSex, w_nAge, w_strJob, p_ImageUrl, Util.getFlagCode(getActivity()), w_strMotto, w_me.CallHeart,
                    m_app.getReferrerClass(), m_app.getReferrerId(), m_app.getReferrerCode(), w_me.Local1, w_me.Latitude, w_me.Longitude, 0,
                    new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    // setMe fills Me from the login result returned by sign-up.
                    LoginActivity.setMe(w_me, (Net.LoginResult) p_result);
                    // A new man is offered a first video call (MainActivity's new-user call).
                    w_me.NewUser = (w_me.Sex != 1);
                    w_me.save(m_app);
                    // Asked 5-20 s later, as MainActivity does after its first-run profile dialog.
                    if (w_me.NewUser) {
                        // Math.random() * 15001 lies in [0, 15001), so the cast gives 0 to 15000;
                        // adding 5000 gives a delay of 5000 to 20000 ms.
                        m_mainActivity.newuserHandler.sendEmptyMessageDelayed(0, (int) (Math.random() * 15001) + 5000);
                    }

                    // startXmpp runs on a new thread, so done() runs without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.startXmpp(m_app);
                        }
                    }).start();
                    done();
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    if (isAdded()) WritingActivity.toastServerMsg(getActivity(), p_strErrorMsg);
                    m_ClickCheck = true;
                }
            });
        } else {
            // The edited values go out in a copy, so a failed request leaves Me as it was.
            UserInfo w_edit = new UserInfo(w_me.UserId, p_ImageUrl, w_strNickName, w_nSex, w_nAge, w_strMotto, w_me.CallHeart,
                    w_me.Local, w_me.FlagCode, w_me.VideoState, w_me.VipLevel, w_strJob);

            // Me's location fields are sent alongside the edited copy.
            m_app.getWeb().setUserInfo(getActivity(), w_edit, w_me.Local1, w_me.Latitude, w_me.Longitude, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.SetUserInfoResult w_result = (Net.SetUserInfoResult) p_result;
                    // Me is changed only once the server has accepted the edit; the heart counts
                    // come from the server's answer rather than from the form.
                    w_me.ImageUrl = p_ImageUrl;
                    w_me.NickName = w_strNickName;
                    w_me.Sex = w_nSex;
                    w_me.Age = w_nAge;
                    w_me.Job = w_strJob;
                    w_me.Motto = w_strMotto;
                    w_me.Heart = w_result.Heart;
                    w_me.CallHeart = w_result.CallHeart;
                    // Saved after every field is set, so the stored record matches what the server
                    // accepted.
                    w_me.save(m_app);
                    done();
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    if (isAdded()) WritingActivity.toastServerMsg(getActivity(), p_strErrorMsg);
                    m_ClickCheck = true;
                }
            });
        }
    }

    /**
     * Ends the profile step and returns MainActivity to its main screen.
     */
    private void done() {
        // Re-enabled before the isAdded check, so the button state is restored even if the
        // fragment has been detached.
        m_ClickCheck = true;
        // After detach there is no activity to toast on, and MainActivity must not be told to
        // switch screens.
        if (!isAdded()) return;

        Toast.makeText(getActivity(), getString(R.string.profile_edit_chage_ok), Toast.LENGTH_LONG).show();

        UserInfo w_me = m_app.getMe();
        if (hasImage(w_me.ImageUrl)) {
            // Refreshes MainActivity's own user picture; a blank URL leaves it unchanged.
            m_mainActivity.imgUserImage.setImageUrl(w_me.ImageUrl, m_app.getImageLoader());
        }
        // Resets MainActivity's profile action so it no longer treats the profile as unfinished,
        // then refreshes its quick menu and shows the main fragment.
        m_mainActivity.m_profile_action = MainActivity.PROFILE_BASIC;
        m_mainActivity.quickMenuCheck();
        m_mainActivity.FragMain(false);
    }

    @Override
    public void onDPC_Galley() {
        // Asks any app that can pick images; if none is installed, a toast is shown instead.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        try {
            startActivityForResult(intent, IMAGE_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDPC_Camera() {
        // A fresh target file for the camera; a null intent from newCameraIntent means no usable
        // file or camera app, and a toast is shown.
        m_fileCamera = WritingActivity.newUploadFile();
        Intent w_intent = WritingActivity.newCameraIntent(getActivity(), m_fileCamera);
        if (w_intent == null) {
            Toast.makeText(getActivity(), getString(R.string.message_no_imgfile), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivityForResult(w_intent, IMAGE_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.message_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or shot leaves the current photo and any earlier pick untouched.
        if (resultCode != Activity.RESULT_OK) return;

        String w_strPath;
        // A gallery result needs the returned data URI; a camera result needs the file handed out
        // in onDPC_Camera. makeUploadImage turns either source path into the path to upload, or
        // null.
        if (requestCode == IMAGE_GALLERY && data != null) {
            w_strPath = WritingActivity.makeUploadImage(Util.getPath(getActivity(), data.getData()));
        } else if (requestCode == IMAGE_CAMERA && m_fileCamera != null) {
            w_strPath = WritingActivity.makeUploadImage(m_fileCamera.getPath());
            // The camera file is deleted and the field cleared, so a later result cannot read it
            // again.
            m_fileCamera.delete();
            m_fileCamera = null;
        } else {
            return;
        }

        if (w_strPath == null) {
            Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
            return;
        }
        // Setting this makes the next OK tap upload the picked file instead of keeping the old
        // URL.
        m_strImageFileName = w_strPath;
        // The current photo may still be loading; the picked one must stay.
        if (m_imgContainer != null) m_imgContainer.cancelRequest();
        // The preview is decoded from the prepared upload file, so it shows exactly what will be
        // sent.
        m_imgPhoto.setImageBitmap(BitmapFactory.decodeFile(w_strPath));
    }
}
