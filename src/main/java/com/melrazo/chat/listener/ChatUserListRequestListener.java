package com.melrazo.chat.listener;

import com.melrazo.chat.data.UserInfo;

/**
 * Callbacks for one chat request, each handed the UserInfo of the other party.
 */
public interface ChatUserListRequestListener
{
	/**
	 * 채팅 요청 들어 올때
	 */
	void onChatRequest(UserInfo p_UserInfo);
	
	/**
	 * 채팅 수락한 사람의 콜백
	 */
	void onChatAccept(UserInfo p_UserInfo);
	
	/**
	 * 채팅 거절한 사람의 콜백
	 */
	void onChatRefuse(UserInfo p_UserInfo);

	/**
	 * 채팅 하자고 했다가 다른 고객 관리자가 선택된 경우
     */
	void onChatBusy(UserInfo p_UserInfo);
	/**
	 * 채팅 요청을 취소할 때
     */
	void onChatCancel(UserInfo p_UserInfo);

	/**
	 * 채팅 하자고 했다가 로구인하자마자 때부터 채팅시작
     */
	void onChatStart(UserInfo p_UserInfo);
}
