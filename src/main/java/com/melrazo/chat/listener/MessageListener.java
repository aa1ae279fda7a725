/*
 * Declares one callback that hands a MsgListInfo to its implementer.
 */
package com.melrazo.chat.listener;

import com.melrazo.chat.data.MsgListInfo;

/**
 * 첫채팅 글 쓸때
 * 
 *
 */
public interface MessageListener
{
	void onNewMessage(MsgListInfo p_msg);
	
}
