/*
 * Serializable record that combines a photo post with its poster's details flattened into fields
 * (id, nickname, sex, age, image URL, flag). Time, Category and Hits are strings here, unlike the
 * int fields of PhotoDetailInfo.
 */
package com.melrazo.chat.data;

import java.io.Serializable;

public class PhotodetailComInfo implements Serializable {
    public int No;
    public String Content;
    public String Time;
    public int Recomcnt;
    public String ImageUrl;
    public int UserId;
    public String UserNickName;
    public int UserSex;
    public String UserImageUrl;
    public String Userflag;
    public String Title;
    public String Category;
    public String Hits;
    public int RegTime;
    public int Userage;
    public UserInfo UserInfo;
    public String Comment;

    public PhotodetailComInfo() {
    }

    /**
     * Copies all fourteen arguments, with the lower-case userage going into Userage; RegTime,
     * UserInfo and Comment keep their defaults.
     */
    public PhotodetailComInfo(int No, String Content, String Time, int Recomcnt, String ImageUrl, int UserId, String UserNickName, int UserSex, int userage, String UserImageUrl, String Userflag, String Title,
                              String Category, String Hits) {
        this.No = No;
        this.Content = Content;
        this.Time = Time;
        this.Recomcnt = Recomcnt;
        this.ImageUrl = ImageUrl;
        this.UserId = UserId;
        this.UserNickName = UserNickName;
        this.UserSex = UserSex;
        this.Userage = userage;
        this.UserImageUrl = UserImageUrl;
        this.Userflag = Userflag;
        this.Title = Title;
        this.Category = Category;
        this.Hits = Hits;
    }
}
