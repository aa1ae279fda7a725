package com.melrazo.chat.listener;

/**
 * 채팅 유저 리스트를 관리하는 리스너
 *
 */

public interface ChatUserListListener
{
	/**
	 *	채팅 대기하는 유저리스트에 나를 추가 하려는 콜백
	 */
	void onChattingJoin(int p_index);

	/**
	 * 채팅 대기 리스트 에서 내가 선택되었을때
	 */
	void onChattingStart(int p_index);

	/**
	 * 채팅 대기 리스트 에서 나갈때
	 */
	void onChattingLeaved(int p_index);

	/**
	 * 채팅이 끝났을때
	 */
	void onChattingEnd(int p_index);

	/**
	 * 콜 대기 종료 콜백
	 */
	void callEnd();

}
