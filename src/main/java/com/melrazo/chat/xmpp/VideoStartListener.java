/*
 * Callbacks for a video start and a free video start, each with sender, content, send time and
 * encoding; XmppEndPointService opens a call screen for each.
 */
package com.melrazo.chat.xmpp;

import com.melrazo.chat.data.UserInfo;

public interface VideoStartListener {
    void onVideoStartMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime, int p_nEncoding);
    void onVideoFreeStartMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime, int p_nEncoding);
}
