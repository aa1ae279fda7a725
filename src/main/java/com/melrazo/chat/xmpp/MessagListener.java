/*
 * Callback that receives one new chat message as a MsgListInfo.
 */
package com.melrazo.chat.xmpp;

import com.melrazo.chat.data.MsgListInfo;

public interface MessagListener {
    void onNewMessage(MsgListInfo p_MsgListInfo);
}
