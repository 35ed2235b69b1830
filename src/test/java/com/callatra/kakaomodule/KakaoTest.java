/*
 * Exercises the Kakao side of the module: initialisation with saved tokens, login, logout,
 * unregistering, the user and friends calls, messages, stories and payment. Most tests start from
 * loggedIn, call KakaoStaticCaller, settle, and check the AndroidManager replies and the tokens
 * saved in SharedPreferences under C.PREF_KEY. Error paths are reached by pointing
 * Kakao.USER_FILE_PROPERTY at a file that holds only "{}" or by setting tokens that were never
 * issued.
 */
package com.callatra.kakaomodule;

import static com.callatra.kakaomodule.Host.assertReplies;
import static com.callatra.kakaomodule.Host.lastReply;
import static com.callatra.kakaomodule.Host.launch;
import static com.callatra.kakaomodule.Host.replies;
import static com.callatra.kakaomodule.Host.settle;
import static com.callatra.kakaomodule.Host.workerThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.kakao.api.Kakao;
import com.kakao.example.android.common.C;
import com.kakao.example.android.common.KakaoManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Native graphics: BitmapFactory tells a picture from a file that is none, as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class KakaoTest {
	/**
	 * The client id; the redirect URI is built from it as "kakao" + ID + "://exec".
	 */
	static final String ID = "90000001";

	@After
	public void tearDown() {
		// Clears the property so that an empty user file set by one test does not reach the next.
		System.clearProperty(Kakao.USER_FILE_PROPERTY);
	}

	private static SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(C.PREF_KEY, Context.MODE_PRIVATE);
	}

	private static KakaoCallActivity loggedIn() throws Exception {
		KakaoCallActivity activity = launch(null).get();
		KakaoStaticCaller.InitializeKakao(ID, "secret");
		KakaoStaticCaller.Login();
		settle();
		return activity;
	}

	@Test
	public void initializeReadsSavedTokensBack() throws Exception {
		// The saved version matches the "1.1.7" that initialisation writes, so these tokens are
		// kept and sent back.
		saved().edit().putString("kakao_version", "1.1.7").putString("access_token", "a1").putString("refresh_token", "r1").commit();
		launch(null);
		KakaoStaticCaller.InitializeKakao(ID, "secret");
		settle();
		Kakao kakao = KakaoManager.getStaticKakao();
		// A second InitializeKakao must reuse the Kakao object made by the first.
		KakaoStaticCaller.InitializeKakao(ID, "secret");
		settle();

		assertEquals("kakao90000001://exec", C.CLIENT_REDIRECT_URI);
		assertEquals("secret", C.CLIENT_SECRET);
		assertSame(kakao, KakaoManager.getStaticKakao());
		assertReplies("RefToken(r1)", "AccToken(a1)", "Kakao(true)", "Log(onCreate)");
		assertTrue(KakaoStaticCaller.isKakaoEnabled());
	}

	@Test
	public void initializeDropsTokensSavedByAnotherVersion() throws Exception {
		saved().edit().putString("kakao_version", "1.0.0").putString("access_token", "a1").putString("refresh_token", "r1").commit();
		// Calls the activity's own InitializeKakao directly instead of going through
		// KakaoStaticCaller.
		launch(null).get().InitializeKakao(ID, "secret");
		settle();

		// Tokens saved under another version are dropped, replied as empty, and the current
		// version is written over the old one.
		assertReplies("RefToken()", "AccToken()", "Kakao(false)", "Log(onCreate)");
		assertNull(saved().getString("access_token", null));
		assertEquals("1.1.7", saved().getString("kakao_version", null));
		assertFalse(KakaoStaticCaller.isKakaoEnabled());
	}

	@Test
	public void loginSavesAndSendsTokens() throws Exception {
		loggedIn();

		String access = saved().getString("access_token", null);
		assertNotNull(access);
		assertReplies("Login(start)", "AccToken(" + access + ")", "Login(complete)", "Kakao(true)");
	}

	@Test
	public void launchThroughTheRedirectLogsIn() throws Exception {
		// Launches with the redirect URI carrying a code, so login completes after initialisation
		// without a Login call.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kakao" + ID + "://exec?code=abc")));
		KakaoStaticCaller.InitializeKakao(ID, "secret");
		settle();

		assertReplies("Log(onCreate)", "Login(start)", "Login(complete)", "Kakao(true)");
		assertNotNull(saved().getString("refresh_token", null));
	}

	@Test
	public void logoutAndUnregisterDropTheTokens() throws Exception {
		loggedIn();
		KakaoStaticCaller.Logout();
		settle();
		assertReplies("Logout(start)", "Kakao(false)", "Logout(complete)");
		assertNull(saved().getString("access_token", null));
		assertFalse(KakaoStaticCaller.isKakaoEnabled());
		assertFalse(KakaoCallActivity.isKakaoEnabled());

		// Logs in again so that UnRegister has a session to end.
		KakaoStaticCaller.Login();
		settle();
		KakaoStaticCaller.UnRegister();
		settle();
		assertReplies("Login(complete)", "Unregister(start)", "Kakao(false)", "Unregister(complete)");
		assertNull(saved().getString("refresh_token", null));
		assertFalse(KakaoStaticCaller.isKakaoEnabled());
	}

	@Test
	public void getMeSendsTheUser() throws Exception {
		loggedIn();
		KakaoStaticCaller.GetMe();
		settle();

		assertReplies("Me(start)", "Me(complete)", "MeResult({\"user_id\":\"88000001\",\"nickname\":\"Warrior\",\"profile_image_url\":\"\"})");
	}

	@Test
	public void getMeErrors() throws Exception {
		loggedIn();
		System.setProperty(Kakao.USER_FILE_PROPERTY, emptyUserFile());
		KakaoStaticCaller.GetMe();
		settle();
		assertReplies("Me(start)", "Me(error)", "Error(사용자 정보를 불러올 수 없습니다.)");

		System.clearProperty(Kakao.USER_FILE_PROPERTY);
		// Tokens that were never issued make the user call fail with STATUS_INVALID_GRANT.
		KakaoManager.getStaticKakao().setTokens("not-issued", "not-issued");
		KakaoStaticCaller.GetMe();
		settle();
		// The expected sequence starts with the Me(error) of the first attempt, so it checks that
		// the second attempt came after it.
		assertReplies("Me(error)", "Me(start)", "Me(error)", "Error(STATUS_INVALID_GRANT)");
	}

	private static String emptyUserFile() throws Exception {
		File file = File.createTempFile("kakao-user", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), "{}".getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void getFriendsSendsBothLists() throws Exception {
		loggedIn();
		KakaoStaticCaller.GetFriends();
		settle();
		// Read before assertReplies, while FriendsResult is still the last reply.
		String result = lastReply();
		assertReplies("Friends(start)", "Friends(complete)");
		assertTrue(result, result.startsWith("FriendsResult({\"app_friends_info\":[{\"user_id\":\"88000002\""));
		assertTrue(result, result.contains("\"friends_info\":[{\"user_id\":\"88000004\""));

		System.setProperty(Kakao.USER_FILE_PROPERTY, emptyUserFile());
		KakaoStaticCaller.GetFriends();
		settle();
		assertEquals("Error(JSON_ERROR)", lastReply());
	}

	@Test
	public void sendMessageReachesFriendsOnly() throws Exception {
		loggedIn();
		KakaoStaticCaller.SendMessage("88000004", "Come and play");
		settle();
		assertEquals("Sendmessage(complete)", lastReply());

		// 12345 is not one of the friends' ids, so sending fails.
		KakaoStaticCaller.SendMessage("12345", "Come and play");
		settle();
		assertEquals("Sendmessage(error)", lastReply());
	}

	@Test
	public void sendStoryOpensTheEditScreenAndPosts() throws Exception {
		KakaoCallActivity activity = loggedIn();
		// The path is relative to the working directory, which must be the module root.
		String picture = new File("src/main/res/drawable/app_icon.png").getAbsolutePath();

		KakaoStaticCaller.SendStory(picture);
		settle();
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ThirdPartyPostStoryActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertNotNull((Bitmap)opened.intent.getParcelableExtra(Kakao.EXTRA_BITMAP));
		// Robolectric does not start the activity itself, so the test builds it from the captured
		// intent and later hands its result back with receiveResult.
		Activity story = Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, opened.intent).setup().get();
		((EditText)story.findViewById(id(story, "story_text"))).setText("Victory");
		story.findViewById(id(story, "story_post")).performClick();
		assertTrue(story.isFinishing());
		shadowOf(activity).receiveResult(opened.intent, shadowOf(story).getResultCode(), shadowOf(story).getResultIntent());
		settle();
		assertEquals("SendStory(complete)", lastReply());

		KakaoStaticCaller.SendStory(picture);
		settle();
		opened = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<ThirdPartyPostStoryActivity> backedOut = Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, opened.intent).setup();
		// Backing out leaves RESULT_CANCELED, which the caller reports as SendStory(error).
		backedOut.get().onBackPressed();
		shadowOf(activity).receiveResult(opened.intent, shadowOf(backedOut.get()).getResultCode(), shadowOf(backedOut.get()).getResultIntent());
		settle();
		assertEquals("SendStory(error)", lastReply());
	}

	private static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	@Test
	public void sendStoryRefusesWhatIsNoPicture() throws Exception {
		KakaoCallActivity activity = launch(null).get();
		KakaoStaticCaller.InitializeKakao(ID, "secret");
		// Before login, SendStory does nothing and does not even log.
		KakaoStaticCaller.SendStory("src/main/res/drawable/app_icon.png");
		settle();
		assertFalse(replies().contains("Log(SendStory())"));

		KakaoStaticCaller.Login();
		settle();
		// A file that does not exist gets only the Log reply and nothing after it.
		KakaoStaticCaller.SendStory("no/such/file.png");
		settle();
		assertEquals("Log(SendStory())", lastReply());

		// pom.xml exists but does not decode as a picture, so it gives an image error and no edit
		// screen is opened.
		KakaoStaticCaller.SendStory(new File("pom.xml").getAbsolutePath());
		settle();
		assertEquals("Error(image error)", lastReply());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void sendPaymentReports() throws Exception {
		loggedIn();
		// The number of module threads afterwards must equal the count before, so the payment's
		// worker thread must have ended.
		int running = workerThreads(false);
		KakaoStaticCaller.SendPayment(1.99f, "USD");
		settle();
		assertReplies("SendPayment(start)", "SendPayment(complete)");
		assertEquals(running, workerThreads(false));
	}
}
