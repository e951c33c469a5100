package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

import java.io.Serializable;

/**
 * One ad file record, stored in the adsource table.
 */
public class AdSource implements Container, Serializable {
    private static final long serialVersionUID = -7532018620795179055L;

    private static final String TAG = AdSource.class.toString();

    /*Database fields.*/
    public static final String AD_SOURCES_TABLE_NAME = "adsource"; // NON-NLS
    public static final String AD_ID = "id"; // NON-NLS
    public static final String SOURCE = "source"; // NON-NLS
    public static final String TYPE = "type"; // NON-NLS
    public static final String RESOLUTION = "resolution"; // NON-NLS
    public static final String ORIENTATION = "orientation"; // NON-NLS
    public static final String WIDTH = "width"; // NON-NLS
    public static final String HEIGHT = "height"; // NON-NLS

    /**
     * Selection for a single bind argument, the ad id.
     */
    public static final String SELECT_AD_SOURCE = AD_ID + " = ?";

    /**
     * AD_ID is not declared as a key, so the table itself does not stop two rows from having the
     * same id.
     */
    public static final String CREATE_AD_SOURCES_TABLE = "CREATE TABLE IF NOT EXISTS " + //NON-NLS
            AD_SOURCES_TABLE_NAME + "(" +//NON-NLS
            AD_ID + " int, " + //NON-NLS
            SOURCE + " text, " + //NON-NLS
            TYPE + " text, " + //NON-NLS
            RESOLUTION + " text, " + //NON-NLS
            ORIENTATION + " text, " + //NON-NLS
            WIDTH + " int, " +//NON-NLS
            HEIGHT + " int" +//NON-NLS
            ");"; //NON-NLS

    private int adId;
    private String source;
    private String type;
    private String resolution;
    private String orientation;
    private int width;
    private int height;

    /**
     * Lets a parser fill the fields one by one through the setters; width and height arrive as
     * strings.
     */
    public AdSource() {

    }

    public AdSource(int aAdId, String aSource, String aType, String aResolution, String aOrientation, int aWidth, int aHeight) {
        adId = aAdId;
        source = aSource;
        type = aType;
        resolution = aResolution;
        orientation = aOrientation;
        width = aWidth;
        height = aHeight;
    }

    @Override
    public String getTableName() {
        return AD_SOURCES_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(AD_ID, adId);
        values.put(SOURCE, source);
        values.put(TYPE,type);
        values.put(RESOLUTION,resolution);
        values.put(ORIENTATION, orientation);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);
        return values;
    }

    /**
     * NOTE: This only gives you tha filename for the url (so the last part of the url
     * that you can use as the filename when saving the file on the device.
     * To get the actual filename with a path to the file your should use {@link #getLocalFilename(android.content.Context)}
     * @return The filename of the add from the url
     */
    public String getFilename() {
        //the filename is in the last piece after the last /
        //so we find that index and then delete the string until that index.
        int index = source.lastIndexOf('/');
        // lastIndexOf gives -1 when there is no slash, so the whole source is returned. For
        // example, "a/b/c.png" gives "c.png", and a trailing slash gives an empty string.
        return source.substring(index + 1);
    }

    /**
     * This should be used instead of {@link #getFilename()}. Because this returns the filename
     * with a relative path to it.
     * @param context
     * @return The filename with a relative path to it.
     */
    public String getLocalFilename(Context context) {
        return context.getString(R.string.local_url_paper_ads, getFilename());
    }

    public void setAdId(int aAdId) {
        adId = aAdId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String aSource) {
        source = aSource;
    }

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        type = aType;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String aResolution) {
        resolution = aResolution;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String aOrientation) {
        orientation = aOrientation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Anything that does not parse, including null, stores 0 and logs a warning instead of
     * throwing.
     */
    public void setWidth(String aWidth) {
        try {
            width = Integer.parseInt(aWidth);
        } catch (NumberFormatException e) {
            width = 0;
            Log.w(TAG, "Could not parse int from string " + aWidth);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(String aHeight) {
        try {
            height = Integer.parseInt(aHeight);
        } catch (NumberFormatException e) {
            height = 0;
            Log.w(TAG, "Could not parse int from string " + aHeight);
        }
    }

    /**
     * adId is not compared, so two sources that differ only in id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AdSource adSource = (AdSource) o;

        return height == adSource.height && width == adSource.width && (orientation != null ? orientation.equals(adSource.orientation) : adSource.orientation == null)
                && (resolution != null ? resolution.equals(adSource.resolution) : adSource.resolution == null) && (source != null ? source.equals(adSource.source)
                : adSource.source == null) && (type != null ? type.equals(adSource.type) : adSource.type == null);

    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, leaving out adId, so equal objects hash
        // alike.
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
        result = 31 * result + (orientation != null ? orientation.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
