package com.melrazo.chat.listener;

/**
 * 가상 방에 있다가 나가기를 할때 
 * 
 *
 */
public interface ChatMainListener
{
	/**
	 * 일반 방으로 나가라고 리턴된 상태
	 */
	void onChatMainRoomOut();
}
