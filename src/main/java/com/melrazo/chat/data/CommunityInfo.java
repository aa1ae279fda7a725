/*
 * Serializable record for one community post, with no methods: counts, status, text, image URL,
 * int time and the author's UserInfo.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class CommunityInfo implements Serializable
{
    public int No;
    public int Category;
    public int Status;
    public int Recommends;
    public int Comments;
    public String Content;
    public String ImageUrl;
    public int Time;
    public UserInfo UserInfo;
}
