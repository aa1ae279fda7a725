/*
 * Shows the user's conversation list, read from the app's local database, in one of two tabs
 * chosen by m_Select. The list reloads on each incoming XMPP message, on resume when the database
 * flags new messages, and after the floating menu's read-all or delete-all actions. Delete-all
 * goes through a yes/no dialog that passes code 0 back to onDialogYes. The fragment registers
 * itself as a message listener when its view is built and unregisters in onDestroy, and it sets
 * the endpoint's app-running flags on resume and clears them on destroy. m_app comes from onCreate
 * and m_mainActivity from onAttach, and most handlers use both.
 */
package com.melrazo.chat.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.MsgUserAdapter;
import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.MsgUserListInfo;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.EndAppListener;
import com.melrazo.chat.xmpp.MessagListener;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class MsgUserListFragment extends Fragment implements MessagListener,EndAppListener,
		YorNDialogFragment.OnDialogYorNInputListener,
		MsgUserAdapter.OnMsgUserListener {

	String TAG = "MsgUserListActivity";

	private ApplicationSetting m_app;
	private MsgUserAdapter m_ListAdapter;
	/**
	 * Shared with the adapter: every reload clears it and refills it in place, so the adapter
	 * always reads this same list object.
	 */
	private ArrayList<MsgUserListInfo> m_ArrList;
	private ArrayList<Integer> arrStackFrag = new ArrayList<Integer>();
	private ListView m_ListView;
	private LinearLayout m_btnGeneral, m_btnInterest;
	private LinearLayout m_fab_submenu;
	private TextView m_txtGeneral, m_txtInterest;
	private TextView m_txtNoList;
	/**
	 * Tab index: 0 is general and 1 is interest. It is passed straight to the database list query
	 * and to setAllRead.
	 */
	private int m_Select = 0;
	/**
	 * Tracks whether m_fab_submenu is shown; each toggle below flips both together.
	 */
	private boolean m_FabOpen = false;
	private YorNDialogFragment m_YorNDialogFragment;
	private boolean m_NewMsg = false;

	/**
	 * Set in onAttach by casting the host, so attaching to any activity other than MainActivity
	 * throws ClassCastException.
	 */
	private MainActivity m_mainActivity = null;

	public static MsgUserListFragment newInstance() {
		MsgUserListFragment _fragment = new MsgUserListFragment();
		return _fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null anywhere along this chain (no activity, no endpoint) skips the remaining calls
		// without any error.
		try {
			m_app = (ApplicationSetting) getActivity()
					.getApplicationContext();
			m_app.getXmppEndPoint().setPlayApp(true);
			m_app.getXmppEndPoint().setEndAppListener(this);
		} catch (NullPointerException e) {

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View w_view = inflater.inflate(R.layout.activity_msg, container, false);
		init(w_view);
		return w_view;
	}

	public void init(View w_view) {

		// Each new view gets a fresh list and adapter, so no rows carry over from an earlier view.
		m_ArrList = new ArrayList<MsgUserListInfo>();

		m_ListAdapter = new MsgUserAdapter(getActivity(), m_ArrList, this);
		m_ListView = (ListView) w_view.findViewById(R.id.msguserlist_list);
		m_txtNoList = (TextView)w_view.findViewById(R.id.msguserlist_txt_nolist);
		m_btnGeneral = (LinearLayout)w_view.findViewById(R.id.msguserlist_btn_general);
		m_btnInterest = (LinearLayout)w_view.findViewById(R.id.msguserlist_btn_interest);
		m_txtGeneral = (TextView)w_view.findViewById(R.id.msguserlist_txt_general);
		m_txtInterest = (TextView)w_view.findViewById(R.id.msguserlist_txt_interest);

		m_fab_submenu = (LinearLayout) w_view.findViewById(R.id.fab_ll_submenu);
		ImageButton w_fabMenu = (ImageButton) w_view.findViewById(R.id.fab_btn_menu);
		ImageButton w_fabDelAll = (ImageButton) w_view.findViewById(R.id.fab_alldel);
		ImageButton w_fabReadAll = (ImageButton) w_view.findViewById(R.id.fab_allread);

		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		// Not cancelable: the user must tap yes or no, and both callbacks below run on every
		// dismissal.
		m_YorNDialogFragment.setCancelable(false);

		m_ListView.setAdapter(m_ListAdapter);
		// Starts as empty; func_listCall then shows the list only if the query returns rows.
		m_ListView.setVisibility(View.GONE);
		m_txtNoList.setVisibility(View.VISIBLE);

		try {
			m_app.getXmppEndPoint().addMessagListener(this);
		} catch (NullPointerException e) {
		}

		// Reads the host activity's launch intent; a true "NewMsg" extra causes a second reload at
		// the end of init.
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			m_NewMsg = intent.getBooleanExtra("NewMsg", false);
		}

		// Fills the list for the current tab and sets list or empty text visibility.
		func_listCall(m_Select);

		m_btnGeneral.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the tab that is already selected does nothing; switching tabs also
				// closes an open floating submenu.
				if(m_Select != 0) {
					menuChange(0);
					if(m_FabOpen) {
						m_FabOpen = false;
						m_fab_submenu.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		m_btnInterest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(m_Select != 1) {
					menuChange(1);
					if(m_FabOpen) {
						m_FabOpen = false;
						m_fab_submenu.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		w_fabMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_FabOpen) {
					m_FabOpen = false;
					m_fab_submenu.setVisibility(View.INVISIBLE);					
				} else {
					m_FabOpen = true;
					m_fab_submenu.setVisibility(View.VISIBLE);						
				}
			}
		});

		w_fabDelAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Code 0 is returned through onDialogYes, which maps it to allClearMsg.
				m_YorNDialogFragment.show(getActivity().getSupportFragmentManager(),
						getString(R.string.message_dlgtitle_del),
						getString(R.string.message_dlgmsg_del),0);
			}
		});

		w_fabReadAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks only the current tab's messages read and reloads that tab. It also clears
				// the main activity's new-message indicator and sets the launcher badge to the
				// unread count left in the database.
				m_app.getDbManager().setAllRead(m_Select);
				getMsgUserList(m_Select);
				m_mainActivity.mNewMsgHandlerOff();
				Util.setIconBadgeCount(getActivity(), m_app.getDbManager().getNewMsgCount());

				// Flips the submenu state; since this button sits in the submenu, which is open
				// when it is tapped, this closes it.
				if(m_FabOpen) {
					m_FabOpen = false;
					m_fab_submenu.setVisibility(View.INVISIBLE);					
				} else {
					m_FabOpen = true;
					m_fab_submenu.setVisibility(View.VISIBLE);						
				}
			}
		});

		// func_listCall has already filled the list; this reload also re-sets the adapter, moving
		// the list back to the top.
		if (m_NewMsg) {
			getMsgUserList(m_Select);
			m_NewMsg = false;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// After a resume the submenu is counted as closed.
		m_FabOpen = false;

		try {
			m_app.getXmppEndPoint().setPlayApp(true);
			m_app.getXmppEndPoint().onoffApp = true;
		} catch (NullPointerException e) {
		}

		// Removes the notification with id 1 while this screen is in front.
		clearNotification();

		// Reloads only when the database reports new messages, so a plain resume keeps the scroll
		// position.
		if(m_app.getDbManager().getNewMsgCheck()) {
			getMsgUserList(m_Select);
			m_NewMsg = false;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			m_app.getXmppEndPoint().setPlayApp(false);
			m_app.getXmppEndPoint().onoffApp = false;
			// Balances addMessagListener in init, so a destroyed fragment no longer gets message
			// callbacks.
			m_app.getXmppEndPoint().removeMessagListener(this);
		} catch (NullPointerException e) {
		}

	}

	@Override
	public void onNewMessage(MsgListInfo p_MsgListInfo) {
		Log.d("clear", "clear");
		func_listCall(m_Select);
		m_mainActivity.mNewMsgHandlerOff();
	}

	@Override
	public void onEndAppMessage() {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_mainActivity = (MainActivity)activity;
	}

	/**
	 * Sets both tabs to the unselected look (purple text) and then marks the chosen one. For
	 * example, menuChange(1) gives interest the round1 background and white text, gives general
	 * round2 and purple text, then reloads tab 1.
	 */
	private void menuChange(int p_Select) {

		m_btnGeneral.setBackgroundResource(R.drawable.message_round1);
		m_btnInterest.setBackgroundResource(R.drawable.message_round2);
		m_txtGeneral.setTextColor(Color.parseColor("#5a309f"));
		m_txtInterest.setTextColor(Color.parseColor("#5a309f"));

		m_Select = p_Select;
		
		switch(m_Select) {
		case 0:
			m_btnGeneral.setBackgroundResource(R.drawable.message_round1);
			m_txtGeneral.setTextColor(Color.parseColor("#ffffff"));
			m_btnInterest.setBackgroundResource(R.drawable.message_round2);
			break;
		case 1:
			m_btnInterest.setBackgroundResource(R.drawable.message_round1);
			m_txtInterest.setTextColor(Color.parseColor("#ffffff"));
			m_btnGeneral.setBackgroundResource(R.drawable.message_round2);
			break;
		}
		
		func_listCall(m_Select);
	}

	/**
	 * Unlike setAllRead, the delete call takes no tab index; after it the current tab reloads and
	 * the badge is set from the remaining unread count.
	 */
	public void allClearMsg() {
		m_app.getDbManager().setAllDeleteMessage();
		getMsgUserList(m_Select);
		m_mainActivity.mNewMsgHandlerOff();
		Util.setIconBadgeCount(getActivity(), m_app.getDbManager().getNewMsgCount());
	}

	/**
	 * Reloads the list for a tab and updates list or empty text visibility; re-setting the
	 * adapter scrolls the list back to the top.
	 */
	private void getMsgUserList(int p_Select) {
		m_ArrList.clear();
		m_ArrList.addAll(m_app.getDbManager().getMsgUserList(p_Select));
		m_ListView.setVisibility(m_ArrList.size() > 0 ? View.VISIBLE : View.GONE);
		m_txtNoList.setVisibility(m_ArrList.size() > 0 ? View.GONE : View.VISIBLE);
		m_ListView.setAdapter(m_ListAdapter);
		m_ListAdapter.notifyDataSetChanged();
	}
	
	public void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification with id 1; any others stay.
		notificationManager.cancel(1);
	}
	
 	/**
 	 * Same reload as getMsgUserList except that the adapter is not re-set, so the list keeps its
 	 * scroll position.
 	 */
 	private void func_listCall(int p_Select) {

		m_ArrList.clear();
		m_ArrList.addAll(m_app.getDbManager().getMsgUserList(p_Select));

		if(m_ArrList.size() > 0) {
			m_ListView.setVisibility(View.VISIBLE);
			m_txtNoList.setVisibility(View.GONE);
		} else {
			m_ListView.setVisibility(View.GONE);
			m_txtNoList.setVisibility(View.VISIBLE);
		}
		m_ListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDialogYes(int p_data) {
		// Code 0 comes from the delete-all button and 1 opens profile editing; any other code only
		// toggles the submenu.
		if(p_data == 0) {
			allClearMsg();
		} else if(p_data == 1) {
			m_mainActivity.FragProfileEdit();
		}
		
		if(m_FabOpen) {
			m_FabOpen = false;
			m_fab_submenu.setVisibility(View.INVISIBLE);					
		} else {
			m_FabOpen = true;
			m_fab_submenu.setVisibility(View.VISIBLE);						
		}
	}
	
	@Override
	public void onDialogNo(int p_data) {
		// Declining makes the same submenu toggle as confirming, without running any action.
		if(m_FabOpen) {
			m_FabOpen = false;
			m_fab_submenu.setVisibility(View.INVISIBLE);					
		} else {
			m_FabOpen = true;
			m_fab_submenu.setVisibility(View.VISIBLE);						
		}
	}

	@Override
	public void onMsgUser_Click(int p_userId) {
		// Stores the chosen user id on the activity before asking it to open that conversation.
		m_mainActivity.m_ArrayCommunityPosition = p_userId;
		m_mainActivity.FragMessage(p_userId);
	}

}
