package com.velrotor.reader.model.content.parsers;

import android.util.Log;

import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the authentication JSON reply. Every field is null when its key is missing or holds JSON
 * null.
 */
public class AuthenticateParser implements Serializable {

	private static final long serialVersionUID = 2958425402147064999L;

	private static final String TAG = AuthenticateParser.class.toString();;

	private static final String TEASER = "teaser";
	private static final String BACKDROP = "backdrop";
	private static final String VECTOR = "vector";
	private static final String ARCHIVE = "archive";
	private static final String ERROR = "error";
	private static final String MESSAGE = "message";
	private static final String REASON = "reason";
	private static final String USER_DATA = "user_data";
	private static final String ACCESS_TYPE = "access_type";

	private String teaser = null;
	private String backdrop = null;
	private String vector = null;
	private String archive = null;

  private String error = null;
  private String message = null;
  private String reason = null;
	
	public AuthenticateParser(final InputStream inputStream) throws IOException {
		String rawData = null;
		try {
			rawData = StreamHandling.getContent(inputStream);
			final JSONObject authenticateJson = new JSONObject(rawData);
			teaser = optNullableString(authenticateJson, TEASER);
			backdrop = optNullableString(authenticateJson, BACKDROP);
			vector = optNullableString(authenticateJson, VECTOR);
			archive = optNullableString(authenticateJson, ARCHIVE);
      error = optNullableString(authenticateJson, ERROR);
      message = optNullableString(authenticateJson, MESSAGE);
      reason = optNullableString(authenticateJson, REASON);
		} catch (final JSONException exception) {
			// Any JSON error, including input that is not an object, becomes an IOException that
			// carries the raw input.
			throw Compatibility.get().createIOException("Error handling json from input '" + rawData + "'", exception);
		}

    // Parses the same text again. A non-null user_data.access_type replaces reason, while a
    // missing or non-object user_data keeps the top-level reason.
    try {
      final JSONObject authenticateJson = new JSONObject(rawData);
      JSONObject userData = authenticateJson.getJSONObject(USER_DATA);
      // isNull is also true when access_type is absent, so only a present, non-null value
      // overrides reason.
      reason = userData.isNull(ACCESS_TYPE) ? reason : userData.optString(ACCESS_TYPE);
    } catch (JSONException e) {
      // Keep the reason read above.
      Log.d(TAG, "No download reason given");
    }

	}

	private static String optNullableString(final JSONObject json, final String key) {
		// isNull is checked first because optString turns JSON null into the text "null".
		return json.isNull(key) ? null : json.optString(key, null);
	}

	/**
	 * Get the URL for the specified page ("teaser" template).
	 * 
	 * @return The URL for the specified page, or null if there is no template.
	 */
	public final String getTeaserURL(final int pageNumber) {
		// The template is a String.format pattern with the page number as its only argument, so
		// "page%d" and 3 give "page3". A malformed pattern throws IllegalFormatException.
		return (teaser == null) ? null : String.format(teaser, pageNumber);
	}

	/**
	 * Get the URL for the specified page ("backdrop" template).
	 * 
	 * @return The URL for the specified page, or null if there is no template.
	 */
	public final String getBackdropURL(final int pageNumber) {
		return (backdrop == null) ? null : String.format(backdrop, pageNumber);
	}

	/**
	 * Get the URL for the specified page ("vector" template).
	 * 
	 * @return The URL for the specified page, or null if there is no template.
	 */
	public final String getVectorURL(final int pageNumber) {
		return (vector == null) ? null : String.format(vector, pageNumber);
	}

	/**
	 * Get the URL for the specified page ("archive" template).
	 * 
	 * @return The URL for the specified page, or null if there is no template.
	 */
	public final String getArchiveURL(final int pageNumber) {
		return (archive == null) ? null : String.format(archive, pageNumber);
	}

	/**
	 * Get the teaser template for this publication.
	 * 
	 * @return The "teaser" template, or null.
	 */
	public final String getTeaser() {
		return teaser;
	}

	/**
	 * Get the "backdrop" template for this publication.
	 * 
	 * @return The "backdrop" template, or null.
	 */
	public final String getBackdrop() {
		return backdrop;
	}

	/**
	 * Get the "vector" template for this publication.
	 * 
	 * @return The "vector" template, or null.
	 */
	public final String getVector() {
		return vector;
	}

	/**
	 * Get the "archive" template for this publication.
	 * 
	 * @return The "archive" template, or null.
	 */
	public final String getArchive() {
		return archive;
	}

	public final String getError() {
		return error;
	}

	public final String getMessage() {
		return message;
	}

  public String getReason() { return reason; }
}
