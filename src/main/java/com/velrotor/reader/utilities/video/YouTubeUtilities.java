/*
 * Turns ISO 8601 duration strings into clock-style text, reformats timestamp strings into another
 * pattern, and reads string values from nested JSON objects. getString walks a path of keys and
 * throws on any missing key. getStringOrEmpty wraps getString: on a failure it logs the whole path
 * and returns the string resource named empty.
 */
package com.velrotor.reader.utilities.video;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.StringHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeUtilities {

    private static final String TAG = YouTubeUtilities.class.toString();

    public static String convertDuration(String duration) {
        if (duration != null && duration.startsWith("PT")) {
            // we have some regular ISO8601 duration
            int indexHours = duration.indexOf("H");
            int indexMinutes = duration.indexOf("M");
            int indexSeconds = duration.indexOf("S");
            StringBuilder result = new StringBuilder();
            // start holds the index just before the next number, so start + 1 first lands at index
            // 2, right after "PT"; each later unit moves it to that unit's letter.
            int start = 1;
            if (indexHours > 0) {
                // Trace for "PT1H2M3S": H at 3, M at 5, S at 7, so the hours part is "1:", the
                // minutes part "02:" and the seconds part "03", giving "1:02:03".
                result.append(String.format("%s:", duration.substring(2, indexHours)));
                start = indexHours;
            }
            if (indexMinutes > 0) {
                result.append(String.format("%s:", StringHelper.addLeading(duration.substring(start + 1, indexMinutes), 2, '0')));
                start = indexMinutes;
            } else if (indexHours > 0) {
                result.append("00:");
            }
            if (indexSeconds > 0) {
                result.append(StringHelper.addLeading(duration.substring(start+1, indexSeconds), 2, '0'));
                // start stays at most 2 only when seconds are the sole unit, so "PT45S" becomes
                // "45 s" and not a bare "45".
                if (start <= 2) {
                    result.append(" s");
                }
            }
            duration = result.toString();
        }
        return duration;
    }

    public static String getFormattedDate(String dateString, String outputFormat) {
        // Stays at the current time if parsing fails, so a bad input formats as now and not as an
        // error.
        Date date = new Date();
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
            date = df.parse(dateString);
        } catch (ParseException e) {
            Log.d(TAG, "Could not parse to Date object", e);
        }
        return new SimpleDateFormat(outputFormat).format(date);
    }

    public static String getString(JSONObject json, String... searchPath) throws JSONException {
        String result;
        JSONObject search = json;
        int length = searchPath.length - 1;
        // Every key except the last must name a nested object; the last key is read as a string
        // from the innermost object.
        for (int i = 0; i < length; i++) {
            search = search.getJSONObject(searchPath[i]);
        }
        result = search.getString(searchPath[length]);
        return result;
    }

    public static String getStringOrEmpty(Context context, JSONObject json, String... searchPath) {
        String value;
        try {
            value = getString(json, searchPath);
        } catch (JSONException e) {
            StringBuilder builder = new StringBuilder(context.getString(R.string.log_warning_json_error_search_path));
            // Each key is appended with a trailing comma, so the path a,b is logged as the message
            // prefix followed by "a,b,".
            for (String aSearchPath : searchPath) {
                builder.append(aSearchPath);
                builder.append(',');
            }
            Log.d(TAG, builder.toString());
            value = context.getString(R.string.empty);
        }
        return value;
    }
}
