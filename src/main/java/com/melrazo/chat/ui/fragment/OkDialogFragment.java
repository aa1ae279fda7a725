/*
 * Shows an untitled one-button dialog whose title, body and an integer token are set by the
 * four-argument show just before it is displayed. When the dialog's view is built, init puts the
 * text into its views and wires the OK button. Tapping OK hands the token back to the listener
 * given to newInstance and then dismisses the dialog.
 */
package com.melrazo.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrazo.chat.R;

public class OkDialogFragment extends DialogFragment{

	private OnDialogOkInputListener m_OnDialogOkInputListener;	
	private String m_txtTitle;
	private String m_txtText;
	/**
	 * Opaque token handed back unchanged in onDialogOk; it stays 0 unless show sets it.
	 */
	private int m_intData = 0;

	public static OkDialogFragment newInstance(OnDialogOkInputListener p_Listener) {
		OkDialogFragment _fragment = new OkDialogFragment();
		_fragment.m_OnDialogOkInputListener = p_Listener;
		return _fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View w_view = inflater.inflate(R.layout.dialog_ok, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		init(w_view);
		return w_view;
	}

	private void init(View p_view) {
		
		TextView txtTitle = (TextView)p_view.findViewById(R.id.dil_ok_title);
		TextView txtText = (TextView)p_view.findViewById(R.id.dil_ok_txt);
		LinearLayout btnOk = (LinearLayout)p_view.findViewById(R.id.dil_ok_ok);

		// Title and text are read only here, so they must be set through the four-argument show
		// before the view is created.
		txtTitle.setText(m_txtTitle);
		txtText.setText(m_txtText);
		
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets the token before dismiss runs.
				m_OnDialogOkInputListener.onDialogOk(m_intData);
				dismiss();
			}
		});
	}

	/**
	 * For example, show(fm, "Title", "Body", 3) displays those strings under the tag "Ok Dialog",
	 * and OK then calls onDialogOk(3).
	 */
	public void show(FragmentManager p_fm,String p_title,String p_text,int p_data){
		m_txtTitle = p_title;
		m_txtText = p_text;
		m_intData = p_data;
		show(p_fm,"Ok Dialog");
	}

	public interface OnDialogOkInputListener{
		public void onDialogOk(int p_data);
	}
}
