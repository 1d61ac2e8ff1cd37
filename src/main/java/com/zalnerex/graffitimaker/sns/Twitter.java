/*
 * Posts to Twitter through OAuth 1.0a, signing each HttpURLConnection with a signpost consumer. A
 * first login calls getAuthUrl to fetch a request token and the authorize URL, then setVerifier on
 * the same instance to exchange the verifier for an access token. Stored tokens from preferences
 * are loaded in the constructor, and the getters let the caller persist new ones. Once a token is
 * set, tweet posts text, tweetMedia posts text plus an image as multipart data with the hashtag
 * appended, and getUserName reads the screen name. Each request is synchronous and returns false
 * or null on any failure.
 */
package com.zalnerex.graffitimaker.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnerex.graffitimaker.Const;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.http.HttpParameters;

import org.json.JSONObject;

public class Twitter {
	
	/**
	 * Holds the app keys and, after authorization, the user token; every request is signed through
	 * it.
	 */
	private OAuthConsumer mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	private OAuthProvider mProvider = new DefaultOAuthProvider("https://twitter.com/oauth/request_token", "https://twitter.com/oauth/access_token", "https://twitter.com/oauth/authorize");
	private String mAccessToken = null;
	private String mAccessTokenSecret = null;
	
	// メディア付きで投稿
	private static final String URL_TWEET_MEDIA = "https://upload.twitter.com/1/statuses/update_with_media.json?";
	// Twitterからユーザ名を取得(プロパティのScreen-nameを返す)
	private static final String URL_VERIFY = "https://api.twitter.com/1/account/verify_credentials.json";
	// tw投稿
	private static final String URL_TWEET = "http://twitter.com/statuses/update.xml";
	
	private String mHashTag = null;
	
	// コンストラクタ
	public Twitter(Context context, String strHashTag) {
		mHashTag = strHashTag;
		// An empty hashtag becomes null so tweetMedia appends nothing.
		if (mHashTag != null && mHashTag.length() == 0)
			mHashTag = null;
		
		// トークンがあるかチェックしてセットする
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		setTokenWithSecret(pref.getString(Const.PREF_TWITTER_ACCESS_TOKEN, null), pref.getString(Const.PREF_TWITTER_ACCESS_TOKEN_SECRET, null));
	}
	
	// 認証用のURLを取得する
	public String getAuthUrl(String strReturnScheme) {
		String strAuthUrl = null;

		try {
			// Stores the request token inside mConsumer and returns the authorize URL carrying the
			// callback; setVerifier must run later on this same instance. Returns null on failure.
			strAuthUrl = mProvider.retrieveRequestToken(mConsumer, strReturnScheme);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strAuthUrl;
	}
	
	public boolean isNeedAuth() {
		return (mAccessToken == null || mAccessTokenSecret == null);
	}

	public void setVerifier(String strVerifier) {
		try {
			// Exchanges the request token held in mConsumer for an access token; on failure the
			// token fields keep their old values.
			mProvider.retrieveAccessToken(mConsumer, strVerifier);

			mAccessToken = mConsumer.getToken();
			mAccessTokenSecret = mConsumer.getTokenSecret();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTokenWithSecret(String strAccessToken, String strAccessTokenSecret) {
		mAccessToken = strAccessToken;
		mAccessTokenSecret = strAccessTokenSecret;
		// The consumer gets a token only when both parts exist; otherwise the fields keep the
		// nulls and isNeedAuth stays true.
		if (mAccessToken != null && strAccessTokenSecret != null) {
			mConsumer.setTokenWithSecret(mAccessToken, mAccessTokenSecret);
		}
	}

	/**
	 * Nothing here writes preferences; callers store these under the keys the constructor reads.
	 */
	public String getAccessToken() {
		return mAccessToken;
	}

	public String getAccessTokenSecret() {
		return mAccessTokenSecret;
	}

	// 投稿する
	public boolean tweet(String strTweet) {
		boolean bResult = false;
		HttpURLConnection connection = null;

		try {
			// UTF-8でエンコードする
			String strEncoded = URLEncoder.encode(strTweet, "UTF-8").replace("+", "%20");
			URL url = new URL(URL_TWEET);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			HttpParameters param = new HttpParameters();
			param.put("status", strEncoded);
			// The signer cannot see the body, so the status is passed as an extra parameter to
			// include it in the signature.
			mConsumer.setAdditionalParameters(param);
			mConsumer.sign(connection);
			// The status belongs to this request only, not to later signatures.
			mConsumer.setAdditionalParameters(null);
			connection.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write("status=" + strEncoded);
			writer.flush();
			writer.close();

			// Only HTTP 200 counts as success.
			bResult = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return bResult;
	}

	// メディア付きで投稿する
	public boolean tweetMedia(String strTweet, byte[] byData) {
		boolean bResult = false;
		HttpURLConnection connection = null;
		// With tag "#x", "hi" is sent as "hi #x"; tweet does not append the tag.
		if (mHashTag != null) {
			strTweet += " " + mHashTag;
		}
		try {
			String charset = "UTF-8";
			// The header gets the bare boundary; body delimiters are "--" plus it, and the closing
			// one adds a trailing "--".
			String boundary = "__boundary__" + System.currentTimeMillis();
			URL url = new URL(URL_TWEET_MEDIA);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			boundary = "--" + boundary;
			connection.setDoInput(true);
			// Signed before the body is written, so the multipart fields are not part of the
			// signature.
			mConsumer.sign(connection);
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			DataOutputStream out = new DataOutputStream(os);
			out.writeBytes( boundary + "\r\n" );
			out.writeBytes( "Content-Disposition: form-data; name=\"status\"\r\n" );
			out.writeBytes( "Content-Type: text/plain; \r\n\r\n" );
			out.write( strTweet.getBytes(charset) );
			out.writeBytes( "\r\n" );
			out.writeBytes( boundary + "\r\n" );
			out.writeBytes( "Content-Disposition: form-data; name=\"media[]\"; filename=\"filename\"\r\n" );
			out.writeBytes( "Content-Type: application/octet-stream\r\n\r\n" );
			out.write( byData );
			out.writeBytes( "\r\n" );
			out.writeBytes( boundary + "--\r\n" );
			out.writeBytes( "\r\n" );
			os.flush();
			os.close();

			bResult = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return bResult;
	}

	// ユーザ名を取得する
	public String getUserName() {
		String strResult = null;
		HttpURLConnection connection = null;

		try {
			URL url = new URL(URL_VERIFY);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			mConsumer.sign(connection);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				ByteArrayOutputStream recvData = new ByteArrayOutputStream();
				int nSize = -1;
				byte[] byBuffer = new byte[512000];

				// Copies until read returns -1; the buffer size only limits each chunk.
				while ((nSize = inputStream.read(byBuffer)) > 0) {
					recvData.write(byBuffer, 0, nSize);
				}
				inputStream.close();
				JSONObject json = new JSONObject(new String(recvData.toByteArray()));
				// Any non-200 answer, I/O error or missing field leaves the result null.
				strResult = json.getString("screen_name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return strResult;
	}
}
