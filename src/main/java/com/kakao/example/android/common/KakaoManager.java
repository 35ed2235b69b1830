/*
 * Keeps one shared Kakao instance and mirrors its tokens into static fields, SharedPreferences and
 * messages sent to Unity. The first successful getKakao builds it from C's client values, clears
 * stored tokens when the saved version differs from Version, restores the saved tokens, and
 * installs a listener that saves or clears them on each change. getStaticKakao returns the field
 * as it is, which stays null until getKakao succeeds.
 */
package com.kakao.example.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.api.Kakao;
import com.callatra.kakaomodule.KakaoCallActivity;

public class KakaoManager {
	/**
	 * Changing this value makes the next first getKakao call discard stored tokens: a stored
	 * "1.1.6" compared with "1.1.7" is not equal, so both tokens are removed.
	 */
	private static String Version = "1.1.7";
	
	private static Kakao kakao;
    public static String s_accessToken = "";
    public static String s_refreshToken = "";

	
	public static Kakao getStaticKakao() {
		return kakao;
	}
	
	
	/**
	 * Returns the shared instance, or null when it cannot be made. Only the first call reads
	 * preferences, installs the token listener and sends tokens to Unity. Later calls return at
	 * once, so the context of the first call is the one kept.
	 */
	public static Kakao getKakao(final Context context) {
		 // lazily created singleton
	    if (kakao != null) {
	        return kakao;
	    }
	    
	    
	    try
	    {
		    // If construction throws, the field stays null and the next call tries again.
		    kakao = new Kakao(context,C.CLIENT_ID, C.CLIENT_SECRET, C.CLIENT_REDIRECT_URI);
	    }
	    catch(Exception e )
	    {
	    	e.printStackTrace();	
	    	return null;
	    }

	    kakao.setLogLevel(Kakao.LogLevel.Release);

	    final SharedPreferences pref = context.getSharedPreferences(C.PREF_KEY, Context.MODE_PRIVATE);
	    
	    // The empty default means a first run always clears tokens and then records the version.
	    String kv = pref.getString("kakao_version", "");
	    Log.i("KakaoManager",kv);
	    if (kv.compareTo(Version)!=0)
	    {
	    	Log.i("KakaoManager","reset tokens"); 
	        pref.edit().remove("access_token").remove("refresh_token").commit();
	        pref.edit().putString("kakao_version", Version).commit();
	    }
	    
	    Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
	      
	    	@Override
	        public void onSetTokens(String accessToken, String refreshToken) {
	    		s_accessToken = accessToken;
	    		s_refreshToken = refreshToken;
	    		// Both tokens must be non-empty to be saved; otherwise both are removed and Unity
	    		// receives an error instead.
	    		if(!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
	    			pref.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).commit();
                    KakaoCallActivity.SendMessageToUnity("RefToken", refreshToken);
                    KakaoCallActivity.SendMessageToUnity("AccToken", accessToken);
	            } else {
	                pref.edit().remove("access_token").remove("refresh_token").commit();
                    KakaoCallActivity.SendMessageToUnity("Error", "STATUS_INVALID_GRANT");
	            }
	        }

	    };
	    kakao.setTokenListener(tokenListener);
	    String accessToken = pref.getString("access_token", null);
	    String refreshToken = pref.getString("refresh_token", null);
	    // Both values are null when nothing was saved, and those nulls are also what is sent to
	    // Unity below.
	    kakao.setTokens(accessToken, refreshToken);
	    s_accessToken = accessToken;
	    s_refreshToken = refreshToken;
        KakaoCallActivity.SendMessageToUnity("RefToken", s_refreshToken);
        KakaoCallActivity.SendMessageToUnity("AccToken", s_accessToken);

	    return kakao;
	}	
}
