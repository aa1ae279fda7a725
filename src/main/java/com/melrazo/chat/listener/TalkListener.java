package com.melrazo.chat.listener;

/**
 * Callback fired on a click of the bottom tab.
 */
public interface TalkListener
{
	/**
	 * 하단 tab 클릭 처리
	 */
	void onTalkListenerTab();
}
