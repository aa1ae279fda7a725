/*
 * Four no-argument callbacks, one each for notification, sound, vibration and video settings.
 */
package com.melrazo.chat.xmpp;

public interface SettingsListener {
    void onSettingsNoti();
    void onSettingsSound();
    void onSettingsVibration();
    void onSettingsVideo();
}
