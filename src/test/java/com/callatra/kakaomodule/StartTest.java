package com.callatra.kakaomodule;

import static com.callatra.kakaomodule.Host.replies;
import static com.callatra.kakaomodule.Host.settle;
import static org.junit.Assert.assertEquals;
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
		assertEquals("[Log(onResume)]", replies().toString());

		KakaoStaticCaller.Login();
		settle();
		int created = replies().indexOf("Log(onCreate)");
		int device = replies().indexOf("DeviceInfo(VERSION|15)");
		int login = replies().indexOf("Login(start)");
		assertTrue(replies().toString(), 0 < created && created < device && device < login);
	}
}
