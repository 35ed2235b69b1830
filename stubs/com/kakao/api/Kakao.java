/*
 * Stand-in for the Kakao SDK (a sign-in service; it isn't served). There is no server: the
 * signed-in user and the friends are read from a JSON file (stubs/kakao-user.json, or the path in
 * the system property "kakao.user.file"), and the tokens it issues are kept in preferences of its
 * own, as the server would keep them. Each answer comes on the response handler's own thread, and
 * what it was asked to do is logged under the tag "Kakao".
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Kakao {
	public enum LogLevel { Debug, Release }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	public static final String USER_FILE_PROPERTY = "kakao.user.file";
	public static final String EXTRA_BITMAP = "com.kakao.api.story.bitmap";
	public static final String EXTRA_CONTENT = "com.kakao.api.story.content";
	public static final int STATUS_INVALID_GRANT = -400;
	static final int REQUEST_POST_STORY = 0x5707;
	static final String TAG = "Kakao";
	static final String[] FRIEND_LISTS = { "app_friends_info", "friends_info" };

	private final Context context;
	private final String clientId;
	private KakaoTokenListener tokenListener;
	private volatile String accessToken;
	private volatile String refreshToken;
	private KakaoResponseHandler storyHandler;

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
		this.context = context;
		this.clientId = clientId;
		// The client secret is ignored and the redirect URI is only logged, whereas the SDK sends
		// both to its server when it exchanges an authorization code for tokens.
		Log.i(TAG, "client " + clientId + ", redirect " + redirectUri);
	}

	public void setLogLevel(LogLevel level) {
		// The level is only logged and changes no output here, whereas the SDK sets its own
		// logging from it.
		Log.i(TAG, "log level " + level);
	}

	public void setTokenListener(KakaoTokenListener listener) {
		tokenListener = listener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public boolean hasTokens() {
		return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
	}

	/** Signs the file's user in at once: there is no login screen to show. */
	public void login(Activity activity, KakaoResponseHandler handler) {
		Log.i(TAG, "login");
		answer(handler, () -> issueTokens());
	}

	/**
	 * The redirect that launched the app ("...?code=...") is exchanged for tokens as in login; the
	 * story edit screen's result posts the story or cancels it; any other result is left alone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
		if (requestCode == REQUEST_POST_STORY && storyHandler != null) {
			KakaoResponseHandler story = storyHandler;
			storyHandler = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				String content = data.getStringExtra(EXTRA_CONTENT);
				Log.i(TAG, "post story: " + content);
				answer(story, () -> new JSONObject().put("content", content));
			} else {
				Log.i(TAG, "post story canceled");
				answer(story, () -> { throw new KakaoError(0, -1, "canceled"); });
			}
			return;
		}
		Uri uri = data == null ? null : data.getData();
		if (resultCode == Activity.RESULT_OK && uri != null && uri.isHierarchical() && !TextUtils.isEmpty(uri.getQueryParameter("code"))) {
			Log.i(TAG, "exchange code " + uri.getQueryParameter("code"));
			answer(handler, () -> issueTokens());
		}
	}

	/** Renews the access token from the refresh token; with no refresh token it answers nothing. */
	public void authorize(KakaoResponseHandler handler) {
		Log.i(TAG, "authorize");
		final String refresh = refreshToken;
		if (TextUtils.isEmpty(refresh)) {
			return;
		}
		answer(handler, () -> {
			if (!"refresh".equals(issued().getString(refresh, null))) {
				changeTokens(null, null);
				throw new KakaoError(401, STATUS_INVALID_GRANT, "invalid_grant");
			}
			String access = newToken("access");
			changeTokens(access, refresh);
			return new JSONObject().put("access_token", access);
		});
	}

	public void logout(KakaoResponseHandler handler) {
		Log.i(TAG, "logout");
		answer(handler, () -> dropTokens());
	}

	public void unregister(KakaoResponseHandler handler) {
		Log.i(TAG, "unregister");
		answer(handler, () -> dropTokens());
	}

	/** The file's user, for an access token issued here. */
	public void localUser(KakaoResponseHandler handler) {
		Log.i(TAG, "localUser");
		final String access = accessToken;
		answer(handler, () -> {
			if (access == null || !"access".equals(issued().getString(access, null))) {
				throw new KakaoError(401, STATUS_INVALID_GRANT, "invalid_grant");
			}
			JSONObject user = userData().optJSONObject("user");
			if (user == null) {
				throw new KakaoError(404, -404, "no user");
			}
			return user;
		});
	}

	/** The file's two friend lists as they are. */
	public void friends(KakaoResponseHandler handler) {
		Log.i(TAG, "friends");
		answer(handler, () -> {
			JSONObject data = userData();
			JSONObject result = new JSONObject();
			for (String list : FRIEND_LISTS) {
				if (data.has(list)) {
					result.put(list, data.get(list));
				}
			}
			return result;
		});
	}

	public void sendMessage(Context context, KakaoResponseHandler handler, String receiverId, boolean flag, String message, List<Map<String, String>> metaInfo) {
		Log.i(TAG, "sendMessage to " + receiverId + ": " + message + " " + metaInfo);
		// Nothing is delivered: the call succeeds only when receiverId matches a user_id in one of
		// the file's friend lists, whereas the SDK sends the KakaoTalk message through its server.
		answer(handler, () -> {
			JSONObject data = userData();
			for (String list : FRIEND_LISTS) {
				JSONArray friends = data.optJSONArray(list);
				for (int i = 0; friends != null && i < friends.length(); i++) {
					if (friends.getJSONObject(i).optString("user_id").equals(receiverId)) {
						return new JSONObject().put("receiver_id", receiverId);
					}
				}
			}
			throw new KakaoError(400, -1, "not a friend: " + receiverId);
		});
	}

	public void sendPaymentInfo(KakaoResponseHandler handler, String store, float price, String currency) {
		Log.i(TAG, "sendPaymentInfo " + store + " " + price + " " + currency);
		final boolean signedIn = hasTokens();
		answer(handler, () -> {
			if (!signedIn) {
				throw new KakaoError(401, STATUS_INVALID_GRANT, "not logged in");
			}
			return new JSONObject().put("store", store).put("price", price).put("currency", currency);
		});
	}

	/** Opens the app's story edit screen with the picture; its result comes back through onActivityResult. */
	public void startPostStoryActivity(KakaoResponseHandler handler, final Activity activity, Class<? extends Activity> activityClass, Bitmap bitmap) {
		Log.i(TAG, "startPostStoryActivity " + activityClass.getName());
		storyHandler = handler;
		handler.post(() -> handler.onStart());
		final Intent intent = new Intent(activity, activityClass).putExtra(EXTRA_BITMAP, bitmap);
		activity.runOnUiThread(() -> activity.startActivityForResult(intent, REQUEST_POST_STORY));
	}

	private interface Request {
		JSONObject run() throws KakaoError, JSONException, IOException;
	}

	private static class KakaoError extends Exception {
		final int httpStatus;
		final int kakaoStatus;

		KakaoError(int httpStatus, int kakaoStatus, String message) {
			super(message);
			this.httpStatus = httpStatus;
			this.kakaoStatus = kakaoStatus;
		}
	}

	/** On the handler's thread: onStart, the request, then onComplete with its result or onError. */
	private void answer(final KakaoResponseHandler handler, final Request request) {
		handler.post(() -> {
			handler.onStart();
			JSONObject result;
			try {
				result = request.run();
			} catch (KakaoError e) {
				handler.onError(e.httpStatus, e.kakaoStatus, error(e.kakaoStatus, e.getMessage()));
				return;
			} catch (JSONException | IOException e) {
				Log.w(TAG, e);
				handler.onError(500, -500, error(-500, e.toString()));
				return;
			}
			handler.onComplete(200, 0, result);
		});
	}

	private static JSONObject error(int status, String message) {
		try {
			return new JSONObject().put("status", status).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject issueTokens() throws JSONException {
		String access = newToken("access");
		String refresh = newToken("refresh");
		changeTokens(access, refresh);
		return new JSONObject().put("access_token", access).put("refresh_token", refresh);
	}

	private JSONObject dropTokens() {
		SharedPreferences.Editor editor = issued().edit();
		if (accessToken != null) {
			editor.remove(accessToken);
		}
		if (refreshToken != null) {
			editor.remove(refreshToken);
		}
		editor.commit();
		changeTokens(null, null);
		return new JSONObject();
	}

	private void changeTokens(String access, String refresh) {
		setTokens(access, refresh);
		if (tokenListener != null) {
			tokenListener.onSetTokens(access, refresh);
		}
	}

	private String newToken(String kind) {
		String token = UUID.randomUUID().toString();
		issued().edit().putString(token, kind).commit();
		return token;
	}

	/** The tokens issued here, as the server would keep them. */
	private SharedPreferences issued() {
		return context.getSharedPreferences("com.kakao.api.issued." + clientId, Context.MODE_PRIVATE);
	}

	private static JSONObject userData() throws IOException, JSONException {
		String path = System.getProperty(USER_FILE_PROPERTY, "stubs/kakao-user.json");
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}
}
