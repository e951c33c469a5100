package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

public final  class ResourcesUtilities {

    private static final String TAG =  ResourcesUtilities.class.toString();

    private ResourcesUtilities() {
    }

    public static String getString(final TypedArray array, final int position) {

        String value = null;

        // Only positions below the array length are read; otherwise null is returned.
        if (array.length() > position) {
            value = array.getString(position);
        }

        return value;

    }

    /**
     * Retrieve the id, from the array of resource ids, on the index position.
     *
     * @param context
     * @param arrayResourceId
     * @param position
     *
     * @return
     */
    public static int getArrayResourceId(final Context context, final int arrayResourceId, final int position) {

        int id = 0;

        TypedArray array = context.getResources().obtainTypedArray(arrayResourceId);
        if (array != null) {

            if (position < array.length()) {
                // 0 is returned both for a non-reference entry and for an out-of-range position,
                // so callers cannot tell these apart.
                id = array.getResourceId(position, 0);
            }

            // The TypedArray is recycled only after the value has been read from it.
            array.recycle();

        }

        return id;

    }

    /**
     * Retrieve the color, from the array of colors, on the index position.
     *
     * @param context
     * @param arrayResourceId
     * @param position
     *
     * @return
     */
    public static int getArrayColorResourceId(final Context context, final int arrayResourceId, final int position) {

        int id = 0;

        TypedArray array = context.getResources().obtainTypedArray(arrayResourceId);
        if (array != null) {

            if (position < array.length()) {
                // Returns the resolved color value itself, with 0 when the entry is missing or out
                // of range.
                id = array.getColor(position, 0);
            }

            array.recycle();

        }

        return id;

    }

    /**
     * Retrieve the id, from the array of resource ids, and return a list of resource IDs
     *
     * @param context
     * @param arrayResourceId
     *
     * @return
     */
    public static List<Integer> getArrayResourceIDs( Context context, int arrayResourceId) {

        List<Integer> array = new ArrayList<Integer>();

        TypedArray IDs = context.getResources().obtainTypedArray(arrayResourceId);
        if (IDs != null) {

            for (int i = 0; i < IDs.length(); i++){
                // Non-reference entries become 0, so the list always has the array's length.
                array.add(IDs.getResourceId(i,0));
            }

            IDs.recycle();

        }

        return array;

    }



    public static String convertColor2Html(int colorAsInt){

        String tmp = String.format("%x", colorAsInt);

        // Example: 0xFF336699 formats as "ff336699", and dropping the first two digits gives
        // "#336699". A six-digit result is used as it is, and any other length also loses its
        // first two digits.
        return (tmp.length() == 6 ? "#"+tmp : "#"+tmp.substring(2));

    }


}
