/*
 * Keeps one analytics tracker per process, built from a class named in resources or, when tracking
 * is off or that class cannot be loaded, from a proxy. setupTracker must run before getTracker,
 * which throws otherwise, and forceNewInstance replaces the tracker and restarts its session.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AnalyticsUtilities {

	private static final String TAG = AnalyticsUtilities.class.toString();

	/**
	 * Static, so every activity shares it; it stays null until setupTracker or forceNewInstance
	 * runs.
	 */
	private static AnalyticsTracker tracker = null;

	private AnalyticsUtilities() {	}

	public static AnalyticsTracker getTracker() {
		if (tracker != null) {
			return tracker;
		} else {
			throw new UnsupportedOperationException("Trying to access an analytics tracker which hasn't been setup");
		}
	}

	public static void forceNewInstance(Context context) {
		if (tracker != null) {
			// Ends the old tracker's session before replacing it, so the two sessions do not
			// overlap.
			tracker.stopSession();
		}
		String googleAnalyticsAPIID =
				context.getString(R.string.ga_api_key);

		if (context.getResources().getBoolean(R.bool.debug)) {
		    Log.d(TAG, context.getString(R.string.log_debug_google_analytics_api_id, googleAnalyticsAPIID));
        }
		// Real tracking needs the stored preference, which defaults to true, to be true and a
		// non-empty API key; otherwise a proxy built with null is used.
		boolean optIn = ReaderPreferenceUtilities.getPreferenceBoolean(context, "com.velrotor.reader.google_analytics_opt_out", true);
		if (optIn && googleAnalyticsAPIID != null && googleAnalyticsAPIID.length() > 0) {
			tracker = getAnalyticsInstance(context, googleAnalyticsAPIID);
		} else {
			tracker = AnalyticsTracker.AnalyticsTrackerProxy.newInstance(null);
		}

		if (context.getResources().getBoolean(R.bool.debug)) {
            Log.d(TAG, context.getString(R.string.log_debug_google_analytics_instance, tracker.getClass()));
        }

		tracker.startSession();
	}

	public static void setupTracker(Context context) {
		if (tracker == null) {
			forceNewInstance(context);
		}
		tracker.setContext(context);
		// Custom variables 1 and 2 are set on every call, not only when the tracker is created, so
		// each call updates them along with the context.
		tracker.setCustomVariable(1, context.getString(R.string.ga_reader_name), context.getString(R.string.ga_reader_label), AnalyticsTracker.Scope.Session.value);
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = packageInfo.versionName;
			tracker.setCustomVariable(2, context.getString(R.string.custom_application), context.getPackageName() + " " + version, AnalyticsTracker.Scope.Session.value);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, context.getString(R.string.log_error_analytics_package_manager_not_found), e);
		}
	}

	public static AnalyticsTracker getAnalyticsInstance(Context context, String googleAnalyticsAPIID) {
        String methodName = "getInstance";
        String startClassName = context.getString(R.string.ga_analytics_tracker_class);
		try {
            // The class named by ga_analytics_tracker_class must declare getInstance(Context,
            // String). Passing cls as the receiver works for a static method, whose receiver is
            // ignored.
            Class cls = Class.forName(startClassName);
            Method getter = cls.getMethod(methodName, Context.class, String.class);
            return (AnalyticsTracker) getter.invoke(cls, context, googleAnalyticsAPIID);
		} catch (final ClassNotFoundException e) {
			Log.e(TAG, context.getString(R.string.log_warn_class_not_found, startClassName), e);
		} catch (final NoSuchMethodException e) {
			Log.e(TAG, context.getString(R.string.log_warn_no_such_method, methodName, startClassName), e);
		} catch (final IllegalAccessException e) {
			Log.e(TAG, context.getString(R.string.log_warn_illegal_access_to, methodName, startClassName), e);
		} catch (final InvocationTargetException e) {
			Log.e(TAG, context.getString(R.string.log_warn_invocation_target_exception, startClassName, methodName), e);
		}
		// Any of the caught reflection failures is logged and falls back to the same proxy used
		// when tracking is off.
		return AnalyticsTracker.AnalyticsTrackerProxy.newInstance(null);
	}
}
