/*
 * Keeps one XMPP connection for the signed-in user and runs as its own thread that reads every
 * incoming chat message, parses its body into an XmppPacket and acts on it. doConnect builds the
 * connection, logs in from the connected callback and starts the thread; doDisconnect closes the
 * connection and interrupts the thread. processXmppMessage routes packets by type and subtype,
 * mostly by posting work to the main thread, where listeners, the local database and the video
 * call state are used. The send methods build the matching packets going out, each addressed to
 * the user id at the service name with a JSON body. m_VideoState and m_VideoReady_First are read
 * and written from both the reader thread and the main thread, and they decide how video call
 * requests are answered.
 */
package com.melrazo.chat.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.MsgListInfo;
import com.melrazo.chat.data.UserInfo;
import com.melrazo.chat.listener.VideoChattingListener;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.network.Net.OnResponseListener;
import com.melrazo.chat.network.Net.ResponseResult;
import com.melrazo.chat.xmpp.XmppPacket.PacketSubType;
import com.melrazo.chat.xmpp.XmppPacket.PacketType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * The reader loop is this Thread's run(), so one instance serves one connection: a Thread can be
 * started only once.
 */
public class XmppEndPoint extends Thread {
    private static String		TAG = "XmppEndPoint";
    
    private Context					mContext;
    private ApplicationSetting		m_app;
    private XMPPConnection			m_xmppConnection;
    /**
     * Built once in the constructor; its service name also forms the domain of every outgoing JID
     * in getJidName.
     */
    private ConnectionConfiguration	m_xmppConfiguration;
    private String 					m_strConferenceService;
    
    /**
     * Sets how a direct video request is answered: Ready takes the first caller, NoCall replies
     * "video_not", Connect forwards to the connect listener, and RandomReady replies
     * "video_connect" while waiting for a random match.
     */
    public enum VideoState {VideoState_Ready, VideoState_Connect, VideoState_NoCall, VideoState_RandomReady}
    
    /**
     * Each single listener is replaced by its setter and may be null; the handlers below check for
     * null before calling one.
     */
    private VideoStartListener	m_videoStartListener = null;
    private VideoConnectListener  m_videoConnectListener = null;
    private VideoDateListener	  m_videoDateListener = null;
    private ArrayList<MessagListener> m_arrMessagListener = new ArrayList<MessagListener>();
    private EndAppListener		  m_EndAppListener = null;
    private EndAppListener		  m_EndAppCategoryListener = null;
    private RandomVideoStateListener  m_VideoStateListener = null;
    private RandomVideoConnListener	  m_RandomVideoConnListener = null;
    private VideoChattingListener	  m_VideoChattingListener = null;
    
    private boolean 			  m_bMessageReading;
    private UserInfo			  m_messageReadingPeerUser;
    /**
     * Seeded in the constructor from the profile's VideoState (0 gives NoCall) and changed by
     * setVideoState and by the packet handlers.
     */
    private VideoState			  m_VideoState;
    // user id of the first caller taken while ready, -1 if none
    public int					  m_VideoReady_First = -1;

    /**
     * Bound to the main looper; listener calls, database writes and toasts for incoming packets go
     * through it.
     */
    private Handler				m_hUIHandler;
    
    /**
     * Gift heart checks keyed by log id: 0 waiting for the server, 1 accepted, 2 rejected or
     * failed; every access synchronizes on the map itself.
     */
    private HashMap<Integer, Integer> m_hashHeartLog;
    
    /**
     * Kept so the connected callback in doConnect can log in with them.
     */
    private String	mID;
    private String	mPwd;
    
    /**
     * User whose chat is open; messages from this user are stored as already read (readCheck 0);
     * -1 means none.
     */
    private int					m_MsgUserId = -1;
    
    private boolean				playApp = false;
    
    public boolean				onoffApp = false;
    public boolean				playVideo = false;
    
    public XmppEndPoint(Context p_context, String p_strServerIp, int p_nPort, String p_strConferenceService) {
    	mContext = p_context;
    	m_app = (ApplicationSetting)p_context.getApplicationContext();
    	
    	m_strConferenceService = p_strConferenceService;
    	// Create the configuration for this new connection
        m_xmppConfiguration = new ConnectionConfiguration(p_strServerIp, p_nPort);
        // With SecurityMode.required, Smack fails the connect unless TLS can be set up.
        m_xmppConfiguration.setSecurityMode(SecurityMode.required);
        
        // A profile VideoState of 0 starts in NoCall, so incoming calls are answered "video_not";
        // any other value starts in Ready.
        if(m_app.getMe().VideoState == 0) {
        	m_VideoState = VideoState.VideoState_NoCall;
        } else {
        	m_VideoState = VideoState.VideoState_Ready;
        }
        m_hUIHandler = new Handler(Looper.getMainLooper());
        m_hashHeartLog = new HashMap<Integer, Integer>();
        
        // Sets up Smack's Android support before the first connection is created in doConnect.
        SmackAndroid.init(m_app); 	
    }
    
    public void setVideoStartListener(VideoStartListener p_Listener) {
    	m_videoStartListener = p_Listener;
    }
    
    public void setEndAppListener(EndAppListener p_Listener) {
    	m_EndAppListener = p_Listener;
    }
    
	public void setEndAppCategoryListener(EndAppListener p_Listener) {
    	m_EndAppCategoryListener = p_Listener;
    }
	
	/**
	 * Fires both end-app listeners, the category one first and then the main one; either may be
	 * null and is then skipped.
	 */
	public void getEndAppListener() {
		if(m_EndAppCategoryListener != null) {
    		m_EndAppCategoryListener.onEndAppMessage();
    	}
    	if(m_EndAppListener != null) {
    		m_EndAppListener.onEndAppMessage();
    	}
	}
    
    public void setVideoConnectListener(VideoConnectListener p_Listener) {
    	m_videoConnectListener = p_Listener;
    }
    
    public void setVideoDateListener(VideoDateListener p_Listener) {
    	m_videoDateListener = p_Listener;
    }    
    
    /**
     * Duplicates are kept, so a listener added twice gets each message twice; remove drops only
     * the first match.
     */
    public void addMessagListener(MessagListener p_Listener) {
    	m_arrMessagListener.add(p_Listener);
    }
    
    public void removeMessagListener(MessagListener p_Listener) {
    	m_arrMessagListener.remove(p_Listener);
    }
    
    public void	setPlayApp(boolean p_play) {
    	playApp = p_play;
    }
    
    public boolean checkPlayApp() {
    	return playApp;
    }
    
    
    public void setMsgUserId(int p_userId){
    	m_MsgUserId = p_userId;	
    }
    
	public void func_SetVideoStateListener(RandomVideoStateListener p_Listener) {
		m_VideoStateListener = p_Listener;
	}
	
	public void func_SetRandomVideoConnListener(RandomVideoConnListener p_Listener) {
		m_RandomVideoConnListener = p_Listener;
	}
	
	public void setVideoChattingListener(VideoChattingListener p_listener) {
		m_VideoChattingListener = p_listener;
	}
    
    public int getMsgUserId() {
    	return m_MsgUserId;
    }
    
    /**
     * Ready is turned into NoCall when the profile's VideoState is 0, e.g. setVideoState(Ready)
     * with VideoState 0 stores NoCall; other states are stored as given.
     */
    public void setVideoState(VideoState p_state) {
    	if(p_state == VideoState.VideoState_Ready && m_app.getMe().VideoState == 0) {
    		m_VideoState = VideoState.VideoState_NoCall;
    	} else {
    		m_VideoState = p_state;
    	}
    }
    
    /**
     * False before doConnect, since the connection object is still null.
     */
    public boolean isConnected() {
    	boolean isConnect = false;
    	
    	if(m_xmppConnection != null && m_xmppConnection.isConnected()) {
    		isConnect = true;
    	}
    	
    	return isConnect;
    }
    
    /**
     * Replaces any earlier connection object. Login runs inside the connected callback and its
     * exceptions are only printed, so true means the socket connected and the reader thread
     * started.
     */
    public boolean doConnect(final String p_strId, final String p_strPassword) {
    	boolean result = false;
    	
    	mID = p_strId;
        mPwd = p_strPassword;
        
        
        m_xmppConnection = new XMPPTCPConnection(m_xmppConfiguration);
		try {
			m_xmppConnection.addConnectionListener(new ConnectionListener() {
				
				@Override
				public void reconnectionSuccessful() {
				}
				
				@Override
				public void reconnectionFailed(Exception arg0) {
				}
				
				@Override
				public void reconnectingIn(int arg0) {
				}
				
				@Override
				public void connectionClosedOnError(Exception arg0) {
				}
				
				@Override
				public void connectionClosed() {
				}
				
				@Override
				public void connected(XMPPConnection xmppConnection) {
					try {
						xmppConnection.login(mID, mPwd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				public void authenticated(XMPPConnection connection) {
				}
				
			});
			m_xmppConnection.connect();
			
			// Runs run() on this thread; a second call on the same instance throws
			// IllegalThreadStateException, which the catch below turns into false.
			start();
			
			result = true;
		} catch (Exception e1) {
			e1.printStackTrace();
			result = false;
		}
        
		return result;
    }
    
    /**
     * If disconnect reports NotConnectedException the method returns before interrupt(), leaving
     * the reader loop running.
     */
    public void doDisconnect() {
    	if(m_xmppConnection != null && m_xmppConnection.isConnected()) {
    		try {
				m_xmppConnection.disconnect();
			} catch (NotConnectedException e) {
				return;
			}
    	}
    	
    	interrupt();
    }
	public void run() {
        // Collect every incoming message packet
        PacketFilter filter = new AndFilter(new PacketTypeFilter(Message.class));

        // Every later Message packet queues in this collector until nextResult takes it.
        PacketCollector collector = m_xmppConnection.createPacketCollector(filter);

        Packet packet;
		while (true) {
			try {
				// Blocks until a packet arrives; any exception just starts the next pass.
				packet = collector.nextResult();
			} catch (Exception e) {
				continue;
			}
			
			if (packet != null && packet instanceof Message) {
				Message message = (Message)packet;
				if(message != null && message.getBody() != null) {
					System.out.println("Received FragMessage from "+packet.getFrom()+" : "+(message!=null?message.getBody():"NULL"));

					int		w_XmppFromUserId = -1;
					try {
						// E.g. a sender "42@host/res" splits on "@" to "42", giving 42; a null or
						// non-numeric sender leaves -1.
						w_XmppFromUserId = Integer.parseInt(packet.getFrom().toString().split("@")[0]);
					} catch(NullPointerException | NumberFormatException e) {}
					 
					if(message.getBody() != null) {
						XmppPacket w_xmpppkt = XmppPacket.fromJSONString(message.getBody());
						
						if(w_xmpppkt != null) {
							// A packet is handled only when the JID's user id equals the FromUser
							// id inside the JSON body; otherwise it is dropped.
							if(w_XmppFromUserId == w_xmpppkt.FromUser.UserId) {
								processXmppMessage(w_xmpppkt);
							}
						}
					}
				}
			}
        	
        	// An interrupt that lands in this sleep ends the loop, which is how doDisconnect stops
        	// the thread.
        	try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
        }
	}
	
	/**
	 * Runs on the reader thread. Only the gift heart check below blocks here; each other branch
	 * posts its work to the main thread.
	 */
	private void processXmppMessage(final XmppPacket p_pkt) {

		// Packets carrying this user's own id are ignored.
		if(p_pkt.FromUser != null && 
		   p_pkt.FromUser.UserId == m_app.getMe().UserId) {
			return;
		}

		if(p_pkt.Type == PacketType.PacketType_Message && 
		   p_pkt.SubType == PacketSubType.PacketSubType_Service) {
			// Wait for the server to verify the gift heart log before handling this packet
			String[]	w_GiftHeart = p_pkt.Content.split("_");
			int w_HeartLog;
			int w_HeartCount;
			try {
				w_HeartLog = Integer.parseInt(w_GiftHeart[1]);
				w_HeartCount = Integer.parseInt(w_GiftHeart[0]);
			} catch(RuntimeException e) {
				return;
			}
			// Marked 0 before the request goes out, so a fast callback's 1 or 2 cannot be
			// overwritten by this 0.
			putHeartLog(w_HeartLog, 0);
			checkMsgHeart(p_pkt.FromUser.UserId, w_HeartLog, w_HeartCount);
			
			// Polls every 100 ms until checkMsgHeart's callback stores 1 or 2; no other packet is
			// read meanwhile.
			while(getHeartLog(w_HeartLog) == 0) {
				try {
					Thread.sleep(100);
				} catch(Exception e) {}
			}
			
			// State 2 drops the gift. State 1 removes the entry and falls through to the
			// PacketType_Message branch below, which stores it as a gift message.
			if(getHeartLog(w_HeartLog) > 1) {
				return;
			}
			synchronized(m_hashHeartLog) {
				m_hashHeartLog.remove(w_HeartLog);
			}
		}
		
		if(p_pkt.Type == PacketType.PacketType_Check) {		
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		} else if(p_pkt.Type == PacketType.PacketType_Video && 
				  p_pkt.SubType == PacketSubType.PacketSubType_Video) {
			
			// The first caller is picked here on the reader thread, before posting, so among
			// several callers the first one read wins.
			if(m_VideoState == VideoState.VideoState_Ready && 
			   m_VideoReady_First == -1) {
				if(p_pkt.Content.startsWith("video_call_") ||
				   p_pkt.Content.startsWith("video_tollfree_")) {
					m_VideoReady_First = p_pkt.FromUser.UserId;
				}
			}
			
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					
					// Blocked users get "video_refusal", except when they sent a refusal or
					// "video_not" themselves, so two clients never keep refusing each other.
					if(m_app.getDbManager().isBlockUser(p_pkt.FromUser.UserId) &&
						!p_pkt.Content.equals("video_refusal") &&
						!p_pkt.Content.equals("video_not")) {
								sendMsg(p_pkt.FromUser, "video_refusal");
								if(m_VideoReady_First == p_pkt.FromUser.UserId) m_VideoReady_First = -1;	// a refused caller does not hold the line
					} else {
						switch(m_VideoState) {
						case VideoState_Ready:
							// Posted again, so it runs after any work already queued on the main
							// thread.
							m_hUIHandler.post(new Runnable() {
								@Override
								public void run() {
									if(m_videoStartListener != null) {
										// E.g. "video_call_30" gives 30; if it equals the
										// profile's CallHeart the state becomes Connect and the
										// start listener is told, otherwise the caller gets
										// "video_change_heart".
										if(p_pkt.Content.startsWith("video_call_")) {
											if(m_VideoReady_First == p_pkt.FromUser.UserId) {
												int callHeart = Integer.parseInt(p_pkt.Content.substring("video_call_".length()));
												if(callHeart == m_app.getMe().CallHeart) {
													m_VideoState = VideoState.VideoState_Connect;
													m_videoStartListener.onVideoStartMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime, p_pkt.Encording);
												} else {
													sendMsg(p_pkt.FromUser, "video_change_heart");
												}
												// Cleared in both outcomes so the next caller can be
												// taken.
												m_VideoReady_First = -1;
											} else {
												// Any caller other than the chosen first one is told
												// "video_connect".
												sendMsg(p_pkt.FromUser, "video_connect");
											}
										} else if(p_pkt.Content.startsWith("video_tollfree_")) {
											if(m_VideoReady_First == p_pkt.FromUser.UserId) {
												int callHeart = Integer.parseInt(p_pkt.Content.substring("video_tollfree_".length()));
												// A toll-free call is taken only when the profile's
												// VideoTollFreeState is 1; otherwise the caller gets
												// "video_refusal".
												if(m_app.getMe().VideoTollFreeState == 1) {
													if(callHeart>m_app.getMe().Heart) {
														sendMsg(p_pkt.FromUser, "no_heart");
													}
													m_VideoState = VideoState.VideoState_Connect;
													m_videoStartListener.onVideoFreeStartMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime, p_pkt.Encording);													
												} else {
													sendMsg(p_pkt.FromUser, "video_refusal");
												}
												m_VideoReady_First = -1;
											} else {
												sendMsg(p_pkt.FromUser, "video_connect");
											}
										}
									} else {
										// With no start listener registered, callers are told
										// "video_not_ready".
										sendMsg(p_pkt.FromUser, "video_not_ready");
									}
								}
							});
							break;
							
						case VideoState_NoCall:
							m_hUIHandler.post(new Runnable() {
								public void run() {
									Long nowTime = System.currentTimeMillis();
									Long timeDiff = (nowTime-p_pkt.SendTime)/1000; 
									
									if(timeDiff <= 10000) {
										// Whitespace is removed before comparing, so "video_not "
										// still counts as the marker; the two reply markers are
										// never answered, so two NoCall clients don't keep
										// replying to each other.
										String w_Msg = p_pkt.Content.replaceAll("\\s", "");
										
										if(!"video_not".equals(w_Msg) && !"video_refusal".equals(w_Msg)) {
											sendMsg(p_pkt.FromUser, "video_not");
										}
									}
								}
							});
							break;
							
						case VideoState_Connect:
							m_hUIHandler.post(new Runnable() {
								@Override
								public void run() {
									// Forwarded to the connect listener if one is set. Otherwise a
									// set random-state listener gets a "video_connect" reply, and
									// with neither the state falls back to Ready or NoCall from
									// the profile, as in the constructor.
									if(m_videoConnectListener != null) {
										m_videoConnectListener.onVideoConnMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
									} else if(m_VideoStateListener != null) {
										sendMsg(p_pkt.FromUser, "video_connect");
									} else {
										if(m_app.getMe().VideoState == 0) {
											m_VideoState =  VideoState.VideoState_NoCall;
										} else {
											m_VideoState =  VideoState.VideoState_Ready;
										}
									}
								}
							});
							break;
							
						case VideoState_RandomReady:
							m_hUIHandler.post(new Runnable() {
								@Override
								public void run() {
									// While waiting for a random match, direct calls are told
									// "video_connect".
									sendMsg(p_pkt.FromUser, "video_connect");
								}
							});
							break;
						}
					}
				}
			});
			
		} else if(p_pkt.Type == PacketType.PacketType_Video && 
				  p_pkt.SubType == PacketSubType.PacketSubType_Video_Start) {
			
			// Video_Start reaches the date listener first, then the connect listener's OK
			// callback.
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(m_videoDateListener != null) {
						m_videoDateListener.onVideoDateMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
					}
					
					if(m_videoConnectListener != null) {
						m_videoConnectListener.onVideoConnOkMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
					}
				}
			});
		} else if(p_pkt.Type == PacketType.PacketType_Video && 
				  p_pkt.SubType == PacketSubType.PacketSubType_Video_Date) {
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(m_videoDateListener != null) {
						m_videoDateListener.onVideoDateMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
					}
				}
			});
		} else if(p_pkt.Type == PacketType.PacketType_Video && 
				  p_pkt.SubType == PacketSubType.PacketSubType_Video_Text) {
				  // chatting in the video
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(m_VideoChattingListener != null) {
						m_VideoChattingListener.onVideoNewChat(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
					}
				}
			});
		} else if(p_pkt.Type == PacketType.PacketType_RandomVideo) {
				m_hUIHandler.post(new Runnable() {
					@Override
					public void run() {
						// sendRequst arrives here. Only RandomReady accepts and moves to Connect;
						// otherwise the reply goes through sendLineIsEngaged, which the peer
						// receives as Video_Date and passes to onVideoStartConnectFail.
						if(p_pkt.SubType == PacketSubType.PacketSubType_Video) {
							if(m_VideoState == VideoState.VideoState_RandomReady) {
								m_VideoState =  VideoState.VideoState_Connect;
								if(m_VideoStateListener != null) {
									m_VideoStateListener.onVideoStateRequst(p_pkt.FromUser);
								}
							} else {
								sendLineIsEngaged(p_pkt.FromUser, "The_line_is_engaged", System.currentTimeMillis());
							}
						} else if(p_pkt.SubType == PacketSubType.PacketSubType_Video_Start) {
							// Carries the room URL sent by sendConnect.
							if(m_VideoStateListener != null) {
								m_VideoStateListener.onVideoStartRoomId(p_pkt.FromUser, p_pkt.Content);
							}
						} else if(p_pkt.SubType == PacketSubType.PacketSubType_Video_Date) {
							if(m_VideoStateListener != null) {
								m_VideoStateListener.onVideoStartConnectFail(p_pkt.FromUser);
							}
						} else if(p_pkt.SubType == PacketSubType.PacketSubType_Run) {
							// Content from sendDisconnect is forwarded only while the state is
							// Connect.
							if(m_RandomVideoConnListener != null) {
								if(m_VideoState == VideoState.VideoState_Connect) {
									m_RandomVideoConnListener.onRandomVideoConnMsg(p_pkt.FromUser.UserId, p_pkt.Content);
								}
							}
						}
					}
				});
		} else if(p_pkt.Type == PacketType.PacketType_Message) {
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					// In NoCall the video invite markers are dropped without storing.
					if(m_VideoState == VideoState.VideoState_NoCall) {
						if(("#msguser#video#".equals(p_pkt.Content)) ||
						   "#msguser#videotollfree#".equals(p_pkt.Content)) {
							return;
						}
					}
					
					// With toll-free calls off, the toll-free invite marker is dropped.
					if(m_app.getMe().VideoTollFreeState == 0) {
	    				if("#msguser#videotollfree#".equals(p_pkt.Content)) {
	    					return;
	    				}
					}
					
					if(m_app.getDbManager().isBlockUser(p_pkt.FromUser.UserId)) {
						return;
					}

					String w_strMsg = p_pkt.Content;
					
					int		readCheck = 1;
					boolean	readCheckbool = true;
					 
					// A message from the open chat's user is stored as read, both in the message
					// row and in the user list.
					if(m_MsgUserId == p_pkt.FromUser.UserId) {
						readCheck = 0;
						readCheckbool = false;
					}
					
					// Codes used here: 0 text or toll-free invite, 6 video invite, 1 image, 4 gift
					// heart, 5 emoticon; other subtypes keep 0 with empty list text.
					int		msgType = 0;
					String 	w_msgUserListMessage = "";
					
					if(p_pkt.SubType == PacketSubType.PacketSubType_Message_Text) {
						msgType = 0;
						if("#msguser#video#".equals(w_strMsg)) {
							msgType = 6;
							w_strMsg = m_app.getResources().getString(R.string.msguser_video);
						} else if("#msguser#videotollfree#".equals(w_strMsg)) {
							w_strMsg = m_app.getResources().getString(R.string.msguser_tollfree);
						}
						w_msgUserListMessage = w_strMsg;
					} else if(p_pkt.SubType == PacketSubType.PacketSubType_Message_Image) {
						msgType = 1;
						w_msgUserListMessage = m_app.getResources().getString(R.string.msguser_imgmsg);
					} else if(p_pkt.SubType == PacketSubType.PacketSubType_Service) {
						msgType = 4;
						String[]	w_GiftHeart = w_strMsg.split("_");
						// E.g. "5_123" shows "♥ × 5" in the user list, while the message row keeps
						// the full content.
						w_msgUserListMessage = "\u2665 \u00D7 " + w_GiftHeart[0];
					} else if(p_pkt.SubType == PacketSubType.PacketSubType_Run) {
						msgType = 5;
						w_msgUserListMessage = m_app.getResources().getString(R.string.msguser_emoticon);
					}
					
					MsgListInfo w_MsgListInfo = new MsgListInfo(p_pkt.FromUser.UserId, p_pkt.FromUser.NickName, w_strMsg, p_pkt.SendTime, 0, readCheck, msgType);
					
					// Both database writes finish before the listeners are told, in the order they
					// were added.
					m_app.getDbManager().addMessage(p_pkt.FromUser.UserId, w_strMsg, p_pkt.SendTime, 0, readCheck, msgType);
					m_app.getDbManager().addMsgUser(p_pkt.FromUser.UserId, p_pkt.FromUser.ImageUrl, p_pkt.FromUser.NickName, p_pkt.FromUser.Sex, p_pkt.SendTime, w_msgUserListMessage, readCheckbool, p_pkt.FromUser.VipLevel);
					
					for(MessagListener w_messagListner : m_arrMessagListener) {
						w_messagListner.onNewMessage(w_MsgListInfo);
					}
				}
			});
		} else if(p_pkt.Type == PacketType.PacketType_Select) {
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(p_pkt.SubType == PacketSubType.PacketSubType_Select_Friend) {
						if(m_app.getDbManager().isBlockUser(p_pkt.FromUser.UserId)) {
							return;
						}
						
						int	w_FriendStatus = m_app.getDbManager().isFriendUser(p_pkt.FromUser.UserId);
						// A message of type 3 is stored only when the status is 0 and
						// getFriendAddMsg returns 0; status 1 becomes 2.
						if(("Friend#add#".equals(p_pkt.Content))) {
							if(w_FriendStatus == 0) {
								if(m_app.getDbManager().getFriendAddMsg(p_pkt.FromUser.UserId) == 0) {
									String w_strMsg = String.format(m_app.getString(R.string.msguser_friend_add), p_pkt.FromUser.NickName);
									
									int		readCheck = 1;
									boolean	readCheckbool = true;
									 
									if(m_MsgUserId == p_pkt.FromUser.UserId) {
										readCheck = 0;
										readCheckbool = false;
									}
									
									MsgListInfo w_MsgListInfo = new MsgListInfo(p_pkt.FromUser.UserId, p_pkt.FromUser.NickName, w_strMsg, p_pkt.SendTime, 0, readCheck, 3);
									
									m_app.getDbManager().addMessage(p_pkt.FromUser.UserId, w_strMsg, p_pkt.SendTime, 0, readCheck, 3);
									m_app.getDbManager().addMsgUser(p_pkt.FromUser.UserId, p_pkt.FromUser.ImageUrl, p_pkt.FromUser.NickName, p_pkt.FromUser.Sex, p_pkt.SendTime, w_strMsg, readCheckbool, p_pkt.FromUser.VipLevel);
									
									for(MessagListener w_messagListner : m_arrMessagListener) {
										w_messagListner.onNewMessage(w_MsgListInfo);
									}									
								}
							} else if(w_FriendStatus == 1) {
                                m_app.getDbManager().changeFriend(p_pkt.FromUser.UserId, 2);
							}
							
						} else if(("Friend#remove#".equals(p_pkt.Content))) {
							// A remove changes status 2 to 1 only; other statuses are left as they
							// are.
							if(w_FriendStatus == 2) {
                                m_app.getDbManager().changeFriend(p_pkt.FromUser.UserId, 1);
							}
						}
						
					} else if (p_pkt.SubType == PacketSubType.PacketSubType_Run && p_pkt.FromUser.UserId < 200) { // only an operator id opens it
						// Sets the profile's Vip to 99 and shows the toast.
						m_app.getMe().Vip = 99;
						showToast("The manager communication channel open.");
					} else if (p_pkt.SubType == PacketSubType.PacketSubType_Service) {
						// Sets the profile's Vip back to 0.
						m_app.getMe().Vip = 0;
						showToast("The manager communication channel closed.");
					}
				}
			});
		}
	}
	
	/**
	 * Sends Video/Video stamped with the current time; the handler replies above all go through
	 * here and reach the peer's video branch.
	 */
	public boolean sendMsg(UserInfo p_userInfo, String p_Msg) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, System.currentTimeMillis(), m_app.getMe(), p_userInfo, p_Msg, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_userInfo));
        w_msg.setBody(w_pkt.toJSONString());
        
        // True only when sendPacket throws no NotConnectedException.
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
    }
	
	/**
	 * The peer passes Video_Start to its date listener and its connect listener's OK callback.
	 */
	public boolean sendVideoStartMsg(UserInfo p_userInfo, String p_Msg) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Start, System.currentTimeMillis(), m_app.getMe(), p_userInfo, p_Msg, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_userInfo));
        w_msg.setBody(w_pkt.toJSONString());
        
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
    }
	
	/**
	 * The peer passes Video_Date to its date listener only.
	 */
	public boolean sendVideoDateMsg(UserInfo p_userInfo, String p_Msg) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Date, System.currentTimeMillis(), m_app.getMe(), p_userInfo, p_Msg, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_userInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
    }
	
	/**
	 * p_time becomes SendTime, which the peer stores with the message.
	 */
	public boolean sendMsgText(UserInfo p_toUserInfo, String p_strContent, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, p_time, m_app.getMe(), p_toUserInfo, p_strContent, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}
	
	/**
	 * The image URL travels as content; the peer stores it as type 1 with the image text in its
	 * user list.
	 */
	public boolean sendMsgImage(UserInfo p_toUserInfo, String p_ImageUrl, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Image, p_time, m_app.getMe(), p_toUserInfo, p_ImageUrl, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}	
	
	/**
	 * Emoticons use the Run subtype, which the peer stores as type 5.
	 */
	public boolean sendMsgEmoticon(UserInfo p_toUserInfo, String p_ImageUrl, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Run, p_time, m_app.getMe(), p_toUserInfo, p_ImageUrl, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}	
	
	/**
	 * Content must be "count_logId", e.g. "5_123", or the receiver drops the packet in its gift
	 * check.
	 */
	public boolean sendMsgGiftHeart(UserInfo p_toUserInfo, String p_strContent, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Service, p_time, m_app.getMe(), p_toUserInfo, p_strContent, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}
	
	/**
	 * The receiver acts on "Friend#add#" and "Friend#remove#" content only.
	 */
	public boolean sendMsgFriend(UserInfo p_toUserInfo, String p_strContent, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, p_time, m_app.getMe(), p_toUserInfo, p_strContent, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}
	
	//random 
	public boolean sendRequst(UserInfo p_toUserInfo, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_Video, p_time, m_app.getMe(), p_toUserInfo, "random_requst", 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}
	
	/**
	 * The peer hands p_RoomUrl to its random-state listener's onVideoStartRoomId.
	 */
	public boolean sendConnect(UserInfo p_toUserInfo, String p_RoomUrl, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_Video_Start, p_time, m_app.getMe(), p_toUserInfo, p_RoomUrl, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}
	
	/**
	 * The peer forwards p_Content only while its state is Connect.
	 */
	public boolean sendDisconnect(UserInfo p_toUserInfo, String p_Content, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_Run, p_time, m_app.getMe(), p_toUserInfo, p_Content, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}
	
	/**
	 * The peer reads Video_Date as a failed random connect.
	 */
	public boolean sendLineIsEngaged(UserInfo p_toUserInfo, String p_Content, long p_time) {
		boolean			result = false;
		
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_Video_Date, p_time, m_app.getMe(), p_toUserInfo, p_Content, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
		
        try {
			m_xmppConnection.sendPacket(w_msg);
			result = true;
		} catch (NotConnectedException e) {}
        
		return result;
	}
    
    /**
     * Asks the server with this user's id, the sender, the log id and the count. videoIndex 1
     * stores 1, and any other value or a failure stores 2, so the wait loop ends once a callback
     * runs.
     */
    private void checkMsgHeart(int p_FromUserId, final int p_LogId, int p_Heart) {
    	m_app.getWeb().checkMsgHeart(mContext, m_app.getMe().UserId, p_FromUserId, p_LogId, p_Heart, new OnResponseListener() {
			@Override
			public void onSuccess(ResponseResult p_result) {
				Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;

				if(w_result.videoIndex == 1) {
					putHeartLog(p_LogId, 1);
				} else {
					putHeartLog(p_LogId, 2);
				}
			}
			
			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				putHeartLog(p_LogId, 2);
			}
		});
    }
    
    /**
     * Synchronized because the server callback and the reader thread both touch the map.
     */
    private void putHeartLog(int p_LogId, int p_State) {
    	synchronized(m_hashHeartLog) {
    		m_hashHeartLog.put(p_LogId, p_State);
    	}
    }
    
    /**
     * The caller stores the entry first, so the lookup finds a value while processXmppMessage
     * waits on it.
     */
    private int getHeartLog(int p_LogId) {
    	synchronized(m_hashHeartLog) {
    		return m_hashHeartLog.get(p_LogId);
    	}
    }
    
    /**
     * Locale.US keeps %d as ASCII digits; e.g. user id 42 gives "42@" followed by the service
     * name, the same form run() parses back.
     */
    private String getJidName(UserInfo p_userInfo) {
    	return String.format(Locale.US, "%d@%s", p_userInfo.UserId, m_xmppConfiguration.getServiceName());
    }
    
    /**
     * Toasts are posted to the main thread, which they need.
     */
    private void showToast(final String p_strMessage) {
    	m_hUIHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(m_app, p_strMessage, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    /**
     * Same path as sendMsgText but with the Video_Text subtype, which the peer hands to its video
     * chatting listener; the send result is not returned.
     */
    public void sendVideoMsgText(UserInfo p_toUserInfo, String p_Msg, long p_Time) {
		UserInfo        w_formUserInfo = m_app.getMe();
		XmppPacket      w_pkt = new XmppPacket(PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Text, p_Time, w_formUserInfo, p_toUserInfo, p_Msg, 0);
        Message         w_msg = new Message();

        w_msg.setType(Message.Type.chat);
        w_msg.setTo(getJidName(p_toUserInfo));
        w_msg.setBody(w_pkt.toJSONString());
        
        try {
			m_xmppConnection.sendPacket(w_msg);
		} catch (NotConnectedException e) {}
    }
}
