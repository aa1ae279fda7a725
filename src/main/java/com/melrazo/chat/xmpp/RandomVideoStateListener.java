/*
 * Callbacks for a random video request, a start with a room id, and a failed connection.
 */
package com.melrazo.chat.xmpp;

import com.melrazo.chat.data.UserInfo;

public interface RandomVideoStateListener {
    void onVideoStateRequst(UserInfo userInfo);
    void onVideoStartRoomId(UserInfo userInfo, String roomid);
    void onVideoStartConnectFail(UserInfo userInfo);
}
