package com.melrazo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.ui.MainActivity;
import com.melrazo.chat.ui.fragment.MessageFragment;
import com.melrazo.chat.xmpp.XmppPacket;
import com.melrazo.chat.xmpp.XmppPacket.PacketSubType;
import com.melrazo.chat.xmpp.XmppPacket.PacketType;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** Chat over XMPP: the app logged in to prosody, and a second user on the other side (Smack). */
@RunWith(AppTestRunner.class)
public class XmppTest {

    /** The second user: a backend account and a Smack client speaking the app's XmppPacket JSON. */
    static class Peer {
        final UserInfo info = new UserInfo();
        final XMPPTCPConnection con;
        final PacketCollector in;

        Peer(String memberId, String nickname, int sex) {
            info.UserId = AppDriver.server().createUser(memberId, "pw", nickname, sex);
            info.NickName = nickname;
            info.Sex = sex;
            try {
                ConnectionConfiguration c = new ConnectionConfiguration("localhost", 5222);
                c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                con = new XMPPTCPConnection(c);
                con.connect();
                in = con.createPacketCollector(new PacketTypeFilter(Message.class));
                con.login(String.valueOf(info.UserId), "pw");
            } catch (Exception e) {
                throw new AssertionError("peer login", e);
            }
        }

        void send(int toUserId, PacketType type, PacketSubType subType, String content) {
            UserInfo to = new UserInfo();
            to.UserId = toUserId;
            Message m = new Message(toUserId + "@localhost", Message.Type.chat);
            m.setBody(new XmppPacket(type, subType, System.currentTimeMillis(), info, to, content, 0).toJSONString());
            try {
                con.sendPacket(m);
            } catch (Exception e) {
                throw new AssertionError("peer send", e);
            }
        }

        /** The next packet the app sent to this user, within ms (null if none). */
        XmppPacket receive(AppDriver d, long ms) {
            XmppPacket[] got = new XmppPacket[1];
            d.waitFor(() -> {
                Message m = (Message) in.pollResult();
                if (m != null && m.getBody() != null) got[0] = XmppPacket.fromJSONString(m.getBody());
                return got[0] != null;
            }, ms);
            return got[0];
        }
    }

    static ApplicationSetting app(AppDriver d) {
        return (ApplicationSetting) d.app;
    }

    static boolean connected(AppDriver d) {
        return app(d).getXmppEndPoint() != null && app(d).getXmppEndPoint().isConnected();
    }

    /** Logs in through the app, waits for its XMPP login and closes the first-day photo prompt. */
    static MainActivity login(AppDriver d, String memberId, String nickname, int sex) {
        MainActivity main = d.loginAs(memberId, "pw", nickname, sex);
        assertTrue(d.waitFor(() -> connected(d), 10000));
        if (d.waitFor(() -> d.view(R.id.dil_yn_no) != null, 3000)) d.click(R.id.dil_yn_no);
        return main;
    }

    @Test
    public void twoUsersExchangeTextThroughProsody() {
        AppDriver d = new AppDriver();
        login(d, "xchat1", "Anna", 1);
        Peer ben = new Peer("xchat2", "Ben", 0);
        int me = app(d).getMe().UserId;

        // Ben writes first: stored unread, listed in the conversations.
        ben.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "hello Anna");
        assertTrue(d.waitFor(() -> app(d).getDbManager().getMsgList(ben.info.UserId).size() == 1, 10000));
        assertEquals(1, app(d).getDbManager().getNewMsgCount());
        d.click(R.id.main_btn_btm_send);
        assertTrue(d.waitFor(() -> d.show().contains("Ben") && d.show().contains("hello Anna"), 5000));

        // Opening the conversation, answering it (paid: yes), Ben receives the text.
        ListView list = d.view(R.id.msguserlist_list);
        list.getChildAt(0).performClick();
        assertTrue(d.waitFor(() -> d.view(R.id.msg_btn_send) != null, 5000));
        d.type(R.id.msg_et_msg, "hi Ben");
        d.click(R.id.msg_btn_send);
        d.click(R.id.dil_yn_yes);
        XmppPacket got = ben.receive(d, 10000);
        assertNotNull(got);
        assertEquals(PacketSubType.PacketSubType_Message_Text, got.SubType);
        assertEquals("hi Ben", got.Content);
        assertEquals(me, got.FromUser.UserId);

        // While the conversation is open, Ben's answer shows in it and is stored as read.
        ben.send(me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "how are you");
        assertTrue(d.waitFor(() -> d.show().contains("how are you"), 10000));
        List<MsgListInfo> stored = app(d).getDbManager().getMsgList(ben.info.UserId);
        assertEquals("how are you", stored.get(stored.size() - 1).message);
        assertEquals(0, app(d).getDbManager().getNewMsgCount());
    }
}
