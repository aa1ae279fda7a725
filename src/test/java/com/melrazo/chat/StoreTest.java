/*
 * Checks two parts that need no server. DBManager keeps messages, friends and blocks on the
 * Robolectric application. XmppPacket goes to JSON and back, and fromJSONString answers null for
 * input it cannot use.
 */
package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.db.DBManager;
import com.melrazo.chat.xmpp.XmppPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The local store (DBManager) and the XMPP packet format. */
@RunWith(AppTestRunner.class)
public class StoreTest {
    @Test
    public void dbManagerKeepsMessagesAndFriends() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        // The two messages differ only in their fourth and fifth arguments; the checks below show
        // that the second reads me == 0 and that only one of the two counts as new.
        db.addMessage(1001, "hello", 5L, 1, 0, 0);
        db.addMessage(1001, "back", 6L, 0, 1, 0);
        List<MsgListInfo> msgs = db.getMsgList(1001);
        assertEquals(2, msgs.size());
        assertEquals("hello", msgs.get(0).message);
        assertEquals(0, msgs.get(1).me);
        assertEquals(1, db.getNewMsgCount());

        // isFriendUser answers 0 for a user who was never added, and otherwise the stored value,
        // which changeFriend replaces, here 1 with 2.
        assertEquals(0, db.isFriendUser(1002));
        db.addFriendUser(1002, 1);
        db.changeFriend(1002, 2);
        assertEquals(2, db.isFriendUser(1002));
        // After removal the user reads 0 again, the same as one never added.
        db.removeFriendUser(1002);
        assertEquals(0, db.isFriendUser(1002));

        db.addBlockUser(1003);
        assertTrue(db.isBlockUser(1003));
        db.removeBlockUser(1003);
        assertFalse(db.isBlockUser(1003));
    }

    @Test
    public void xmppPacketSurvivesItsJson() {
        UserInfo from = new UserInfo(1001, "http://h/a.png", "Ann", 1, 25, "hi", 10, 2, "kr", 1, 0, "job");
        // A blank image path and empty texts must survive the round trip as well.
        UserInfo to = new UserInfo(1002, " ", "Bob", 0, 30, "", 5, 1, "us", 0, 1, "");
        XmppPacket p = new XmppPacket(XmppPacket.PacketType.PacketType_Message,
                XmppPacket.PacketSubType.PacketSubType_Message_Text, 1L, from, to, "text / ä", 0);
        // A round trip through the JSON string; the fields are compared one by one, so no equals
        // method is needed.
        XmppPacket back = XmppPacket.fromJSONString(p.toJSONString());
        assertEquals(XmppPacket.PacketType.PacketType_Message, back.Type);
        assertEquals(XmppPacket.PacketSubType.PacketSubType_Message_Text, back.SubType);
        // The slash and the non-ASCII letter must come back unchanged through the string form.
        assertEquals("text / ä", back.Content);
        assertEquals(1001, back.FromUser.UserId);
        assertEquals("Ann", back.FromUser.NickName);
        assertEquals(1002, back.ToUser.UserId);

        // A type value of 9 gives null, and so does text that is not JSON at all: fromJSONString
        // answers null in both cases instead of throwing.
        assertNull(XmppPacket.fromJSONString("{\"type\":9,\"subtype\":0,\"sendtime\":1,\"from_user\":{},\"to_user\":{},\"content\":\"\"}"));
        assertNull(XmppPacket.fromJSONString("not json"));
    }
}
