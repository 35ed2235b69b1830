/*
 * Checks that calls made before any KakaoCallActivity exists are held and delivered after its
 * onCreate, in order, and that they are held again when the handler reference has been cleared.
 */
package com.callatra.kakaomodule;

import static com.callatra.kakaomodule.Host.replies;
import static com.callatra.kakaomodule.Host.settle;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void callsBeforeTheActivityWaitAndArriveInOrder() throws Exception {
		KakaoStaticCaller.InitializeKakao("123", "secret");
		KakaoStaticCaller.DeviceInfo();

		Robolectric.buildActivity(KakaoCallActivity.class).setup();
		settle();
		int created = replies().indexOf("Log(onCreate)");
		int device = replies().indexOf("DeviceInfo(VERSION|15)");
		assertTrue(replies().toString(), 0 < created && created < device);

		// As when the activity that set the handler has been destroyed and collected.
		KakaoStaticCaller.kakaoMessageHandler.clear();
		KakaoStaticCaller.InitializeKakao("123", "secret");
		KakaoStaticCaller.Login();
		Robolectric.buildActivity(KakaoCallActivity.class).setup();
		settle();
		// lastIndexOf picks the second activity's onCreate, which must come before the login that
		// was queued behind it.
		assertTrue(replies().toString(), replies().lastIndexOf("Log(onCreate)") < replies().indexOf("Login(start)"));
	}
}
