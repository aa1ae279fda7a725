/*
 * Callback that receives the index of a clicked item.
 */
package com.selnolio.lpmobilead.util;

public interface OnCallbackEvn {
	public void onClickIdx(int idx);
}
