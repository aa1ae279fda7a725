/*
 * URL-encodes text as UTF-8 or EUC-KR and URL-decodes UTF-8; null input yields an empty string,
 * while an unsupported charset yields null after printing the stack trace.
 */
package com.selnolio.lpmobilead.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class DataCoding {
	public static String getEncodeUtf8(String data) {
		try {
			if(data == null) return "";
			// URLEncoder uses form encoding, so "a b" becomes "a+b".
			data = URLEncoder.encode(data,"utf-8");
		} catch (UnsupportedEncodingException e) { data = null; 
		e.printStackTrace(); }
		return data;
	}

	public static String getEncodeEucKr(String data) {
		try {
			if(data == null) return "";
			data = URLEncoder.encode(data,"euc-kr");
		} catch (UnsupportedEncodingException e) { data = null; 
		e.printStackTrace(); }
		return data;
	}
	
	public static String getDecodeUTF8(String data) {
		try {
			if(data == null) return "";
			data = URLDecoder.decode(data,"utf-8");
		} catch (UnsupportedEncodingException e) { data = null; 
		e.printStackTrace(); }
		return data;
	} 
}
