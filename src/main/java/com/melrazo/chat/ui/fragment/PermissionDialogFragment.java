/*
 * Shows a two-page permission explanation dialog without a title bar. The first button hides the
 * first scroll view and button row and shows the second. The second button calls the listener's
 * onPermission_Ok, if a listener is set, and then dismisses the dialog.
 */
package com.melrazo.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melrazo.chat.R;

public class PermissionDialogFragment extends DialogFragment {

    String TAG = "PermissionDialogFragment";


    public interface OnDialogPermissionListener {

        void onPermission_Ok();

    }

    private OnDialogPermissionListener m_OnDialogPermissionListener = null;
    public static PermissionDialogFragment newInstance(
            OnDialogPermissionListener p_OnDialogPermissionListener) {

        PermissionDialogFragment w_fragment = new PermissionDialogFragment();

        // The listener is held in a field, not in arguments, so it is null after the system
        // recreates the dialog; the host activity is used then if it implements the interface.
        w_fragment.m_OnDialogPermissionListener = p_OnDialogPermissionListener;

        return w_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the host activity only when no listener was set, as happens after
        // recreation.
        if (m_OnDialogPermissionListener == null && getActivity() instanceof OnDialogPermissionListener) {
            m_OnDialogPermissionListener = (OnDialogPermissionListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View w_view = inflater.inflate( R.layout.dialog_permission_pop, container, false);
        // The no-title feature is requested here, before the dialog's content is attached, as
        // requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;

    }

    private void init(View p_view) {

        final ScrollView view1 = (ScrollView) p_view.findViewById(R.id.view1);
        final ScrollView view2 = (ScrollView) p_view.findViewById(R.id.view2);
        final LinearLayout permission_Li = (LinearLayout) p_view.findViewById(R.id.permission_Li);
        final LinearLayout permission_Li1 = (LinearLayout) p_view.findViewById(R.id.permission_Li1);

        Button permission_ok = (Button) p_view.findViewById(R.id.permission_ok);
        Button permission_ok1 = (Button) p_view.findViewById(R.id.permission_ok1);

        permission_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view1.setVisibility(View.GONE);
                view2.setVisibility(View.VISIBLE);
                permission_Li.setVisibility(View.GONE);
                permission_Li1.setVisibility(View.VISIBLE);
            }
        });

        permission_ok1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_OnDialogPermissionListener != null) {
                    m_OnDialogPermissionListener.onPermission_Ok();
                }
                dismiss();
            }
        });
    }

    public void show(FragmentManager p_fm) {

        // Every show uses the same fixed tag in the given FragmentManager.
        show(p_fm, "User Profile Info");
    }

}
