/*
 * Shared constants: the site's base URL and the SharedPreferences key names for Twitter and
 * Facebook login data and for the billing restore flag.
 */
package com.zalnerex.graffitimaker;

////////////////////////////////////////////////////////////////////////////////
// 定数
////////////////////////////////////////////////////////////////////////////////
public class Const {
    /**
     * Base address of the site.
     */
    public static final String URL_BASE = "http://graffiti-site.example/";

    // SharedPreferenceのキー
    public static final String PREF_TWITTER_USER_NAME = "TwitterUserName";
    public static final String PREF_TWITTER_ACCESS_TOKEN = "TwitterAccessToken";
    public static final String PREF_TWITTER_ACCESS_TOKEN_SECRET = "TwitterAccessTokenSecret";

    // Facebookログイン情報
    public static final String PREF_FACEBOOK_USER_NAME = "FacebookUserName";
    public static final String PREF_FACEBOOK_ACCESS_TOKEN = "FacebookAccessToken";
    public static final String PREF_FACEBOOK_ACCESS_EXPIRES = "FacebookAccessExpires";

    /**
     * Preference key for the billing restore transactions flag.
     */
    public static final String PREF_BILLING_RESTORE_TRANSACTIONS = "BillingRestoreTransactions";
}
