/*
 * Chat packet carried as JSON: a type and sub-type sent as enum ordinals, send time, sender and
 * recipient users, text content and an encoding flag. toJSONString omits the encoding and stamps
 * the current clock as sendtime. fromJSONString parses that back, URL-decoding content and using
 * the decode variant of UserInfo parsing when encoding is 1. On a JSON error the two return an
 * empty string or null rather than throwing.
 */
package com.melrazo.chat.xmpp;

import com.melrazo.chat.data.UserInfo;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 패킷
 */
public class XmppPacket {

    /**
     * Ordinals are the wire values, so reordering or inserting constants changes what existing
     * numbers mean; for example, 4 is PacketType_RandomVideo.
     */
    public enum PacketType {
        PacketType_Check, PacketType_Video, PacketType_Message, PacketType_Select, PacketType_RandomVideo,
    }
    /**
     * Also sent by ordinal: 0 is PacketSubType_Run and 8 is PacketSubType_Video_Text, the last
     * valid value.
     */
    public enum PacketSubType {
        PacketSubType_Run, PacketSubType_Service,
        PacketSubType_Video, PacketSubType_Video_Start, PacketSubType_Video_Date,
        PacketSubType_Message_Text, PacketSubType_Message_Image, PacketSubType_Select_Friend,
        PacketSubType_Video_Text;
    }

    public PacketType Type;                // 요청유형
    public PacketSubType SubType;        // 요청유형
    public Long SendTime;            // 요청시간
    public UserInfo FromUser;
    public UserInfo ToUser;
    public String Content;
    /**
     * Taken from the optional encoding key on parse, 0 when absent; 1 selects the URL-decoding
     * branch, and toJSONString does not write it.
     */
    public int Encording;

    /**
     * Content starts as an empty string here.
     */
    public XmppPacket(PacketType p_packetType, PacketSubType p_packetSubType, Long p_SendTime, UserInfo p_fromUser, UserInfo p_toUser, int p_nEncoding) {
        Type = p_packetType;
        SubType = p_packetSubType;
        SendTime = p_SendTime;
        FromUser = p_fromUser;
        ToUser = p_toUser;
        Content = "";
        Encording = p_nEncoding;
    }
    public XmppPacket(PacketType p_packetType, PacketSubType p_packetSubType, Long p_SendTime, UserInfo p_fromUser, UserInfo p_toUser, String p_strContent, int p_nEncoding) {
        Type = p_packetType;
        SubType = p_packetSubType;
        SendTime = p_SendTime;
        FromUser = p_fromUser;
        ToUser = p_toUser;
        Content = p_strContent;
        Encording = p_nEncoding;
    }

    /**
     * sendtime is stamped with System.currentTimeMillis on each call rather than taken from
     * SendTime, and encoding is not written; any JSONException turns the whole object into null.
     */
    private JSONObject toJSONObject() {

        JSONObject w_json = new JSONObject();
        try {

            w_json.put("type", new Integer(Type.ordinal()));
            w_json.put("subtype", new Integer(SubType.ordinal()));
            w_json.put("sendtime", new Long(System.currentTimeMillis()));
            w_json.put("from_user", FromUser.toJSONObject());
            w_json.put("to_user", ToUser.toJSONObject());
            w_json.put("content", Content);
        } catch (JSONException e) {
            w_json = null;
        }

        return w_json;
    }

    public String toJSONString() {
        JSONObject w_json = toJSONObject();
        // An object that failed to build becomes "", so callers must treat an empty string as
        // failure.
        if (w_json == null) return "";

        return w_json.toString();
    }

    /**
     * Returns null on malformed JSON, out-of-range ordinals, or a missing type, subtype, sendtime,
     * from_user or to_user key, and on missing content in the plain branch, since org.json getters
     * throw JSONException for absent keys.
     */
    public static XmppPacket fromJSONString(String p_strJson) {

        XmppPacket w_pkt = null;
        try {
            JSONObject w_json = new JSONObject(p_strJson);
            if(w_json == null) {
                w_pkt = null;
            }else {

                int w_nType = w_json.getInt("type");
                int w_nSubType = w_json.getInt("subtype");
                int w_nEncoding = 0;
                // Without the key, encoding stays 0, which is how any output of toJSONString is
                // parsed.
                if(w_json.has("encoding")){
                    w_nEncoding = w_json.getInt("encoding");
                }
                Long w_SendTime = w_json.getLong("sendtime");

                UserInfo w_fromUser;
                UserInfo w_toUser;
                String w_strContent = "";
                if(w_nEncoding == 1){
                    JSONObject w_jsonFromUser = w_json.getJSONObject("from_user");
                    if (w_jsonFromUser == null) {
                        w_fromUser = null;
                    } else {
                        w_fromUser = UserInfo.fromJSONObjectDecode(w_jsonFromUser);
                    }

                    JSONObject w_jsonToUser = w_json.getJSONObject("to_user");
                    if (w_jsonToUser == null) {
                        w_toUser = null;
                    } else {
                        w_toUser = UserInfo.fromJSONObjectDecode(w_jsonToUser);
                    }
                    // URL decoding turns "a%20b" or "a+b" into "a b"; a malformed escape or
                    // missing content falls back to an empty string instead of failing the packet.
                    try{
                        String strEncodingData = w_json.getString("content");
                        w_strContent = URLDecoder.decode(strEncodingData,"utf-8");
                    }catch(Exception e){
                        w_strContent = "";
                    }
                }else {
                    JSONObject w_jsonFromUser = w_json.getJSONObject("from_user");
                    if (w_jsonFromUser == null) {
                        w_fromUser = null;
                    } else {
                        w_fromUser = UserInfo.fromJSONObject(w_jsonFromUser);
                    }

                    JSONObject w_jsonToUser = w_json.getJSONObject("to_user");
                    if (w_jsonToUser == null) {
                        w_toUser = null;
                    } else {
                        w_toUser = UserInfo.fromJSONObject(w_jsonToUser);
                    }
                    w_strContent = w_json.getString("content");
                }
                PacketType[] w_types = PacketType.values();
                PacketSubType[] w_subTypes = PacketSubType.values();
                // Ordinals are bounds-checked before indexing values(), so type 5 or subtype 9
                // returns null instead of throwing.
                if (w_nType < 0 || w_nType >= w_types.length || w_nSubType < 0 || w_nSubType >= w_subTypes.length) {
                    w_pkt = null;
                } else {
                    // Keeps the parsed sendtime, which for a packet built by toJSONString is the
                    // moment it was serialised.
                    w_pkt = new XmppPacket(w_types[w_nType], w_subTypes[w_nSubType], w_SendTime, w_fromUser, w_toUser, w_strContent, w_nEncoding);
                }
            }
        } catch (JSONException e) {
            w_pkt = null;
        }

        return w_pkt;
    }

}
