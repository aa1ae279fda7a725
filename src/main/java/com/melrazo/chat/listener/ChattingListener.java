package com.melrazo.chat.listener;

import com.melrazo.chat.data.UserInfo;

/**
 * 채팅창에서 새로 채팅이 들어올때 
 *
 */
public interface ChattingListener
{
	/**
	 * 새로운채팅 메시지를 주고 받을 때
	 */
	void onNewChat(UserInfo p_userInfo, String p_ChatMsg, long p_Balance);
	
	/**
	 * 새로운채팅 이미지를 주고 받을 때
	 */
	void onNewChatImage(UserInfo p_userInfo, String p_strURL, long p_Balance);

	/**
	 * 채팅이 끝나서 서버로부터 받는 콜백
	 */
	void onChatEnd(UserInfo p_UserInfo);
}
