/*
 * Non-Serializable name and phone number pair; the constructor takes the name first.
 */
package com.melrazo.chat.data;

public class SmsListInfo
{
	public String PhoneNumber;
	public String Name;
	
	
	public SmsListInfo(String p_Name,
			String p_PhoneNumber)
	{
		super();
		Name = p_Name;
		PhoneNumber = p_PhoneNumber;
	}
}
