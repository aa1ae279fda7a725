package com.melrazo.chat.listener;

import com.melrazo.chat.data.UserInfo;

/**
 * 화상채팅 방에서의 텍스트 채팅 및 스티커 채팅을 받는 리스너
 *
 */
public interface VideoChattingListener
{
	/**
	 * 새로운채팅 메시지를 주고 받을 때
	 */
	void onVideoNewChat(UserInfo p_userInfo, String p_ChatMsg, long p_Balance);

	/**
	 * 새로운 스티커 메시지를 주고 받을 때
     */
	void onVideoNewSticker(UserInfo p_userInfo, String p_strURL, long p_Balance);
}
