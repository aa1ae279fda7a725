/*
 * Callbacks for a video connect message and its acceptance, each with sender, content and send
 * time.
 */
package com.melrazo.chat.xmpp;

import com.melrazo.chat.data.UserInfo;

public interface VideoConnectListener {
    void onVideoConnMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime);
    void onVideoConnOkMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime);
}
