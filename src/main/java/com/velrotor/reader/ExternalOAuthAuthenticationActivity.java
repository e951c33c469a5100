/*
 * Runs an OAuth authorization-code login in the external browser and stores the resulting tokens
 * in default shared preferences. startAuthentication and startLogout open the provider's login or
 * logout page, and the login URL carries a random state that newAuthState also saves under a
 * preference key. When the browser redirects back, onCreate checks that saved state against the
 * returned one. On a match, a background thread posts the code to the token endpoint through
 * postData, flattens the JSON reply with parseJsonResponse, and saves the access token, refresh
 * token and user id together. refreshAccessToken repeats the exchange with a stored refresh token,
 * and hasAccessToken and removeAccessToken read or clear the same three keys.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class take care of authentication for external oauth
 */
public class ExternalOAuthAuthenticationActivity extends Activity {

    /**
     * These names are both the JSON field names read from the token reply and the
     * shared-preference keys the values are stored under, so changing one changes both.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String USER_ID = "user_id";
    /**
     * Preference key holding the state sent with the last login request; the first redirect that
     * reads it also removes it.
     */
    private static final String AUTH_STATE = "oauth_state";
    static final String TAG = ExternalOAuthAuthenticationActivity.class.toString();

    /*
    * A hostname verifier that accepts all hosts.
    */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier(){
        public boolean verify(String s, SSLSession sslSession){
            return true;
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only a VIEW intent carrying the redirect URI is expected; any other launch crashes the
        // activity with a RuntimeException.
        if(!Intent.ACTION_VIEW.equals(action)) {
            throw new RuntimeException("Should not happen");
        }
        Uri data = intent.getData();
        // A host other than login is only logged; the code and state are still processed below.
        if(!"login".equals(data.getHost())) {
            Log.d(TAG, "Host is not login, it is: " + data.getHost());
        }
        final Intent activityIntent = new Intent();

        // For a redirect whose path is /open/abc the segments are [open, abc], so abc is handed to
        // the main activity as the catalog to open; paths with fewer than two segments add no
        // extra.
        List<String> paths = data.getPathSegments();
        if(paths!=null && paths.size()>1 && paths.get(0).equals("open")) {
            activityIntent.putExtra("com.velrotor.reader.uri.target.provisional", paths.get(1));
        }
        SharedPreferences statePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String expectedState = statePrefs.getString(AUTH_STATE, null);
        // The saved state is cleared before it is compared, so each state value can be matched by
        // only one redirect; a second redirect with the same state finds null and gets no code.
        statePrefs.edit().remove(AUTH_STATE).commit();
        // The code is used only when a state was saved and equals the state query parameter;
        // otherwise code is null and the main activity starts without a token exchange.
        final String code = expectedState != null && expectedState.equals(data.getQueryParameter("state")) ? data.getQueryParameter("code") : null;

        // The token request is blocking network I/O, so it runs on a separate thread; the main
        // activity starts after the exchange finishes, whether or not it produced tokens.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //If we have a code the user logged on
                if(code != null) {
                    getAccessToken(code, getResources(), getApplicationContext());
                }
                ActivityUtility.startMainActivity(ExternalOAuthAuthenticationActivity.this, activityIntent);
            }
        });
        thread.start();
    }

    /**
     * Get a new access_token and user_id based on stored refresh_token
     *
     * @param refresh_token A valid refresh token
     * @param context An activity
     *
     * @return true if the server could provide new tokens
     */
    public static boolean refreshAccessToken(String refresh_token, Context context) {
        // keys and values are parallel arrays matched by index; scope and state are sent as empty
        // strings, and grant_type refresh_token makes the value at index 4 the refresh token.
        String[] keys = {"client_id", "client_secret", "redirect_uri", "grant_type", "refresh_token", "scope", "state"};
        Resources res = context.getResources();
        String[] values = {res.getString(R.string.oauth_client_id), res.getString(R.string.oauth_client_secret), res.getString(R.string.oauth_redirect_uri), "refresh_token", refresh_token, "", ""};

        HttpResponse respons = postData(res.getString(R.string.oauth_token_endpoint), keys, values);
        Map<String, String> dictionary = parseJsonResponse(respons);
        String access = getValue(ACCESS_TOKEN, dictionary);
        String refresh = getValue(REFRESH_TOKEN, dictionary);
        String user_id = getValue(USER_ID, dictionary);

        // All three values must be present; if any is missing, including after a network or JSON
        // failure that yields an empty map, nothing is written and the previously stored tokens
        // stay as they were.
        if(access!=null && refresh!=null && user_id!=null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(ACCESS_TOKEN, access);
            editor.putString(REFRESH_TOKEN, refresh);
            editor.putString(USER_ID, user_id);
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasAccessToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns true if any one of the three keys is stored, so a refresh token alone is enough.
        return prefs.getString(ACCESS_TOKEN, null)!=null || prefs.getString(REFRESH_TOKEN, null)!=null || prefs.getString(USER_ID, null)!=null;
    }

    /**
     * Writes all three values through one editor and a single commit, so they are stored together.
     */
    private static void saveAccessToken(Context context, String access_token, String refresh_token, String user_id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACCESS_TOKEN, access_token);
        editor.putString(REFRESH_TOKEN, refresh_token);
        editor.putString(USER_ID, user_id);
        editor.commit();
    }

    /**
     * Clears all three token keys in one commit, after which hasAccessToken returns false.
     */
    private static void removeAccessToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ACCESS_TOKEN);
        editor.remove(REFRESH_TOKEN);
        editor.remove(USER_ID);
        editor.commit();
    }

    private static boolean getAccessToken(String code, Resources res, Context context) {
        // Same request layout as refreshAccessToken, but with grant_type authorization_code and
        // the one-time code from the redirect at index 4.
        String[] keys = {"client_id", "client_secret", "redirect_uri", "grant_type", "code", "scope", "state"};
        String[] values = {res.getString(R.string.oauth_client_id), res.getString(R.string.oauth_client_secret), res.getString(R.string.oauth_redirect_uri), "authorization_code", code, "", ""};

        HttpResponse respons = postData(res.getString(R.string.oauth_token_endpoint), keys, values);
        Map<String, String> dictionary = parseJsonResponse(respons);
        String access = getValue(ACCESS_TOKEN, dictionary);
        String refresh = getValue(REFRESH_TOKEN, dictionary);
        String user_id = getValue(USER_ID, dictionary);

        if(access!=null && refresh!=null && user_id!=null) {
            saveAccessToken(context, access, refresh, user_id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the key is absent, which callers treat as a missing token.
     */
    private static String getValue(String key, Map<String, String> dictionary) {
        String access = null;
        if(dictionary.containsKey(key)) {
            access = dictionary.get(key);
        }
        return access;
    }

    /**
     * Parse an Json object into a map
     *
     * @param response Response returned from the server
     * @return Old style map object
     */
    @SuppressWarnings("deprecation")
    private static Map<String, String> parseJsonResponse(HttpResponse response) {
        // The map starts empty, so a null response, a response without a body, or a read or parse
        // failure all return an empty map rather than null.
        Map<String, String> result = new HashMap<String, String>();
        if(response!=null && response.getEntity()!=null) {
            try {
                InputStream stream = response.getEntity().getContent();
                InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(streamReader);

                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line breaks, so one newline is added back per line; the JSON
                // parser ignores this whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                JSONTokener jsonTokener = new JSONTokener(builder.toString());
                JSONObject jsonObject = new JSONObject(jsonTokener);
                JSONArray names = jsonObject.names();
                for(int i = 0; i < names.length(); i++){
                    String key = (String) names.get(i);
                    // Every value is turned into its string form, so a numeric user id 42 is
                    // stored as "42" and a nested object as its JSON text.
                    result.put(key, ""+jsonObject.get(key));
                }
            } catch (IOException e) {
                Log.d(TAG, "Network error ", e);
            } catch (JSONException e) {
                Log.d(TAG, "JSON error ", e);
            }
        }
        return result;
    }

    /**
     * Creates and sends a HTTPS POST request to fetch value from the server
     *
     * @param url Address to access
     * @param keys All the keys used in the post
     * @param values The values coresponding to the keys list. Must have same length as keysList
     *
     * @return The HTTP response containing the answer from the server
     */
    private static HttpResponse postData(String url, String[] keys, String[] values) {
        HttpResponse response = null;
        // Mismatched arrays are rejected before any network use, since the pairs are built by
        // index.
        if(keys.length!=values.length) {
            throw new IllegalArgumentException("Post data does not have equal length keys: "+keys.length+" - values:"+values.length);
        }
        try {
            // Install an SSL context using the default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(url);
            // Each keys[i] is paired with values[i] and sent as an
            // application/x-www-form-urlencoded body.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(keys.length);
            for(int i = 0; i<keys.length; i++) {
                nameValuePairs.add(new BasicNameValuePair(keys[i], values[i]));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Any caught failure leaves response null, which parseJsonResponse turns into an empty
            // map.
            response = httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            Log.d(TAG, "Error in client protocol", e);
        } catch (IOException e) {
            Log.d(TAG, "Network error", e);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Algorithm not supported", e);
        } catch (KeyManagementException e) {
            Log.d(TAG, "Algorithm key not supported", e);
        }
        return response;
    }

    /**
     * This method will initiate the authentication by showing the log on web page to the user
     *
     * @param activity The current activity
     */
    @SuppressWarnings("deprecation")
    public static void startAuthentication(Activity activity) {
        // No catalog suffix is added, so the URL goes straight from the encoded redirect_uri value
        // to the state parameter.
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(getAuthenticationWebSite(activity.getResources(), "") + "&state=" + newAuthState(activity)));
        activity.startActivity(myIntent);
    }

    /**
     * This method will initiate the authentication by showing the log on web page to the user
     *
     * @param activity
     *            The current activity
     * @param toOpen
     *            What catalog to open after authentication
     */
    public static void startAuthentication(Activity activity, Provisional toOpen) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        // The /open/<catalog> suffix is appended right after the encoded redirect_uri value,
        // matching the open and catalog path segments onCreate looks for.
        String uriEnd = "/open/" + toOpen.getCatalog();
        myIntent.setData(Uri.parse(getAuthenticationWebSite(activity.getResources(), uriEnd) + "&state=" + newAuthState(activity)));
        activity.startActivity(myIntent);
    }

    /**
     * Remove saved token for current user and show log out website
     *
     * @param activity The current activity
     */
    @SuppressWarnings("deprecation")
    public static void startLogout(Activity activity) {
        // Local tokens are removed before the logout page opens, so the app counts as logged out
        // even if the page never loads.
        removeAccessToken(activity);
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(getAuthenticationLogoutWebSite(activity.getResources())));
        activity.startActivity(myIntent);
    }

    private static String newAuthState(Context context) {
        // 130 random bits written in base 32 give at most 26 characters (130 / 5); the value is
        // saved before it is returned so onCreate can compare it with the redirect.
        String state = new BigInteger(130, new SecureRandom()).toString(32);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AUTH_STATE, state).commit();
        return state;
    }

    private static String getRedirectUri(Resources res) {
        String redirectUri = res.getString(R.string.oauth_redirect_uri);
        try {
            // The redirect URI is sent as a query value, so it is percent-encoded; if UTF-8 were
            // unavailable the unencoded value would be used.
            redirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "unsupported encoding of url (" + redirectUri + ")", e);
        }
        return redirectUri;
    }

    private static String getAuthenticationWebSite(Resources resources, String uriEnd) {
        // Builds <login page>?client_id=...&force=1&response_type=code&redirect_uri=<encoded>,
        // with uriEnd following directly; callers append &state= after it.
        return resources.getString(R.string.oauth_token_login) +
                "?client_id=" + resources.getString(R.string.oauth_client_id) +
                "&force=1" +
                "&response_type=code" +
                "&redirect_uri=" + getRedirectUri(resources) +
                uriEnd;
    }

    private static String getAuthenticationLogoutWebSite(Resources resources) {
        // The logout page gets only the encoded redirect URI, with no client id or state.
        return resources.getString(R.string.oauth_token_logout) +
                "?redirect_uri=" + getRedirectUri(resources);
    }
}
