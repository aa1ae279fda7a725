/*
 * Holds one user's profile and settings and moves them between three forms: the object itself, the
 * private Android SharedPreferences file "UserInfo" (save and load), and an org.json JSONObject
 * (toJSONObject out; fromJSONObject or fromJSONObjectDecode in). Each form carries a different
 * subset of fields, so a round trip keeps only what both sides handle. For example, toJSONObject
 * writes Local1 and the coordinates, but neither parser reads them back. allClear resets the
 * object and then calls save, so it also overwrites the stored copy.
 */
package com.melrazo.chat.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserInfo implements Serializable
{
	/**
	 * -1 marks "no user"; isValid needs a value above 0.
	 */
	public int UserId = -1;
	public String ImageUrl = " ";
	public String NickName = " ";
	public int Sex = 0;
	public int Age = 0;
	public String FlagCode = "zz";
	public int VideoState = 1;
	public int Vip;
	public String Job = " ";

	public String Motto = " ";
	public int CallHeart;
	public int Local = 0;
	
	/**
	 * -1 means "not set"; load replaces a stored -1 with a value derived from Sex.
	 */
	public int VideoTollFreeState = -1;
	public int Coin;
	public int Heart;
	public int VipLevel;
	public int Notification;
	public int NotiSound;
	public int NotiVibration;
	public int PostCommentNoti;
	public String Local1 = "";
	public String Latitude;
	public String Longitude;

	public UserInfo UserInfo;
	public String National;
	public String Login;
	public int Category;

	public String RankPoint;
	public int Confirm;
    public int FriendStatus;

	public long VipLevelDate;


	public ChatUserInfo()
	{
		super();
	}


	
	/**
	 * Fills only the twelve fields the JSON parsers produce; every other field keeps its
	 * initializer, so VideoTollFreeState stays -1.
	 */
	public ChatUserInfo(int p_nUserId,
			String p_UserImage,
			String p_strNickName,
			int p_nSex,
			int p_nAge,
			String p_strMotto,
			int p_nCallHeart,
			int p_nLocal,
			String p_strFlagCode,
			int p_nVideoState,
			int p_nVipLevel,
            String p_strJob)
	{
		super();
		UserId = p_nUserId;
		ImageUrl = p_UserImage;
		NickName = p_strNickName;
		Sex = p_nSex;
		Age = p_nAge;
		Motto = p_strMotto;
		CallHeart = p_nCallHeart;
		Local = p_nLocal;
		FlagCode = p_strFlagCode;
		VideoState = p_nVideoState;
		VipLevel = p_nVipLevel;
        Job = p_strJob;
	}
	
	
	/**
	 * Writes the settings fields with commit, which writes synchronously. ImageUrl, Vip, National,
	 * Login, Category, RankPoint, Confirm, FriendStatus, VipLevelDate and UserInfo are not stored,
	 * so load leaves them at their initializers.
	 */
	public void save(Context p_context)
	{
		SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor w_editor = w_sp.edit();
		
		w_editor.putInt("UserId", UserId);
		w_editor.putString("NickName", NickName);
		w_editor.putInt("Sex", Sex);
		w_editor.putInt("Age", Age);
		w_editor.putInt("CallHeart", CallHeart);
		w_editor.putInt("Local", Local);
		w_editor.putString("FlagCode", FlagCode);
		
		w_editor.putString("Motto", Motto);
		w_editor.putString("Job", Job);
		w_editor.putInt("VideoState", VideoState);
		w_editor.putInt("VideoTollFreeState", VideoTollFreeState);
		w_editor.putInt("Coin", Coin);
		w_editor.putInt("Heart", Heart);
		w_editor.putInt("VipLevel", VipLevel);
		w_editor.putInt("Notification", Notification);
		w_editor.putInt("NotiSound", NotiSound);
		w_editor.putInt("NotiVibration", NotiVibration);
		w_editor.putInt("PostCommentNoti", PostCommentNoti);
		w_editor.putString("Local1", Local1);
		w_editor.putString("Latitude", Latitude);
		w_editor.putString("Longitude", Longitude);
		
		w_editor.commit();
	}
	
	
	/**
	 * Builds a fresh object from the stored keys. Defaults for missing keys differ from the field
	 * initializers: Sex and Age come back as -1 and FlagCode as empty rather than 0 and "zz", and
	 * the four notification switches default to 1. On a store that was never saved, UserId is -1,
	 * so isValid is false.
	 */
	public static ChatUserInfo load(Context p_context)
	{
		ChatUserInfo w_userInfo = null;
		
		SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		if(w_sp!=null)
		{	
			w_userInfo = new ChatUserInfo();
			w_userInfo.UserId = w_sp.getInt("UserId", -1);
			w_userInfo.NickName = w_sp.getString("NickName", "");
			w_userInfo.Sex = w_sp.getInt("Sex", -1);
			w_userInfo.Age = w_sp.getInt("Age", -1);
			w_userInfo.CallHeart = w_sp.getInt("CallHeart", 0);
			w_userInfo.Local = w_sp.getInt("Local", 0);
			w_userInfo.FlagCode = w_sp.getString("FlagCode", "");
			
			w_userInfo.Motto = w_sp.getString("Motto", "");
			w_userInfo.Job = w_sp.getString("Job", "");
			w_userInfo.VideoState = w_sp.getInt("VideoState", 0);
			
			// save writes this field even when it is -1, so a stored -1 also takes the branch
			// below. For example, Sex 1 gives 0, and any other Sex, including the missing-key -1,
			// gives 1.
			w_userInfo.VideoTollFreeState = w_sp.getInt("VideoTollFreeState", -1);
			if(w_userInfo.VideoTollFreeState  == -1)
			{
				// Not stored yet: default is derived from Sex
				if(w_userInfo.Sex == 1)
					w_userInfo.VideoTollFreeState = 0;
				else
					w_userInfo.VideoTollFreeState = 1;
			}
			
			w_userInfo.Coin = w_sp.getInt("Coin", 0);
			w_userInfo.Heart = w_sp.getInt("Heart", 0);
			w_userInfo.VipLevel = w_sp.getInt("VipLevel", 0);
			w_userInfo.Notification = w_sp.getInt("Notification", 1);
			w_userInfo.NotiSound = w_sp.getInt("NotiSound", 1);
			w_userInfo.NotiVibration = w_sp.getInt("NotiVibration", 1);
			w_userInfo.PostCommentNoti = w_sp.getInt("PostCommentNoti", 1);
			w_userInfo.Local1 = w_sp.getString("Local1", "");
			w_userInfo.Latitude = w_sp.getString("Latitude", "");
			w_userInfo.Longitude = w_sp.getString("Longitude", "");
		}
		else
		{
			w_userInfo = null;
		}
		return w_userInfo;
	}
	
	
	/**
	 * True only when UserId is above 0; the initial -1, load's missing-key -1 and allClear's 0 all
	 * count as invalid.
	 */
	public boolean isValid()
	{
		if(UserId > 0)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Uses lower-case keys except Local1, Latitude and Longitude, which keep capitalized names;
	 * returns null if any put throws JSONException.
	 */
	public JSONObject toJSONObject()
	{
		JSONObject w_json = new JSONObject();
		
		try
		{
			w_json.put("id", UserId);
			w_json.put("userimage", ImageUrl);
			w_json.put("nickname", NickName);
			w_json.put("sex", Sex);
			w_json.put("age", Age);
			w_json.put("motto", Motto);
			w_json.put("callheart", CallHeart);
			w_json.put("local", Local);
			w_json.put("flagcode", FlagCode);
			w_json.put("videostate", VideoState);
			w_json.put("viplevel", VipLevel);
	        w_json.put("job", Job);
			w_json.put("Local1", Local1);
			w_json.put("Latitude", Latitude);
			w_json.put("Longitude", Longitude);
		}
		catch(JSONException  e)
		{
			w_json = null;
		}
		
		return w_json;
	}
	
	
	/**
	 * id, userimage, nickname, sex and age are required; if any is missing or of the wrong type,
	 * the JSONException is swallowed and null is returned. Optional keys fall back to defaults,
	 * with flagcode "zz" and videostate 1 matching the field initializers.
	 */
	public static ChatUserInfo fromJSONObject(JSONObject p_json)
	{
		ChatUserInfo w_userInfo = null;
		
		try
		{
			int w_nUserId;
			String w_strUserImage;
			String w_strNickName;
			int w_nSex;
			int w_nAge;
			String w_strMotto;
			int w_nCallHeart;
			int w_nLocal;
			String w_strFlagCode;
			int w_nVideoState;
			int w_nVipLevel;
            String w_strJob;
			
			w_nUserId = p_json.getInt("id");
			w_strUserImage = p_json.getString("userimage");
			w_strNickName = p_json.getString("nickname");
			w_nSex = p_json.getInt("sex");
			w_nAge = p_json.getInt("age");
			
			if(p_json.has("motto"))
				w_strMotto = p_json.getString("motto");
			else
				w_strMotto = "";
			
			if(p_json.has("callheart"))
				w_nCallHeart = p_json.getInt("callheart");
			else
				w_nCallHeart = 0;
			
			if(p_json.has("local"))
				w_nLocal = p_json.getInt("local");
			else
				w_nLocal = 0;
			
			if(p_json.has("flagcode"))
				w_strFlagCode = p_json.getString("flagcode");
			else
				w_strFlagCode = "zz";
			
			if(p_json.has("videostate"))
				w_nVideoState = p_json.getInt("videostate");
			else
				w_nVideoState = 1;
			
			if(p_json.has("viplevel"))
				w_nVipLevel = p_json.getInt("viplevel");
			else
				w_nVipLevel = 0;

            if(p_json.has("job"))
                w_strJob = p_json.getString("job");
            else
                w_strJob = "";
			
			
			w_userInfo = new ChatUserInfo(w_nUserId, w_strUserImage, w_strNickName, w_nSex, w_nAge, 
					w_strMotto, w_nCallHeart, w_nLocal, w_strFlagCode, w_nVideoState, w_nVipLevel, w_strJob);
		}
		catch(JSONException e)
		{}
		
		
		return w_userInfo;
	}
	
	
	/**
	 * Parses like fromJSONObject, then URL-decodes the nickname and a non-empty motto as UTF-8, so
	 * "Kim%20Lee" or "Kim+Lee" becomes "Kim Lee".
	 */
	public static ChatUserInfo fromJSONObjectDecode(JSONObject p_json)
	{
		ChatUserInfo w_userInfo = null;
		
		try
		{
			int w_nUserId;
			String w_strUserImage;
			String w_strNickName;
			int w_nSex;
			int w_nAge;
			String w_strMotto;
			int w_nCallHeart;
			int w_nLocal;
			String w_strFlagCode;
			int w_nVideoState;
			int w_nVipLevel;
			String w_strJob;
			
			w_nUserId = p_json.getInt("id");
			w_strUserImage = p_json.getString("userimage");
			w_strNickName = p_json.getString("nickname");
			w_nSex = p_json.getInt("sex");
			w_nAge = p_json.getInt("age");
			
			if(p_json.has("motto"))
				w_strMotto = p_json.getString("motto");
			else
				w_strMotto = "";
			
			if(p_json.has("callheart"))
				w_nCallHeart = p_json.getInt("callheart");
			else
				w_nCallHeart = 0;
			
			if(p_json.has("local"))
				w_nLocal = p_json.getInt("local");
			else
				w_nLocal = 0;
			
			if(p_json.has("flagcode"))
				w_strFlagCode = p_json.getString("flagcode");
			else
				w_strFlagCode = "zz";
			
			if(p_json.has("videostate"))
				w_nVideoState = p_json.getInt("videostate");
			else
				w_nVideoState = 1;
			
			if(p_json.has("viplevel"))
				w_nVipLevel = p_json.getInt("viplevel");
			else
				w_nVipLevel = 0;
			
			if(p_json.has("job"))
				w_strJob = p_json.getString("job");
			else
				w_strJob = "";
			
			// A decoding failure is swallowed and the object is still built; if the nickname
			// decoded but the motto failed, the nickname stays decoded and the motto stays raw.
			try
			{
				w_strNickName = URLDecoder.decode(w_strNickName, "utf-8");
				if(!"".equals(w_strMotto))
					w_strMotto = URLDecoder.decode(w_strMotto, "utf-8");
			}
			catch(Exception e)
			{}
			
			w_userInfo = new ChatUserInfo(w_nUserId, w_strUserImage, w_strNickName, w_nSex, w_nAge, 
					w_strMotto, w_nCallHeart, w_nLocal, w_strFlagCode, w_nVideoState, w_nVipLevel, w_strJob);
		}
		catch(JSONException e)
		{}
		
		
		return w_userInfo;
	}
	
	
	/**
	 * UserId becomes 0 and FlagCode empty, not the -1 and "zz" of a new object. VideoTollFreeState
	 * is left alone and saved unchanged. ImageUrl, National, Login and RankPoint are cleared only
	 * in memory, because save does not write them.
	 */
	public void allClear(Context p_context)
	{
		UserId = 0;
		ImageUrl = "";
		NickName = "";
		Sex = 0;
		Age = 0;
		CallHeart = 0;
		Local = 0;
		FlagCode = "";
		National = "";
		VideoState = 1;
		Job = "";

		Motto = "";
		Login = "";
		RankPoint = "";

		Coin = 0;
		Heart = 0;
		VipLevel = 0;
		Notification = 1;
		NotiSound = 1;
		NotiVibration = 1;
		PostCommentNoti = 1;
		Local1 = "";
		Latitude = "";
		Longitude = "";

		save(p_context);
	}
}
