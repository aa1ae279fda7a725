/*
 * Serializable record for one comment: an int number, the author's UserInfo, the text and an int
 * time.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class CommentInfo implements Serializable
{
	public int No;
	public UserInfo UserInfo;
	public String Comment;
	public int RegTime; 
}
