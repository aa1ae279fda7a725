/*
 * Holds one photo post together with its author's details, keeping the author's full UserInfo
 * alongside copied author fields. The constructor turns the numeric ids, recommendation count and
 * status into strings, while category, hits and comments stay ints. The getters return the stored
 * values unchanged.
 */
package com.melrazo.chat.adapter;

import com.melrazo.chat.data.UserInfo;

public class ItemPhoto {

	public UserInfo m_userinfo;
	
	public String content;
	public String ContentImage;
	public String recomcnt;
	public String time;
	public String photoid;
	public String userid;
	public String usernickname;
	public String usersex;
	public String userage;
	public String userimage;
	public String userflagcode;
	public String photostatus;
	public int category;
	public String title;
	public int hits;
	public int comments;
	
	/**
	 * Argument order matters: title comes before category. Ids and counts arrive as ints and are
	 * converted here.
	 */
	public ItemPhoto (UserInfo userInfo, String w_content,String w_contentImage, int w_recomcnt, String w_time,int w_photoid,int w_userid,String w_usernickname, String w_usersex, String w_userage, String w_userimage,String w_userflagcode, int w_photostatus, String w_title, int w_category, int w_hits, int w_comments ) {
		m_userinfo =userInfo;
		
		this.content = w_content;
		this.ContentImage = w_contentImage;
		// String.valueOf turns a number into decimal text, so a recommendation count of 12 is
		// stored as "12".
		this.recomcnt = String.valueOf(w_recomcnt);
		// For a String argument, String.valueOf resolves to the Object overload. A null time,
		// nickname, sex, age, image, flag code or title is therefore stored as the text "null",
		// whereas content and ContentImage are copied directly and can stay null.
		this.time = String.valueOf(w_time);
		this.photoid = String.valueOf(w_photoid);
		this.userid = String.valueOf(w_userid);
		this.usernickname = String.valueOf(w_usernickname);
		this.usersex = String.valueOf(w_usersex);
		this.userage = String.valueOf(w_userage);
		this.userimage = String.valueOf(w_userimage);
		this.userflagcode = String.valueOf(w_userflagcode);
		this.photostatus = String.valueOf(w_photostatus);
		this.category = w_category;
		this.title = String.valueOf(w_title);
		this.hits = w_hits;
		this.comments = w_comments;
		
	}

	public int getComments() {
		return comments;
	}

	public String getContent() {
		return content;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getCategory() {
		return category;
	}

	public String getContentImage() {
		return ContentImage;
	}
	
	public String getRecomCnt() {
		return recomcnt;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getPhotoid() {
		return photoid;
	}
	
	public String getUserid() {
		return userid;
	}

	public String getUsernickname() {
		return usernickname;
	}

	public String getUsersex() {
		return usersex;
	}

	public String getUserage() {
		return userage;
	}

	public String getUserimage() {
		return userimage;
	}

	public String getUserflagcode() {
		return userflagcode;
	}

	/**
	 * Returns photostatus, the decimal text of the int status passed to the constructor.
	 */
	public String getStatus() {
		return photostatus;
	}

	public int getHits() {
		return hits;
	}
	
	public UserInfo getUserinfo() {
		return m_userinfo;
	}
}
