package com.velrotor.reader.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworksUtility {

    private static final String TAG = NetworksUtility.class.toString();

    private NetworksUtility() {
        // Empty for static class
    }

    /**
     * Checks if any network is available.
     * 
     * @param context
     *            The application context, used to read system services
     * @return Returns true if a network of any type is available, false
     *         otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An entry counts if it is non-null and connected or connecting. Null entries are skipped.
        // Once one entry matches, the result stays true.
        NetworkInfo[] networkInfos = connectivityManager
                .getAllNetworkInfo();
        boolean connected = false;
        for (NetworkInfo networkInfo : networkInfos) {
            if (!connected
                    && (networkInfo == null || !networkInfo
                            .isConnectedOrConnecting())) {
                connected = false;
            } else {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Checks if no network is available
     * 
     * @param context
     *            The application context, used to read system services
     * @return Returns true if no network is available, false otherwise.
     */
    public static boolean noNetworkAvailable(Context context) {
        return !isNetworkAvailable(context);
    }

    /*
     * Returns the type of the active connected network, or -1 if there is none
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Unlike isNetworkAvailable, a network that is only connecting is not counted here. The
        // return value is a ConnectivityManager TYPE_* constant, or -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
