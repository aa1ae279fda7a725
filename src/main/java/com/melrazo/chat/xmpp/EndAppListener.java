/*
 * Single no-argument callback for an end-of-app notice.
 */
package com.melrazo.chat.xmpp;

/**
 * 종료 리스너
 */
public interface EndAppListener {
    void onEndAppMessage();
}
