/*
 * Serializable profile record with no methods, so callers fill its fields directly. UserId,
 * ImageUrl, NickName, Sex, Age, FlagCode, VideoState, Job and Motto start with the same values as
 * in ChatUserInfo, and Distance is kept as a string.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class MatchingInfo implements Serializable
{
	public int UserId = -1;
	public String ImageUrl = " ";
	public String NickName = " ";
	public int Sex = 0;
	public int Age = 0;
	public String FlagCode = "zz";
	public int VideoState = 1;
	public String Job = " ";
	public int Vip;

    public UserInfo UserInfo;
    public String Motto = " ";
    public String Distance;
    public int Local;
    public int CallHeart;
    public int Confirm;
    public int VipLevel;
    public String National;
    public String Login;
    public int Category;
    public String RankPoint;
    public int Coin;
    public int Heart;
}
