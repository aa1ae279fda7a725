/*
 * Keeps the app's local chat data in one SQLite database: a message log per partner user, a
 * summary row per partner for the conversation list, friend and block lists, and the set of user
 * images already unlocked. Each public method opens a connection through the helper, runs one or a
 * few statements, and in most cases closes it again, so callers share no open cursor and need no
 * call order beyond constructing the helper. Message status 1 is counted as unread and 0 as read,
 * and tb_msguser.fd_noread is set by addMsgUser and cleared by the mark-read methods. Query
 * results are copied into MsgListInfo and MsgUserListInfo by column position, so the column order
 * in onCreate is part of the contract.
 */
package com.melrazo.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.MsgUserListInfo;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper creates or upgrades the database file lazily, on the first getReadableDatabase
 * or getWritableDatabase call, not in the constructor.
 */
public class DBManager extends SQLiteOpenHelper {

    Context m_context;
    public DBManager(Context context) {
        // Version 24 is compared with the version stored in the file; when the stored one is
        // lower, onUpgrade runs before the first connection is handed out.
        super(context, "newfacedate.db", null, 24);
        m_context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column positions here are read by index in getMsgList: 0 fd_id, 1 fd_user_id, 2
        // fd_message, 3 fd_time, 4 fd_me, 5 fd_status, 6 fd_type. fd_id grows with each insert,
        // which is what gives getMsgList its oldest-first order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "tb_messages"
                + " ("
                + "fd_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fd_user_id" + " INTEGER, "			//ユーザーＩＤ
                + "fd_message" + " TEXT, "					//メッセージ
                + "fd_time" + " INTEGER, "					//時間
                + "fd_me" + " INTEGER, "					//自分か？
                + "fd_status" + " INTEGER, "				//0:既読 1:未読
                + "fd_type" + " INTEGER"					//メッセージの種類
                + ");");

        // addMsgUser and addMsgUserHeartTime update rather than insert when the user already has a
        // row, which keeps one row per partner; getMsgUserList reads positions 1 to 9, and
        // fd_level holds the millisecond timestamp that isMsgHeartTime adds a day to.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "tb_msguser"
                + " ("
                + "fd_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fd_user_id" + " INTEGER, "				//ユーザーＩＤ
                + "fd_faceurl" + " TEXT, "					//画像のURL
                + "fd_nickname" + " TEXT, "				//ユーザーの名前
                + "fd_sex" + " INTEGER, "					//性別
                + "fd_time" + " INTEGER, "					//最後のトーク時間
                + "fd_noread" + " INTEGER, "				//未読カウント
                + "fd_message" + " TEXT, "					//最後のメッセージ
                + "fd_vip" + " INTEGER, "					//VIPレベル
                + "fd_level" + " INTEGER"					//ハートの時刻
                + ");");

        // fd_user_id has no uniqueness constraint here or in tb_block_users, so each add call
        // creates another row for the same user.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "tb_friend_users"
                + " ("
                + "fd_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fd_user_id" + " INTEGER, "
                + "fd_status" + " INTEGER, "
                + "fd_level" + " INTEGER"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "tb_block_users"
                + " ("
                + "fd_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fd_user_id" + " INTEGER, "
                + "fd_status" + " INTEGER, "
                + "fd_level" + " INTEGER"
                + ");");
        // The composite primary key makes each user and image URL pair appear at most once; a
        // repeated insert of the same pair is rejected by SQLite.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "tb_paid_images"
                + " ("
                + "fd_user_id" + " INTEGER, "
                + "fd_image_url" + " TEXT, "
                + "PRIMARY KEY(" + "fd_user_id" + ", " + "fd_image_url" + ")"
                + ");");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every CREATE statement uses IF NOT EXISTS, so rerunning onCreate only adds tables
        // missing from an older file; existing tables keep their columns and rows unchanged.
        onCreate(db);
    }

    public void addMessage(int p_userId, String p_msg, long p_time, int p_me, int p_status, int p_type){
        SQLiteDatabase w_db = getWritableDatabase();
        ContentValues w_cv = new ContentValues();
        w_cv.put("fd_user_id", p_userId);
        w_cv.put("fd_message", p_msg);
        w_cv.put("fd_time", p_time);
        w_cv.put("fd_me", p_me);
        w_cv.put("fd_status", p_status);
        w_cv.put("fd_type", p_type);
        // The row id returned by insert is not used, so a failed insert is not reported to the
        // caller.
        w_db.insert("tb_messages", null, w_cv);
        w_db.close();
    }

    //指定されたユーザとのメッセージリストを作成。
    public ArrayList<MsgListInfo> getMsgList(int userId) {
        ArrayList<MsgListInfo> w_MsgList = new ArrayList<MsgListInfo>();
        SQLiteDatabase w_db = this.getReadableDatabase();
        // userId is an int, so concatenating it into the SQL can only add digits and a sign.
        String w_strQuery = "SELECT * FROM " + "tb_messages" + " WHERE " + "fd_user_id" + " = " + userId + " ORDER BY " + "fd_id" + " ASC;";
        Cursor w_cur = w_db.rawQuery(w_strQuery, null);
        while (w_cur.moveToNext()) {
            MsgListInfo w_MsgListInfo = new MsgListInfo();
            // Index 0 is fd_id, which MsgListInfo does not keep; the other indexes follow the
            // tb_messages column order from onCreate.
            w_MsgListInfo.userId = w_cur.getInt(1);
            w_MsgListInfo.message = w_cur.getString(2);
            w_MsgListInfo.time = w_cur.getLong(3);
            w_MsgListInfo.me = w_cur.getInt(4);
            w_MsgListInfo.status = w_cur.getInt(5);
            w_MsgListInfo.type = w_cur.getInt(6);
            w_MsgList.add(w_MsgListInfo);
        }
        w_cur.close();
        w_db.close();
        return w_MsgList;
    }

    public int getNoReadPosion(int userId){
        SQLiteDatabase w_db = this.getReadableDatabase();
        // Counts this user's rows whose fd_status is 0; for example three messages with status 0,
        // 1, 0 give 2.
        String w_strQuery = "SELECT COUNT(" + "fd_id" + ") FROM " + "tb_messages" + " WHERE " + "fd_user_id" + " = " + userId + " AND " + "fd_status" + " = " + "0;";
        Cursor w_cur = w_db.rawQuery(w_strQuery, null);
        int w_Count = 0;
        if (w_cur.moveToNext()){
            w_Count = w_cur.getInt(0);
        }
        w_cur.close();
        return w_Count;
    }

    public int getFriendAddMsg(int userId){
        SQLiteDatabase w_db = this.getReadableDatabase();
        // Type 3 rows are the ones setFriendAddMsg turns into type 0, so after that call this
        // count returns 0 for the same user.
        String w_strQuery = "SELECT COUNT(" + "fd_user_id" + ") FROM " + "tb_messages" + " WHERE " + "fd_user_id" + " = " + userId + " AND " + "fd_type" + " = " + "3;";
        Cursor w_cur = w_db.rawQuery(w_strQuery, null);
        int w_Count = 0;
        if (w_cur.moveToNext()){
            w_Count = w_cur.getInt(0);
        }
        w_cur.close();
        return w_Count;
    }

    public void setFriendAddMsg(int userId){
        SQLiteDatabase w_db = this.getReadableDatabase();
        // Only rows of this user with fd_type 3 change; their text, time and status stay as they
        // were.
        String w_strQuery = "UPDATE " + "tb_messages" + " SET " + "fd_type" + " = 0 WHERE " + "fd_user_id" + " = " + userId + " AND " + "fd_type" + " = 3;";
        w_db.execSQL(w_strQuery);
        w_db.close();
    }
    public void setReceiveGiftHeartMsg(int userId, String p_Message, String p_ChangeMsg){
        SQLiteDatabase w_db = this.getReadableDatabase();
        // The old and new texts go in as bound arguments, so quotes in them need no escaping;
        // every row of this user whose text equals p_Message exactly becomes type 2 with
        // p_ChangeMsg as text, whatever its previous type.
        String w_strQuery = "UPDATE " + "tb_messages" + " SET " + "fd_type" + " = 2, " + "fd_message" + " = ?" + " WHERE " + "fd_user_id" + " = " + userId + " AND " + "fd_message" + " = ?;";
        w_db.execSQL(w_strQuery, new Object[]{p_ChangeMsg, p_Message});
        w_db.close();
    }

    public void setReadAll(int p_userId){
        SQLiteDatabase w_db = this.getWritableDatabase();
        ContentValues w_newValues = new ContentValues();
        w_newValues.put("fd_status", 0);
        // Marks every message with this user as read, then zeroes the matching summary row's
        // unread counter so the conversation list and the message log agree.
        w_db.update("tb_messages", w_newValues, "fd_user_id" + "=?", new String[]{String.valueOf(p_userId)});

        ContentValues w_newValues2 = new ContentValues();
        w_newValues2.put("fd_noread", 0);
        w_db.update("tb_msguser", w_newValues2, "fd_user_id" + "=?", new String[]{String.valueOf(p_userId)});

        w_db.close();
    }

    //未読メッセージがあるかチェックする。
    public boolean getNewMsgCheck(){
        int w_Count = 0;
        SQLiteDatabase w_db = this.getWritableDatabase();
        // Counts unread messages from every user together; the result is 0 when the table is
        // empty, so the check returns false.
        String w_strQuery = "SELECT COUNT(" + "fd_user_id" + ") FROM " + "tb_messages" + " WHERE " + "fd_status" + " = 1";
        Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
        if (w_cursor.moveToNext()){
            w_Count = w_cursor.getInt(0);
        }
        w_cursor.close();
        w_db.close();
        return (w_Count > 0);
    }

    public int getNewMsgCount(){
        int w_Count = 0;
        SQLiteDatabase w_db = this.getWritableDatabase();
        String w_strQuery = "SELECT COUNT(" + "fd_user_id" + ") FROM " + "tb_messages" + " WHERE " + "fd_status" + " = 1";
        Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
        if (w_cursor.moveToNext()){
            w_Count = w_cursor.getInt(0);
        }
        w_cursor.close();
        w_db.close();
        return w_Count;
    }

    public void setTranslateMsg(int p_userId, String p_Message, String p_TransMsg){
        SQLiteDatabase w_db = this.getReadableDatabase();
        ContentValues w_newValues = new ContentValues();
        w_newValues.put("fd_type", 10);
        // Appends the translation on a new line, so "Hi" with translation "Hola" is stored as
        // "Hi\nHola".
        w_newValues.put("fd_message", p_Message + "\n" + p_TransMsg);
        // Only type 0 rows with exactly this text match, and they become type 10, so a second call
        // with the same text finds nothing to change.
        w_db.update("tb_messages", w_newValues, "fd_user_id" + "=? AND " + "fd_message" + "=? AND " + "fd_type" + "=0", new String[]{String.valueOf(p_userId), p_Message});
        w_db.close();
    }

    public void setTransProcess(int p_userId, String p_Message){
        SQLiteDatabase w_db = this.getReadableDatabase();
        ContentValues w_newValues = new ContentValues();
        w_newValues.put("fd_type", 10);
        // Sets type 10 but keeps the text; because setTranslateMsg only matches type 0, a row
        // marked here is no longer updated by setTranslateMsg.
        w_db.update("tb_messages", w_newValues, "fd_user_id" + "=? AND " + "fd_message" + "=? AND " + "fd_type" + "=0", new String[]{String.valueOf(p_userId), p_Message});
        w_db.close();
    }

    //指定されたユーザとのメッセージを削除。
    public void removeMessage(int userId){
        SQLiteDatabase w_db = this.getWritableDatabase();
        w_db.delete("tb_messages", "fd_user_id" + "=?", new String[]{String.valueOf(userId)});
        // The summary row is deleted too, so the partner drops out of getMsgUserList until
        // addMsgUser creates a new row.
        w_db.delete("tb_msguser", "fd_user_id" + "=?", new String[]{String.valueOf(userId)});
        w_db.close();
    }

    public void setAllRead(int m_Select){
        SQLiteDatabase w_db = this.getWritableDatabase();
        // Every message and every summary row is marked read, whatever the value of m_Select.
        String w_strQuery = "UPDATE " + "tb_messages" + " SET " + "fd_status" + " = 0;";
        w_db.execSQL(w_strQuery);
        w_strQuery = "UPDATE " + "tb_msguser" + " SET " + "fd_noread" + " = 0;";
        w_db.execSQL(w_strQuery);
        w_db.close();
    }

    public void setAllDeleteMessage(){
        SQLiteDatabase w_db = this.getWritableDatabase();
        // Friend, block and unlocked-image rows are kept; allClearDB also clears the friend and
        // block lists.
        String w_strQuery = "DELETE FROM " + "tb_messages" + ";";
        w_db.execSQL(w_strQuery);
        w_strQuery = "DELETE FROM " + "tb_msguser" + ";";
        w_db.execSQL(w_strQuery);
        w_db.close();
    }

    //メッセージユーザリストの作成。
    public void addMsgUser(int p_userId, String p_face, String p_nick, int p_sex, long p_time, String p_msg, boolean p_isread, int p_vip){
        int w_read = 0;
        boolean w_bAlreadyExist = false;
        SQLiteDatabase w_db = this.getReadableDatabase();
        // The first query only decides whether the partner already has a summary row; the unread
        // count is then taken either from the message log or from p_isread.
        String w_strQuery = "SELECT * FROM " + "tb_msguser" + " WHERE " + "fd_user_id" + " = " + p_userId;
        Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
        if (w_cursor.moveToNext()){
            w_bAlreadyExist = true;
            // For an existing partner the unread counter is recomputed from the log, so p_isread
            // is ignored; for example two status-1 messages give fd_noread 2.
            w_strQuery = "SELECT COUNT(" + "fd_user_id" + ") FROM " + "tb_messages" + " WHERE " + "fd_user_id" + " = " + p_userId + " AND " + "fd_status" + " = 1";
            Cursor w_cursor2 = w_db.rawQuery(w_strQuery, null);
            if (w_cursor2.moveToNext()){
                w_read = w_cursor2.getInt(0);
            }
            w_cursor2.close();
        }else if (p_isread){
            // A new partner starts with an unread count of 1 when p_isread is true and 0
            // otherwise.
            w_read = 1;
        }
        w_db.close();
        w_db = this.getWritableDatabase();
        if (w_bAlreadyExist){
            ContentValues w_cv = new ContentValues();
            w_cv.put("fd_user_id", p_userId);
            w_cv.put("fd_faceurl", p_face);
            w_cv.put("fd_nickname", p_nick);
            w_cv.put("fd_sex", p_sex);
            w_cv.put("fd_time", p_time);
            w_cv.put("fd_noread", w_read);
            w_cv.put("fd_message", p_msg);
            w_cv.put("fd_vip", p_vip);
            // The update leaves fd_level out, so a heart timestamp stored earlier survives this
            // call; a new row gets fd_level 0 below.
            w_db.update("tb_msguser", w_cv, "fd_user_id" + "=?", new String[]{String.valueOf(p_userId)});

        }else{
            ContentValues w_cv = new ContentValues();
            w_cv.put("fd_user_id", p_userId);
            w_cv.put("fd_faceurl", p_face);
            w_cv.put("fd_nickname", p_nick);
            w_cv.put("fd_sex", p_sex);
            w_cv.put("fd_time", p_time);
            w_cv.put("fd_noread", w_read);
            w_cv.put("fd_message", p_msg);
            w_cv.put("fd_vip", p_vip);
            w_cv.put("fd_level", 0);
            w_db.insert("tb_msguser", null, w_cv);
        }
        w_cursor.close();
        w_db.close();
    }

    //メッセージユーザリストの作成。
    public void addMsgUserHeartTime(int p_userId, String p_face, String p_nick, int p_sex, long p_time, String p_msg, boolean p_isread, int p_vip, long p_heartTime){
        int w_read = 0;
        boolean w_bAlreadyExist = false;
        SQLiteDatabase w_db = this.getReadableDatabase();
        String w_strQuery = "SELECT * FROM " + "tb_msguser" + " WHERE " + "fd_user_id" + " = " + p_userId;
        Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
        if (w_cursor.moveToNext()){
            w_bAlreadyExist = true;
            w_strQuery = "SELECT COUNT(" + "fd_user_id" + ") FROM " + "tb_messages" + " WHERE " + "fd_user_id" + " = " + p_userId + " AND " + "fd_status" + " = 1";
            Cursor w_cursor2 = w_db.rawQuery(w_strQuery, null);
            if (w_cursor2.moveToNext()){
                w_read = w_cursor2.getInt(0);
            }
            w_cursor2.close();
        }else if (p_isread){
            w_read = 1;
        }
        w_db.close();
        w_db = this.getWritableDatabase();
        if (w_bAlreadyExist){
            ContentValues w_cv = new ContentValues();
            w_cv.put("fd_user_id", p_userId);
            w_cv.put("fd_faceurl", p_face);
            w_cv.put("fd_nickname", p_nick);
            w_cv.put("fd_sex", p_sex);
            w_cv.put("fd_time", p_time);
            w_cv.put("fd_noread", w_read);
            w_cv.put("fd_message", p_msg);
            w_cv.put("fd_vip", p_vip);
            // Unlike addMsgUser, both the update and the insert write p_heartTime into fd_level,
            // restarting the window checked by isMsgHeartTime.
            w_cv.put("fd_level", p_heartTime);
            w_db.update("tb_msguser", w_cv, "fd_user_id" + "=?", new String[]{String.valueOf(p_userId)});

        }else{
            ContentValues w_cv = new ContentValues();
            w_cv.put("fd_user_id", p_userId);
            w_cv.put("fd_faceurl", p_face);
            w_cv.put("fd_nickname", p_nick);
            w_cv.put("fd_sex", p_sex);
            w_cv.put("fd_time", p_time);
            w_cv.put("fd_noread", w_read);
            w_cv.put("fd_message", p_msg);
            w_cv.put("fd_vip", p_vip);
            w_cv.put("fd_level", p_heartTime);
            w_db.insert("tb_msguser", null, w_cv);
        }
        w_cursor.close();
        w_db.close();
    }

    public ArrayList<MsgUserListInfo> getMsgUserList(int p_Select){
        ArrayList<MsgUserListInfo> w_MsgUserList = new ArrayList<MsgUserListInfo>();
        SQLiteDatabase w_db = this.getReadableDatabase();
        String w_strQuery = "SELECT * FROM " + "tb_msguser";
        // A p_Select of 0 lists partners with no friend row; any other value lists only partners
        // that have one.
        if(p_Select == 0) {
            w_strQuery = w_strQuery + " WHERE " + "tb_msguser" + "." + "fd_user_id" + " NOT IN (SELECT " + "tb_friend_users" + "." + "fd_user_id" + " FROM " + "tb_friend_users" + ")";
        }else{
            // SELECT * over the join returns the ten tb_msguser columns first, so the indexes
            // below still land on tb_msguser fields; a partner with two friend rows appears twice.
            w_strQuery = w_strQuery + " JOIN " + "tb_friend_users" + " ON " + "tb_msguser" + "." + "fd_user_id" + " = " + "tb_friend_users" + "." + "fd_user_id";
        }
        // Newest conversation first, by the last talk time stored in tb_msguser.
        w_strQuery = w_strQuery + " ORDER BY " + "tb_msguser" + "." + "fd_time" + " DESC;";
        Cursor w_cur = w_db.rawQuery(w_strQuery, null);
        while (w_cur.moveToNext()) {
            MsgUserListInfo w_MsgUserListInfo = new MsgUserListInfo();
            w_MsgUserListInfo.UserId = w_cur.getInt(1);
            w_MsgUserListInfo.ImageURL = w_cur.getString(2);
            w_MsgUserListInfo.NickName = w_cur.getString(3);
            w_MsgUserListInfo.Sex = w_cur.getInt(4);
            w_MsgUserListInfo.Time = w_cur.getLong(5);
            w_MsgUserListInfo.Read = w_cur.getInt(6);
            w_MsgUserListInfo.Msg = w_cur.getString(7);
            w_MsgUserListInfo.VipLevel = w_cur.getInt(8);
            w_MsgUserListInfo.MsgHeartTime = w_cur.getLong(9);
            w_MsgUserList.add(w_MsgUserListInfo);
        }
        w_cur.close();
        w_db.close();
        return w_MsgUserList;
    }

    public boolean isMsgHeartTime(int userId){
        long w_NowTime = System.currentTimeMillis();

        SQLiteDatabase w_db = this.getReadableDatabase();
        String w_strQuery = "SELECT " + "fd_level" + " FROM " + "tb_msguser" + " WHERE " + "fd_user_id" + " = " + userId + ";";
        Cursor w_cur = w_db.rawQuery(w_strQuery, null);
        long w_MsgTime =0;
        if (w_cur.moveToNext()){
            // 24 hours in milliseconds
            w_MsgTime = w_cur.getLong(0) + 86400000L;
        }
        boolean w_isMsgTime =false;
        // With no summary row the end stays 0, so the result is false; otherwise it is true only
        // while the current time is before the end of the window.
        if (w_NowTime < w_MsgTime){
            w_isMsgTime = true;
        }
        w_cur.close();
        return w_isMsgTime;
    }

    //お気に入り・親近感管理
    public void addFriendUser(int userId, int status){
        SQLiteDatabase w_db = this.getWritableDatabase();
        ContentValues w_cv = new ContentValues();
        w_cv.put("fd_user_id", userId);
        w_cv.put("fd_status", status);
        w_db.insert("tb_friend_users", null, w_cv);
        w_db.close();
    }
    public void removeFriendUser(int userId){
        SQLiteDatabase w_db = this.getWritableDatabase();
        // Deletes every friend row for this user, including duplicates left by repeated
        // addFriendUser calls.
        w_db.delete("tb_friend_users", "fd_user_id" + "=?", new String[]{String.valueOf(userId)});
        w_db.close();
    }

    public int isFriendUser(int userId) {
        int w_FriendSt = 0;
        SQLiteDatabase w_db = this.getReadableDatabase();
        String w_strQuery = "SELECT " + "fd_status" + " FROM " + "tb_friend_users" + " WHERE " + "fd_user_id" + " = " + userId + ";";
        Cursor w_cur = w_db.rawQuery(w_strQuery, null);
        // Returns the status of the first matching row; with no row it returns 0, the same value
        // as a stored status of 0.
        if (w_cur.moveToNext()){
            w_FriendSt = w_cur.getInt(0);
        }
        w_cur.close();
        w_db.close();
        return w_FriendSt;
    }
    public void changeFriend(int p_UserId, int p_Status){
        SQLiteDatabase w_db = this.getWritableDatabase();
        // Changes the status on every friend row of this user; when the user has no row nothing is
        // changed or added.
        w_db.execSQL("UPDATE " + "tb_friend_users" + " SET " + "fd_status" + " = " + p_Status + " WHERE " + "fd_user_id" + " = " + p_UserId + ";");
        w_db.close();
    }

    //ブロックユーザー管理
    public void addBlockUser(int userId){
        SQLiteDatabase w_db = this.getWritableDatabase();
        ContentValues w_cv = new ContentValues();
        w_cv.put("fd_user_id", userId);
        // fd_status and fd_level are left NULL; isBlockUser only checks that a row exists.
        w_db.insert("tb_block_users", null, w_cv);
        w_db.close();
    }
    public void removeBlockUser(int userId){
        SQLiteDatabase w_db = this.getWritableDatabase();
        w_db.delete("tb_block_users", "fd_user_id" + "=?", new String[]{String.valueOf(userId)});
        w_db.close();
    }
    public boolean isBlockUser(int userId){
        SQLiteDatabase w_db = this.getReadableDatabase();
        // Asks for fd_id only, since moveToNext returning true is the whole answer.
        Cursor w_cursor = w_db.query("tb_block_users", new String[]{"fd_id"}, "fd_user_id" + "=?", new String[]{String.valueOf(userId)}, "", "", "");
        boolean w_bIsBlock = w_cursor.moveToNext();
        w_cursor.close();
        w_db.close();
        return w_bIsBlock;
    }

    public void allClearDB(){
        SQLiteDatabase w_db = this.getWritableDatabase();
        // WHERE 1 is always true, so each statement empties its table; tb_paid_images is not
        // cleared.
        String w_strQuery = "DELETE FROM " + "tb_messages" + " WHERE 1;";
        w_db.execSQL(w_strQuery);
        w_strQuery = "DELETE FROM " + "tb_msguser" + " WHERE 1;";
        w_db.execSQL(w_strQuery);
        w_strQuery = "DELETE FROM " + "tb_friend_users" + " WHERE 1;";
        w_db.execSQL(w_strQuery);
        w_strQuery = "DELETE FROM " + "tb_block_users" + " WHERE 1;";
        w_db.execSQL(w_strQuery);
        w_db.close();
    }

    public void addUnlockedUserImage(int userid, String imageUrl){
        SQLiteDatabase w_db = this.getWritableDatabase();
        ContentValues w_cv = new ContentValues();
        w_cv.put("fd_user_id", userid);
        w_cv.put("fd_image_url", imageUrl);
        // A repeated user and URL pair breaks the primary key, so insert returns -1, which is
        // ignored, and the table keeps its single row.
        w_db.insert("tb_paid_images", null, w_cv);
        w_db.close();
    }
    public boolean isUserImageUnlocked(int userid, String imageUrl){
        SQLiteDatabase db = this.getReadableDatabase();
        String rawQuery = "SELECT COUNT(*) FROM " + "tb_paid_images" + " WHERE " + "fd_user_id" + " = ? AND " + "fd_image_url" + " = ?";
        String[] whereArgs = {Integer.toString(userid), imageUrl};
        Cursor c = db.rawQuery(rawQuery, whereArgs);
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and getInt(0) is 0 or 1
        // given the primary key.
        c.moveToFirst();
        boolean result = (c.getInt(0) > 0);
        c.close();
        db.close();
        return result;
    }
}
