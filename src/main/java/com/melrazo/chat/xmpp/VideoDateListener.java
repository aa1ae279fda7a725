/*
 * Callback for a video date message carrying the sending user, content and send time.
 */
package com.melrazo.chat.xmpp;

import com.melrazo.chat.data.UserInfo;

public interface VideoDateListener {
    void onVideoDateMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime);
}
