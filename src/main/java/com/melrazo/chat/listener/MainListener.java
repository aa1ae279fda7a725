package com.melrazo.chat.listener;

/**
 * MainActivity 관련 리스너들
 *
 */
public interface MainListener
{
	/**
	 *  하단 tab 클릭 처리
	 *
	 */
	void onMainTabChage(int p_Index);
	/**
	 * 쪽지 확인 하기
	 *
	 */
	void onMainMsgCheck();
}
