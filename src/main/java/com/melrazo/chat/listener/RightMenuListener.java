package com.melrazo.chat.listener;

/**
 * 우측의 슬라이드 메뉴의 구현 하는 부분
 *
 */
public interface RightMenuListener
{
	/**
	 * 우측 메뉴를 접을때의 처리 구간
	 */
	void onRightMenuClose();
}
