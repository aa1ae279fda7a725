/*
 * Serializable row for a per-user message list. The nine-argument constructor fills UserId,
 * NickName, Sex, Distance, Msg, Time and Read. MsgType and VipLevel stay 0, and ImageURL and the
 * boxed MsgHeartTime stay null until they are set directly.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class MsgUserListInfo implements Serializable
{
    public int UserId;
    public float Distance;
    public int MsgType;
    public String NickName;
    public String Msg; // 보냈거나 받은 메세지

    public Long Time;
    public int Read;
    public int Sex;

    public String ImageURL;
	public int VipLevel;
    public Long MsgHeartTime;

    public MsgUserListInfo()
    {

    }


    public MsgUserListInfo(int p_UserId, String p_NickName, int p_Age, int p_Sex, float p_Distance, String p_Message, int p_Type, long p_Time, int p_Read)
    {
        UserId = p_UserId;
        NickName = p_NickName;
        Sex = p_Sex;
        Distance = p_Distance;
        Msg = p_Message;
        Time = p_Time;
        Read = p_Read;
    }
}
