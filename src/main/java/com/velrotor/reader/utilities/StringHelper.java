package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.Bias;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Utility functions for working with strings.
 * 
 */
public final class StringHelper {

    private static final String TAG = StringHelper.class.toString();

    private StringHelper() {
        // Hide constructor for static class
    }

    /**
     * Generates an MD5 hash of the input string.
     * 
     * @param inputString The string to hash.
     * @return The md5 hashed string
     */

    public static String md5(String inputString) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
            // input.
            digest.update(inputString.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF treats the byte as unsigned, so -1 gives "ff" instead of
                // "ffffffff". Padding turns 0x0a into "0a". The 16 digest bytes give 32 hex
                // characters.
                String h = Integer.toHexString(aMessageDigest & 0xFF);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            Log.d(TAG, "MD5 not available");
        }
        // Null if MD5 is not available.
        return md5;
    }

    /**
     * Converts the first letter of the input string to uppercase
     * 
     * @param input The string to capitalise the first letter of
     * @return The string with the first letter capitalised
     */
    public static String upperCaseFirstLetter(String input) {
        // Null and empty input are returned unchanged. Only the first UTF-16 char is changed.
        if (input != null && input.length() != 0) {
            // Convert first character in string to uppercase
            Character first = input.charAt(0);
            first = Character.toUpperCase(first);
            // Replace first character with the newly capitalised one
            if (input.length() == 1) {
                input = first.toString();
            } else {
                input = first.toString() + input.subSequence(1, input.length());
            }
        }
        return input;
    }

    /**
     * Converts the first letter of the input string to lowercase
     * 
     * @param input The string to decapitalise the first letter of
     * @return The string with the first letter decapitalised
     */
    public static String lowerCaseFirstLetter(String input) {
        // Null and empty input are returned unchanged. Only the first UTF-16 char is changed.
        if (input != null && input.length() != 0) {
            // Convert first character in string to lowercase
            Character first = input.charAt(0);
            first = Character.toLowerCase(first);
            // Replace first character with the newly decapitalised one
            if (input.length() == 1) {
                input = first.toString();
            } else {
                input = first.toString() + input.subSequence(1, input.length());
            }
        }
        return input;
    }

    /**
     * Checks if the string is null or empty.
     * 
     * @param string The string to check
     * @return True if the string is not null or empty, false otherwise
     */
    public static boolean isStringNonEmpty(String string) {
        return string != null && string.length() > 0;
    }

    /**
     * Returns the number with a leading 0 if it is below 10
     * 
     * @param numberToModify The number to add a leading zero to
     * @return A 2 digit string representing the number, possible with a leading zero
     */
    public static String addLeadingZero(int numberToModify) {
        // Example: 7 gives "07", and 12 gives "12".
        return numberToModify < 10 ? String.format("0%d", numberToModify) : String.valueOf(numberToModify);
    }

    /**
     * Pads on the left up to neededLength. For example, ("42", 5, '0') gives "00042". Longer input
     * is returned as is and is never truncated.
     */
    public static String addLeading(String Value, int neededLength, char leadingCharacter) {
        if (Value.length() < neededLength) {
            StringBuilder value2return = new StringBuilder();
            for (int i = Value.length() + 1; i <= neededLength; i++) {
                value2return.append(leadingCharacter);
            }
            value2return.append(Value);
            return value2return.toString();
        } else {
            return Value; // As already the right length
        }
    }

    /**
     * Replaces the placeholders with the corresponding replacement values
     * 
     * @param toProcess the string to do the replacement within
     * @param replacements the strings to use as replacements
     * @param placeholders the strings to use as placeholders, that is the strings to replace.
     * @return The processed String, where all placeholders are replaced by corresponding replacements
     */
    public static String replaceConstants(String toProcess, final String[] replacements, final String[] placeholders) {
        // The arrays are paired by index.
        assert (placeholders.length == replacements.length);
        StringBuilder processed = new StringBuilder(toProcess);
        // Only the first occurrence of each placeholder is replaced. Placeholders are handled in
        // array order, so a replacement can itself be matched by a later placeholder.
        for (int i = 0; i < placeholders.length; i++) {
            int placeholderIndex = processed.indexOf(placeholders[i]);
            if (placeholderIndex >= 0) {
                processed.replace(placeholderIndex, placeholderIndex + placeholders[i].length(), replacements[i]);
            }
        }
        return processed.toString();
    }

    /**
     * Joins the string forms of the array elements, separated by the delimiter.
     */
    public static String join(Object[] objects, String delimiter) {
        List<Object> list = Arrays.asList(objects);
        return join(list, delimiter);
    }

    /**
     * Joins the string forms of the list elements, separated by the delimiter.
     */
    public static String join(List<Object> objects, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Null elements are written as "null". An empty list gives "".
        for (Object object : objects) {
            if (!first) {
                sb.append(delimiter);
            }
            first = false;
            sb.append(object);
        }
        return sb.toString();
    }

    /**
     * Method to combine two String arrays into one
     * 
     * @param A String array A
     * @param B String array B
     * @return A combined String array consisting of A plus B
     * 
     */
    public static String[] concat(String[] A, String[] B) {
        String[] C;

        // When one array is null or empty, the other array itself is returned, not a copy. If both
        // are null, null is returned.
        if (A == null || A.length == 0) {
            C = B;
        } else if (B == null || B.length == 0) {
            C = A;
        } else {
            int aLen = A.length;
            int bLen = B.length;
            C = new String[aLen + bLen];
            System.arraycopy(A, 0, C, 0, aLen);
            System.arraycopy(B, 0, C, aLen, bLen);
        }
        return C;
    }

    /**
     * Gets a string without html tags and html characters, such as &lt;br /> and &amp;nbsp;.
     * 
     * @param html the string containing the html tags and html characters that should be parsed out.
     *            If null is passed, an empty string is returned
     * @return A string without html tags and html characters
     */
    public static String stripHtml(String html) {
        String output;
        if (html != null) {
            output = Html.fromHtml(html).toString();
        } else {
            output = ""; // May occur if description is null i.e. missing
        }
        return output;
    }

    /**
     * Strips all non AlphaNumerical characters from the passed String
     * 
     * @param string The string to strip non alpha numerical characters from
     * @return The string with non alpha numerical characters stripped
     */
    public static String stripNonAlphaNumeric(String string) {
        // Dots are kept as well. For example, "a-b.c!" gives "ab.c".
        return string.replaceAll("[^A-Za-z0-9.]", "");
    }

    /**
     * Returns the customer prefix, either as defined from the string resource customer_prefix,
     * or in case this is null or empty, as defined in the preferences.
     * If neither a customer prefix nor a main prefix is defined an Exception is thrown.
     * 
     */
    public static String getCustomerPrefix(Context context) {
        String mCustomerPrefix = context.getString(R.string.customer_prefix);
        String mainPrefix = context.getString(R.string.main_prefix);
        // The resource value takes priority. The preference is read only when the resource is
        // empty.
        if (mCustomerPrefix == null || mCustomerPrefix.length() == 0) {
            mCustomerPrefix = ReaderPreferenceUtilities.getPreferencesString(context, "com.velrotor.reader.default_customer_prefix");
        }
        // The following should never occur as it results in a crash, because the app makes no sense when no customer prefix
        // is defined.
        if ((mCustomerPrefix == null || mCustomerPrefix.length() == 0) && (mainPrefix == null || mainPrefix.length() == 0)) {
            throw new InvalidConfigurationException(context.getString(R.string.app_prefix_not_set));
        }
        return mCustomerPrefix;
    }

    /**
     * Returns the folder id, either as defined from the string resource folder_id,
     * or in case this is null or empty, as defined in the preferences.
     * If no value is defined an empty string is returned.
     * 
     */
    public static String getFolderId(Context context) {
        String mFolderId = context.getString(R.string.folder_id);
        if (mFolderId == null || mFolderId.length() == 0) {
            mFolderId = ReaderPreferenceUtilities.getPreferencesString(context, "com.velrotor.reader.default_folder_id", "");
        }
        return mFolderId;
    }

    /**
     * Checks if the search language is set up correctly.
     * 
     * @param context Used for string lookups.
     */

    public static String getSearchLanguage(Context context) {
        String searchLanguage = context.getString(R.string.search_language);
        if (searchLanguage != null && searchLanguage.length() > 0) {
            boolean validLanguage = false;
            // The configured language must appear exactly in searchable_languages, otherwise
            // configuration fails with an exception.
            for (String availableLanguage : context.getResources().getStringArray(R.array.searchable_languages)) {
                if (searchLanguage.equals(availableLanguage)) {
                    validLanguage = true;
                    break;
                }
            }
            if (!validLanguage) {
                throw new InvalidConfigurationException(context.getString(R.string.log_error_invalid_search_language)
                        + searchLanguage);
            }
        } else {
            Log.w(TAG, context.getString(R.string.log_warning_missing_search_language_set_up));
            // A missing setting is not fatal. It is logged and returned as the empty resource
            // string.
            searchLanguage = context.getString(R.string.empty);
        }
        return searchLanguage;
    }

    /**
     * Builds the kiosksource string for the customer prefix of this app.
     */

    public static String getKioskSourceLog(Context context) {
    	String customer = getCustomerPrefix(context);
        return getKioskSourceLog(context, customer);
    }

    /**
     * Builds the kiosksource string for the given customer prefix.
     */

    public static String getKioskSourceLog(Context context, String customer) {
        final String mEmpty = context.getString(R.string.empty);
        // The customer prefix is the seventh format argument. All other slots are filled with the
        // empty resource string.
        return context.getString(R.string.url_kiosksource, mEmpty, mEmpty, mEmpty, mEmpty, mEmpty, mEmpty, customer, mEmpty);
    }

    /**
     * Initialize the source string for forgotton password action
     */
    public static String getForgottenPasswordSource(Context context, String email) {
        // The email is URI-encoded before it is placed in the URL.
        return context.getString(R.string.forgotten_password_login_url, Uri.encode(email));
    }

    /**
     * Initializes a string describing the user, subscription and password needed to do API calls
     * Based on shared preferences
     */
    public static String getAvailableSource(Context context, int id_Resource, String CurrentDateString, Bias bias, String customerprefix,
                                            String folderid) {
        String mudid = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");
        String mempty = context.getString(R.string.empty);
        SharedPreferences userPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // The user values are URI-encoded because they are placed into a URL. The unique id and
        // the date string are inserted without encoding.
        final String password = Uri.encode(userPreferences.getString("user_password", mempty));
        final String email = Uri.encode(userPreferences.getString("user_email", mempty));
        final String subscriptionnr = Uri.encode(userPreferences.getString("user_subscription_number", mempty));
        // The argument order must match the placeholders in the resource: id, date, bias, email,
        // password, subscription number, customer prefix and folder id.
        return context.getString(id_Resource, mudid, CurrentDateString, bias, email, password, subscriptionnr, customerprefix,
                folderid);
    }
}
