/*
 * Holds one user's profile and settings as public fields and moves them between three forms: the
 * private SharedPreferences file named "UserInfo" through save and load, a JSONObject through
 * toJSONObject and the two fromJSONObject readers, and the in-memory object. Each form covers a
 * different subset of fields, so a round trip through one form keeps only that subset. For
 * example, ImageUrl goes into JSON but is never saved to preferences, while Coin is saved but
 * never put into JSON. allClear resets the fields and then calls save, so the cleared state
 * replaces the stored one.
 */
package com.melrazo.chat.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable
{
	/**
	 * -1 marks "no user": isValid needs a value above 0, so a freshly built object is invalid
	 * until an id is set.
	 */
	public int UserId = -1;
	/**
	 * These initial strings are a single space, while load and allClear use empty strings, so code
	 * comparing against "" treats a new object and a loaded one differently.
	 */
	public String ImageUrl = " ";
	public String ChatImageUrl = " ";
	public String NickName = " ";
	public int Sex = 0;
	public int Age = 0;
	public int Heart;
	public String RankPoint;
	public int Coin;
	public int Vip;
	public int VipLevel;
	public long VipLevelDate;
	public String Motto = " ";
	public int CallHeart;
	public int FriendStatus;
	public int Local;
	/**
	 * Same fallback that fromJSONObject uses when flagcode is absent; load falls back to an empty
	 * string instead.
	 */
	public String FlagCode = "zz";
	public int VideoState = 1;
	/**
	 * -1 means unset; load replaces it with a value derived from Sex.
	 */
	public int VideoTollFreeState = -1;
	public String Job = " ";
	public String Local1 = "";
	public String Latitude;
	public String Longitude;
	public int ChatStatus = 0;
	public String National;
	public String Distance;
	public String Version = "";
	public String SignupType;

	public String Like;
	public int Refund = 0;
	public int Sms = 1;

	public int Notification;
	public int Notification_push;

	public int Category;
	public int NotiSound;
	public int NotiVibration;
	public int PostCommentNoti;
	public UserInfo UserInfo;

	public boolean NewUser = false;
	public String Login;
	public String Reg_time;
	public int Confirm;


	/**
	 * Leaves every field at its initializer; load starts from this and then overwrites the fields
	 * it reads.
	 */
	public UserInfo () {

	}

	/**
	 * Sets only the twelve fields the JSON readers extract; all others keep their initializers, so
	 * for instance VideoTollFreeState stays -1.
	 */
	public UserInfo (int p_nUserId, String p_UserImage, String p_strNickName, int p_nSex, int p_nAge, String p_strMotto, int p_nCallHeart, int p_nLocal, String p_strFlagCode, int p_nVideoState, int p_nVipLevel, String p_strJob) {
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
	 * Writes a subset of fields and commits synchronously, so the values are stored when the
	 * method returns. ImageUrl, ChatImageUrl, RankPoint and Vip are not written, so a later load
	 * does not bring them back.
	 */
	public void save( Context p_context ) {
		SharedPreferences.Editor w_editor;
		
		SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE );
		w_editor = w_sp.edit();
		w_editor.putInt("UserId", UserId);
		w_editor.putString("NickName", NickName);
		w_editor.putInt("Sex", Sex);
		w_editor.putInt("Age", Age );
		w_editor.putInt("CallHeart", CallHeart );
		w_editor.putInt("Local", Local );
		w_editor.putString("FlagCode", FlagCode );
		w_editor.putString("Motto", Motto );
		w_editor.putString("Job", Job );
		w_editor.putInt("VideoState", VideoState );
		w_editor.putInt("VideoTollFreeState", VideoTollFreeState );
		w_editor.putInt("Coin", Coin );
		w_editor.putInt("Heart", Heart );
		w_editor.putInt("VipLevel", VipLevel );
		w_editor.putInt("Notification", Notification );
		w_editor.putInt("Notification_push", Notification_push );
		w_editor.putInt("NotiSound", NotiSound );
		w_editor.putInt("NotiVibration", NotiVibration );
		w_editor.putInt("PostCommentNoti", PostCommentNoti );
		w_editor.putString("Local1", Local1 );
		w_editor.putString("Latitude", Latitude );
		w_editor.putString("Longitude", Longitude );
		w_editor.putInt("ChatStatus", ChatStatus );
		w_editor.putString("Version", Version);
		w_editor.putBoolean("NewUser", NewUser);
		w_editor.putString("SignupType", SignupType);
		w_editor.putString("Like", Like);
		w_editor.putInt("Refund", Refund );
		w_editor.putInt("Sms", Sms );
		w_editor.commit();
	}
	
	/**
	 * Reads the keys save writes, with per-key fallbacks for an empty file: UserId -1 (so isValid
	 * is false), Sex and Age -1, notification switches 1, and empty strings. Fields that save does
	 * not write keep the no-arg initializers. Returns null only if getSharedPreferences yields
	 * null.
	 */
	public static UserInfo load( Context p_context ) {
		UserInfo w_userInfo = null;
		
		SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE );
		if( w_sp != null ) {
			w_userInfo = new UserInfo();
			w_userInfo.UserId = w_sp.getInt("UserId", -1 );
			w_userInfo.NickName = w_sp.getString("NickName", "" );
			w_userInfo.Sex = w_sp.getInt("Sex", -1 );
			w_userInfo.Age = w_sp.getInt("Age", -1 );
			w_userInfo.CallHeart = w_sp.getInt("CallHeart", 0 );
			w_userInfo.Local = w_sp.getInt("Local", 0 );
			w_userInfo.FlagCode = w_sp.getString("FlagCode", "" );
			w_userInfo.Motto = w_sp.getString("Motto", "" );
			w_userInfo.Job = w_sp.getString("Job", "" );
			w_userInfo.VideoState = w_sp.getInt("VideoState", 0 );
			w_userInfo.VideoTollFreeState = w_sp.getInt("VideoTollFreeState", -1 );
			// A missing or -1 value is derived from Sex: Sex 1 gives 0, anything else gives 1.
			// With no stored keys at all, Sex falls back to -1, so VideoTollFreeState becomes 1.
			if( w_userInfo.VideoTollFreeState == -1 ) {
				if( w_userInfo.Sex == 1 ) {
					w_userInfo.VideoTollFreeState = 0;
				} else {
					w_userInfo.VideoTollFreeState = 1;
				}
			}
			w_userInfo.Coin = w_sp.getInt("Coin", 0 );
			w_userInfo.Heart = w_sp.getInt("Heart", 0 );
			w_userInfo.VipLevel = w_sp.getInt("VipLevel", 0 );
			w_userInfo.Notification = w_sp.getInt("Notification", 1 );
			w_userInfo.Notification_push = w_sp.getInt("Notification_push", 1 );
			w_userInfo.NotiSound = w_sp.getInt("NotiSound", 1 );
			w_userInfo.NotiVibration = w_sp.getInt("NotiVibration", 1 );
			w_userInfo.PostCommentNoti = w_sp.getInt("PostCommentNoti", 1 );
			w_userInfo.Local1 = w_sp.getString("Local1", "" );
			w_userInfo.Latitude = w_sp.getString("Latitude", "" );
			w_userInfo.Longitude = w_sp.getString("Longitude", "" );
			w_userInfo.ChatStatus = w_sp.getInt("ChatStatus", 0 );
			w_userInfo.Version = w_sp.getString("Version", "");
			w_userInfo.NewUser = w_sp.getBoolean("NewUser", false);
			w_userInfo.SignupType = w_sp.getString("SignupType", "");
			w_userInfo.Like = w_sp.getString("Like", "");
			w_userInfo.Refund = w_sp.getInt("Refund", 0 );
			w_userInfo.Sms = w_sp.getInt("Sms", 1 );
		}
		return w_userInfo;
	}
	
	/**
	 * True only for positive ids, so the -1 initializer, the -1 load fallback and the 0 set by
	 * allClear all count as no user.
	 */
	public boolean isValid() {
		return ( UserId > 0 );
	}

	/**
	 * Writes the keys fromJSONObject reads plus Local1, Latitude and Longitude, which neither
	 * reader takes back. A JSONException makes the whole result null rather than a partial object.
	 */
	public JSONObject toJSONObject() {
		JSONObject w_json;
		
		w_json = new JSONObject();
		try {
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
		} catch( JSONException e ) {
			w_json = null;
		}
		
		return w_json;
	}

	/**
	 * The keys id, userimage, nickname, sex and age are required: if one is missing or not
	 * convertible, getInt or getString throws, the exception is swallowed and null is returned.
	 * The other seven keys are optional, with fallbacks such as "zz" for flagcode and 1 for
	 * videostate.
	 */
	public static UserInfo fromJSONObject( JSONObject p_json ) {
		UserInfo r_userInfo = null;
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
		
		try {
			w_nUserId = p_json.getInt("id");
			w_strUserImage = p_json.getString("userimage");
			w_strNickName = p_json.getString("nickname");
			w_nSex = p_json.getInt("sex");
			w_nAge = p_json.getInt("age");

			if( p_json.has("motto"))
				w_strMotto = p_json.getString("motto");
			else
				w_strMotto = "";
			if( p_json.has("callheart"))
				w_nCallHeart = p_json.getInt("callheart");
			else
				w_nCallHeart = 0;
			if( p_json.has("local"))
				w_nLocal = p_json.getInt("local");
			else
				w_nLocal = 0;
			if( p_json.has("flagcode"))
				w_strFlagCode = p_json.getString("flagcode");
			else
				w_strFlagCode = "zz";
			if( p_json.has("videostate"))
				w_nVideoState = p_json.getInt("videostate");
			else
				w_nVideoState = 1;
			if( p_json.has("viplevel"))
				w_nVipLevel = p_json.getInt("viplevel");
			else
				w_nVipLevel = 0;
			if( p_json.has("job"))
				w_strJob = p_json.getString("job");
			else
				w_strJob = "";
			r_userInfo = new UserInfo( w_nUserId, w_strUserImage, w_strNickName, w_nSex, w_nAge, w_strMotto, w_nCallHeart, w_nLocal, w_strFlagCode, w_nVideoState, w_nVipLevel, w_strJob );
		} catch( JSONException e ) {
		}
		return r_userInfo;
	}

	/**
	 * Same parsing and fallbacks as fromJSONObject; it then URL-decodes the nickname, and the
	 * motto when it is non-empty, as UTF-8, so "a+b" becomes "a b".
	 */
	public static UserInfo fromJSONObjectDecode( JSONObject p_json ) {
		UserInfo r_userInfo = null;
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
		
		try {
			w_nUserId = p_json.getInt("id");
			w_strUserImage = p_json.getString("userimage");
			w_strNickName = p_json.getString("nickname");
			w_nSex = p_json.getInt("sex");
			w_nAge = p_json.getInt("age");

			if( p_json.has("motto"))
				w_strMotto = p_json.getString("motto");
			else
				w_strMotto = "";
			if( p_json.has("callheart"))
				w_nCallHeart = p_json.getInt("callheart");
			else
				w_nCallHeart = 0;
			if( p_json.has("local"))
				w_nLocal = p_json.getInt("local");
			else
				w_nLocal = 0;
			if( p_json.has("flagcode"))
				w_strFlagCode = p_json.getString("flagcode");
			else
				w_strFlagCode = "zz";
			if( p_json.has("videostate"))
				w_nVideoState = p_json.getInt("videostate");
			else
				w_nVideoState = 1;
			if( p_json.has("viplevel"))
				w_nVipLevel = p_json.getInt("viplevel");
			else
				w_nVipLevel = 0;
			if( p_json.has("job"))
				w_strJob = p_json.getString("job");
			else
				w_strJob = "";
			
			// Decode failures are swallowed. If the nickname decodes but the motto throws, the
			// result has a decoded nickname and a raw motto. If the nickname throws, both stay
			// raw.
			try {
				w_strNickName = URLDecoder.decode(w_strNickName, "utf-8");
				if( ! "".equals( w_strMotto ))
					w_strMotto = URLDecoder.decode(w_strMotto, "utf-8");
			}catch(Exception exc) {}
			
			r_userInfo = new UserInfo( w_nUserId, w_strUserImage, w_strNickName, w_nSex, w_nAge, w_strMotto, w_nCallHeart, w_nLocal, w_strFlagCode, w_nVideoState, w_nVipLevel, w_strJob );
		} catch( JSONException e ) {
		}
		return r_userInfo;
	}

	/**
	 * Resets the fields to empty or default values and then saves, so the stored profile is
	 * overwritten as well. UserId becomes 0, which makes isValid false. VideoTollFreeState is not
	 * reset here, so save writes its current value.
	 */
	public void allClear(Context p_context) {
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
		Notification_push = 1;
		NotiSound = 1;
		NotiVibration = 1;
		PostCommentNoti = 1;
		Local1 = "";
		Latitude = "";
		Longitude = "";
		ChatStatus = 0;
		Version = "";
		NewUser = false;
		SignupType = "";
		Like = "";
		Refund = 0;
		Sms = 1;

		// Must come after the resets so the stored copy matches the cleared fields; without it the
		// next load would bring back the old profile.
		save(p_context);
	}

	public boolean isLocationKnown() {
		double w_local_lat;
		double w_local_lon;
		// an empty or missing coordinate means the location is unknown
		try {
			// Double.parseDouble accepts the text "NaN" without throwing, which is why the parsed
			// values are checked for NaN before returning.
			w_local_lat = Double.parseDouble(Latitude);
			w_local_lon = Double.parseDouble(Longitude);
		} catch( NumberFormatException | NullPointerException e ) {
			return false;
		}

		// Any coordinates that parse count as known, in every hemisphere, e.g. a latitude of -33.9
		// returns true; 0,0 is what is stored when no location can be had.
		return !Double.isNaN(w_local_lat) && !Double.isNaN(w_local_lon) && (w_local_lat != 0 || w_local_lon != 0);
	}
}
