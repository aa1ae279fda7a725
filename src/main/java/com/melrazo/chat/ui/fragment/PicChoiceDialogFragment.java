/*
 * Shows a small dialog with close, gallery and camera buttons and passes the chosen option to an
 * OnDialogPicChoiceListener. On API 23 and later, each choice button first runs
 * func_PermissionCheck. That method tests the camera and storage permissions and stores the
 * missing ones in w_RequestPermission. If any are missing, the fragment requests them with code 1,
 * and onRequestPermissionsResult later replays the choice recorded in Check. On older versions the
 * listener is called at once, and every successful path calls the listener before dismissing.
 */
package com.melrazo.chat.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.melrazo.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog offering a gallery or camera pick. The listener is never saved in the arguments, so a
 * fragment the system recreates takes the host activity as its listener when it implements it.
 */
public class PicChoiceDialogFragment extends DialogFragment {
    /**
     * Set by newInstance, or by onCreate from the host activity when still null; every choice path
     * calls it, so one of the two must supply it.
     */
    private OnDialogPicChoiceListener m_OnDialogPicChoiceListener = null;
    /**
     * Filled by func_PermissionCheck with only the permissions still missing and passed to
     * requestPermissions right after, so it is only current immediately after that check.
     */
    String [] w_RequestPermission;
    /**
     * Records which button started a permission request, 0 for gallery and 1 for camera, so
     * onRequestPermissionsResult knows which listener method to replay.
     */
    int Check = 0;

    public static PicChoiceDialogFragment newInstance(OnDialogPicChoiceListener p_OnDialogPicChoiceListener) {
        PicChoiceDialogFragment w_PicChoiceDialogFragment = new PicChoiceDialogFragment();
        w_PicChoiceDialogFragment.m_OnDialogPicChoiceListener = p_OnDialogPicChoiceListener;

        return w_PicChoiceDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills the listener when newInstance left it null, so an explicitly passed listener
        // takes precedence over the activity.
        if (m_OnDialogPicChoiceListener == null && getActivity() instanceof OnDialogPicChoiceListener) {
            m_OnDialogPicChoiceListener = (OnDialogPicChoiceListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_picchoice, container, false);

        // Window features can only be requested before content is added, so this must run while
        // the view is still being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;
    }

    private void init(View p_view) {
        ImageView imgClose  = (ImageView) p_view.findViewById(R.id.picch_close);
        ImageView btnGallery  = (ImageView) p_view.findViewById(R.id.picch_gallery);
        ImageView btnCamera  = (ImageView) p_view.findViewById(R.id.picch_camera);

        // イベント：閉じるボタン
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // イベント：ギャラリボタン
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Check = 0;

                if (Build.VERSION.SDK_INT >= 23) {
                    if (func_PermissionCheck()) {
                        m_OnDialogPicChoiceListener.onDPC_Galley();
                        dismiss();
                    } else {
                        // Request code 1 is the only code onRequestPermissionsResult acts on; the
                        // dialog stays open until the result arrives.
                        requestPermissions(w_RequestPermission, 1);
                    }
                } else {
                    m_OnDialogPicChoiceListener.onDPC_Galley();
                    dismiss();
                }
            }
        });

        // イベント：カメラボタン
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Check = 1;

                if (Build.VERSION.SDK_INT >= 23) {
                    if (func_PermissionCheck()) {
                        m_OnDialogPicChoiceListener.onDPC_Camera();
                        dismiss();
                    } else {
                        requestPermissions(w_RequestPermission, 1);
                    }
                } else {
                    m_OnDialogPicChoiceListener.onDPC_Camera();
                    dismiss();
                }
            }
        });
    }

    /**
     * <b>function:</b>     Permission Check
     */
    public boolean func_PermissionCheck()
    {
        // Both buttons use this one check, so gallery and camera each need all three permissions.
        // Example: with CAMERA granted and both storage permissions denied, it returns false and
        // w_RequestPermission becomes [READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE].
        List<String> w_ListPermission;
        boolean w_Ret = true;
        String[] w_Permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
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

        // Other request codes are ignored, and an empty result array, which the platform delivers
        // when a request is interrupted, leaves the dialog open with no callback.
        if (p_RequestCode == 1) {
            if (p_GrantResults.length > 0) {
                // 0:permission_granted, -1:permission_denied
                boolean w_CallCheck = true;
                int i = 0;

                for (; p_GrantResults.length > i; i++)
                {
                    // One denial is enough to stop: for results [0, -1, 0] the loop breaks at
                    // index 1, neither listener method runs and the dialog stays open.
                    if (p_GrantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        w_CallCheck = false;
                        break;
                    }
                }

                if (w_CallCheck) {
                    // カメラ
                    if (Check == 1) {
                        m_OnDialogPicChoiceListener.onDPC_Camera();
                        getDialog().dismiss();
                    }
                    // ギャラリー
                    else {
                        m_OnDialogPicChoiceListener.onDPC_Galley();
                        getDialog().dismiss();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void show(FragmentManager p_fm) {
        // The string is the tag under which the FragmentManager records this dialog.
        show(p_fm, "Choice of Gallery or Camera");
    }

    /**
     * A host activity implementing this is picked up automatically by onCreate; any other
     * implementer must be passed to newInstance.
     */
    public interface OnDialogPicChoiceListener {
        void onDPC_Galley();
        void onDPC_Camera();
    }
}
