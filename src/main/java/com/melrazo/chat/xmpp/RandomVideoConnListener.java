/*
 * Callback for a random video connection message, given as a sub-type number and content.
 */
package com.melrazo.chat.xmpp;

public interface RandomVideoConnListener {
    void onRandomVideoConnMsg(int subType, String content);
}
