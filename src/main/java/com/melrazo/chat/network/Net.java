/*
 * Wraps every call the app makes to its chat backend. Each public method packs its arguments into
 * a slash-separated parameter string and hands it to one of three senders. doRequest puts the
 * signed-in user's id and the stored password m_Password in front of the function name, while
 * doOrgRequest sends the function name and arguments alone; both Base64-encode the whole string
 * behind a decodeSite/ path. doPostRequest instead puts the function name in the path and sends
 * form fields. A reply with result_code 0 is turned by parseResponse into the ResponseResult
 * subclass chosen by the integer function id, and every other outcome reaches
 * OnResponseListener.onFailure. All three senders, and translate, first cancel whatever the shared
 * client still has in flight, so two calls should not overlap when both replies matter.
 */
package com.melrazo.chat.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.CommentInfo;
import com.melrazo.chat.data.CommunityInfo;
import com.melrazo.chat.data.MatchingInfo;
import com.melrazo.chat.data.PhotoDetailInfo;
import com.melrazo.chat.data.PhotodetailComInfo;
import com.melrazo.chat.data.PopupInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.data.WritingInfo;
import com.melrazo.chat.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its AsyncHttpClient, its id-to-path table and its copy of the password, but
 * all instances share the static URL_SERVER. A cancel issued by one Net therefore only touches
 * requests started through that same instance's client.
 */
public class Net {

    private final static String TAG = "Net";
    private final static boolean ISTAG = true;

    /**
     * The constructor prepends its url argument to this static value, and every sender and
     * uploadFile start their URLs from the result.
     */
    public static String URL_SERVER = "/index.php/newapi/";


    /**
     * ResponseListener
     */
    public interface OnResponseListener {
        /**
         * result is the parsed subclass for the function that was called, and the caller must cast
         * it to that subclass. It is null for functions that parseResponse has no case for, such
         * as logout, removeFriend, setBlock, createPost or setUserLocation.
         */
        public void onSuccess(ResponseResult result);
        /**
         * resultCode is the server's non-zero result_code, or 0 when the connection fails or the
         * reply cannot be read. For code 900 from the two GET senders, the message ends with
         * "#id#status#", taken from the reply.
         */
        public void onFailure(int resultCode, String resultMessage);
    }

    /**
     * Integer ids, one per endpoint. The constructor maps each id to the path name the server
     * expects, and parseResponse switches on the same ids. A new endpoint therefore needs an id, a
     * map entry and, if its reply carries data, a case in parseResponse.
     */
    private static final int f_login = 1;
    private static final int f_logout = 2;
    private static final int f_signupreay = 3;
    private static final int f_signup = 4;
    private static final int f_getUserList = 5;
    private static final int f_setUserInfo = 6;
    private static final int f_getFriendList = 7;
    private static final int f_isCheckFriend = 8;
    private static final int f_addFriend = 9;
    private static final int f_removeFriend = 10;
    private static final int f_uploadFile = 11;
    private static final int f_setUserVideoState = 12;
    private static final int f_getVideoLog = 13;
    private static final int f_getVideoEndLog = 14;
    private static final int f_addVideoHeartpointLog = 15;
    private static final int f_presentHeartpointLog = 16;
    private static final int f_getBlockList = 17;
    private static final int f_setBlock = 18;
    private static final int f_setUnblock = 19;
    private static final int f_getUserInfo = 20;
    private static final int f_getFriendIdList = 21;
    private static final int f_getBlockIdList = 22;
    private static final int f_boughtHeart = 23;
    private static final int f_requestRefund = 24;
    private static final int f_changeCoin = 25;
    private static final int f_unregister = 26;
    private static final int f_userHC = 27;
    private static final int f_createPost = 28;
    private static final int f_getPosts = 29;
    private static final int f_deletePost = 30;
    private static final int f_recommendPost = 31;
    private static final int f_writePostComment = 32;
    private static final int f_getPostComment = 33;
    private static final int f_deletePostComment = 34;
    private static final int f_getPostList = 35;
    private static final int f_getCheckPayByMobile = 36;
    private static final int f_getPost = 37;
    private static final int f_report = 38;
    private static final int f_GiftHeart = 39;
    private static final int f_ReceiveGiftHeart = 40;
    private static final int f_EmoticonList = 41;
    private static final int f_registerDirect = 42;
    private static final int f_checkVideo = 43;
    private static final int f_checkMsgHeart = 44;
    private static final int f_checkVideoHeart = 45;
    private static final int f_checkSMSkey = 46;
    private static final int f_setCategory = 47;
    private static final int f_checkCategoryFriend = 48;
    private static final int f_getVideoFreeLog = 49;
    private static final int f_getIpPort = 50;
    private static final int f_getVideoUrl = 51;
    private static final int f_getVideoTime = 52;
    private static final int f_getUpdateUrl = 53;
    private static final int f_getCoupleCnt = 54;
    private static final int f_setUserTollFree = 55;
    private static final int f_getUserTollFree = 56;
    private static final int f_buyAutoHeart = 57;
    private static final int f_getMsgHeart = 58;
    private static final int f_setMsgHeartTime = 59;
    private static final int f_getCheckInInfo = 60;
    private static final int f_setCheckIn = 61;
    private static final int f_sendSms = 62;
    private static final int f_checkSms = 63;
    private static final int f_getConfirmPoint = 64;
    private static final int f_VipHeart = 65;
    private static final int f_CheckPakage = 66;
    private static final int f_RandomConnect = 67;
    private static final int f_GetRandomVideoUrl = 68;
    private static final int f_SetRandomStatus = 69;
    private static final int f_GetCheckAutoPay = 70;
    private static final int f_CheckPayList = 71;
    private static final int f_getUserArea = 72;
    private static final int f_getMatchingList = 73;
    private static final int f_createChat = 74;
    private static final int f_CallHeartList = 75;
    private static final int f_getCheckPopup = 76;
    private static final int f_setChatStatus = 77;
    private static final int f_getCheckUpdate = 78;
    private static final int f_getCheckNewUser = 79;
    private static final int f_getRankList = 80;
    private static final int f_getPopupImg = 81;
    private static final int f_boughtHeart_event = 82;
    private static final int f_createPhotalk = 83;
    private static final int f_getPhotoDetailList = 84;
    private static final int f_writePhotoComment = 85;
    private static final int f_getPhotoDetailComment = 86;
    private static final int f_deletePhotoComment = 87;
    private static final int f_recommendPhoto = 88;
    private static final int f_getCheckMask = 89;
    private static final int f_setApiLoginUpdate = 90;
    private static final int f_getRaffleResult = 91;
    private static final int f_getRafflePoint = 92;
    private static final int f_getRaffleReset = 93;
    private static final int f_setUserLike = 94;
    private static final int f_getUserLike = 95;
    private static final int f_find_pass = 96;
    private static final int f_pass_change = 97;
    private static final int f_setUserLocation = 98;
    private static final int f_getUserPhotoHistory = 99;
    private static final int f_getUserImageList = 100;
    private static final int f_setUserImageList = 101;
    private static final int f_unlockUserImage = 102;
    private static final int f_setUserVoiceState = 103;
    private static final int f_getVoiceUrl = 104;
    private static final int f_getRefund = 105;
    private static final int f_getPaymentRating = 106;
    private static final int f_setPaylog = 107;
    private static final int f_setSms = 108;

    /**
     * This password goes inside every doRequest path and is appended to the doPostRequest
     * arguments. It starts as the value saved under "Pw" in the "UserInfo" preferences, or empty
     * if there is none. login and signupready replace it with the raw, unencoded password they are
     * given.
     */
    private String m_Password = "";

    /**
     * url  key
     */
    HashMap<Integer, String> m_mapFuncInfo = null;
    /**
     * A single client carries every request from this instance. That is why the cancelAllRequests
     * calls in the senders reach requests started by any other method here. The two arguments are
     * the ports the library uses for http and https.
     */
    AsyncHttpClient m_httpClient = null;

    /**
     * The context's application context must be an ApplicationSetting, or the cast below throws.
     * The saved password, the base URL and the id table are all set here, before any request can
     * run.
     */
    public Net(final Context p_context, String url) {
        // Kept for doRequest, which reads the current user's id from m_app.getMe() each time it
        // builds a path.
        m_app = (ApplicationSetting) p_context.getApplicationContext();
        SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (w_sp != null) {
            // If the key is missing, the password is empty, and doRequest still places it between
            // two slashes. For example, user 42 calling getUserInfo for user 7 gives
            // "42//getUserInfo/7".
            m_Password = w_sp.getString("Pw", "");
        }
        // For a url argument X, the result is X followed by "/index.php/newapi/". Because the
        // field is static, the new value is what every later URL starts with.
        URL_SERVER = url + URL_SERVER;
        // The first argument is the http port and the second the https port.
        m_httpClient = new AsyncHttpClient(80, 443);
        // The values here are what the server sees, and they often differ from the Java method
        // names. For example, f_unregister sends leaveApp, f_changeCoin sends transferCoin,
        // f_userHC sends getUserItem and f_setChatStatus sends setChatStatus.
        m_mapFuncInfo = new HashMap<>();
        m_mapFuncInfo.put(f_login, "login");
        m_mapFuncInfo.put(f_logout, "logout");
        m_mapFuncInfo.put(f_signupreay, "signup_ready");
        m_mapFuncInfo.put(f_signup, "signup");
        m_mapFuncInfo.put(f_getUserList, "getUserList");
        m_mapFuncInfo.put(f_setUserInfo, "setUserInfo");
        m_mapFuncInfo.put(f_getFriendList, "getFriendList");
        m_mapFuncInfo.put(f_isCheckFriend, "checkFriend");
        m_mapFuncInfo.put(f_addFriend, "addFriend");
        m_mapFuncInfo.put(f_removeFriend, "removeFriend");
        m_mapFuncInfo.put(f_uploadFile, "uploadFile");
        m_mapFuncInfo.put(f_setUserVideoState, "setUserVideoState");
        m_mapFuncInfo.put(f_getVideoLog, "getVideoLog");
        m_mapFuncInfo.put(f_getVideoEndLog, "getVideoEndLog");
        m_mapFuncInfo.put(f_addVideoHeartpointLog, "addVideoHeartpointLog");
        m_mapFuncInfo.put(f_presentHeartpointLog, "PresentHeartpointLog");
        m_mapFuncInfo.put(f_getBlockList, "getFriendBlockList");
        m_mapFuncInfo.put(f_setBlock, "addFriendBlock");
        m_mapFuncInfo.put(f_setUnblock, "removeFriendBlock");
        m_mapFuncInfo.put(f_getUserInfo, "getUserInfo");
        m_mapFuncInfo.put(f_getFriendIdList, "getFriendIdList");
        m_mapFuncInfo.put(f_getBlockIdList, "getFriendBlockIdList");
        m_mapFuncInfo.put(f_boughtHeart, "boughtHeartpoint");
        m_mapFuncInfo.put(f_requestRefund, "requestRefund");
        m_mapFuncInfo.put(f_changeCoin, "transferCoin");
        m_mapFuncInfo.put(f_unregister, "leaveApp");
        m_mapFuncInfo.put(f_userHC, "getUserItem");
        m_mapFuncInfo.put(f_createPost, "createPost");
        m_mapFuncInfo.put(f_getPosts, "getPosts");
        m_mapFuncInfo.put(f_deletePost, "deletePost");
        m_mapFuncInfo.put(f_recommendPost, "recommendPost");
        m_mapFuncInfo.put(f_writePostComment, "writePostComment");
        m_mapFuncInfo.put(f_getPostComment, "getPostComments");
        m_mapFuncInfo.put(f_deletePostComment, "deletePostComment");
        m_mapFuncInfo.put(f_getPostList, "getPostList");
        m_mapFuncInfo.put(f_getCheckPayByMobile, "getCheckPayByMobile");
        m_mapFuncInfo.put(f_getPost, "getPostsOne");
        m_mapFuncInfo.put(f_report, "report");
        m_mapFuncInfo.put(f_GiftHeart, "PresentHeartpointLogOnMsg");
        m_mapFuncInfo.put(f_ReceiveGiftHeart, "PresentCoinLogOnMsg");
        m_mapFuncInfo.put(f_EmoticonList, "getEmoticonList");
        m_mapFuncInfo.put(f_registerDirect, "registerDirect");
        m_mapFuncInfo.put(f_checkVideo, "checkVideoHeartpointSublog");
        m_mapFuncInfo.put(f_checkMsgHeart, "checkPresentOnMsg");
        m_mapFuncInfo.put(f_checkVideoHeart, "checkPresent");
        m_mapFuncInfo.put(f_checkSMSkey, "getAddressPromoteKey");
        m_mapFuncInfo.put(f_setCategory, "setUserCategory");
        m_mapFuncInfo.put(f_checkCategoryFriend, "getCategoryFriend");
        m_mapFuncInfo.put(f_getVideoFreeLog, "getTollFreeVideoLog");
        m_mapFuncInfo.put(f_setUserTollFree, "setUserTollFree");
        m_mapFuncInfo.put(f_getUserTollFree, "getUserTollFree");
        m_mapFuncInfo.put(f_buyAutoHeart, "boughtHeartpointAutopay");
        m_mapFuncInfo.put(f_getMsgHeart, "getSendMsgCharge");
        m_mapFuncInfo.put(f_setMsgHeartTime, "addUserHeartpoint");
        m_mapFuncInfo.put(f_getCheckInInfo, "getCheckInCharge");
        m_mapFuncInfo.put(f_setCheckIn, "checkIn");
        m_mapFuncInfo.put(f_sendSms, "sendSms");
        m_mapFuncInfo.put(f_checkSms, "checkSms");
        m_mapFuncInfo.put(f_getConfirmPoint, "getConfirmCharge");
        m_mapFuncInfo.put(f_VipHeart, "getEventHeartpoint");
        m_mapFuncInfo.put(f_CheckPakage, "getPkgName");
        m_mapFuncInfo.put(f_RandomConnect, "getRandomUser");
        m_mapFuncInfo.put(f_GetRandomVideoUrl, "getVideoUrlRandom");
        m_mapFuncInfo.put(f_SetRandomStatus, "setRandomStatus");
        m_mapFuncInfo.put(f_GetCheckAutoPay, "getCheckAutoPay");
        m_mapFuncInfo.put(f_CheckPayList, "getpaylist");

        m_mapFuncInfo.put(f_getIpPort, "getIpPort");
        m_mapFuncInfo.put(f_getVideoUrl, "getVideoUrl");
        m_mapFuncInfo.put(f_getVideoTime, "getVideoTime");
        m_mapFuncInfo.put(f_getUpdateUrl, "getUpdateUrl");
        m_mapFuncInfo.put(f_getCoupleCnt, "getCoupleCnt");
        m_mapFuncInfo.put(f_getUserArea, "getUserArea");
        m_mapFuncInfo.put(f_getMatchingList, "getMatchingList");
        m_mapFuncInfo.put(f_createChat, "createChat");
        m_mapFuncInfo.put(f_CallHeartList, "getCallHeartList");
        m_mapFuncInfo.put(f_getCheckPopup, "getCheckPopup");
        m_mapFuncInfo.put(f_getCheckUpdate, "getCheckUpdate");
        m_mapFuncInfo.put(f_getCheckNewUser, "getCheckNewUser");
        m_mapFuncInfo.put(f_setChatStatus, "setChatStatus");
        m_mapFuncInfo.put(f_getRankList, "getRankList");
        m_mapFuncInfo.put(f_createPhotalk, "createPhotalk");
        m_mapFuncInfo.put(f_getPhotoDetailList, "getPhotoDetailList");
        m_mapFuncInfo.put(f_writePhotoComment, "writePhotoComment");
        m_mapFuncInfo.put(f_getPhotoDetailComment, "getPhotoDetailComments");
        m_mapFuncInfo.put(f_deletePhotoComment, "deletePhotoComment");
        m_mapFuncInfo.put(f_recommendPhoto, "recommendPhoto");
        m_mapFuncInfo.put(f_getPopupImg, "getPopupImg");
        m_mapFuncInfo.put(f_boughtHeart_event, "boughtHeartpoint_event");
        m_mapFuncInfo.put(f_getCheckMask, "getCheckMask");
        m_mapFuncInfo.put(f_setApiLoginUpdate, "setApiLoginUpdate");
        m_mapFuncInfo.put(f_getRaffleResult, "getRaffleResult");
        m_mapFuncInfo.put(f_getRafflePoint, "getRafflePoint");
        m_mapFuncInfo.put(f_getRaffleReset, "getRaffleReset");
        m_mapFuncInfo.put(f_setUserLike, "setUserLike");
        m_mapFuncInfo.put(f_getUserLike, "getUserLike");
        m_mapFuncInfo.put(f_find_pass, "find_pass");
        m_mapFuncInfo.put(f_pass_change, "pass_change");
        m_mapFuncInfo.put(f_setUserLocation, "setUserLocation");
        m_mapFuncInfo.put(f_getUserPhotoHistory, "getUserPhotoHistory");
        m_mapFuncInfo.put(f_getUserImageList, "getUserImageList");
        m_mapFuncInfo.put(f_setUserImageList, "setUserImageList");
        m_mapFuncInfo.put(f_unlockUserImage, "unlockUserImage");
        m_mapFuncInfo.put(f_getVoiceUrl, "getVoiceUrl");
        m_mapFuncInfo.put(f_getRefund, "getRefund");
        m_mapFuncInfo.put(f_getPaymentRating, "getPaymentRating");
        m_mapFuncInfo.put(f_setPaylog, "setPaylog");
        m_mapFuncInfo.put(f_setSms, "setSms");
    }

    /**
     * GET http network original url
     *
     * @param p_bShowProgressDialog
     * @param p_context
     * @param p_nFuncId
     * @param p_strRequestParams
     * @param p_responseListener
     */
    private void doOrgRequest(boolean p_bShowProgressDialog, Context p_context, int p_nFuncId, String p_strRequestParams,
                              OnResponseListener p_responseListener) {
        // Cancelling first aborts any request still running on this client, including one started
        // by a different method of this Net. A caller that fires two requests back to back will
        // only get a reply for the second.
        if (m_httpClient != null) {
            m_httpClient.cancelAllRequests(true);
        }
        ProgressDialog w_dlgProgress = null;
        if (p_bShowProgressDialog) {
            // The dialog shows the net_dlg_wait text. It exists only when the caller asks for it,
            // so every later use checks dialog for null.
            w_dlgProgress = ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_wait));
        }
        if (w_dlgProgress != null) {
            // Cancelling the dialog cancels every request on the shared client, not only this one.
            // The listener may then never hear back.
            w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (m_httpClient != null) {
                        m_httpClient.cancelAllRequests(true);
                    }
                }
            });
            w_dlgProgress.setCancelable(true);
        }

        // The final URL is the base URL, then "decodeSite/", then a single URL-encoded Base64
        // segment that holds the function name and its arguments.
        String w_strFuncUrl = URL_SERVER + "decodeSite/";
        String w_base64Params;
        // No user id or password goes in front of the name here. That is why this sender serves
        // calls made before sign-in, such as login, getIpPort and find_pass. An id missing from
        // the map would yield the text "null".
        w_base64Params = m_mapFuncInfo.get(p_nFuncId);
        // Null and empty parameters both leave the bare name with no trailing slash. For example,
        // getIpPort sends just "getIpPort".
        if (p_strRequestParams != null && p_strRequestParams.length() > 0) {
            w_base64Params = w_base64Params + "/" + p_strRequestParams;
        }
        // the parameters may carry credentials, so only the function name is logged
        Util.DebugLog(TAG, "doOrgRequest URL : " + m_mapFuncInfo.get(p_nFuncId), ISTAG);
        // getBytes uses the platform default charset, which is UTF-8 on Android. Base64.DEFAULT
        // breaks lines every 76 characters and ends with a newline, so the output can contain '+',
        // '/', '=' and newlines. URLEncoder turns these into %2B, %2F, %3D and %0A, so the whole
        // string travels as one path segment.
        String w_pram = Base64.encodeToString(w_base64Params.getBytes(), Base64.DEFAULT);
        try {
            w_pram = URLEncoder.encode(w_pram, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        w_strFuncUrl += w_pram ;

        // Sets a 10000 ms timeout on the shared client. uploadFile sets none of its own, so it
        // runs with whatever value was last set here.
        m_httpClient.setTimeout(10000);
        // A final copy, so the anonymous handler below can reach the dialog, which may be null.
        final ProgressDialog dialog = w_dlgProgress;
        m_httpClient.get(w_strFuncUrl, new AlwaysAsyncJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
                Util.DebugLog(TAG, "doOrgRequest " + m_mapFuncInfo.get(p_nFuncId) + " result : " + p_jsonResponse, ISTAG);
                if (dialog != null) {
                    // If dismiss throws, the method returns before the listener is called, so that
                    // reply produces no callback at all.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        return;
                    }
                }
                try {
                    // A missing or non-numeric result_code throws JSONException and ends in the
                    // catch below. getInt also accepts numeric strings, so "0" counts as success.
                    int w_nRsCode = p_jsonResponse.getInt("result_code");
                    if (w_nRsCode == 0) {
                        // parseResponse can throw JSONException when a field it needs is missing,
                        // and that takes the same failure path. It can also return null, and the
                        // listener then receives null.
                        ResponseResult w_result = Net.this.parseResponse(p_nFuncId, p_jsonResponse);
                        if (p_responseListener != null) {
                            p_responseListener.onSuccess(w_result);
                        }
                    } else {
                        String w_strRsMsg = p_jsonResponse.getString("result_msg");
                        if (w_nRsCode == 900) {
                            // The error message is extended with the reply's id and status. For
                            // example, message "m" with id 12 and status 3 becomes "m#12#3#".
                            // Missing id or status fields throw and end in the JSONException
                            // branch instead.
                            w_strRsMsg += ("#" + p_jsonResponse.getInt("id") + "#" + p_jsonResponse.getInt("status") + "#");
                        }
                        if (p_responseListener != null) {
                            p_responseListener.onFailure(w_nRsCode, w_strRsMsg);
                        }
                    }
                } catch (JSONException e) {
                    if (p_responseListener != null) {
                        // The message is the literal text "net_result_error", not the resource
                        // string that uploadFile reads for the same situation.
                        p_responseListener.onFailure(0, "net_result_error");
                    }
                } catch (Exception e) {
                    // Any other exception, including one thrown from inside the listener's own
                    // onSuccess, is only printed, and no failure callback follows.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
                // Here response is whatever JSON the error body held, or null. It is logged but
                // never passed on.
                Util.DebugLog(TAG, "doOrgRequest " + m_mapFuncInfo.get(p_nFuncId) + " result fail: " + response, ISTAG);
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (p_responseListener != null) {
                        // Every transport failure, whatever its HTTP status, reaches the listener
                        // as code 0 with the net_connect_error string. The empty catch means a
                        // failing dismiss or getString silently drops the callback.
                        p_responseListener.onFailure(0, p_context.getString(R.string.net_connect_error));
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * GET http network
     *
     * @param p_bShowProgressDialog
     * @param p_context
     * @param p_nFuncId
     * @param p_strRequestParams
     * @param p_responseListener
     */
    private void doRequest(boolean p_bShowProgressDialog, Context p_context, int p_nFuncId, String p_strRequestParams,
                           OnResponseListener p_responseListener) {
        // This sender follows the same flow as doOrgRequest, with the same cancel-first rule:
        // starting any doRequest call aborts whatever this client was still doing.
        if (m_httpClient != null) {
            m_httpClient.cancelAllRequests(true);
        }
        ProgressDialog w_dlgProgress = null;
        if (p_bShowProgressDialog) {
            // The dialog shows only when the caller passes true; many read-only calls pass false
            // to stay silent.
            w_dlgProgress = ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_wait));
        }
        if (w_dlgProgress != null) {
            w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (m_httpClient != null) {
                        m_httpClient.cancelAllRequests(true);
                    }
                }
            });
            w_dlgProgress.setCancelable(true);
        }

        // The URL has the same shape as doOrgRequest's: base URL, "decodeSite/", then one encoded
        // segment.
        String w_strFuncUrl = URL_SERVER + "decodeSite/";
        String w_base64Params;
        // The segment always starts with the current user's id and the stored password. For
        // example, user 42 with password "pw" calling getUserInfo for 7 sends
        // "42/pw/getUserInfo/7" before encoding. The user id is read from m_app.getMe() at the
        // moment the request is built.
        w_base64Params = m_app.getMe().UserId + "/" + m_Password + "/" + m_mapFuncInfo.get(p_nFuncId);
        // Arguments are appended as they come in. Callers that URL-encoded a field therefore send
        // percent escapes inside the Base64 text, and the server sees them only after decoding the
        // Base64.
        if (p_strRequestParams != null && p_strRequestParams.length() > 0) {
            w_base64Params = w_base64Params + "/" + p_strRequestParams;
        }
        // the parameters carry the password, so only the function name is logged
        Util.DebugLog(TAG, "doRequest URL : " + m_mapFuncInfo.get(p_nFuncId), ISTAG);
        // Long parameter strings pass 76 Base64 characters, so the encoded text holds several
        // newlines. Each one becomes %0A once the text is URL-encoded.
        String w_pram = Base64.encodeToString(w_base64Params.getBytes(), Base64.DEFAULT);
        try {
            w_pram = URLEncoder.encode(w_pram, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        w_strFuncUrl += w_pram ;

        // Each call resets the client timeout to 10000 ms, whatever a previous call had set.
        m_httpClient.setTimeout(10000);
        final ProgressDialog dialog = w_dlgProgress;
        m_httpClient.get(w_strFuncUrl, new AlwaysAsyncJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
                Util.DebugLog(TAG, "doRequest " + m_mapFuncInfo.get(p_nFuncId) + " result : " + p_jsonResponse, ISTAG);
                // As in doOrgRequest, a dismiss that throws ends the handler with no callback.
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        return;
                    }
                }
                try {
                    // Success is decided only by result_code == 0; the HTTP status is not checked
                    // here.
                    int w_nRsCode = p_jsonResponse.getInt("result_code");
                    if (w_nRsCode == 0) {
                        // The concrete result type depends only on p_nFuncId, not on the reply's
                        // content.
                        ResponseResult w_result = Net.this.parseResponse(p_nFuncId, p_jsonResponse);
                        if (p_responseListener != null) {
                            p_responseListener.onSuccess(w_result);
                        }
                    } else {
                        String w_strRsMsg = p_jsonResponse.getString("result_msg");
                        // Only the two GET senders add the "#id#status#" suffix for code 900;
                        // doPostRequest passes the message unchanged.
                        if (w_nRsCode == 900) {
                            w_strRsMsg += ("#" + p_jsonResponse.getInt("id") + "#" + p_jsonResponse.getInt("status") + "#");
                        }
                        if (p_responseListener != null) {
                            p_responseListener.onFailure(w_nRsCode, w_strRsMsg);
                        }
                    }
                } catch (JSONException e) {
                    if (p_responseListener != null) {
                        // Missing result_code, result_msg or parsed fields all reach the caller as
                        // code 0 with this fixed text.
                        p_responseListener.onFailure(0, "net_result_error");
                    }
                } catch (Exception e) {
                    // Exceptions thrown by the listener are printed and swallowed, so they do not
                    // reach the HTTP library.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
                Util.DebugLog(TAG, "doRequest " + m_mapFuncInfo.get(p_nFuncId) + " result fail: " + response, ISTAG);
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (p_responseListener != null) {
                        // A connection error, timeout or non-2xx reply whose body is JSON or empty
                        // ends here as code 0.
                        p_responseListener.onFailure(0, p_context.getString(R.string.net_connect_error));
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Post http network
     *
     * @param p_bShowProgressDialog
     * @param p_context
     * @param p_nFuncId
     * @param p_strRequestParams
     * @param p_postParams
     * @param p_responseListener
     */
    private void doPostRequest(final boolean p_bShowProgressDialog, final Context p_context, final int p_nFuncId, String p_strRequestParams,
                               RequestParams p_postParams, OnResponseListener p_responseListener) {
        // Posting also cancels every request still running on this client before it starts.
        if (m_httpClient != null) {
            m_httpClient.cancelAllRequests(true);
        }
        // The dialog is created only on request and can be dismissed with the back key. Cancelling
        // it aborts every request on the client.
        final ProgressDialog w_dlgProgress = p_bShowProgressDialog ? ProgressDialog.show(p_context, null,
                p_context.getString(R.string.net_dlg_wait)) : null;
        if (w_dlgProgress != null) {
            w_dlgProgress.setCancelable(true);
            w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (m_httpClient != null) {
                        m_httpClient.cancelAllRequests(true);
                    }
                }
            });
        }

        // Unlike the GET senders, the function name sits in plain text directly after the base
        // URL, with no decodeSite step.
        String w_strFuncUrl = URL_SERVER + m_mapFuncInfo.get(p_nFuncId);
        // The log shows the URL before the encoded arguments and password are added.
        Util.DebugLog(TAG, "doPostRequest URL : " + w_strFuncUrl, ISTAG);
        // The password is added only when arguments are given. An empty string, as postReport
        // passes, leaves the URL as just the function name, with no user id and no password.
        if (p_strRequestParams != null && p_strRequestParams.length() > 0) {
            // The arguments come first and the password last, the reverse of doRequest. For
            // example, buyer 42 with password "pw" gives "42/pw", which is Base64-encoded and
            // URL-encoded into one segment after "/boughtHeartpoint/".
            String w_pram = p_strRequestParams + "/" + m_Password;
            w_pram = Base64.encodeToString(w_pram.getBytes(), Base64.DEFAULT);
            try {
                w_pram = URLEncoder.encode(w_pram, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            w_strFuncUrl += "/"+w_pram;
        }

        m_httpClient.setTimeout(10000);
        final ProgressDialog dialog = w_dlgProgress;
        // p_postParams travels as the request body, separate from the path segment built above.
        m_httpClient.post(w_strFuncUrl, p_postParams, new AlwaysAsyncJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
                Util.DebugLog(TAG, "doPostRequest " + m_mapFuncInfo.get(p_nFuncId) + " result : " + p_jsonResponse, ISTAG);
                if (dialog != null) {
                    // Unlike in the GET senders, this dismiss has no try around it, so an
                    // exception here escapes onSuccess before the listener is reached.
                    dialog.dismiss();
                }
                try {
                    int w_nRsCode = p_jsonResponse.getInt("result_code");
                    if (w_nRsCode == 0) {
                        ResponseResult w_result = Net.this.parseResponse(p_nFuncId, p_jsonResponse);
                        if (p_responseListener != null) {
                            p_responseListener.onSuccess(w_result);
                        }
                    } else {
                        // A non-zero code is passed on with result_msg alone; code 900 gets no
                        // extra suffix on this path.
                        String w_strRsMsg = p_jsonResponse.getString("result_msg");
                        if (p_responseListener != null) {
                            p_responseListener.onFailure(w_nRsCode, w_strRsMsg);
                        }
                    }
                } catch (JSONException e) {
                    if (p_responseListener != null) {
                        p_responseListener.onFailure(0, "net_result_error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
                Util.DebugLog(TAG, "doPostRequest " + m_mapFuncInfo.get(p_nFuncId) + " result fail: " + response, ISTAG);
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (p_responseListener != null) {
                        // Failures are reported as in the GET senders: code 0 with the
                        // net_connect_error string.
                        p_responseListener.onFailure(0, p_context.getString(R.string.net_connect_error));
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Response Result parsing
     *
     * @param p_nFuncId
     * @param p_jsonResponse
     * @return
     * @throws JSONException
     */
    private ResponseResult parseResponse(int p_nFuncId, JSONObject p_jsonResponse) throws JSONException {
        // Stays null for any function id without a case below, and that null is what the
        // listener's onSuccess then receives.
        ResponseResult w_responseResult = null;

        // Each case reads its endpoint's fields with getInt, getString or getLong. These throw
        // JSONException when a key is missing or cannot be converted, and the sender turns that
        // into onFailure(0, "net_result_error"). One missing field therefore discards the whole
        // reply, even fields that were already parsed.
        switch (p_nFuncId) {
            case f_login: {
                LoginResult w_result = new LoginResult();
                // status and status_time are read for every login reply, whichever branch follows.
                w_result.Status = p_jsonResponse.getInt("status");
                w_result.StatusTime = p_jsonResponse.getString("status_time");
                // Only status 0 or 1 carries a full profile. Any other status zeroes the id,
                // heart, coin and level and leaves the other fields at their Java defaults, so
                // callers must check Status before using the profile.
                if (w_result.Status == 0 || w_result.Status == 1) {
                    w_result.UserId = p_jsonResponse.getInt("id");
                    w_result.ImageURL = p_jsonResponse.getString("user_image");
                    w_result.Heart = p_jsonResponse.getInt("heartpoint");
                    w_result.Coin = p_jsonResponse.getInt("coin");
                    String w_NickName = p_jsonResponse.getString("nickname");
                    // An empty nickname is replaced with the literal "NickName". Every parser here
                    // that reads a user's nickname applies the same rule.
                    if ("".equals(w_NickName)) w_NickName = "NickName";
                    w_result.NickName = w_NickName;
                    w_result.Sex = p_jsonResponse.getInt("sex");
                    w_result.Age = p_jsonResponse.getInt("age");
                    w_result.CallHeart = p_jsonResponse.getInt("callheart");
                    w_result.Local = p_jsonResponse.getInt("local");
                    w_result.FlagCode = p_jsonResponse.getString("flagcode");
                    w_result.Motto = p_jsonResponse.getString("motto");
                    w_result.Job = p_jsonResponse.getString("job");
                    w_result.VideoState = p_jsonResponse.getInt("videostate");
                    w_result.VideoTollFreeState = p_jsonResponse.getInt("tollfree");
                    w_result.Category = p_jsonResponse.getInt("category");
                    w_result.VipLevel = p_jsonResponse.getInt("grade");
                    w_result.Chastatus= p_jsonResponse.getInt("chatstatus");
                    // end_date is optional: absent or JSON null gives 0. Otherwise the value is
                    // multiplied by 1000, so 86400 becomes 86400000, which suggests the server
                    // sends seconds and the app keeps milliseconds.
                    if (p_jsonResponse.has("end_date") && !p_jsonResponse.isNull("end_date")) {
                        w_result.VipLevelDate = p_jsonResponse.getLong("end_date") * 1000;
                    } else {
                        w_result.VipLevelDate = 0;
                    }
                    w_result.Confirm = p_jsonResponse.getInt("confirm");
                    w_result.Local1 = p_jsonResponse.getString("local1");
                    w_result.Latitude = p_jsonResponse.getString("latitude");
                    w_result.Longitude = p_jsonResponse.getString("longitude");
                    w_result.SignupType = p_jsonResponse.getString("signup_ck");
                } else {
                    w_result.UserId = 0;
                    w_result.Heart = 0;
                    w_result.Coin = 0;
                    w_result.VipLevel = 0;
                }
                w_responseResult = w_result;
            }
            break;
            // The signup reply fills the same LoginResult as login but always as a full profile,
            // with no status check. Status, StatusTime, Category and Chastatus are not read and
            // stay at 0 or null.
            case f_signup: {
                LoginResult w_result = new LoginResult();
                w_result.UserId = p_jsonResponse.getInt("id");
                w_result.ImageURL = p_jsonResponse.getString("user_image");
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.Coin = p_jsonResponse.getInt("coin");
                String w_NickName = p_jsonResponse.getString("nickname");
                if ("".equals(w_NickName)) w_NickName = "NickName";
                w_result.NickName = w_NickName;
                w_result.Sex = p_jsonResponse.getInt("sex");
                w_result.Age = p_jsonResponse.getInt("age");
                w_result.CallHeart = p_jsonResponse.getInt("callheart");
                w_result.Local = p_jsonResponse.getInt("local");
                w_result.FlagCode = p_jsonResponse.getString("flagcode");
                w_result.Motto = p_jsonResponse.getString("motto");
                w_result.Job = p_jsonResponse.getString("job");
                w_result.VideoState = p_jsonResponse.getInt("videostate");
                w_result.VideoTollFreeState = p_jsonResponse.getInt("tollfree");
                w_result.VipLevel = p_jsonResponse.getInt("grade");
                if (p_jsonResponse.has("end_date") && !p_jsonResponse.isNull("end_date")) {
                    w_result.VipLevelDate = p_jsonResponse.getLong("end_date") * 1000;
                } else {
                    w_result.VipLevelDate = 0;
                }
                w_result.Confirm = p_jsonResponse.getInt("confirm");
                w_result.Local1 = p_jsonResponse.getString("local1");
                w_result.Latitude = p_jsonResponse.getString("latitude");
                w_result.Longitude = p_jsonResponse.getString("longitude");
                w_result.SignupType = p_jsonResponse.getString("signup_ck");
                w_responseResult = w_result;
            }
            break;
            // The id returned here is the only thing parsed from signup_ready.
            case f_signupreay: {
                SignupReadyResult w_result = new SignupReadyResult();
                w_result.UserId = p_jsonResponse.getInt("id");
                w_responseResult = w_result;
            }
            break;
            // The list is created before the key check, so a reply without "users" yields an empty
            // list, never null.
            case f_getUserList: {
                UserList w_result = new UserList();
                w_result.Users = new ArrayList<UserInfo>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        // The cast assumes every array element is a JSON object; any other element
                        // type throws ClassCastException, which the sender only prints.
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        UserInfo w_userInfo = new UserInfo();
                        w_userInfo.UserId = w_objUser.getInt("id");
                        w_userInfo.ImageUrl = w_objUser.getString("user_image");
                        String w_NickName = w_objUser.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_userInfo.NickName = w_NickName;
                        w_userInfo.FlagCode = w_objUser.getString("flagcode");
                        w_userInfo.Local = w_objUser.getInt("local");
                        // Sex is read as text and mapped to 1 only for "1", and anything else
                        // becomes 0. getString on a numeric 1 returns "1", so both 1 and "1" give
                        // 1, while 2 gives 0.
                        w_userInfo.Sex = ("1".equals(w_objUser.getString("sex"))) ? 1 : 0;
                        w_userInfo.Age = w_objUser.getInt("age");
                        w_userInfo.Job = w_objUser.getString("job");
                        w_userInfo.Motto = w_objUser.getString("motto");
                        w_userInfo.VideoState = w_objUser.getInt("videostate");
                        w_userInfo.CallHeart = w_objUser.getInt("callheart");
                        w_userInfo.Login = w_objUser.getString("login");
                        w_userInfo.RankPoint = w_objUser.getString("rankpoint");
                        w_userInfo.National = w_objUser.getString("national_name");
                        w_userInfo.Category = w_objUser.getInt("category");
                        w_userInfo.VipLevel = w_objUser.getInt("grade");
                        w_userInfo.ChatImageUrl = w_objUser.getString("chatimage");
                        w_userInfo.Reg_time = w_objUser.getString("reg_time");
                        w_userInfo.Distance = w_objUser.getString("distance");
                        w_userInfo.ChatStatus = w_objUser.getInt("chatstatus");
                        w_userInfo.Version = w_objUser.getString("version");
                        w_userInfo.Like = w_objUser.getString("fd_like");
                        // fstatus is optional. When it is absent, FriendStatus keeps whatever
                        // default UserInfo gives it.
                        if (w_objUser.has("fstatus")) {
                            w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
                        }
                        // Points the entry's own UserInfo field at the entry itself. The new-user,
                        // matching and rank parsers do the same, while the friend, block and
                        // comment parsers leave it unset.
                        w_userInfo.UserInfo = w_userInfo;
                        w_result.Users.add(w_userInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // setUserInfo replies with the user's heart and callheart values, for callers to
            // refresh their copy.
            case f_setUserInfo: {
                SetUserInfoResult w_result = new SetUserInfoResult();
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.CallHeart = p_jsonResponse.getInt("callheart");
                w_responseResult = w_result;
            }
            break;
            case f_getFriendList: {
                UserList w_result = new UserList();
                w_result.Users = new ArrayList<UserInfo>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        UserInfo w_userInfo = new UserInfo();
                        w_userInfo.UserId = w_objUser.getInt("id");
                        w_userInfo.ImageUrl = w_objUser.getString("user_image");
                        String w_NickName = w_objUser.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_userInfo.NickName = w_NickName;
                        w_userInfo.FlagCode = w_objUser.getString("flagcode");
                        w_userInfo.Local = w_objUser.getInt("local");
                        // The friend and block lists take sex as a number as it stands, unlike
                        // getUserList, which maps any value other than "1" to 0.
                        w_userInfo.Sex = w_objUser.getInt("sex");
                        w_userInfo.Age = w_objUser.getInt("age");
                        w_userInfo.Job = w_objUser.getString("job");
                        w_userInfo.Motto = w_objUser.getString("motto");
                        w_userInfo.VideoState = w_objUser.getInt("videostate");
                        w_userInfo.CallHeart = w_objUser.getInt("callheart");
                        w_userInfo.Login = w_objUser.getString("login");
                        w_userInfo.RankPoint = w_objUser.getString("rankpoint");
                        w_userInfo.National = w_objUser.getString("national_name");
                        w_userInfo.VipLevel = w_objUser.getInt("grade");
                        w_userInfo.Category = w_objUser.getInt("category");
                        w_userInfo.Distance = w_objUser.getString("distance");
                        if (w_objUser.has("fstatus")) {
                            w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
                        }
                        w_result.Users.add(w_userInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // checkFriend and addFriend share the reply shape: one "friend" integer.
            case f_isCheckFriend: {
                IsCheckFriend w_result = new IsCheckFriend();
                w_result.isFriend = p_jsonResponse.getInt("friend");
                w_responseResult = w_result;
            }
            break;
            case f_addFriend: {
                IsCheckFriend w_result = new IsCheckFriend();
                w_result.isFriend = p_jsonResponse.getInt("friend");
                w_responseResult = w_result;
            }
            break;
            // Only reached through uploadFile, which calls parseResponse directly with
            // f_uploadFile.
            case f_uploadFile: {
                UploadFileResult w_result = new UploadFileResult();
                w_result.FileUrl = p_jsonResponse.getString("file_url");
                w_responseResult = w_result;
            }
            break;
            // VideoLogIndex holds the single integer reply of many endpoints; here it is the log
            // id the server assigned.
            case f_getVideoLog: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("logid");
                w_responseResult = w_result;
            }
            break;
            // For checkVideoHeartpointSublog, the stored number is a count, "logcnt", not an
            // index.
            case f_checkVideo: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("logcnt");
                w_responseResult = w_result;
            }
            break;
            // setSms replies with an "sms" integer, kept in videoIndex.
            case f_setSms: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("sms");
                w_responseResult = w_result;
            }
            break;
            // These seven endpoints all answer with one "check" integer, which ends up in
            // videoIndex.
            case f_getCheckPayByMobile:
            case f_checkMsgHeart:
            case f_GetCheckAutoPay:
            case f_getCheckPopup:
            case f_getCheckUpdate:
            case f_getCheckMask:
            case f_setApiLoginUpdate:{
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("check");
                w_responseResult = w_result;
            }
            break;
            // cnt is kept as a string, so a reply holding a number is stored as its text form.
            case f_CheckPayList:{
                getpaylist w_result = new getpaylist();
                w_result.cnt = p_jsonResponse.getString("cnt");
                w_responseResult = w_result;
            }
            break;
            // The list is always created, but "check" is read only inside the users branch. A
            // reply without "users" leaves videoIndex at 0, even if it carries "check".
            case f_getCheckNewUser:{
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.Users = new ArrayList<UserInfo>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        UserInfo w_userInfo = new UserInfo();
                        w_userInfo.UserId = w_objUser.getInt("id");
                        w_userInfo.ImageUrl = w_objUser.getString("user_image");
                        String w_NickName = w_objUser.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_userInfo.NickName = w_NickName;
                        w_userInfo.FlagCode = w_objUser.getString("flagcode");
                        w_userInfo.Local = w_objUser.getInt("local");
                        w_userInfo.Sex = ("1".equals(w_objUser.getString("sex"))) ? 1 : 0;
                        w_userInfo.Age = w_objUser.getInt("age");
                        w_userInfo.Job = w_objUser.getString("job");
                        w_userInfo.Motto = w_objUser.getString("motto");
                        w_userInfo.VideoState = w_objUser.getInt("videostate");
                        w_userInfo.CallHeart = w_objUser.getInt("callheart");
                        w_userInfo.Login = w_objUser.getString("login");
                        w_userInfo.National = w_objUser.getString("national_name");
                        w_userInfo.Category = w_objUser.getInt("category");
                        w_userInfo.VipLevel = w_objUser.getInt("grade");
                        w_userInfo.ChatImageUrl = w_objUser.getString("chatimage");
                        w_userInfo.Reg_time = w_objUser.getString("reg_time");
                        w_userInfo.Distance = w_objUser.getString("distance");
                        w_userInfo.ChatStatus = w_objUser.getInt("chatstatus");
                        if (w_objUser.has("fstatus")) {
                            w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
                        }
                        w_userInfo.UserInfo = w_userInfo;
                        w_result.Users.add(w_userInfo);
                    }
                    w_result.videoIndex = p_jsonResponse.getInt("check");
                }
                w_responseResult = w_result;
            }
            break;
            case f_VipHeart:{
                UserHeartResult w_result = new UserHeartResult();
                // The VIP endpoint's number comes from "event_heartpoint", not "heartpoint".
                w_result.UserHeart = p_jsonResponse.getInt("event_heartpoint");
                w_responseResult = w_result;
            }
            break;
            case f_CheckPakage:{
                GetCheckPakage w_result = new GetCheckPakage();
                w_result.PackgeName = p_jsonResponse.getString("pkgname");
                w_result.Version = p_jsonResponse.getString("version");
                w_responseResult = w_result;
            }
            break;
            // The random-connect reply carries the matched user's id as "id", returned in
            // ResultInteger.
            case f_RandomConnect:{
                ResultInteger w_result = new ResultInteger();
                w_result.ResultInt = p_jsonResponse.getInt("id");
                w_responseResult = w_result;
            }
            break;
            case f_GetRandomVideoUrl:{
                // The random video room id goes into ResultString, whereas getVideoUrl returns its
                // "roomid" in GetVideoUrl.
                ResultString w_result = new ResultString();
                w_result.ResultStr = p_jsonResponse.getString("roomid");
                w_responseResult = w_result;
            }
            break;
            case f_getUserArea:{
                // countryCode, latitude and longitude are all kept as strings, exactly as the
                // server sends them.
                getUserArea w_result = new getUserArea();
                w_result.countryCode = p_jsonResponse.getString("countryCode");
                w_result.latitude = p_jsonResponse.getString("latitude");
                w_result.longitude = p_jsonResponse.getString("longitude");
                w_responseResult = w_result;
            }
            break;
            // This is the only case that fills HeartCoinResult.Sms; the other users of that class
            // leave it at 0.
            case f_getConfirmPoint:{
                HeartCoinResult w_result = new HeartCoinResult();
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.Coin = p_jsonResponse.getInt("coin");
                w_result.Sms = p_jsonResponse.getInt("sms");
                w_responseResult = w_result;
            }
            break;
            // The "key" string is stored in GetVideoUrl.roomUrl, so callers of checkSmsKey read it
            // from that field.
            case f_checkSMSkey: {
                GetVideoUrl w_result = new GetVideoUrl();
                w_result.roomUrl = p_jsonResponse.getString("key");
                w_responseResult = w_result;
            }
            break;
            case f_checkVideoHeart:{
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("check");
                w_responseResult = w_result;
            }
            break;
            // The reply keys are the digits "1" to "9", each read as a string into the matching
            // CategoryNN field. A missing digit fails the whole parse.
            case f_checkCategoryFriend:{
                GetCategoryFriend w_result = new GetCategoryFriend();
                w_result.Category01 = p_jsonResponse.getString("1");
                w_result.Category02 = p_jsonResponse.getString("2");
                w_result.Category03 = p_jsonResponse.getString("3");
                w_result.Category04 = p_jsonResponse.getString("4");
                w_result.Category05 = p_jsonResponse.getString("5");
                w_result.Category06 = p_jsonResponse.getString("6");
                w_result.Category07 = p_jsonResponse.getString("7");
                w_result.Category08 = p_jsonResponse.getString("8");
                w_result.Category09 = p_jsonResponse.getString("9");
                w_responseResult = w_result;
            }
            break;
            // The toll-free log reply has the same shape as getVideoLog: one "logid".
            case f_getVideoFreeLog: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("logid");
                w_responseResult = w_result;
            }
            break;
            case f_getIpPort: {
                GetIpProt w_result = new GetIpProt();
                w_result.Ip = p_jsonResponse.getString("ip");
                w_result.Port = p_jsonResponse.getInt("port");
                w_responseResult = w_result;
            }
            break;
            case f_getVideoUrl: {
                GetVideoUrl w_result = new GetVideoUrl();
                w_result.roomUrl = p_jsonResponse.getString("roomid");
                w_responseResult = w_result;
            }
            break;
            // video_time is stored in RefundResult.Coin, so getVideoTime callers read the time
            // from a field named Coin.
            case f_getVideoTime: {
                RefundResult w_result = new RefundResult();
                w_result.Coin = p_jsonResponse.getInt("video_time");
                w_responseResult = w_result;
            }
            break;
            case f_getUserTollFree: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("tollfree");
                w_responseResult = w_result;
            }
            break;
            // Unlike login, end_date is required here. A missing or null value throws and the
            // purchase reply is reported as a failure. The value is scaled by 1000 as in login.
            case f_buyAutoHeart: {
                AutoHeartResult w_result = new AutoHeartResult();
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.VipLevel = p_jsonResponse.getInt("grade");
                w_result.VipLevelDate = p_jsonResponse.getLong("end_date") * 1000;
                w_responseResult = w_result;
            }
            break;
            case f_getMsgHeart: {
                UserHeartResult w_result = new UserHeartResult();
                w_result.UserHeart = p_jsonResponse.getInt("charge");
                w_responseResult = w_result;
            }
            break;
            // Coin and time are read as integers; the unit of time is whatever the server sends.
            case f_getVideoEndLog: {
                VideoEndLog w_result = new VideoEndLog();
                w_result.Coin = p_jsonResponse.getInt("coin");
                w_result.Time = p_jsonResponse.getInt("time");
                w_responseResult = w_result;
            }
            break;
            // Adding a video heart and presenting one both reply with the sender's updated
            // "heartpoint".
            case f_addVideoHeartpointLog: {
                UserHeartResult w_result = new UserHeartResult();
                w_result.UserHeart = p_jsonResponse.getInt("heartpoint");
                w_responseResult = w_result;
            }
            break;
            case f_presentHeartpointLog: {
                UserHeartResult w_result = new UserHeartResult();
                w_result.UserHeart = p_jsonResponse.getInt("heartpoint");
                w_responseResult = w_result;
            }
            break;
            case f_getBlockList: {
                UserList w_result = new UserList();
                w_result.Users = new ArrayList<UserInfo>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        UserInfo w_userInfo = new UserInfo();
                        w_userInfo.UserId = w_objUser.getInt("id");
                        w_userInfo.ImageUrl = w_objUser.getString("user_image");
                        String w_NickName = w_objUser.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_userInfo.NickName = w_NickName;
                        w_userInfo.FlagCode = w_objUser.getString("flagcode");
                        w_userInfo.Local = w_objUser.getInt("local");
                        w_userInfo.Sex = w_objUser.getInt("sex");
                        w_userInfo.Age = w_objUser.getInt("age");
                        w_userInfo.Job = w_objUser.getString("job");
                        w_userInfo.Motto = w_objUser.getString("motto");
                        w_userInfo.VideoState = w_objUser.getInt("videostate");
                        w_userInfo.CallHeart = w_objUser.getInt("callheart");
                        w_userInfo.Login = w_objUser.getString("login");
                        w_userInfo.RankPoint = w_objUser.getString("rankpoint");
                        w_userInfo.National = w_objUser.getString("national_name");
                        w_userInfo.VipLevel = w_objUser.getInt("grade");
                        w_userInfo.Category = w_objUser.getInt("category");
                        w_userInfo.Distance = w_objUser.getString("distance");
                        if (w_objUser.has("fstatus")) {
                            w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
                        }
                        w_result.Users.add(w_userInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // Matching and rank entries carry the same fields as getUserList, including version
            // and the self-referencing UserInfo field.
            case f_getMatchingList:{
                UserList w_result = new UserList();
                w_result.Users = new ArrayList<UserInfo>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        UserInfo w_userInfo = new UserInfo();
                        w_userInfo.UserId = w_objUser.getInt("id");
                        w_userInfo.ImageUrl = w_objUser.getString("user_image");
                        String w_NickName = w_objUser.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_userInfo.NickName = w_NickName;
                        w_userInfo.FlagCode = w_objUser.getString("flagcode");
                        w_userInfo.Local = w_objUser.getInt("local");
                        w_userInfo.Sex = ("1".equals(w_objUser.getString("sex"))) ? 1 : 0;
                        w_userInfo.Age = w_objUser.getInt("age");
                        w_userInfo.Job = w_objUser.getString("job");
                        w_userInfo.Motto = w_objUser.getString("motto");
                        w_userInfo.VideoState = w_objUser.getInt("videostate");
                        w_userInfo.CallHeart = w_objUser.getInt("callheart");
                        w_userInfo.Login = w_objUser.getString("login");
                        w_userInfo.RankPoint = w_objUser.getString("rankpoint");
                        w_userInfo.National = w_objUser.getString("national_name");
                        w_userInfo.Category = w_objUser.getInt("category");
                        w_userInfo.VipLevel = w_objUser.getInt("grade");
                        w_userInfo.ChatImageUrl = w_objUser.getString("chatimage");
                        w_userInfo.Reg_time = w_objUser.getString("reg_time");
                        w_userInfo.Distance = w_objUser.getString("distance");
                        w_userInfo.ChatStatus = w_objUser.getInt("chatstatus");
                        w_userInfo.Version = w_objUser.getString("version");
                        if (w_objUser.has("fstatus")) {
                            w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
                        }
                        w_userInfo.UserInfo = w_userInfo;
                        w_result.Users.add(w_userInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            case f_getRankList: {
                UserList w_result = new UserList();
                w_result.Users = new ArrayList<UserInfo>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        UserInfo w_userInfo = new UserInfo();
                        w_userInfo.UserId = w_objUser.getInt("id");
                        w_userInfo.ImageUrl = w_objUser.getString("user_image");
                        String w_NickName = w_objUser.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_userInfo.NickName = w_NickName;
                        w_userInfo.FlagCode = w_objUser.getString("flagcode");
                        w_userInfo.Local = w_objUser.getInt("local");
                        w_userInfo.Sex = ("1".equals(w_objUser.getString("sex"))) ? 1 : 0;
                        w_userInfo.Age = w_objUser.getInt("age");
                        w_userInfo.Job = w_objUser.getString("job");
                        w_userInfo.Motto = w_objUser.getString("motto");
                        w_userInfo.VideoState = w_objUser.getInt("videostate");
                        w_userInfo.CallHeart = w_objUser.getInt("callheart");
                        w_userInfo.Login = w_objUser.getString("login");
                        w_userInfo.RankPoint = w_objUser.getString("rankpoint");
                        w_userInfo.National = w_objUser.getString("national_name");
                        w_userInfo.Category = w_objUser.getInt("category");
                        w_userInfo.VipLevel = w_objUser.getInt("grade");
                        w_userInfo.ChatImageUrl = w_objUser.getString("chatimage");
                        w_userInfo.Reg_time = w_objUser.getString("reg_time");
                        w_userInfo.Distance = w_objUser.getString("distance");
                        w_userInfo.ChatStatus = w_objUser.getInt("chatstatus");
                        w_userInfo.Version = w_objUser.getString("version");
                        if (w_objUser.has("fstatus")) {
                            w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
                        }
                        w_userInfo.UserInfo = w_userInfo;
                        w_result.Users.add(w_userInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // Each popup entry keeps only its "img" and "link" strings.
            case f_getPopupImg: {
                Popupimg w_result = new Popupimg();
                w_result.Lists = new ArrayList<PopupInfo>();
                if (p_jsonResponse.has("lists")) {
                    JSONArray w_arrlist = p_jsonResponse.getJSONArray("lists");
                    for (int i = 0; i < w_arrlist.length(); i++) {
                        JSONObject w_objlist = (JSONObject) w_arrlist.get(i);
                        PopupInfo w_Popupinfo = new PopupInfo();
                        w_Popupinfo.imgsrc = w_objlist.getString("img");
                        w_Popupinfo.link = w_objlist.getString("link");
                        w_result.Lists.add(w_Popupinfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // Each element is an object whose "callheart" string is collected. A reply without the
            // key gives an empty list.
            case f_CallHeartList:{
                CallHeartList w_result = new CallHeartList();
                w_result.CallHeartlist = new ArrayList<String>();
                if (p_jsonResponse.has("callheart")) {
                    JSONArray w_arrEmoticons = p_jsonResponse.getJSONArray("callheart");
                    for (int i = 0; i < w_arrEmoticons.length(); i++) {
                        String w_strEmoticon;
                        JSONObject w_objEmoticon = (JSONObject) w_arrEmoticons.get(i);
                        w_strEmoticon = w_objEmoticon.getString("callheart");
                        w_result.CallHeartlist.add(w_strEmoticon);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // The profile fields come from the reply's top level, not from a nested object. The
            // separate "status" value goes to UserState.
            case f_getUserInfo: {
                GetUserInfo w_result = new GetUserInfo();
                UserInfo w_userInfo = new UserInfo();
                w_userInfo.UserId = p_jsonResponse.getInt("id");
                w_userInfo.ImageUrl = p_jsonResponse.getString("user_image");
                String w_NickName = p_jsonResponse.getString("nickname");
                if ("".equals(w_NickName)) w_NickName = "NickName";
                w_userInfo.NickName = w_NickName;
                w_userInfo.FlagCode = p_jsonResponse.getString("flagcode");
                w_userInfo.Local = p_jsonResponse.getInt("local");
                w_userInfo.Sex = p_jsonResponse.getInt("sex");
                w_userInfo.Age = p_jsonResponse.getInt("age");
                w_userInfo.Job = p_jsonResponse.getString("job");
                w_userInfo.Motto = p_jsonResponse.getString("motto");
                w_userInfo.VideoState = p_jsonResponse.getInt("videostate");
                w_userInfo.CallHeart = p_jsonResponse.getInt("callheart");
                w_userInfo.National = p_jsonResponse.getString("national_name");
                w_userInfo.VipLevel = p_jsonResponse.getInt("grade");
                w_userInfo.Category = p_jsonResponse.getInt("category");
                w_userInfo.ChatStatus = p_jsonResponse.getInt("chatstatus");
                w_userInfo.Version = p_jsonResponse.getString("version");
                w_result.userInfo = w_userInfo;
                // status is required, so a profile reply without it fails entirely.
                w_result.UserState = p_jsonResponse.getInt("status");
                w_responseResult = w_result;
            }
            break;
            // FriendStatus gets an entry only for users that carry fstatus, so it can be shorter
            // than UsersId and its positions need not line up with it.
            case f_getFriendIdList: {
                UserIdList w_result = new UserIdList();
                w_result.UsersId = new ArrayList<Integer>();
                w_result.FriendStatus = new ArrayList<Integer>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        w_result.UsersId.add(w_objUser.getInt("userid"));
                        if (w_objUser.has("fstatus")) {
                            w_result.FriendStatus.add(w_objUser.getInt("fstatus"));
                        }
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // The block id list never creates FriendStatus, so that field stays null for this
            // result.
            case f_getBlockIdList: {
                UserIdList w_result = new UserIdList();
                w_result.UsersId = new ArrayList<Integer>();
                if (p_jsonResponse.has("users")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        JSONObject w_objUser = (JSONObject) w_arrUsers.get(i);
                        w_result.UsersId.add(w_objUser.getInt("userid"));
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // The normal purchase and the event purchase share one reply shape: the new balance
            // and the amount just bought.
            case f_boughtHeart_event:
            case f_boughtHeart: {
                BoughtHeartResult w_result = new BoughtHeartResult();
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.PurchasedHeart = p_jsonResponse.getInt("purchased_heartpoint");
                w_responseResult = w_result;
            }
            break;
            case f_requestRefund: {
                RefundResult w_result = new RefundResult();
                w_result.Coin = p_jsonResponse.getInt("coin");
                w_responseResult = w_result;
            }
            break;
            // Coin transfer and the item query both reply with heartpoint and coin. Sms stays 0.
            case f_changeCoin:
            case f_userHC: {
                HeartCoinResult w_result = new HeartCoinResult();
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.Coin = p_jsonResponse.getInt("coin");
                w_responseResult = w_result;
            }
            break;
            // Posts carry their author's sex, vip level, nickname and image inline. Unlike the
            // other lists, the nickname is stored even when it is empty.
            case f_getPosts: {
                GetPostsResult w_result = new GetPostsResult();
                w_result.WritingInfos = new ArrayList<WritingInfo>();
                if (p_jsonResponse.has("posts")) {
                    JSONArray w_arrPosts = p_jsonResponse.getJSONArray("posts");
                    for (int i = 0; i < w_arrPosts.length(); i++) {
                        JSONObject w_objPost = (JSONObject) w_arrPosts.get(i);
                        WritingInfo w_WritingInfo = new WritingInfo();
                        w_WritingInfo.No = w_objPost.getInt("post_id");
                        w_WritingInfo.UserId = w_objPost.getInt("user_id");
                        w_WritingInfo.ImageUrl = w_objPost.getString("image");
                        w_WritingInfo.Content = w_objPost.getString("content");
                        // regtime is read as an int; its unit is whatever the server sends.
                        w_WritingInfo.Time = w_objPost.getInt("regtime");
                        w_WritingInfo.Recommends = w_objPost.getInt("recommends");
                        w_WritingInfo.Comments = w_objPost.getInt("comments");
                        w_WritingInfo.Category = w_objPost.getInt("category");
                        w_WritingInfo.Status = w_objPost.getInt("status");
                        w_WritingInfo.Sex = w_objPost.getInt("sex");
                        w_WritingInfo.VipLevel = w_objPost.getInt("vip");
                        w_WritingInfo.NickName = w_objPost.getString("nickname");
                        w_WritingInfo.UserImage = w_objPost.getString("user_image");
                        w_result.WritingInfos.add(w_WritingInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // Reading check-in info and checking in both reply with heartpoint and coin.
            case f_setCheckIn:
            case f_getCheckInInfo: {
                HeartCoinResult w_result = new HeartCoinResult();
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.Coin = p_jsonResponse.getInt("coin");
                w_responseResult = w_result;
            }
            break;
            // The message-heart time update and unlocking a user's image both reply with the
            // updated "heartpoint".
            case f_setMsgHeartTime:
            case f_unlockUserImage: {
                UserHeartResult w_result = new UserHeartResult();
                w_result.UserHeart = p_jsonResponse.getInt("heartpoint");
                w_responseResult = w_result;
            }
            break;
            // Each comment nests its author as a fresh UserInfo built from the same JSON object,
            // with no separate user object in the reply.
            case f_getPostComment: {
                GetPostCommentsResult w_result = new GetPostCommentsResult();
                w_result.CommentInfos = new ArrayList<CommentInfo>();
                if (p_jsonResponse.has("comments")) {
                    JSONArray w_arrPostComment = p_jsonResponse.getJSONArray("comments");
                    for (int i = 0; i < w_arrPostComment.length(); i++) {
                        JSONObject w_objPost = (JSONObject) w_arrPostComment.get(i);
                        CommentInfo w_CommentInfo = new CommentInfo();
                        w_CommentInfo.No = w_objPost.getInt("comment_id");
                        w_CommentInfo.Comment = w_objPost.getString("comment");
                        w_CommentInfo.RegTime = w_objPost.getInt("regtime");
                        UserInfo w_UserInfo = new UserInfo();
                        w_UserInfo.UserId = w_objPost.getInt("user_id");
                        w_UserInfo.ImageUrl = w_objPost.getString("user_image");
                        String w_NickName = w_objPost.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_UserInfo.NickName = w_NickName;
                        w_UserInfo.FlagCode = w_objPost.getString("flagcode");
                        w_UserInfo.Local = w_objPost.getInt("local");
                        w_UserInfo.Sex = w_objPost.getInt("sex");
                        w_UserInfo.Age = w_objPost.getInt("age");
                        w_UserInfo.Job = w_objPost.getString("job");
                        w_UserInfo.Motto = w_objPost.getString("motto");
                        w_UserInfo.VideoState = w_objPost.getInt("videostate");
                        w_UserInfo.CallHeart = w_objPost.getInt("callheart");
                        w_UserInfo.National = w_objPost.getString("national_name");
                        w_UserInfo.VipLevel = w_objPost.getInt("grade");
                        w_UserInfo.Category = w_objPost.getInt("category");
                        w_CommentInfo.UserInfo = w_UserInfo;
                        w_result.CommentInfos.add(w_CommentInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // Photo entries take their category from "p_category". Their nested author gets a
            // distance but no category, the reverse of the comment parsers.
            case f_getPhotoDetailList: {
                GetPhotoDetailListResult w_result = new GetPhotoDetailListResult();
                w_result.PhotoDetailInfo = new ArrayList<PhotoDetailInfo>();
                if (p_jsonResponse.has("photodetails")) {
                    JSONArray w_arrPhotos = p_jsonResponse.getJSONArray("photodetails");
                    for (int i = 0; i < w_arrPhotos.length(); i++) {
                        JSONObject w_objPost = (JSONObject) w_arrPhotos.get(i);
                        PhotoDetailInfo w_PhotoDetailInfo = new PhotoDetailInfo();
                        w_PhotoDetailInfo.No = w_objPost.getInt("photo_detail_id");
                        w_PhotoDetailInfo.ImageUrl = w_objPost.getString("image");
                        w_PhotoDetailInfo.Content = w_objPost.getString("content");
                        w_PhotoDetailInfo.Time = w_objPost.getInt("regtime");
                        w_PhotoDetailInfo.Recommends = w_objPost.getInt("recommends");
                        w_PhotoDetailInfo.Comments = w_objPost.getInt("comments");
                        w_PhotoDetailInfo.Status = w_objPost.getInt("status");
                        w_PhotoDetailInfo.title = w_objPost.getString("title");
                        w_PhotoDetailInfo.category = w_objPost.getInt("p_category");
                        w_PhotoDetailInfo.hits = w_objPost.getInt("hits");
                        UserInfo w_UserInfo = new UserInfo();
                        w_UserInfo.UserId = w_objPost.getInt("user_id");
                        w_UserInfo.ImageUrl = w_objPost.getString("user_image");
                        String w_NickName = w_objPost.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_UserInfo.NickName = w_NickName;
                        w_UserInfo.FlagCode = w_objPost.getString("flagcode");
                        w_UserInfo.Local = w_objPost.getInt("local");
                        w_UserInfo.Sex = w_objPost.getInt("sex");
                        w_UserInfo.Age = w_objPost.getInt("age");
                        w_UserInfo.Job = w_objPost.getString("job");
                        w_UserInfo.Motto = w_objPost.getString("motto");
                        w_UserInfo.VideoState = w_objPost.getInt("videostate");
                        w_UserInfo.CallHeart = w_objPost.getInt("callheart");
                        w_UserInfo.National = w_objPost.getString("national_name");
                        w_UserInfo.VipLevel = w_objPost.getInt("grade");
                        w_UserInfo.Distance = w_objPost.getString("distance");
                        w_PhotoDetailInfo.UserInfo = w_UserInfo;
                        w_result.PhotoDetailInfo.add(w_PhotoDetailInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // Photo comments repeat the post-comment layout under the "photodetailcomments" key.
            case f_getPhotoDetailComment: {
                GetPhotoDetailCommentsResult w_result = new GetPhotoDetailCommentsResult();
                w_result.PhotodetailCommentInfos = new ArrayList<PhotodetailComInfo>();
                if (p_jsonResponse.has("photodetailcomments")) {
                    JSONArray w_arrPhotoDetailComment = p_jsonResponse.getJSONArray("photodetailcomments");
                    for (int i = 0; i < w_arrPhotoDetailComment.length(); i++) {
                        JSONObject w_objPost = (JSONObject) w_arrPhotoDetailComment.get(i);
                        PhotodetailComInfo w_PhotoDetailCommentInfo = new PhotodetailComInfo();
                        w_PhotoDetailCommentInfo.No = w_objPost.getInt("comment_id");
                        w_PhotoDetailCommentInfo.Comment = w_objPost.getString("comment");
                        w_PhotoDetailCommentInfo.RegTime = w_objPost.getInt("regtime");
                        UserInfo w_UserInfo = new UserInfo();
                        w_UserInfo.UserId = w_objPost.getInt("user_id");
                        w_UserInfo.ImageUrl = w_objPost.getString("user_image");
                        String w_NickName = w_objPost.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_UserInfo.NickName = w_NickName;
                        w_UserInfo.FlagCode = w_objPost.getString("flagcode");
                        w_UserInfo.Local = w_objPost.getInt("local");
                        w_UserInfo.Sex = w_objPost.getInt("sex");
                        w_UserInfo.Age = w_objPost.getInt("age");
                        w_UserInfo.Job = w_objPost.getString("job");
                        w_UserInfo.Motto = w_objPost.getString("motto");
                        w_UserInfo.VideoState = w_objPost.getInt("videostate");
                        w_UserInfo.CallHeart = w_objPost.getInt("callheart");
                        w_UserInfo.National = w_objPost.getString("national_name");
                        w_UserInfo.VipLevel = w_objPost.getInt("grade");
                        w_UserInfo.Category = w_objPost.getInt("category");
                        w_PhotoDetailCommentInfo.UserInfo = w_UserInfo;
                        w_result.PhotodetailCommentInfos.add(w_PhotoDetailCommentInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // Community posts read their own category from "pcategory" and the author's from
            // "category".
            case f_getPostList: {
                GetPostListResult w_result = new GetPostListResult();
                w_result.CommunityInfo = new ArrayList<CommunityInfo>();
                if (p_jsonResponse.has("posts")) {
                    JSONArray w_arrPosts = p_jsonResponse.getJSONArray("posts");
                    for (int i = 0; i < w_arrPosts.length(); i++) {
                        JSONObject w_objPost = (JSONObject) w_arrPosts.get(i);
                        CommunityInfo w_CommunityInfo = new CommunityInfo();
                        w_CommunityInfo.No = w_objPost.getInt("post_id");
                        w_CommunityInfo.Category = w_objPost.getInt("pcategory");
                        w_CommunityInfo.ImageUrl = w_objPost.getString("image");
                        w_CommunityInfo.Content = w_objPost.getString("content");
                        w_CommunityInfo.Time = w_objPost.getInt("regtime");
                        w_CommunityInfo.Recommends = w_objPost.getInt("recommends");
                        w_CommunityInfo.Comments = w_objPost.getInt("comments");
                        w_CommunityInfo.Status = w_objPost.getInt("status");
                        UserInfo w_UserInfo = new UserInfo();
                        w_UserInfo.UserId = w_objPost.getInt("user_id");
                        w_UserInfo.ImageUrl = w_objPost.getString("user_image");
                        String w_NickName = w_objPost.getString("nickname");
                        if ("".equals(w_NickName)) w_NickName = "NickName";
                        w_UserInfo.NickName = w_NickName;
                        w_UserInfo.FlagCode = w_objPost.getString("flagcode");
                        w_UserInfo.Local = w_objPost.getInt("local");
                        w_UserInfo.Sex = w_objPost.getInt("sex");
                        w_UserInfo.Age = w_objPost.getInt("age");
                        w_UserInfo.Job = w_objPost.getString("job");
                        w_UserInfo.Motto = w_objPost.getString("motto");
                        w_UserInfo.VideoState = w_objPost.getInt("videostate");
                        w_UserInfo.CallHeart = w_objPost.getInt("callheart");
                        w_UserInfo.National = w_objPost.getString("national_name");
                        w_UserInfo.VipLevel = w_objPost.getInt("grade");
                        w_UserInfo.Category = w_objPost.getInt("category");
                        w_UserInfo.Distance = w_objPost.getString("distance");
                        w_CommunityInfo.UserInfo = w_UserInfo;
                        w_result.CommunityInfo.add(w_CommunityInfo);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            // The single-post reply sits at the top level and fills fewer fields than getPosts:
            // Status, Sex, VipLevel, NickName and UserImage stay unset.
            case f_getPost: {
                GetPostResult w_result = new GetPostResult();
                WritingInfo w_WritingInfo = new WritingInfo();
                w_WritingInfo.No = p_jsonResponse.getInt("post_id");
                w_WritingInfo.UserId = p_jsonResponse.getInt("user_id");
                w_WritingInfo.ImageUrl = p_jsonResponse.getString("image");
                w_WritingInfo.Content = p_jsonResponse.getString("content");
                w_WritingInfo.Time = p_jsonResponse.getInt("regtime");
                w_WritingInfo.Recommends = p_jsonResponse.getInt("recommends");
                w_WritingInfo.Comments = p_jsonResponse.getInt("comments");
                w_WritingInfo.Category = p_jsonResponse.getInt("category");
                w_result.WritingInfo = w_WritingInfo;
                w_responseResult = w_result;
            }
            break;
            // The gift reply adds the log id and the "iphone" value next to the new heart balance.
            case f_GiftHeart: {
                GetGiftHeart w_result = new GetGiftHeart();
                w_result.Heart = p_jsonResponse.getInt("heartpoint");
                w_result.LogNo = p_jsonResponse.getInt("logid");
                w_result.Iphone = p_jsonResponse.getInt("iphone");
                w_responseResult = w_result;
            }
            break;
            // Receiving a gift fills GetGiftHeart with the coin balance in Heart and a fixed 0 for
            // LogNo. Iphone is left unset.
            case f_ReceiveGiftHeart: {
                GetGiftHeart w_result = new GetGiftHeart();
                w_result.Heart = p_jsonResponse.getInt("coin");
                w_result.LogNo = 0;
                w_responseResult = w_result;
            }
            break;
            case f_EmoticonList: {
                EmoticonList w_result = new EmoticonList();
                w_result.Emoticonlist = new ArrayList<String>();
                if (p_jsonResponse.has("emoticons")) {
                    JSONArray w_arrEmoticons = p_jsonResponse.getJSONArray("emoticons");
                    for (int i = 0; i < w_arrEmoticons.length(); i++) {
                        String w_strEmoticon;
                        JSONObject w_objEmoticon = (JSONObject) w_arrEmoticons.get(i);
                        // Only each emoticon's URL string is kept, in server order.
                        w_strEmoticon = w_objEmoticon.getString("emoticon_url");
                        w_result.Emoticonlist.add(w_strEmoticon);
                    }
                }
                w_responseResult = w_result;
            }
            break;
            case f_registerDirect: {
                RegisterDirect w_result = new RegisterDirect();
                w_result.Point = p_jsonResponse.getInt("heartpoint");
                w_result.Msg = p_jsonResponse.getString("msg");
                w_responseResult = w_result;
            }
            break;
            case f_getUpdateUrl: {
                // The update check returns the download address and the newest version as plain
                // strings.
                UdateUrlResult w_result = new UdateUrlResult();
                w_result.UpdateUrl = p_jsonResponse.getString("updateurl");
                w_result.NewVersion = p_jsonResponse.getString("newver");
                w_responseResult = w_result;
            }
            break;
            case f_getCoupleCnt: {
                GetCoupleCnt w_result = new GetCoupleCnt();
                w_result.Yesterday = p_jsonResponse.getInt("yesterday");
                w_result.Total = p_jsonResponse.getInt("total");
                w_responseResult = w_result;
            }
            break;
            // The raffle result integer is stored in videoIndex, as are the raffle reset and like
            // flags below.
            case f_getRaffleResult: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("result");
                w_responseResult = w_result;
            }break;
            case f_getRafflePoint: {
                RafflePoint w_result = new RafflePoint();
                w_result.Point = p_jsonResponse.getInt("point");
                w_result.cnt = p_jsonResponse.getInt("cnt");
                w_responseResult = w_result;
            }break;
            case f_getRaffleReset: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("check");
                w_responseResult = w_result;
            }break;
            case f_setUserLike: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("check");
                w_responseResult = w_result;
            }break;
            case f_getUserLike: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("like");
                w_responseResult = w_result;
            }break;
            // The password-recovery reply returns the account's "userid" in videoIndex.
            case f_find_pass: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("userid");
                w_responseResult = w_result;
            }break;
            case f_pass_change: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("check");
                w_responseResult = w_result;
            }break;
            case f_getUserPhotoHistory: {
                UserPhotoHistory w_result = new UserPhotoHistory();
                w_result.list = new ArrayList<String>();
                // Each element must be a JSON string. Any other type throws ClassCastException,
                // which the sender's generic catch only prints, with no listener callback.
                if (p_jsonResponse.has("result")) {
                    JSONArray w_arrUsers = p_jsonResponse.getJSONArray("result");
                    for (int i = 0; i < w_arrUsers.length(); i++) {
                        String w_Photo = (String) w_arrUsers.get(i);
                        w_result.list.add(w_Photo);
                    }
                }
                w_responseResult = w_result;
            }break;
            case f_getUserImageList: {
                UserImageList w_result = new UserImageList();
                w_result.userImages = new ArrayList<>();
                // isNull is true both for a missing "result" and for JSON null, and either leaves
                // userImages empty. count and mycount are still required afterwards.
                if (!p_jsonResponse.isNull("result")) {
                    JSONObject jsonObject = p_jsonResponse.getJSONObject("result");
                    // The reply always has exactly five slots. Slot 1 reads fd_image1,
                    // fd_new_image1 and fd_image1_status, and the list keeps slot order.
                    for (int i = 1; i <= 5; i++) {
                        UserImage userImage = new UserImage();
                        userImage.image = jsonObject.getString(String.format(Locale.US, "fd_image%d", i));
                        userImage.new_image = jsonObject.getString(String.format(Locale.US, "fd_new_image%d", i));
                        // The status is read as text and parsed, so "2" gives 2. Non-numeric text
                        // throws NumberFormatException, which ends with no callback like any
                        // non-JSON exception.
                        userImage.imageStatus = Integer.valueOf(jsonObject.getString(String.format(Locale.US, "fd_image%d_status", i)));
                        w_result.userImages.add(userImage);
                    }
                }
                w_result.count = p_jsonResponse.getInt("count");
                w_result.mycount = p_jsonResponse.getInt("mycount");
                w_responseResult = w_result;
            }break;
            case f_getRefund:{
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("check");
                w_responseResult = w_result;
            }break;
            // The rating integer from "paymentrating" lands in videoIndex.
            case f_getPaymentRating: {
                VideoLogIndex w_result = new VideoLogIndex();
                w_result.videoIndex = p_jsonResponse.getInt("paymentrating");
                w_responseResult = w_result;
            }break;


        }
        return w_responseResult;
    }

    /**
     * Response Result implements class
     */
    public static class SignupReadyResult extends ResponseResult {
        /**
         * The id from the signup_ready reply.
         */
        public int UserId;
    }

    /**
     * Filled by both the login and the signup cases. For login, Status decides whether the profile
     * fields below were read at all.
     */
    public static class LoginResult extends ResponseResult {
        public int Status;
        public String StatusTime;
        public int UserId;
        public String ImageURL;
        public int Heart;
        public int Coin;
        public String NickName;
        public int Sex;
        public int Age;
        public int CallHeart;
        public int Local;
        public String FlagCode;
        public String Motto;
        public String Job;
        public int VideoState;
        public int VideoTollFreeState;
        public int Category;
        public int VipLevel;
        /**
         * Milliseconds derived from the server's end_date, or 0 when the reply had none.
         */
        public long VipLevelDate;
        /**
         * Only the login case sets this; a signup result leaves it at 0.
         */
        public int Chastatus;
        public int Confirm;
        public String Local1;
        public String Latitude;
        public String Longitude;
        public String SignupType;

    }

    /**
     * Holds the balances returned after a profile update.
     */
    public static class SetUserInfoResult extends ResponseResult {
        public int Heart;
        public int CallHeart;
    }

    /**
     * Filled from the getPkgName reply, with the package name and version as strings.
     */
    public static class GetCheckPakage extends ResponseResult {
        public String PackgeName;
        public String Version;
    }

    /**
     * Produced by the user, friend, block, matching and rank list calls. The list is never null
     * after a successful parse.
     */
    public static class UserList extends ResponseResult {
        public ArrayList<UserInfo> Users;
    }

    /**
     * Holds the "friend" integer from both checkFriend and addFriend.
     */
    public static class IsCheckFriend extends ResponseResult {
        public int isFriend;
    }

    public static class UploadFileResult extends ResponseResult {
        public String FileUrl;
    }

    /**
     * Holds the single integer reply of many unrelated endpoints, such as log ids, counts, check
     * flags, likes, raffle results and sms. The key it came from depends on the function called.
     * Users is filled only by getCheckNewUser and is null otherwise.
     */
    public static class VideoLogIndex extends ResponseResult {
        public int videoIndex;
        public ArrayList<UserInfo> Users;
    }

    public static class VideoEndLog extends ResponseResult {
        public int Coin;
        public int Time;
    }

    /**
     * Holds the heart balance from the video heart, present heart, message-charge, VIP event,
     * message-time and image-unlock calls.
     */
    public static class UserHeartResult extends ResponseResult {
        public int UserHeart;
    }

    /**
     * Wraps the single profile from getUserInfo together with its "status" value.
     */
    public static class GetUserInfo extends ResponseResult {
        public UserInfo userInfo;
        public int UserState;
    }

    /**
     * Produced by getFriendIdList, with both lists, and by getBlockIdList, where FriendStatus
     * stays null.
     */
    public static class UserIdList extends ResponseResult {
        public ArrayList<Integer> UsersId;
        public ArrayList<Integer> FriendStatus;
    }

    /**
     * Shared by the normal and event purchase replies.
     */
    public static class BoughtHeartResult extends ResponseResult {
        public int Heart;
        public int PurchasedHeart;
    }

    /**
     * Shared by coin transfer, the item query, check-in and the confirm charge call. Only the
     * confirm charge call sets Sms.
     */
    public static class HeartCoinResult extends ResponseResult {
        public int Heart;
        public int Coin;
        public int Sms;
    }

    /**
     * Coin holds the coin value for requestRefund but the video_time value for getVideoTime.
     */
    public static class RefundResult extends ResponseResult {
        public int Coin;
    }

    public static class GetPostsResult extends ResponseResult {
        public ArrayList<WritingInfo> WritingInfos;
    }

    public static class GetPostCommentsResult extends ResponseResult {
        public ArrayList<CommentInfo> CommentInfos;
    }

    public static class GetPostResult extends ResponseResult {
        public WritingInfo WritingInfo;
    }

    /**
     * The heart-gift calls fill this. When a gift is received, Heart holds the coin balance and
     * LogNo is 0.
     */
    public static class GetGiftHeart extends ResponseResult {
        public int Heart;
        public int LogNo;
        public int Iphone;
    }

    public static class EmoticonList extends ResponseResult {
        public ArrayList<String> Emoticonlist;
    }

    public static class RegisterDirect extends ResponseResult {
        public int Point;
        public String Msg;
    }

    public static class UdateUrlResult extends ResponseResult {
        public String UpdateUrl;
        public String NewVersion;
    }

    public static class GetCoupleCnt extends ResponseResult {
        public int Yesterday;
        public int Total;
    }

    public static class GetPostListResult extends ResponseResult {
        public ArrayList<CommunityInfo> CommunityInfo;
    }

    /**
     * Filled by the auto-pay purchase reply, with VipLevelDate in milliseconds.
     */
    public static class AutoHeartResult extends ResponseResult {
        public int Heart;
        public int VipLevel;
        public long VipLevelDate;
    }

    /**
     * The address and port from getIpPort.
     */
    public static class GetIpProt extends ResponseResult {
        public String Ip;
        public int Port;
    }

    /**
     * roomUrl starts as an empty string. It holds the room id for getVideoUrl and the "key" text
     * for checkSmsKey.
     */
    public static class GetVideoUrl extends ResponseResult {
        public String roomUrl = "";
    }

    public static class GetCategoryFriend extends ResponseResult {
        public String Category01;
        public String Category02;
        public String Category03;
        public String Category04;
        public String Category05;
        public String Category06;
        public String Category07;
        public String Category08;
        public String Category09;
    }

    /**
     * Holds the matched user's id from getRandomUser.
     */
    public static class ResultInteger extends ResponseResult {
        public int ResultInt;
    }

    /**
     * Holds the room id from getVideoUrlRandom.
     */
    public static class ResultString extends ResponseResult {
        public String ResultStr;
    }

    public static class TestResult extends ResponseResult {
        public String strTest;
    }

    public static class CallHeartList extends ResponseResult {
        public ArrayList<String> CallHeartlist;
    }

    public static class Popupimg extends ResponseResult {
        public ArrayList<PopupInfo> Lists;
    }

    public static class GetPhotoDetailListResult extends ResponseResult {
        public ArrayList<PhotoDetailInfo> PhotoDetailInfo;
    }

    public static class GetPhotoDetailCommentsResult extends ResponseResult {
        public ArrayList<PhotodetailComInfo> PhotodetailCommentInfos;
    }

    public static class RafflePoint extends ResponseResult {
        public int Point;
        public int cnt;
    }

    public static class MatchingList extends ResponseResult {
        public ArrayList<MatchingInfo> MatchingInfos;
    }

    public static class getUserArea extends ResponseResult {
        public String countryCode;
        public String latitude;
        public String longitude;
    }

    public static class getpaylist extends ResponseResult {
        public String cnt;
    }

    public static class UserPhotoHistory extends ResponseResult {
        public ArrayList<String> list;
    }

    /**
     * Five image slots from getUserImageList plus the two counters from the reply. The class is
     * Serializable, so it can be passed inside Android bundles or intents.
     */
    public static class UserImageList extends ResponseResult implements Serializable {
        public ArrayList<UserImage> userImages;
        public int count;
        public int mycount;

    }
    /**
     * One image slot: the current image, a pending new image and the integer status parsed from
     * text.
     */
    public static class UserImage extends ResponseResult implements Serializable {
        public String image;
        public String new_image;
        public int imageStatus;
    }

    /**
     * Empty base of every parsed reply. Listeners get this type and cast it to the subclass that
     * parseResponse builds for the call they made.
     */
    public static class ResponseResult {
    }

    /**
     * Inner, non-static handler base used by the GET and POST senders and by translate. It needs
     * an enclosing Net, which its subclasses use to reach parseResponse and m_mapFuncInfo.
     */
    public abstract class AlwaysAsyncJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public boolean getUseSynchronousMode() {
            // Returning false keeps the library in asynchronous mode, where callbacks are posted
            // through a Handler on the creating thread's Looper rather than run on the network
            // thread.
            return false;
        }
    }

    /**
     * Set once in the constructor and read by doRequest for the current user id.
     */
    private ApplicationSetting m_app;
    /**
     * Sent through doOrgRequest because no credentials are in place yet. The ten segments are
     * loginIndex, memberId, password, deviceId, token, ver, phone, model, flagCode and gmail; note
     * that ver comes before phone, unlike in the parameter list.
     */
    public void login(Context p_context, String p_loginIndex, String p_memberId, String p_password, String p_strDeviceId,
                      String p_phone, String p_strGcmToken, String ver, String p_model, String p_strFlagCode, String p_gmail,
                      OnResponseListener p_listener) {
        // The raw password is stored before the request goes out, so later doRequest calls use it
        // even if this login fails.
        m_Password = p_password;
        try {
            // URLEncoder writes spaces as '+' and literal plus signs as %2B, so the replace only
            // turns spaces into %20. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
            p_memberId = URLEncoder.encode(p_memberId, "utf-8").replace("+", "%20");
            p_password = URLEncoder.encode(p_password, "utf-8").replace("+", "%20");
            // An empty push token is sent as the text "null", so its segment is never empty.
            p_strGcmToken = (p_strGcmToken.isEmpty()) ? "null" : p_strGcmToken;
            p_strGcmToken = URLEncoder.encode(p_strGcmToken, "utf-8").replace("+", "%20");
            p_phone = URLEncoder.encode(p_phone, "utf-8").replace("+", "%20");
            p_gmail = URLEncoder.encode(p_gmail, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // deviceId, ver, model and flagCode are inserted unencoded, so none of them may contain
        // '/', or later segments would shift.
        final String w_strParams = String.format(Locale.US, "%s/%s/%s/%s/%s/%s/%s/%s/%s/%s", p_loginIndex, p_memberId, p_password, p_strDeviceId, p_strGcmToken,
                ver,p_phone, p_model, p_strFlagCode,p_gmail);
        doOrgRequest(false, p_context, f_login, w_strParams, p_listener);
    }

    /**
     * The user id is sent explicitly here, although doRequest also puts the current user's id in
     * front of the path.
     */
    public void logout(Context p_context, int p_nUserId, String p_strDeviceId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%s", p_nUserId, p_strDeviceId);
        doRequest(false, p_context, f_logout, w_strParams, p_listener);
    }

    /**
     * Sent before an account id exists, through doOrgRequest with a progress dialog. The image
     * address is Base64-encoded before it becomes one of the twelve segments.
     */
    public void signupready(Context p_context, String p_loginIndex, String p_memberId, String p_password, String p_strFlagCode, String p_strDeviceId,
                            String p_strGcmToken, String p_strPhoneNumber, String p_UserImage, int p_nReferrerId, String p_strReferrerPath, String ver,
                            String p_gmail, OnResponseListener p_listener) {
        String w_strBase64ImageFileUrl = "";
        // As in login, the raw password becomes the one stored for later doRequest calls, and this
        // happens before the request runs.
        m_Password = p_password;
        try {
            w_strBase64ImageFileUrl = Base64.encodeToString(p_UserImage.getBytes(), Base64.DEFAULT);
        } catch (NullPointerException e) {
            // A null image address is replaced by a single space, whose Base64 form is "IA=="
            // followed by the trailing newline.
            w_strBase64ImageFileUrl = Base64.encodeToString(" ".getBytes(), Base64.DEFAULT);
        }
        // Drops the newline that Base64.DEFAULT always adds at the end, so " " gives "IA==".
        // Longer addresses can still contain inner line breaks, which are URL-encoded as %0A.
        w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
        try {
            p_strGcmToken = (p_strGcmToken.isEmpty()) ? "null" : p_strGcmToken;
            // An empty referrer path is sent as "null", like the empty token.
            p_strReferrerPath = (p_strReferrerPath.isEmpty()) ? "null" : p_strReferrerPath;
            // The Base64 text is URL-encoded here, so "IA==" becomes "IA%3D%3D". doOrgRequest then
            // Base64-encodes the whole parameter string once more.
            w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8");
            p_memberId = URLEncoder.encode(p_memberId, "utf-8").replace("+", "%20");
            p_password = URLEncoder.encode(p_password, "utf-8").replace("+", "%20");
            p_strGcmToken = URLEncoder.encode(p_strGcmToken, "utf-8").replace("+", "%20");
            p_strPhoneNumber = URLEncoder.encode(p_strPhoneNumber, "utf-8").replace("+", "%20");
            p_strReferrerPath = URLEncoder.encode(p_strReferrerPath, "utf-8").replace("+", "%20");
            p_gmail = URLEncoder.encode(p_gmail, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The referrer id is the only numeric segment; the other eleven are strings.
        final String w_strParams = String.format(Locale.US, "%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s/%s", p_loginIndex, p_memberId, p_password, p_strFlagCode, p_strDeviceId, p_strGcmToken,
                p_strPhoneNumber, w_strBase64ImageFileUrl, p_nReferrerId, p_strReferrerPath, ver, p_gmail);
        doOrgRequest(true, p_context, f_signupreay, w_strParams, p_listener);
    }

    /**
     * Sent through doRequest, so the path is prefixed with the current user's id and password and
     * then repeats p_userNum as its first argument. There are nineteen segments in the order of
     * the format string, with the recommender flag last.
     */
    public void signup(Context p_context, int p_userNum, String p_strDeviceId, String p_strGcmToken, String p_strPhoneNumber, String p_NickName, int p_Sex, int p_Age,
                       String p_Job, String p_UserImage, String p_strFlagCode, String p_Motto, int p_CallHeart, String p_ReferrerClass, int p_ReferrerId,
                       String p_ReferrerCode, String p_State, String p_Latitude, String p_Longitude, int recomender, OnResponseListener p_listener) {
        // An empty image address is sent as the encoding of a single space, so the segment is
        // never empty.
        p_UserImage = ("".equals(p_UserImage)) ? " " : p_UserImage;
        String w_strBase64ImageFileUrl = Base64.encodeToString(p_UserImage.getBytes(), Base64.DEFAULT);
        w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
        try {
            w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8");
            p_strGcmToken = (p_strGcmToken.isEmpty()) ? "null" : p_strGcmToken;
            p_strGcmToken = URLEncoder.encode(p_strGcmToken, "utf-8").replace("+", "%20");
            p_strPhoneNumber = URLEncoder.encode(p_strPhoneNumber, "utf-8").replace("+", "%20");
            p_NickName = URLEncoder.encode(p_NickName, "utf-8").replace("+", "%20");
            // URLEncoder leaves '.' alone, so the check sees the user's own text. A value ending
            // in ".." gets a space appended, for example "a.." becomes "a.. ", so the segment
            // never ends in two dots.
            p_NickName = p_NickName.endsWith("..") ? (p_NickName + " ") : p_NickName;

            p_Motto = URLEncoder.encode(p_Motto, "utf-8").replace("+", "%20");
            p_Motto = p_Motto.endsWith("..") ? (p_Motto + " ") : p_Motto;
            p_Job = URLEncoder.encode(p_Job, "utf-8").replace("+", "%20");
            p_ReferrerClass = URLEncoder.encode(p_ReferrerClass, "utf-8").replace("+", "%20");
            p_ReferrerCode = URLEncoder.encode(p_ReferrerCode, "utf-8").replace("+", "%20");
            p_State = URLEncoder.encode(p_State, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // State is encoded, but latitude and longitude are inserted as given, so they must not
        // contain '/'.
        final String w_strParams = String.format(Locale.US, "%d/%s/%s/%s/%s/%d/%d/%s/%s/%s/%s/%d/%s/%d/%s/%s/%s/%s/%d", p_userNum, p_strDeviceId, p_strGcmToken, p_strPhoneNumber, p_NickName,
                p_Sex, p_Age, p_Job, w_strBase64ImageFileUrl, p_strFlagCode, p_Motto, p_CallHeart, p_ReferrerClass, p_ReferrerId, p_ReferrerCode, p_State,
                p_Latitude, p_Longitude,recomender);
        doRequest(true, p_context, f_signup, w_strParams, p_listener);
    }

    /**
     * Sends the editable profile of p_userInfo through doRequest with a dialog. The eleven
     * segments are id, nickname, sex, age, job, image, motto, callheart, state, latitude and
     * longitude.
     */
    public void setUserInfo(Context p_context, UserInfo p_userInfo, String p_State, String p_Latitude, String p_Longitude,
                            OnResponseListener p_listener) {
        // Each encoded field starts as an empty string. An exception partway through leaves the
        // later fields empty rather than raw.
        String w_strBase64ImageFileUrl = "";
        String w_strNickName = "";
        String w_strMotto = "";
        String w_strJob = "";
        String w_imageUrl = p_userInfo.ImageUrl;
        // An empty image address becomes a single space before Base64, as in signup.
        w_imageUrl = ("".equals(w_imageUrl)) ? " " : w_imageUrl;
        w_strBase64ImageFileUrl = Base64.encodeToString(w_imageUrl.getBytes(), Base64.DEFAULT);
        w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
        try {
            w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8");
            w_strNickName = URLEncoder.encode(p_userInfo.NickName, "utf-8").replace("+", "%20");
            // The same two-dot rule as in signup applies to the nickname and the motto.
            w_strNickName = w_strNickName.endsWith("..") ? (w_strNickName + " ") : w_strNickName;
            w_strMotto = URLEncoder.encode(p_userInfo.Motto, "utf-8").replace("+", "%20");
            w_strMotto = w_strMotto.endsWith("..") ? (w_strMotto + " ") : w_strMotto;
            w_strJob = URLEncoder.encode(p_userInfo.Job, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%s/%d/%d/%s/%s/%s/%d/%s/%s/%s", p_userInfo.UserId, w_strNickName, p_userInfo.Sex, p_userInfo.Age,
                w_strJob, w_strBase64ImageFileUrl, w_strMotto, p_userInfo.CallHeart, p_State, p_Latitude, p_Longitude);
        doRequest(true, p_context, f_setUserInfo, w_strParams, p_listener);
    }

    /**
     * The seven segments are user, sex, local, new, sort, search and show. sort is inserted
     * unencoded, while search is URL-encoded; p_dialog decides whether the wait dialog appears.
     */
    public void getUserList(Context p_context, int p_nUserId, int p_sex, int p_local, int p_new, String p_sort, boolean p_dialog,
                            String p_Search, int p_show, OnResponseListener p_listener) {
        try {
            if (p_Search != "") {
                p_Search = URLEncoder.encode(p_Search, "utf-8").replace("+", "%20");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%d/%d/%d/%s/%s/%d", p_nUserId, p_sex, p_local, p_new, p_sort, p_Search, p_show);
        doRequest(p_dialog, p_context, f_getUserList, w_strParams, p_listener);
    }

    /**
     * The reply is parsed as a UserList with numeric sex and optional fstatus.
     */
    public void getFriendList(Context p_context, int p_nUserId, int p_sort, boolean p_dialog, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_nUserId, p_sort);
        doRequest(p_dialog, p_context, f_getFriendList, w_strParams, p_listener);
    }

    /**
     * Runs silently. The reply gives the friend ids plus whatever fstatus values are present.
     */
    public void getFriendIdList(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_getFriendIdList, w_strParams, p_listener);
    }

    /**
     * Runs silently. The reply gives only the blocked ids.
     */
    public void getBlockIdList(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_getBlockIdList, w_strParams, p_listener);
    }

    /**
     * Sends only the function name through doOrgRequest, so it works before sign-in. The reply
     * fills GetIpProt.
     */
    public void getIpPort(Context p_context, OnResponseListener p_listener) {
        doOrgRequest(false, p_context, f_getIpPort, null, p_listener);
    }

    /**
     * The three integers go out in the order to, from, encoding. The room id comes back in
     * GetVideoUrl.roomUrl.
     */
    public void getVideoUrl(Context p_context, int p_toUser, int p_fromUser, int p_encoding, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d/%d", p_toUser, p_fromUser, p_encoding);
        doRequest(true, p_context, f_getVideoUrl, w_strParams, p_listener);
    }

    /**
     * The "friend" reply is read into IsCheckFriend.
     */
    public void isCheckFriend(Context p_context, int p_UserId, int p_CheckUserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_CheckUserId);
        doRequest(true, p_context, f_isCheckFriend, w_strParams, p_listener);
    }

    /**
     * The server answers with the same "friend" field as checkFriend.
     */
    public void addFriend(Context p_context, int p_UserId, int p_addUserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_addUserId);
        doRequest(true, p_context, f_addFriend, w_strParams, p_listener);
    }

    /**
     * The listener receives a null result on success, as this endpoint has no parse case.
     */
    public void removeFriend(Context p_context, int p_UserId, int p_removeUserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_removeUserId);
        doRequest(true, p_context, f_removeFriend, w_strParams, p_listener);
    }

    /**
     * The listener receives a null result on success.
     */
    public void setUserVideoState(Context p_context, int p_UserId, int p_change, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_change);
        doRequest(true, p_context, f_setUserVideoState, w_strParams, p_listener);
    }

    /**
     * All four values are inserted as given, so a room id containing '/' would add segments. The
     * reply's "logid" comes back in videoIndex.
     */
    public void getVideoLog(Context p_context, String p_time, String p_toUser, String p_fromUser, String p_roomUrl, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%s/%s/%s/%s", p_time, p_toUser, p_fromUser, p_roomUrl);
        doRequest(true, p_context, f_getVideoLog, w_strParams, p_listener);
    }

    /**
     * The seconds and the log index are the two numeric segments after the three strings. The
     * reply gives coin and time.
     */
    public void getVideoEndLog(Context p_context, String p_time, String p_toUser, String p_fromUser, int p_sec, int p_LogIndex, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%s/%s/%s/%d/%d", p_time, p_toUser, p_fromUser, p_sec, p_LogIndex);
        doRequest(true, p_context, f_getVideoEndLog, w_strParams, p_listener);
    }

    /**
     * Runs without a dialog; the sender's new heart balance comes back.
     */
    public void addVideoHeartpointLog(Context p_context, int p_toUserId, int p_fromUserId, int p_giftHeart, int p_Coin, int p_VideoLogIndex,
                                      OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d/%d/%d/%d", p_toUserId, p_fromUserId, p_giftHeart, p_Coin, p_VideoLogIndex);
        doRequest(false, p_context, f_addVideoHeartpointLog, w_strParams, p_listener);
    }

    public void presentHeartpointLog(Context p_context, int p_toUserId, int p_fromUserId, int p_giftHeart, OnResponseListener p_listener) {
        // The path always ends in a fixed "1" segment. For example, users 5 and 7 with a gift of
        // 10 send "5/7/10/1".
        final String w_strParams = String.format(Locale.US, "%d/%d/%d/1", p_toUserId, p_fromUserId, p_giftHeart);
        doRequest(false, p_context, f_presentHeartpointLog, w_strParams, p_listener);
    }

    /**
     * The reply is parsed like the friend list, with numeric sex.
     */
    public void getBlockList(Context p_context, int p_nUserId, int p_sort, boolean p_dialog, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_nUserId, p_sort);
        doRequest(p_dialog, p_context, f_getBlockList, w_strParams, p_listener);
    }

    /**
     * The listener receives a null result on success; p_dialog controls the wait dialog.
     */
    public void setBlock(Context p_context, int p_UserId, int p_addUserId, boolean p_dialog, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_addUserId);
        doRequest(p_dialog, p_context, f_setBlock, w_strParams, p_listener);
    }

    /**
     * Always shows the dialog. The result on success is null.
     */
    public void setUnblock(Context p_context, int p_UserId, int p_addUserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_addUserId);
        doRequest(true, p_context, f_setUnblock, w_strParams, p_listener);
    }

    /**
     * Runs silently and returns one profile plus its status.
     */
    public void getUserInfo(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_getUserInfo, w_strParams, p_listener);
    }

    /**
     * The buyer id and password travel in the path segment, while the purchase data and its
     * signature go as form fields. Those two are percent-escaped here, so the form body carries
     * already-escaped text, which form encoding then escapes again.
     */
    public void boughtHeartPoint(Context p_context, int p_nBuyerUserId, String p_strPurchaseData, String p_strDataSignature, OnResponseListener p_listener) {
        try {
            p_strPurchaseData = URLEncoder.encode(p_strPurchaseData, "utf-8").replace("+", "%20");
            p_strDataSignature = URLEncoder.encode(p_strDataSignature, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d", p_nBuyerUserId);
        RequestParams w_postParams = new RequestParams();
        w_postParams.put("PurchaseData", p_strPurchaseData);
        w_postParams.put("DataSignature", p_strDataSignature);

        doPostRequest(true, p_context, f_boughtHeart, w_strParams, w_postParams, p_listener);
    }

    /**
     * Has the same request layout as boughtHeartPoint, but the reply is parsed into
     * AutoHeartResult, which needs end_date.
     */
    public void buyAutoHeartPoint(Context p_context, int p_nBuyerUserId, String p_strPurchaseData, String p_strDataSignature, OnResponseListener p_listener) {
        try {
            p_strPurchaseData = URLEncoder.encode(p_strPurchaseData, "utf-8").replace("+", "%20");
            p_strDataSignature = URLEncoder.encode(p_strDataSignature, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d", p_nBuyerUserId);
        RequestParams w_postParams = new RequestParams();
        w_postParams.put("PurchaseData", p_strPurchaseData);
        w_postParams.put("DataSignature", p_strDataSignature);

        doPostRequest(true, p_context, f_buyAutoHeart, w_strParams, w_postParams, p_listener);
    }

    /**
     * The seven segments are user, paypalId, email, coin, name, bank and SocialNo. All text fields
     * are URL-encoded first, so spaces travel as %20.
     */
    public void requestRefund(Context p_context, int p_UserId, String p_paypalId, String p_email, int p_coin, String p_name, String p_bank, String p_SocialNo,
                              OnResponseListener p_listener) {
        try {
            p_paypalId = URLEncoder.encode(p_paypalId, "utf-8").replace("+", "%20");
            p_email = URLEncoder.encode(p_email, "utf-8").replace("+", "%20");
            p_name = URLEncoder.encode(p_name, "utf-8").replace("+", "%20");
            p_bank = URLEncoder.encode(p_bank, "utf-8").replace("+", "%20");
            p_SocialNo = URLEncoder.encode(p_SocialNo, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%s/%s/%d/%s/%s/%s", p_UserId, p_paypalId, p_email, p_coin, p_name, p_bank, p_SocialNo);
        doRequest(true, p_context, f_requestRefund, w_strParams, p_listener);
    }

    /**
     * The coin amount is sent as an integer segment; the reply gives the new heart and coin
     * balances.
     */
    public void changeCoin(Context p_context, int p_UserId, int p_coin, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_coin);
        doRequest(true, p_context, f_changeCoin, w_strParams, p_listener);
    }

    /**
     * The password is sent again as an encoded argument, in addition to the stored password
     * already in the prefix. The result on success is null.
     */
    public void unregester(Context p_context, int p_UserId, String p_password, OnResponseListener p_listener) {
        try {
            p_password = URLEncoder.encode(p_password, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%s", p_UserId, p_password);
        doRequest(true, p_context, f_unregister, w_strParams, p_listener);
    }

    /**
     * Runs silently and returns the current heart and coin balances.
     */
    public void getUserItem(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_userHC, w_strParams, p_listener);
    }

    /**
     * The image address is Base64-encoded, stripped of its final newline and URL-encoded, and
     * content is URL-encoded. A null content or image address throws before any request is sent.
     * The result on success is null.
     */
    public void createPost(Context p_context, int p_UserId, String p_content, String p_imageurl, OnResponseListener p_listener) {
        String w_strBase64ImageFileUrl = Base64.encodeToString(p_imageurl.getBytes(), Base64.DEFAULT);
        w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
        try {
            p_content = URLEncoder.encode(p_content, "utf-8").replace("+", "%20");

            w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%s/%s", p_UserId, p_content, w_strBase64ImageFileUrl);
        doRequest(false, p_context, f_createPost, w_strParams, p_listener);
    }

    /**
     * Builds exactly the same three-segment path as createPost, but sends it to createChat.
     */
    public void createChat(Context p_context, int p_UserId, String p_content, String p_imageurl, OnResponseListener p_listener) {
        String w_strBase64ImageFileUrl = Base64.encodeToString(p_imageurl.getBytes(), Base64.DEFAULT);
        w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
        try {
            p_content = URLEncoder.encode(p_content, "utf-8").replace("+", "%20");

            w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%s/%s", p_UserId, p_content, w_strBase64ImageFileUrl);
        doRequest(false, p_context, f_createChat, w_strParams, p_listener);
    }

    /**
     * p_sort is passed as an integer segment after the user id.
     */
    public void getPosts(Context p_context, int p_nUserId, int p_sort, boolean p_dialog, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_nUserId, p_sort);
        doRequest(p_dialog, p_context, f_getPosts, w_strParams, p_listener);
    }

    /**
     * The listener receives a null result on success.
     */
    public void deletePost(Context p_context, int p_UserId, int p_PostNo, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_PostNo);
        doRequest(true, p_context, f_deletePost, w_strParams, p_listener);
    }

    /**
     * The listener receives a null result on success.
     */
    public void recommendPost(Context p_context, int p_UserId, int p_PostNo, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_PostNo);
        doRequest(true, p_context, f_recommendPost, w_strParams, p_listener);
    }

    /**
     * Runs without a dialog. The comment text is URL-encoded so spaces and slashes stay inside one
     * segment.
     */
    public void writePostComment(Context p_context, int p_UserId, int p_PostNo, String p_content, OnResponseListener p_listener) {
        try {
            p_content = URLEncoder.encode(p_content, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%d/%s", p_UserId, p_PostNo, p_content);
        doRequest(false, p_context, f_writePostComment, w_strParams, p_listener);
    }

    /**
     * Only the post number and sort go in the arguments; the user id is still part of doRequest's
     * prefix.
     */
    public void getPostComments(Context p_context, int p_PostNo, int p_sort, boolean p_dialog, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_PostNo, p_sort);
        doRequest(p_dialog, p_context, f_getPostComment, w_strParams, p_listener);
    }

    public void deletePostComment(Context p_context, int p_UserId, int p_CommentNo, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_CommentNo);
        doRequest(true, p_context, f_deletePostComment, w_strParams, p_listener);
    }

    /**
     * The segment order is user, select, sort, category, with category last even though it comes
     * earlier among the parameters.
     */
    public void getPostList(Context p_context, int p_UserId, int p_Select, int p_sort, boolean p_dialog, int p_category, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d/%d/%d", p_UserId, p_Select, p_sort, p_category);
        doRequest(p_dialog, p_context, f_getPostList, w_strParams, p_listener);
    }

    /**
     * Runs silently, and the reply's "check" integer lands in videoIndex.
     */
    public void getCheckMobile(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_getCheckPayByMobile, w_strParams, p_listener);
    }

    /**
     * The long time value is formatted with %d like the ints. The reply gives the new heart
     * balance, a log id and the "iphone" value.
     */
    public void msgGiftHeart(Context p_context, int p_ReceiveUserId, int p_UserId, int p_GiftHeart, long p_time, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d/%d/%d", p_ReceiveUserId, p_UserId, p_GiftHeart, p_time);
        doRequest(true, p_context, f_GiftHeart, w_strParams, p_listener);
    }

    /**
     * The heart log number identifies the gift being received. The reply's coin balance arrives in
     * GetGiftHeart.Heart.
     */
    public void msgReceiveGiftHeart(Context p_context, int p_UserId, int p_ReceiveUserId, int p_HeartLogNo, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d/%d", p_UserId, p_ReceiveUserId, p_HeartLogNo);
        doRequest(true, p_context, f_ReceiveGiftHeart, w_strParams, p_listener);
    }

    /**
     * The reply fills only part of WritingInfo; see the single-post case in parseResponse.
     */
    public void getPost(Context p_context, int p_PostNo, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_PostNo);
        doRequest(true, p_context, f_getPost, w_strParams, p_listener);
    }

    /**
     * The returned video time is read from RefundResult.Coin.
     */
    public void getVideoTime(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(true, p_context, f_getVideoTime, w_strParams, p_listener);
    }

    public void getEmoticonList(Context p_context, OnResponseListener p_listener) {
        // An empty argument string leaves the path as the user id, password and function name
        // alone.
        doRequest(true, p_context, f_EmoticonList, "", p_listener);
    }

    /**
     * The user id and password go in the path segment. Name, phone and money go as form fields
     * without extra encoding here.
     */
    public void registerDirect(Context p_context, int p_userId, String p_strName, String p_strPhone, String p_strMoney,
                               OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_userId);
        RequestParams w_postParams = new RequestParams();
        w_postParams.put("name", p_strName);
        w_postParams.put("phone", p_strPhone);
        w_postParams.put("money", p_strMoney);
        doPostRequest(true, p_context, f_registerDirect, w_strParams, w_postParams, p_listener);
    }

    public void postReport(Context p_context, int p_UserId, int p_PeerUserId, String p_Content, int p_category, String p_Report, OnResponseListener p_listener) {
        // This string is built, but "" is what reaches doPostRequest, so the URL carries only the
        // function name, with no id and no password.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        try {
            // Content and report text are URL-encoded before being put in the form, so the form
            // body holds already-escaped text.
            p_Content = URLEncoder.encode(p_Content, "utf-8").replace("+", "%20");
            p_Report = URLEncoder.encode(p_Report, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams w_postParams = new RequestParams();
        // The reporting user's id reaches the server only through this form field.
        w_postParams.put("userid", p_UserId);
        w_postParams.put("peer_userid", p_PeerUserId);
        w_postParams.put("content", p_Content);
        w_postParams.put("category", p_category);
        w_postParams.put("report", p_Report);
        doPostRequest(true, p_context, f_report, "", w_postParams, p_listener);
    }

    public void getUpdateUrl(Context p_context, String p_ver, OnResponseListener p_listener) {
        // The version string is the whole argument, so it must not contain '/'.
        doRequest(true, p_context, f_getUpdateUrl, p_ver, p_listener);
    }

    public void checkVideoHeart(Context p_context, int p_ToUserId, int p_FromUserId, int p_Logid, OnResponseListener p_listener) {
        // Maps to checkVideoHeartpointSublog, whose reply is a count read into videoIndex.
        final String w_strParams = String.format(Locale.US, "%d/%d/%d", p_ToUserId, p_FromUserId, p_Logid);
        doRequest(false, p_context, f_checkVideo, w_strParams, p_listener);
    }

    public void checkMsgHeart(Context p_context, int p_ToUserId, int p_FromUserId, int p_Logid, int p_Heart, OnResponseListener p_listener) {
        // The log id and heart amount follow the two user ids. The reply's "check" comes back in
        // videoIndex.
        final String w_strParams = String.format(Locale.US, "%d/%d/%d/%d", p_ToUserId, p_FromUserId, p_Logid, p_Heart);
        doRequest(false, p_context, f_checkMsgHeart, w_strParams, p_listener);
    }

    public void checkVideoGiftHeart(Context p_context, int p_ToUserId, int p_FromUserId, int p_Heart, OnResponseListener p_listener) {
        // Unlike checkMsgHeart, the log id is left out and only the heart amount follows the user
        // ids.
        final String w_strParams = String.format(Locale.US, "%d/%d/%d", p_ToUserId, p_FromUserId, p_Heart);
        doRequest(false, p_context, f_checkVideoHeart, w_strParams, p_listener);
    }

    public void checkSmsKey(Context p_context, int p_FromUserId, String p_SmsPhone, OnResponseListener p_listener) {
        // The phone is inserted unencoded, unlike in sendSms. The key comes back in
        // GetVideoUrl.roomUrl.
        final String w_strParams = String.format(Locale.US, "%d/%s", p_FromUserId, p_SmsPhone);
        doRequest(false, p_context, f_checkSMSkey, w_strParams, p_listener);
    }

    public void setCategory(Context p_context, int p_UserId, int p_Category, OnResponseListener p_listener) {
        // The listener receives a null result on success.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_Category);
        doRequest(false, p_context, f_setCategory, w_strParams, p_listener);
    }

    public void checkCategoryFriend(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // The reply holds nine string values keyed "1" to "9".
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_checkCategoryFriend, w_strParams, p_listener);
    }

    public void getCoupleCnt(Context p_context, OnResponseListener p_listener) {
        // Sends only the function name through doOrgRequest; yesterday and total come back as
        // integers.
        doOrgRequest(false, p_context, f_getCoupleCnt, null, p_listener);
    }

    public void getVideoFreeLog(Context p_context, String p_time, String p_toUser, String p_fromUser, String p_roomUrl, OnResponseListener p_listener) {
        // Has the same four-segment layout as getVideoLog, but the toll-free log endpoint is
        // called.
        final String w_strParams = String.format(Locale.US, "%s/%s/%s/%s", p_time, p_toUser, p_fromUser, p_roomUrl);
        doRequest(true, p_context, f_getVideoFreeLog, w_strParams, p_listener);
    }

    public void setUserTollFree(Context p_context, int p_UserId, int p_change, OnResponseListener p_listener) {
        // The listener receives a null result on success.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_change);
        doRequest(true, p_context, f_setUserTollFree, w_strParams, p_listener);
    }

    public void getUserTollFree(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // The toll-free flag comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(true, p_context, f_getUserTollFree, w_strParams, p_listener);
    }

    public void getMsgHeart(Context p_context, OnResponseListener p_listener) {
        // Takes no arguments and runs silently; the message charge comes back as UserHeart.
        doRequest(false, p_context, f_getMsgHeart, "", p_listener);
    }

    public void setMsgHeartTime(Context p_context, int p_UserId, int p_Type, OnResponseListener p_listener) {
        // Shows the dialog; the updated heart balance comes back.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_Type);
        doRequest(true, p_context, f_setMsgHeartTime, w_strParams, p_listener);
    }

    public void getCheckInInfo(Context p_context, OnResponseListener p_listener) {
        // Takes no arguments beyond the doRequest prefix.
        doRequest(true, p_context, f_getCheckInInfo, "", p_listener);
    }

    public void setCheckIn(Context p_context, int p_UserId, int p_Day, OnResponseListener p_listener) {
        // The day number follows the user id; heart and coin balances come back.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_Day);
        doRequest(true, p_context, f_setCheckIn, w_strParams, p_listener);
    }

    public void sendSms(Context p_context, int p_UserId, String p_Phone, OnResponseListener p_listener) {
        // The phone is URL-encoded, so a leading '+' becomes %2B. The result on success is null.
        try {
            p_Phone = URLEncoder.encode(p_Phone, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%s", p_UserId, p_Phone);
        doRequest(true, p_context, f_sendSms, w_strParams, p_listener);
    }

    public void checkSms(Context p_context, int p_UserId, String p_Recieve, OnResponseListener p_listener) {
        // The received code is inserted unencoded as the second segment.
        final String w_strParams = String.format(Locale.US, "%d/%s", p_UserId, p_Recieve);
        doRequest(true, p_context, f_checkSms, w_strParams, p_listener);
    }

    public void getConfirmPoint(Context p_context, String p_phoen, OnResponseListener p_listener) {
        // Only the phone string ends up in the path. The phone is inserted unencoded, and the
        // reply fills heartpoint, coin and sms.
        final String w_strParams = String.format(Locale.US, "%s", p_phoen, p_listener);
        doRequest(true, p_context, f_getConfirmPoint, w_strParams, p_listener);
    }

    public void getVipHeart(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // The event heart value comes back in UserHeart.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(true, p_context, f_VipHeart, w_strParams, p_listener);
    }

    public void getCheckPakage(Context p_context, OnResponseListener p_listener) {
        // Sends only the function name through doOrgRequest, so it runs before sign-in.
        doOrgRequest(false, p_context, f_CheckPakage, null, p_listener);
    }

    public void func_RandomConnect(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // Runs silently; the matched user's id comes back in ResultInteger.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_RandomConnect, w_strParams, p_listener);
    }

    public void func_GetRandomVideoUrl(Context p_context, int p_toUser, int p_fromUser, OnResponseListener p_listener) {
        // The room id comes back in ResultString, not GetVideoUrl.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_toUser, p_fromUser);
        doRequest(true, p_context, f_GetRandomVideoUrl, w_strParams, p_listener);
    }

    public void func_SetRandomState(Context p_context, int p_UserId, int p_State, OnResponseListener p_listener) {
        // The listener receives a null result on success.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_State);
        doRequest(true, p_context, f_SetRandomStatus, w_strParams, p_listener);
    }

    public void func_GetCheckAutoPay(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // The auto-pay "check" integer comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(true, p_context, f_GetCheckAutoPay, w_strParams, p_listener);
    }

    public void getpaylist(Context p_context, int p_UserId , OnResponseListener p_listener) {

        final String w_strParams = String.format("%d",  p_UserId);
        // The count comes back as text in getpaylist.cnt.
        doRequest(true, p_context, f_CheckPayList, w_strParams, p_listener);
    }

    public void getUserArea(Context p_context, OnResponseListener p_listener) {
        // Sends only the function name through doOrgRequest; the country code and coordinates come
        // back as strings.
        doOrgRequest(false, p_context, f_getUserArea, null, p_listener);
    }

    public void getMatchingList(Context p_context, int p_nUserId, int p_new, String p_sort, int p_sex, boolean p_dialog, OnResponseListener p_listener) {
        // The segments are user, new, sort, sex, with sex last, and sort is inserted unencoded.
        final String w_strParams = String.format(Locale.US, "%d/%d/%s/%d",  p_nUserId, p_new, p_sort, p_sex);
        doRequest(p_dialog, p_context, f_getMatchingList, w_strParams, p_listener);
    }

    public void getCallHeartList(Context p_context,int sex , OnResponseListener p_listener) {
        // Sex is the only argument; the list of callheart strings comes back.
        final String w_strParams = String.format(Locale.US, "%d", sex);
        doRequest(true, p_context, f_CallHeartList, w_strParams, p_listener);
    }

    public void getCheckPopup(Context p_context, int p_UserId , OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        // Runs silently; the popup "check" integer comes back in videoIndex.
        doRequest(false, p_context, f_getCheckPopup, w_strParams, p_listener);
    }

    public void getCheckUpdate(Context p_context, int p_UserId , OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        // Runs silently; the update "check" integer comes back in videoIndex.
        doRequest(false, p_context, f_getCheckUpdate, w_strParams, p_listener);
    }

    public void getCheckNewUser(Context p_context, int p_UserId , OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US,"%d",p_UserId);
        // Returns new users plus a check flag that is only set when the reply lists users.
        doRequest(false,p_context,f_getCheckNewUser,w_strParams, p_listener);
    }
    public void func_setBusy(Context p_context, int p_UserId, int p_fromUserid, int p_ChatStatus, OnResponseListener p_listener) {
        // Maps to setChatStatus. The three integers are user, the other user and the status, and
        // the result on success is null.
        final String w_Params = String.format("%d/%d/%d", p_UserId, p_fromUserid, p_ChatStatus);
        doRequest(false, p_context, f_setChatStatus, w_Params, p_listener);
    }

    /**
     * The segments are user, sex, day, sort, search and show, with search URL-encoded the same way
     * as in getUserList.
     */
    public void getRankList(Context p_context, int p_nUserId, int p_sex, int p_day, String p_sort, boolean p_dialog, String p_Search, int p_show, OnResponseListener p_listener) {
        try {
            if (p_Search != "") {
                p_Search = URLEncoder.encode(p_Search, "utf-8").replace("+", "%20");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%d/%d/%s/%s/%d", p_nUserId, p_sex, p_day, p_sort, p_Search, p_show);
        doRequest(p_dialog, p_context, f_getRankList, w_strParams, p_listener);
    }

    public void getPopupImg(Context p_context, int p_UserId , OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        // Runs silently; the reply becomes a list of image and link pairs.
        doRequest(false, p_context, f_getPopupImg, w_strParams, p_listener);
    }

    /**
     * buy heart point (event)
     *
     * @param p_context
     * @param p_nBuyerUserId
     * @param p_strPurchaseData
     * @param p_strDataSignature
     * @param p_listener
     */
    public void boughtHeartPointEvent(Context p_context, int p_nBuyerUserId, String p_strPurchaseData, String p_strDataSignature, OnResponseListener p_listener) {
        // The data and signature are escaped as in boughtHeartPoint before going into the form.
        try {
            p_strPurchaseData = URLEncoder.encode(p_strPurchaseData, "utf-8").replace("+", "%20");
            p_strDataSignature = URLEncoder.encode(p_strDataSignature, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d", p_nBuyerUserId);
        RequestParams w_postParams = new RequestParams();
        w_postParams.put("PurchaseData", p_strPurchaseData);
        w_postParams.put("DataSignature", p_strDataSignature);

        // Parsed by the same case as the normal purchase, so the reply gives the new balance and
        // the amount bought.
        doPostRequest(true, p_context, f_boughtHeart_event, w_strParams, w_postParams, p_listener);
    }

    /**
     * The five segments are user, title, category, content and image. Title and content are
     * URL-encoded, and the image address goes through Base64, has its newline stripped and is then
     * URL-encoded. The result on success is null.
     */
    public void createPhotalk(Context p_context, int p_UserId, String p_title, int category, String p_content, String p_imageurl, OnResponseListener p_listener) {
        String w_strBase64ImageFileUrl = Base64.encodeToString(p_imageurl.getBytes(), Base64.DEFAULT);
        w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
        try {
            p_content = URLEncoder.encode(p_content, "utf-8").replace("+", "%20");
            w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8").replace("+", "%20");
            p_title = URLEncoder.encode(p_title, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%s/%d/%s/%s", p_UserId, p_title, category, p_content, w_strBase64ImageFileUrl);
        doRequest(false, p_context, f_createPhotalk, w_strParams, p_listener);
    }

    public void getPhotoDetailList(Context p_context, int p_UserId, int index, int limit, OnResponseListener p_listener) {
        // The index and limit follow the user id, and the dialog is always shown.
        final String w_strParams = String.format(Locale.US, "%d/%d/%d", p_UserId, index, limit);
        doRequest(true, p_context, f_getPhotoDetailList, w_strParams, p_listener);
    }

    public void writePhotoComment(Context p_context, int p_UserId, int p_PostNo, String p_content, OnResponseListener p_listener) {
        // The comment text is URL-encoded as for post comments. The result on success is null.
        try {
            p_content = URLEncoder.encode(p_content, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%d/%s", p_UserId, p_PostNo, p_content);
        doRequest(false, p_context, f_writePhotoComment, w_strParams, p_listener);
    }

    public void getPhotoDetailComments(Context p_context, int p_PostNo, int p_sort, boolean p_dialog, OnResponseListener p_listener) {
        // The photo number and sort are the arguments; p_dialog controls the dialog.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_PostNo, p_sort);
        doRequest(p_dialog, p_context, f_getPhotoDetailComment, w_strParams, p_listener);
    }

    public void deletePhotoComment(Context p_context, int p_UserId, int p_CommentNo, OnResponseListener p_listener) {
        // The listener receives a null result on success.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_CommentNo);
        doRequest(true, p_context, f_deletePhotoComment, w_strParams, p_listener);
    }

    public void recommendPhoto(Context p_context, int p_UserId, int p_PostNo, OnResponseListener p_listener) {
        // The listener receives a null result on success.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_PostNo);
        doRequest(true, p_context, f_recommendPhoto, w_strParams, p_listener);
    }

    public void getCheckMask(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // Runs silently; the mask "check" integer comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_getCheckMask, w_strParams, p_listener);
    }

    /**
     * Sent through doOrgRequest with the member id and password as explicit, URL-encoded
     * arguments. m_Password is not changed, so later doRequest calls keep the stored one.
     */
    public void setApiLoginUpdate(Context p_context, String p_type, String p_DeviceId, String p_memberId, String p_password, OnResponseListener p_listener) {
        try {
            p_type = URLEncoder.encode(p_type, "utf-8").replace("+", "%20");
            p_DeviceId = URLEncoder.encode(p_DeviceId, "utf-8").replace("+", "%20");
            p_memberId = URLEncoder.encode(p_memberId, "utf-8").replace("+", "%20");
            p_password = URLEncoder.encode(p_password, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%s/%s/%s/%s", p_type, p_DeviceId, p_memberId, p_password);
        doOrgRequest(false,p_context, f_setApiLoginUpdate, w_strParams, p_listener);
    }

    public void getRaffleResult(Context p_context, int p_UserId, int p_sex, int p_type, OnResponseListener p_listener) {
        // The raffle outcome integer comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d/%d/%d", p_UserId, p_sex , p_type);
        doRequest(true, p_context, f_getRaffleResult, w_strParams, p_listener);
    }

    public void getRafflePoint(Context p_context, int p_UserId , OnResponseListener p_listener) {
        // Returns the raffle point total and a count.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_getRafflePoint, w_strParams, p_listener);
    }

    public void getRaffleReset(Context p_context, int p_UserId, int p_sex , OnResponseListener p_listener) {
        // The reset "check" integer comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_sex );
        doRequest(false, p_context, f_getRaffleReset, w_strParams, p_listener);
    }

    public void setUserLike(Context p_context, int p_UserId, int p_like_User , OnResponseListener p_listener) {
        // The liked user's id follows the caller's; a "check" integer comes back.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_like_User);
        doRequest(true, p_context, f_setUserLike, w_strParams, p_listener);
    }

    public void getUserLike(Context p_context, int p_UserId , OnResponseListener p_listener) {
        // The "like" integer comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(true, p_context, f_getUserLike, w_strParams, p_listener);
    }

    /**
     * Sent through doOrgRequest with a dialog, because no password is available yet. Only the
     * phone is URL-encoded, and the account id comes back in videoIndex.
     */
    public void find_pass(Context p_context, String p_UserId, String p_Phone, String p_ck_phone, OnResponseListener p_listener) {
        try {
             p_Phone = URLEncoder.encode(p_Phone, "utf-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%s/%s/%s", p_UserId, p_Phone, p_ck_phone);
        doOrgRequest(true,p_context, f_find_pass, w_strParams, p_listener);
    }

    public void pass_change(Context p_context, int p_UserId, String p_sms, String p_pass,OnResponseListener p_listener) {
        // Sent through doOrgRequest with the code and new password unencoded, so neither may
        // contain '/'. m_Password is not updated here; doRequest keeps sending the old value until
        // login or signupready replaces it.
        final String w_strParams = String.format(Locale.US, "%d/%s/%s", p_UserId, p_sms ,p_pass );
        doOrgRequest(true,p_context, f_pass_change, w_strParams, p_listener);
    }

    public void func_setUserLocation(Context p_context, int p_UserId, float p_latitude, float p_longitude, OnResponseListener p_listener) {
        // Locale.US with %f always writes six decimals with a dot, so 37.5f becomes "37.500000"
        // whatever the device locale. The result on success is null.
        final String w_strParams = String.format(Locale.US, "%d/%f/%f", p_UserId, p_latitude, p_longitude);
        doRequest(false, p_context, f_setUserLocation, w_strParams, p_listener);
    }

    public void getUserPhotoHistory(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        // Each history entry comes back as a plain string in the list.
        doRequest(false, p_context, f_getUserPhotoHistory, w_strParams, p_listener);
    }

    public void getUserImageList(Context p_context, int p_UserId, int p_myUserId, OnResponseListener p_listener) {
        // The viewed user's id comes first and the caller's own id second.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_myUserId);
        doRequest(false, p_context, f_getUserImageList, w_strParams, p_listener);
    }

    public void setUserImageList(Context p_context, int p_UserId, int p_ImageNo, String p_ImageUrl, OnResponseListener p_listener) {
        try {
            // The image address is URL-encoded so its slashes stay inside one segment. The result
            // on success is null.
            p_ImageUrl = URLEncoder.encode(p_ImageUrl, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String w_strParams = String.format(Locale.US, "%d/%d/%s", p_UserId, p_ImageNo, p_ImageUrl);
        doRequest(false, p_context, f_setUserImageList, w_strParams, p_listener);
    }

    public void unlockUserImage(Context p_context, int p_UserId, int p_TargetUserId, OnResponseListener p_listener) {
        // Shows the dialog; the caller's remaining heart balance comes back.
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_TargetUserId);
        doRequest(true, p_context, f_unlockUserImage, w_strParams, p_listener);
    }

    public void getRefund(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // Runs silently; the refund "check" integer comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(false, p_context, f_getRefund, w_strParams, p_listener);
    }

    public void getPaymentRating(Context p_context, int p_UserId, OnResponseListener p_listener) {
        // The payment rating integer comes back in videoIndex.
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        doRequest(true, p_context, f_getPaymentRating, w_strParams, p_listener);
    }

    public void setPaylog(Context p_context, int p_UserId, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d", p_UserId);
        // The listener receives a null result on success.
        doRequest(false, p_context, f_setPaylog, w_strParams, p_listener);
    }

    public void setSms(Context p_context, int p_UserId, int p_Sms, OnResponseListener p_listener) {
        final String w_strParams = String.format(Locale.US, "%d/%d", p_UserId, p_Sms);
        // The reply's "sms" integer comes back in videoIndex.
        doRequest(false, p_context, f_setSms, w_strParams, p_listener);
    }
    /**
     * Returns false only when the file cannot be attached. True means the upload was queued, not
     * that it succeeded; the outcome arrives through the listener. This call does not cancel other
     * requests, so it can run alongside them.
     */
    public boolean uploadFile(Context p_context, int p_nUserId, String p_strFilePath, int p_type, final OnResponseListener p_responseListener) {
        String w_strFuncUrl = URL_SERVER + m_mapFuncInfo.get(f_uploadFile);
        // The user id and type follow the function name in plain text, with no password or Base64.
        // For example, user 42 with type 1 posts to the base URL plus "uploadFile/42/1".
        w_strFuncUrl += "/" + String.valueOf(p_nUserId)+"/"+String.valueOf(p_type);
        RequestParams w_reqParams = new RequestParams();

        try {
            // From API 23 on, the File is rebuilt from the absolute parent folder and the last
            // name segment. For a path like /x/y/a.jpg this gives /x/y/a.jpg again, and a relative
            // path is resolved against the working directory.
            if(Build.VERSION.SDK_INT >= 23) {
                File folder = new File(p_strFilePath).getAbsoluteFile().getParentFile();
                String name[] = p_strFilePath.split("/");
                File tempFile = new File(folder.toString(), name[name.length - 1]);
                // RequestParams.put throws FileNotFoundException for a missing file. That exits
                // before any dialog is shown, and no listener callback is made.
                w_reqParams.put("file", tempFile);
            }else{
                w_reqParams.put("file", new File(p_strFilePath));
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getLocalizedMessage() +" p_jsonResponse " );
            return false;
        }
        // Shown for every upload with the net_dlg_imageup text, and created without a cancel
        // listener, so the user cannot abort the upload from it.
        final ProgressDialog w_dlgProgress = ProgressDialog.show(p_context, null,
                p_context.getString(R.string.net_dlg_imageup));
        // A plain JsonHttpResponseHandler is used here, and no timeout is set, so the upload uses
        // whatever value the client last had.
        m_httpClient.post(w_strFuncUrl, w_reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
                if (w_dlgProgress != null) {
                    w_dlgProgress.dismiss();
                }
                Log.d("tag", "p_jsonResponse : " + p_jsonResponse);
                try {
                    int w_nRsCode = p_jsonResponse.getInt("result_code");
                    if (w_nRsCode == 0) {
                        ResponseResult w_result = Net.this.parseResponse(f_uploadFile, p_jsonResponse);
                        if (p_responseListener != null) {
                            p_responseListener.onSuccess(w_result);
                        }
                    } else {
                        String w_strRsMsg = p_jsonResponse.getString("result_msg");
                        if (p_responseListener != null) {
                            // A non-zero result_code is reported as 0, so callers cannot tell
                            // server error codes apart on this path.
                            p_responseListener.onFailure(0, w_strRsMsg);
                        }
                    }
                } catch (JSONException e) {
                    // Unlike the senders, a bad reply here uses the net_result_error resource
                    // string rather than its literal name.
                    String w_strRsMsg = p_context.getString(R.string.net_result_error);
                    if (p_responseListener != null) {
                        p_responseListener.onFailure(0, w_strRsMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
                try {
                    if (w_dlgProgress != null) {
                        w_dlgProgress.dismiss();
                    }
                    // Any transport failure is reported as code 0 with the net_connect_error
                    // resource string.
                    String w_strRsMsg = p_context.getString(R.string.net_connect_error);
                    if (p_responseListener != null) {
                        p_responseListener.onFailure(0, w_strRsMsg);
                    }
                } catch (Exception e) {

                }
            }
        });
        return true;
    }

    /**
     * TranslatorApi request GET
     *
     * @param p_bShowProgressDialog
     * @param p_context
     * @param p_target
     * @param p_q
     * @param p_responseListener
     */
    public void translate(boolean p_bShowProgressDialog, Context p_context, String p_target, String p_q, OnTransResponseListener p_responseListener) {
        // Cancelling first means a translation aborts any chat request still running on this
        // client, and the reverse is also true.
        if (m_httpClient != null) {
            m_httpClient.cancelAllRequests(true);
        }
        ProgressDialog w_dlgProgress = null;
        if (p_bShowProgressDialog) {
            w_dlgProgress = ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_wait));
        }
        if (w_dlgProgress != null) {
            w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (m_httpClient != null) {
                        m_httpClient.cancelAllRequests(true);
                    }
                }
            });
            w_dlgProgress.setCancelable(true);
        }

        try {
            // Only the query text is URL-encoded; p_target goes into the URL as given.
            p_q = URLEncoder.encode(p_q, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The address is ApplicationSetting.TRANSLATE_URL with key, target and q as query
        // parameters.
        String w_strFuncUrl = ApplicationSetting.TRANSLATE_URL + "?key=YOUR_TRANSLATE_API_KEY&target=" + p_target + "&q=" + p_q;

        m_httpClient.setTimeout(10000);
        final ProgressDialog dialog = w_dlgProgress;
        // Handled asynchronously like the chat requests, but the reply is read directly rather
        // than through parseResponse.
        m_httpClient.get(w_strFuncUrl, new AlwaysAsyncJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        return;
                    }
                }
                try {
                    if (p_jsonResponse.has("data")) {
                        // Only the first entry of data.translations is used. An empty array makes
                        // get(0) throw JSONException, which is reported as a failure.
                        JSONObject w_objTranslation = (JSONObject) p_jsonResponse.getJSONObject("data").getJSONArray("translations").get(0);

                        if (p_responseListener != null) {
                            // Both translatedText and detectedSourceLanguage are required; if
                            // either is missing, the listener gets onFailure instead.
                            p_responseListener.onSuccess(w_objTranslation.getString("translatedText"), w_objTranslation.getString("detectedSourceLanguage"));
                        }
                    } else {
                        if (p_responseListener != null) {
                            // Every failure on this path, whether a missing "data" key, bad JSON
                            // or a transport error, is reported with the same fixed text "Error!".
                            p_responseListener.onFailure("Error!");
                        }
                    }
                } catch (JSONException e) {
                    if (p_responseListener != null) {
                        p_responseListener.onFailure("Error!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (p_responseListener != null) {
                        p_responseListener.onFailure("Error!");
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * The callback for translate: the translated text and the detected source language on success,
     * or a single message on failure.
     */
    public interface OnTransResponseListener {
        public void onSuccess(String translatedText, String detectedSourceLanguage);

        public void onFailure(String resultMessage);
    }
}
