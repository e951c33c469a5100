/*
 * Authenticates a reader against the server by filling a URL template with customer, catalog,
 * credentials, app version, stored device id, display type, OS release and a customer-specific
 * extra, then opening it and parsing the response into an AuthenticateParser. The public overloads
 * chain down to the eight-argument one. The AbstractCatalogData and ArchiveSearchResult forms take
 * customer and catalog from their argument. The short forms fill the display type from the screen
 * size. The four-argument form loads stored credentials and URI-encodes them. The extra comes
 * either from external OAuth tokens, refreshed first, or from the formatted alternative input,
 * chosen by a boolean resource.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Screen;

import java.io.IOException;
import java.io.InputStream;

public final class Authenticate
{
    /**
     * Built from Class.toString(), so the tag holds the "class " prefix followed by the fully
     * qualified name.
     */
    private static final String TAG = Authenticate.class.toString();

    
    
    /*
    * Helpers to create the AuthenticateParser based on the context
    */
    private Authenticate()
    {
        /*
        * No one should be creating an Authenticate object or
        * call it's constructor.
        */
    }


    /**
     * Core overload that every other one reaches. Values are inserted into the URL exactly as
     * given. Only the overload that reads stored preferences URI-encodes them first, so other
     * callers must pass already-encoded text.
     */
    public static AuthenticateParser authenticate( final Context context,
            final String customer,
            final int catalog,
            final String email,
            final String unencryptedPassword, final String subscriptionsNumber,
            final String alternativeInput,
            final String display) throws IOException
    {
        String version = context.getString(R.string.version);
        // Null when no id has been stored; String.format then writes the text "null" into the URL.
        String udid = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
                        .getString("preference_unique_id", null);
        // Built before the request so that, in external OAuth mode, the token refresh finishes
        // before the URL exists.
        String extra = composeExtra(context, alternativeInput);
        // Arguments fill the placeholders of the url_authenticate template by position. The masked
        // copy in the catch block must keep this same order.
        String url = String.format(
                context.getString(R.string.url_authenticate),
                customer,
                catalog,
                email, unencryptedPassword, subscriptionsNumber,
                version,
                udid,
                display, Build.VERSION.RELEASE, "Android",
                extra
                );
        // Opened outside the try, so an IOException while opening the stream propagates without
        // the masked debug log. Only failures inside the parser are logged.
        InputStream inputStream = URLHelper.getInputStream(url);
        try
        {
            final AuthenticateParser authenticate = new AuthenticateParser(inputStream);
            return authenticate;
        }
        // Log the url of the failed authentication, without the password and extra parameters.
        catch (IOException e) {
            // Rebuilds the same URL with "***" for the password and the extra, so the debug log
            // leaves both out. The original exception is then rethrown unchanged.
            String maskedUrl = String.format(
                    context.getString(R.string.url_authenticate),
                    customer,
                    catalog,
                    email, "***", subscriptionsNumber,
                    version,
                    udid,
                    display, Build.VERSION.RELEASE, "Android",
                    "***"
                    );
            Log.d(TAG, context.getString(R.string.log_debug_url, maskedUrl));
            throw e;
        }
    }

	/**
	 * Compose extra url parameters that is customer specific.
	 * 
	 * A customer can add extra paramters to the url that should be attached when
	 * authenticating with the server. When using external OAuth authentication a new access
	 * token will be fetched and used in the extra parameters.
	 */
	private static String composeExtra(final Context context, final String alternativeInput) {
		final Resources resources = context.getResources();
		// The use_external_oauth resource picks the strategy; alternativeInput is ignored in OAuth
		// mode.
		String extra = resources.getBoolean(R.bool.use_external_oauth) ? composeExtraExternalOAuth(context, resources) : composeExtraInternalAuth(alternativeInput, resources);
		return extra;
	}

	/**
	 * Returns the empty-string resource when alternativeInput is null or the
	 * url_authenticate_extra template is empty. Otherwise the template's single placeholder
	 * receives alternativeInput.
	 */
	private static String composeExtraInternalAuth(final String alternativeInput, final Resources resources) {
		String extra;
		String urlAuthenticateExtra = resources.getString(R.string.url_authenticate_extra);
		if(alternativeInput != null && !"".equals(urlAuthenticateExtra)) {
			extra = String.format(urlAuthenticateExtra, alternativeInput);
		}
		else {
			extra =  resources.getString(R.string.empty);
		}
		return extra;
	}

	/**
	 * Reads the refresh token from the default shared preferences, a different store from
	 * "user_preferences". It refreshes through ExternalOAuthAuthenticationActivity, then reads
	 * whatever access token and user id are stored once that call returns. Missing keys fall back
	 * to empty strings.
	 */
	private static String composeExtraExternalOAuth(final Context context, final Resources resources) {
		String accessToken = "";
		String userId = "";
		String urlAuthenticateExtra = resources.getString(R.string.url_authenticate_extra);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String refreshToken = sharedPreferences.getString("refresh_token", "");
		if(refreshToken != null) {
			ExternalOAuthAuthenticationActivity.refreshAccessToken(refreshToken, context);
			accessToken = sharedPreferences.getString("access_token", "");
			userId = sharedPreferences.getString("user_id", "");
		}
		// The extra template takes the access token first and the user id second.
		String extra = String.format(urlAuthenticateExtra, accessToken, userId);
		return extra;
	}
    
    public static AuthenticateParser authenticate( final Context context,
			final String customer,
			final int catalog,
			final String email,
			final String unencryptedPassword,
			final String subscriptionsNumber,
			final String alternativeInput) throws IOException
	{
		// The display type sent to the server is the name of the detected screen size category.
		final Screen.ScreenTypes screenSize = Screen.getScreenSize( context.getResources() );
		
		return Authenticate.authenticate( context,
                customer,
                catalog,
                email, unencryptedPassword, subscriptionsNumber,
                alternativeInput,
                screenSize.getName() );
	}
    
    
    /**
     * Authenticate with the server using the credentials stored in the user preferences.
     *
     * @param context Application context
     * @param customer Customer on the server.
     * @param catalog  Catalog to authenticate for.
     * @param streamingFormat The display type sent to the server.
     * @return AuthenticateParser object holding the result
     */
    public static AuthenticateParser authenticate( final Context context,
			final String customer,
			final int catalog,
			final String streamingFormat) throws IOException
	{
		// Credentials are read from the private "user_preferences" file; any missing key becomes
		// an empty string.
		final SharedPreferences udPrefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
		
		String email = udPrefs.getString( "user_email", "" );
		String unencryptedPassword = udPrefs.getString( "user_password", "" );
		String subscriptionNumber = udPrefs.getString( "user_subscription_number", "");
		final String alternativeInput = udPrefs.getString( "user_alternative_input", "");

		email = Uri.encode( email );
		unencryptedPassword = Uri.encode(unencryptedPassword);
		subscriptionNumber = Uri.encode(subscriptionNumber);
		final String encodedAlternativeInput = Uri.encode(alternativeInput);
		
		return Authenticate.authenticate( context,
				customer,
				catalog,
				email,
				unencryptedPassword,
				subscriptionNumber,
				encodedAlternativeInput,
				streamingFormat );
	}
    
    public static AuthenticateParser authenticate( final Context context,
			final String customer,
			final int catalog) throws IOException
	{
		// Same screen-size derivation as the seven-argument overload, applied before reading
		// stored credentials.
		final Screen.ScreenTypes screenSize = Screen.getScreenSize( context.getResources() );
		
		return Authenticate.authenticate( context,
				customer,
				catalog,
				screenSize.getName() );
	}
    
    public static AuthenticateParser authenticate(final AbstractServerActivity activity,
	final ArchiveSearchResult result) throws IOException
    {
    	// Application context is passed on, so preference and resource lookups further down do not
    	// use the activity itself.
    	final Context context = activity.getApplicationContext();
    	final String customer = result.getCustomer();
    	final int catalog = result.getCatalog();
    	
    	// Screen size is measured from the activity's resources rather than the application
    	// context.
    	final Screen.ScreenTypes screenSize = Screen.getScreenSize( activity.getResources() );
    	
    	return Authenticate.authenticate( context,
    			customer,
    			catalog,
    			screenSize.getName() );
    }
    
    public static AuthenticateParser authenticate(final Context context,
			final AbstractCatalogData data) throws IOException
    {
		// Delegates to the three-argument form, so stored credentials and screen-size display are
		// used.
		return Authenticate.authenticate( context,
				data.getCustomer(),
				data.getCatalog() );
    }
    
    public static AuthenticateParser authenticate(final Context context,
			final AbstractCatalogData data,
			final String email,
			final String unencryptedPassword,
			final String subscriptionsNumber,
			final String alternativeInput) throws IOException
	{		
		// Uses explicitly supplied credentials; they are passed through without URI encoding.
		return Authenticate.authenticate( context,
				data.getCustomer(),
				data.getCatalog(),
				email,
				unencryptedPassword,
				subscriptionsNumber,
				alternativeInput);
	}
}
