/*
 * Serializable record for one photo post: title, int category, hits, recommend and comment counts,
 * status, content, image URL, int time and the poster's UserInfo.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class PhotoDetailInfo implements Serializable
{
    public int No;
    public String title;
    public int category;
    public String Content;
    public int hits;
    public int Recommends;
    public int Comments;
    public int Status;
    public String ImageUrl;
    public int Time;
    public UserInfo UserInfo;
}
