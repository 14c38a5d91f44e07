/*
 * Sends every POST to SERVER plus a path through the one AsyncHttpClient reached via getInstance.
 * Session, account and avatar URL are read and written separately, in private SharedPreferences.
 * post sends only the RequestParams it is given and adds no stored session itself.
 * getRequestParams always returns a new, empty RequestParams.
 */
package com.zenrolia.android.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One HTTP client for the whole app; the signed-in session, account and avatar URL are kept in
 * the SharedPreferences file "user_session".
 */
public class HttpInteractive {
	/**
	 * Public and mutable; post reads it at call time, so a change redirects later requests. Paths
	 * are appended as given, so "/x" yields SERVER + "/x".
	 */
	public static String SERVER = "http://127.0.0.1:18080";

	private static final String PREFS = "user_session";
	private static final String KEY_SESSION = "session";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_AVATAR = "avatar_url";

	private static HttpInteractive instance;
	/**
	 * Each request gets a context of its own over the client's shared one, so that requests running
	 * at the same time do not take each other's connection from it.
	 */
	private AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// BasicHttpContext(parent) falls back to the parent for attributes it lacks, so shared
			// settings stay visible while attributes set during one request stay on that request's
			// context.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	private HttpInteractive() {
	}

	public static synchronized HttpInteractive getInstance() {
		if (instance == null) {
			instance = new HttpInteractive();
		}
		return instance;
	}

	public RequestParams getRequestParams() {
		return new RequestParams();
	}

	public void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(SERVER + path, params, handler);
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getSession(Context context) {
		return prefs(context).getString(KEY_SESSION, null);
	}

	public void storeSession(Context context, String session, String account) {
		// Session and account are written in one edit with commit, which writes synchronously, so
		// both are stored together.
		prefs(context).edit().putString(KEY_SESSION, session).putString(KEY_ACCOUNT, account).commit();
	}

	public void clearSession(Context context) {
		// Only the session key is removed; account and avatar URL remain stored after this call.
		prefs(context).edit().remove(KEY_SESSION).commit();
	}

	public String getAccount(Context context) {
		return prefs(context).getString(KEY_ACCOUNT, null);
	}

	public String getAvatarURL(Context context) {
		return prefs(context).getString(KEY_AVATAR, null);
	}

	public void storeAvatar(Context context, String url) {
		prefs(context).edit().putString(KEY_AVATAR, url).commit();
	}
}
