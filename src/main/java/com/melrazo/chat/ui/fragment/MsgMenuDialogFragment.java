/*
 * Shows a small untitled menu dialog with four image buttons: one closes it, and the other three
 * each report a choice (gift, image or report) to a listener and then dismiss. The listener is
 * passed to newInstance and kept in a field, and that field is all the buttons use to pass the
 * choice on. show(FragmentManager) shows the dialog under a fixed tag.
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
import android.widget.ImageView;

import com.melrazo.chat.R;

public class MsgMenuDialogFragment extends DialogFragment{

	/**
	 * Receives the menu choice; it is assigned only in newInstance, so build the fragment through
	 * that factory.
	 */
	private OnDialogMsgMenuListener m_OnDialogMsgMeunListener;

	public static MsgMenuDialogFragment newInstance(OnDialogMsgMenuListener p_Listener) {
		MsgMenuDialogFragment _fragment = new MsgMenuDialogFragment();
		_fragment.m_OnDialogMsgMeunListener = p_Listener;
		return _fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		
		View w_view = inflater.inflate(R.layout.dialog_msgmenu, container, false);
		// Asks the dialog window for no title bar, so only the inflated layout appears; this runs
		// before the view is returned and the dialog is shown.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		init(w_view);
		return w_view;
	}
	
	private void init(View p_view){
		
		ImageView btnClose = (ImageView)p_view.findViewById(R.id.msgmu_btn_close);
		ImageView btnGift = (ImageView)p_view.findViewById(R.id.msgmu_btn_gift);
		ImageView btnImage = (ImageView)p_view.findViewById(R.id.msgmu_btn_image);
		ImageView btnReport = (ImageView)p_view.findViewById(R.id.msgmu_btn_report);

		
		// Close only dismisses and tells the listener nothing.
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		btnGift.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, so its handler sees the dialog still attached;
				// the image and report buttons follow the same order.
				m_OnDialogMsgMeunListener.onDialogGift();
				dismiss();
			}
		});
		
		btnImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_OnDialogMsgMeunListener.onDialogImage();
				dismiss();
			}
		});
		
		btnReport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_OnDialogMsgMeunListener.onDialogReport();
				dismiss();
			}
		});

	}

	public void show(FragmentManager p_fm){
		show(p_fm,"Msg Menu Dialog");
	}

	/**
	 * Implemented by whoever opens the menu; exactly one method is called for each choice tap.
	 */
	public interface OnDialogMsgMenuListener{
		public void onDialogGift();
		public void onDialogImage();
		public void onDialogReport();
		
	}
}
