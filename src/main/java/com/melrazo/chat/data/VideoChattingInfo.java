/*
 * Pairs a UserInfo with a message, image URL, time and Top value; the one-argument constructor
 * leaves the message and URL null and Time and Top at 0.
 */
package com.melrazo.chat.data;

public class VideoChattingInfo {
	public UserInfo Userinfo;
	public String Message;
	public String ImageUrl;
	public long Time;
	public int Top;
	
	public VideoChattingInfo() {
		
	}
	
	public VideoChattingInfo(UserInfo p_UserInfo, String p_Message, String p_ImageUrl, long p_Time, int p_Top) {
		Userinfo = p_UserInfo;
		Message = p_Message;
		ImageUrl = p_ImageUrl;
		Time = p_Time;
		Top = p_Top;
	}
	
	public VideoChattingInfo(UserInfo p_UserInfo) {
		Userinfo = p_UserInfo;
		Message = null;
		ImageUrl = null;
		Time = 0;
	}
}
