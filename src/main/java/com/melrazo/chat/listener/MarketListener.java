/*
 * Declares one no-argument tab callback for implementers to handle.
 */
package com.melrazo.chat.listener;

/**
 * 마켓 리스너
 * 
 *
 */
public interface MarketListener
{

	void onMarketListenerTab();
}
