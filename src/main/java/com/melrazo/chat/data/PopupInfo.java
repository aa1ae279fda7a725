/*
 * Serializable pair of an image source and a link; both constructors leave UserInfo null.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class PopupInfo implements Serializable
{
	public String imgsrc;
	public String link;


    public PopupInfo()
    {

    }

	public PopupInfo(String p_imgsrc, String p_link)
	{
		imgsrc = p_imgsrc;
		link = p_link;
	}

	public UserInfo UserInfo;
}
