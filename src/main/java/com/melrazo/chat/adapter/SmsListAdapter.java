/*
 * Lists SMS contacts by name, one row each, and passes the phone number of the row whose send
 * button is tapped to OnSmsListListener. Rows reuse the recycled view passed in, and entries come
 * from the list given to the constructor.
 */
package com.melrazo.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrazo.chat.R;
import com.melrazo.chat.data.SmsListInfo;

import java.util.ArrayList;

public class SmsListAdapter extends BaseAdapter {

	
	private ArrayList<SmsListInfo> arrSmsListInfo;
	private LayoutInflater inflater;
	private OnSmsListListener m_SmsListListener = null;
	public interface OnSmsListListener {
		public void onSms_Click(String p_PhoneNumber);
	}
	
	public SmsListAdapter(Context p_Context, ArrayList<SmsListInfo> p_SmsListInfo, OnSmsListListener l) {
		arrSmsListInfo = p_SmsListInfo;
		inflater = (LayoutInflater)p_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_SmsListListener = l;
	}
	
	@Override
	public int getCount() {
		return arrSmsListInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return arrSmsListInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		// Reuses the recycled row when there is one and inflates only when there is none.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_smslist, viewGroup, false);
		}
		
		final SmsListInfo w_SmsListInfo = arrSmsListInfo.get(position);
		// A null entry leaves a reused view as it was, so it may still show an earlier contact's
		// name.
		if(w_SmsListInfo != null){
			TextView w_txtName = (TextView)convertView.findViewById(R.id.sms_txt_name);
			ImageView w_btnSend = (ImageView)convertView.findViewById(R.id.sms_btn_send);
			
			w_txtName.setText(w_SmsListInfo.Name);
			
			// With no listener, the send button gets no handler here, and a recycled view keeps
			// any handler set earlier.
			if(m_SmsListListener != null){
				w_btnSend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						m_SmsListListener.onSms_Click(w_SmsListInfo.PhoneNumber);
					}
				});
			}
		}
		
		return convertView;
	}

}
