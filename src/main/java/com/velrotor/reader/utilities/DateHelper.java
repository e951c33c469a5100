package com.velrotor.reader.utilities;

import android.content.res.Resources;
import android.util.Log;

import com.velrotor.reader.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Class DateHelper.
 */
public final class DateHelper {

    private static final String TAG = DateHelper.class.toString();

    private DateHelper() {
        // Hide constructor for static class
    }

    /**
     * Converts a String of format yyyymmdd to a String of format "E. d. MMM".
     * 
     * @param dateString The date to convert
     * @return The string of format "E. d. MMM"
     */
    public static String convertYYYYMMDD2DayDDMonth(String dateString) {
        return DateHelper.convertYYYYMMDD2Format(dateString, "E. d. MMM");
    }

    /**
     * Converts a String of format yyyymmdd to a String of format
     * "d. MMMM yyyy".
     * 
     * @param yyyymmddString The date to convert
     * @return The string of format "d. MMMM yyyy"
     */
    public static String convertYYYYMMDD2DDMonthYYYY(String yyyymmddString) {
        return DateHelper.convertYYYYMMDD2Format(yyyymmddString, "d. MMMM yyyy");
    }

    /**
     * Converts a String of format yyyymmdd to a String specified
     * by the format variable. See SimpleDateFormat for details
     * on the formatting possibilities.
     * 
     * @param dateString The date to convert
     * @param format The format to convert to, see SimpleDateFormat
     * @param locale The local to use when formatting the date.
     * @return The date String converted formatted according to the given parameters
     */
    public static String convertYYYYMMDD2Format(String dateString, String format, Locale locale) {
        // Convert the dateString to a proper date
        Calendar date = convertYYYYMMDD2Date(dateString);

        // Choose and set the dateFormat
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        return dateFormat.format(date.getTime());
    }

    /**
     * Converts a String of format yyyymmdd to a Calendar
     * 
     * @param dateString The date string to convert
     * @return The converted date
     */
    public static Calendar convertYYYYMMDD2Date(String dateString) {
        // Offsets skip one character after the year and one after the month. The input is
        // therefore read as yyyy?mm?dd, with a separator at index 4 and index 7, for example
        // "2008-11-21". The string must be at least 10 characters long, otherwise substring
        // throws.
        final int YEAR_START = 0;
        final int YEAR_END = 4;
        final int MONTH_START = YEAR_END + 1; // YEAR_END + punctuation
        final int MONTH_END = MONTH_START + 2;
        final int DAY_START = MONTH_END + 1; // MONTH_END + punctuation
        final int DAY_END = DAY_START + 2;

        int year = Integer.parseInt(removeLeadingZeroes(dateString.substring(YEAR_START,
                YEAR_END)));
        int month = Integer.parseInt(removeLeadingZeroes(dateString.substring(MONTH_START,
                MONTH_END)));
        int day = Integer.parseInt(removeLeadingZeroes(dateString.substring(DAY_START,
                DAY_END)));

        return getDate(year, month, day);
    }

    /**
     * Converts a String of format yyyy-mm-dd to a Calendar
     * 
     * @param dateString The date string to convert
     * @return The converted date
     */
    public static Calendar convertMySQLDate2Date(String dateString) {
        Calendar date;
        // Only the length is checked. Non-digit characters in the fields still make parseInt throw
        // NumberFormatException.
        if (dateString != null && dateString.length() == 10) { // Format is yyyy-mm-dd
            final int YEAR_START = 0;
            final int YEAR_END = 4;
            final int MONTH_START = YEAR_END + 1; // YEAR_END + 1 for punctuation
            final int MONTH_END = MONTH_START + 2;
            final int DAY_START = MONTH_END + 1; // MONTH_END + 1 for punctuation
            final int DAY_END = DAY_START + 2;

            int year = Integer.parseInt(removeLeadingZeroes(dateString.substring(YEAR_START,
                    YEAR_END)));
            int month = Integer.parseInt(removeLeadingZeroes(dateString.substring(MONTH_START,
                    MONTH_END)));
            int day = Integer.parseInt(removeLeadingZeroes(dateString.substring(DAY_START,
                    DAY_END)));

            date = getDate(year, month, day);
        } else {
            // Default to the current date on error or null input
            date = Calendar.getInstance();
        }
        return date;
    }

    /**
     * Converts a String of format yyyymmdd to a String specified
     * by the format variable. See SimpleDateFormat for details
     * on the formatting possibilities.
     * 
     * @param dateString The date to convert
     * @param format The format to convert to, see SimpleDateFormat
     * @param locale The name of the locale to use when formatting the date
     * @return The date String converted formatted according to the given parameters
     */
    public static String convertYYYYMMDD2Format(String dateString, String format, String locale) {
        // The locale is matched against Locale.toString() values, such as "en_US". If nothing
        // matches, or the name is null or empty, the default locale is used.
        Locale locale2use = null;
        if (locale != null && locale.length() > 0) {
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale aLocale : locales) {
                if (aLocale.toString().equals(locale)) {
                    locale2use = aLocale;
                    break;
                }
            }
            if (locale2use == null) {
                // Logged only when a non-empty name matched nothing, to show which names would
                // have worked.
                Log.d(TAG, "Available locales: " + Arrays.toString(Locale.getAvailableLocales()));
            }
        }

        if (locale2use == null) {
            locale2use = Locale.getDefault();
        }
        return DateHelper.convertYYYYMMDD2Format(dateString, format, locale2use);
    }

    /**
     * Converts a String of format yyyymmdd to a String specified
     * by the format variable. See SimpleDateFormat for details
     * on the formatting possibilities. Uses the default locale
     * 
     * @param dateString The date to convert
     * @param format The format to convert to, see SimpleDateFormat
     * @return The date String converted formatted according to the given parameters
     */
    public static String convertYYYYMMDD2Format(String dateString, String format) {
        return DateHelper.convertYYYYMMDD2Format(dateString, format, Locale.getDefault());
    }

    /**
     * @return String with the current date and time, i.e. it returns a string in the format
     *         "yyyy-MM-dd-hh.mm.ss", e.g. "2008-11-21-11.23.54".
     * 
     */
    public static String getCurrentTimeString() {
        Date nowDate = Calendar.getInstance().getTime();
        // The result is used in the stack trace file names. Two calls within the same second give
        // the same string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
        return dateFormat.format(nowDate);
    }

    /**
     * Returns a date based on the input parameters.
     * 
     * @param year The year of the month
     * @param month The month. January = 1
     * @param day The day of the month
     * @return A date representing the specified date
     */
    private static Calendar getDate(int year, int month, int day) {
        // Starts from now, so the hour, minute and second of the current time are kept. Calendar
        // is lenient by default, so an out-of-range day rolls over into the next month. For
        // example, month 2 with day 30 becomes a date in March.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        // Decrement month by one as calendar months start
        // counting at 0, while human months start at 1.
        date.set(Calendar.MONTH, month - 1);
        date.set(Calendar.DAY_OF_MONTH, day);
        return date;
    }

    /**
     * Removes the leading zeroes from the passed string and returns the modified string
     * 
     * @param string The string to remove the zeroes from
     * @return The leading zeroes are removed from the string and the altered string is returned
     */
    private static String removeLeadingZeroes(String string) {
        // A field made only of zeroes becomes the empty string, and the caller's Integer.parseInt
        // then throws.
        int firstNotZero;
        for (firstNotZero = 0; firstNotZero < string.length(); firstNotZero++) {
            if (string.charAt(firstNotZero) == '0') {
                // This is still zero. Try the next
            } else {
                // We have found the first character that is not a zero.
                break;
            }
        }
        return string.substring(firstNotZero);
    }

    public static Calendar createFirstArchiveCalendar(Resources resources) {
        return createCalendar(resources.getInteger(R.integer.date_picker_start_year),
                resources.getInteger(R.integer.date_picker_start_month),
                resources.getInteger(R.integer.date_picker_start_date));
    }

    /**
     * The month is handed to Calendar unchanged, so it is zero-based here, unlike getDate. The
     * time of day is the current one.
     */
    public static Calendar createCalendar(int year, int month, int date) {
        Calendar firstDate = Calendar.getInstance();
        firstDate.set(year, month, date);
        return firstDate;
    }

}
