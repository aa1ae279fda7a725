/*
 * Turns a TextView into a picker: tapping it opens a single-choice dialog of items from a
 * string-array resource or a CharSequence array, and a pick stores its index, shows its text in
 * the view and closes the dialog. A public initDialog must run before taps do anything.
 */
package com.selnolio.lpmobilead.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.selnolio.lpmobilead.R;

public class SelectItemDialog {
	
	Context mCtx;
	View viewFocus = null;
	AlertDialog.Builder singleChoiceDialog;
	TextView tView;
	/**
	 * -1 means no choice; it is also the checked item passed to the dialog, so nothing shows as
	 * checked.
	 */
	int selectedIndex = -1;
	int list_id = -1;
	CharSequence[] list = null;
	AlertDialog alertDialog;
	
	public SelectItemDialog(Context ctx, View view) {
		this.mCtx = ctx; tView = (TextView) view;
		singleChoiceDialog = new AlertDialog.Builder(mCtx);
	}
	
	public void initDialog(String title, int list_id) {
		this.list_id = list_id;
		initDialog(title);
	}
	
	public void initDialog(String title, CharSequence[] list) {
		this.list = list;
		initDialog(title);
	}
	
	/**
	 * Clears the choice, so getItem returns null, and shows the given text.
	 */
	public void reset(String title) {
		selectedIndex = -1;
		tView.setText(title);
	}
	
	public void setMoveFocus(View v) {
		this.viewFocus = v;
	}
	
	private void initDialog(String title) {
		singleChoiceDialog.setTitle(title);
		singleChoiceDialog.setNegativeButton(R.string.check_cancel, new AlertDialog.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) { }  
		});
		
		tView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null array wins over the resource id; items are set again on each tap so
				// the current choice shows as checked.
				if(list == null) {
					singleChoiceDialog.setSingleChoiceItems(list_id, selectedIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedIndex = which;
							tView.setText(getItem());
							alertDialog.dismiss();
						}
					});
				} else {
					singleChoiceDialog.setSingleChoiceItems(list, selectedIndex, new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedIndex = which;
								tView.setText(getItem());
								alertDialog.dismiss();
							}
						});
				}
				// Stored so the item listener can dismiss this tap's dialog.
				alertDialog = singleChoiceDialog.create(); alertDialog.show();
			}
		});
	}
	
	public String getItem() {
		if(selectedIndex == -1) return null;
    	return (list == null)? mCtx.getResources().getStringArray(list_id)[selectedIndex] : list[selectedIndex].toString();
	}
	
	public int getIndex() {
		return selectedIndex;
	}
}
