/*
 * Holds the preference file name and the client values KakaoManager passes to the Kakao
 * constructor.
 */
package com.kakao.example.android.common;

public class C {

	public static final String PREF_KEY = "warstory.callatra.auth.pref.key";


	public static String CLIENT_ID = "";
	public static String CLIENT_SECRET = "";
	public static String CLIENT_REDIRECT_URI = "";
}
