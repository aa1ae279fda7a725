/*
 * Non-Serializable message-list row. The seven-argument constructor fills every field except no,
 * which stays 0, and it takes me before status.
 */
package com.melrazo.chat.data;

public class MsgListInfo
{
	public int userId;
	public String NickName;
	public String message;
	public long time;
	public int status;
	public int me;
	public int type;
	public int no;

	
	public MsgListInfo()
	{
		super();
	}


	public MsgListInfo(int p_userId,
			String p_NickName,
			String p_message,
			long p_time,
			int p_me,
			int p_status,
			int p_type)
	{
		userId = p_userId;
		NickName = p_NickName;
		message = p_message;
		time = p_time;
		me = p_me;
		status = p_status;
		type = p_type;
	}
	
}
