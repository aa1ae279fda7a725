package com.melrazo.chat.listener;

/**
 * 쪽지 검증이 끝났을때 실행하는 콜백
 *
 */
public interface MessageListListener
{
	/**
	 * Called once message checks finish, so a list entry can be added.
	 */
	void onMsgListAdd();
}
