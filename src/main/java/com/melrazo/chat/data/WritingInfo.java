/*
 * Serializable holder of public fields for one numbered entry: author details, content, image URL,
 * time and counters, with no methods.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class WritingInfo implements Serializable
{
	public int No;
	public String UserImage;
	public int UserId;
	public String NickName;
	public int Sex;
	public int VipLevel;
	public int Time;
	public String ImageUrl;
	public String Content;
	public int Comments;
	public int Recommends;
	public int Status;
	public int Category;
}
