package com.velrotor.reader.utilities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.R;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers shared by the activities: values from the saved state or the intent, starting the main activity, and the
 * action bar (the framework action bar from Honeycomb, the compat bar {@code R.id.actionbar_compat} before it).
 */
public final class ActivityUtility {

    private static final String TAG = ActivityUtility.class.toString();

    private ActivityUtility() {
        // Empty for static class
    }

    /**
     * What happens to an activity after it has started another one.
     */
    public enum ActivityAction {
        FINISH, KEEP_RUNNING;

        /**
         * Finishes the activity for {@link #FINISH}; {@link #KEEP_RUNNING} leaves it on the back stack.
         */
        public static void fulfill(Activity activity, ActivityAction action) {
            if (action == FINISH) {
                activity.finish();
            }
        }
    }

    /**
     * Reads a value from the bundle (saved state or arguments) or else from the intent's extras.
     *
     * @param intent the intent, may be null
     * @param bundle the saved state or arguments, may be null
     * @param key the key of the value
     * @return the value, or null when neither holds it
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T get(Intent intent, Bundle bundle, String key) {
        Serializable value = null;
        if (bundle != null) {
            value = bundle.getSerializable(key);
        }
        if (value == null && intent != null) {
            value = intent.getSerializableExtra(key);
        }
        return (T) value;
    }

    /**
     * As {@link #get(Intent, Bundle, String)}, returning defaultValue when neither holds the key.
     */
    public static String get(Intent intent, Bundle bundle, String key, String defaultValue) {
        String value = null;
        if (bundle != null) {
            value = bundle.getString(key);
        }
        if (value == null && intent != null) {
            value = intent.getStringExtra(key);
        }
        return value != null ? value : defaultValue;
    }

    /**
     * As {@link #get(Intent, Bundle, String)}, returning defaultValue when neither holds the key.
     */
    public static int get(Intent intent, Bundle bundle, String key, int defaultValue) {
        int value = defaultValue;
        if (bundle != null && bundle.containsKey(key)) {
            value = bundle.getInt(key, defaultValue);
        } else if (intent != null) {
            value = intent.getIntExtra(key, defaultValue);
        }
        return value;
    }

    /**
     * As {@link #get(Intent, Bundle, String)}, returning defaultValue when neither holds the key.
     */
    public static boolean get(Intent intent, Bundle bundle, String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (bundle != null && bundle.containsKey(key)) {
            value = bundle.getBoolean(key, defaultValue);
        } else if (intent != null) {
            value = intent.getBooleanExtra(key, defaultValue);
        }
        return value;
    }

    /**
     * Creates an instance of the named class with its no-argument constructor.
     *
     * @return the instance, or null when no class is named or it cannot be created
     */
    public static Object newInstance(Context context, String className) {
        Object instance = null;
        if (className.length() == 0) {
            return null;
        }
        try {
            instance = Class.forName(className).newInstance();
        } catch (final ClassNotFoundException e) {
            Log.w(TAG, context.getString(R.string.log_warn_class_not_found, className), e);
        } catch (final InstantiationException e) {
            Log.w(TAG, context.getString(R.string.log_warn_class_instantiation, className), e);
        } catch (final IllegalAccessException e) {
            Log.w(TAG, context.getString(R.string.log_warn_class_no_access, className), e);
        }
        return instance;
    }

    /**
     * Starts the main activity, the class named by {@code R.string.start_class}, through its static
     * {@code start(Activity, Intent)} method, which keeps the extras of the given intent. Without a network the
     * library is opened instead, as {@link AbstractServerActivity} does for the home button.
     *
     * @param activity the current activity
     * @param intent an intent whose extras are passed on, or null
     */
    public static void startMainActivity(Activity activity, Intent intent) {
        if (NetworksUtility.noNetworkAvailable(activity)) {
            LibraryActivity.startLibraryActivity(activity, true, 0);
            return;
        }
        String methodName = "start";
        String startClassName = activity.getString(R.string.start_class);
        try {
            Class<?> cls = Class.forName(startClassName);
            Method start = cls.getMethod(methodName, Activity.class, Intent.class);
            start.invoke(null, activity, intent);
        } catch (final ClassNotFoundException e) {
            Log.e(TAG, activity.getString(R.string.log_warn_class_not_found, startClassName), e);
        } catch (final NoSuchMethodException e) {
            Log.e(TAG, activity.getString(R.string.log_warn_no_such_method, methodName, startClassName), e);
        } catch (final IllegalAccessException e) {
            Log.e(TAG, activity.getString(R.string.log_warn_illegal_access_to, methodName, startClassName), e);
        } catch (final InvocationTargetException e) {
            Log.e(TAG, activity.getString(R.string.log_warn_invocation_target_exception, startClassName, methodName), e);
        }
    }

    /**
     * @return true when the activity is not the main activity ({@code R.string.start_class})
     */
    public static boolean isNonStartActivity(Activity activity) {
        return !activity.getClass().getName().equals(activity.getString(R.string.start_class));
    }

    /**
     * Sets the title shown in the action bar.
     */
    public static void setTitle(Activity activity, String title) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }

    /**
     * Adds the indeterminate spinner (hidden) to the action bar; {@link #setProgressBarVisibility} shows it.
     */
    public static void addIndeterminateProgress(Activity activity) {
        ViewGroup actionBarViews = getActionBarViews(activity);
        if (actionBarViews != null) {
            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
            progressBar.setId(R.id.actionbar_indeterminate_progress);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
            actionBarViews.addView(progressBar);
        }
    }

    /**
     * Shows or hides the action bar spinner, or the window's progress when no spinner was added.
     */
    public static void setProgressBarVisibility(Activity activity, boolean visible) {
        View progressBar = activity.findViewById(R.id.actionbar_indeterminate_progress);
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            activity.setProgressBarIndeterminateVisibility(visible);
        }
    }

    /**
     * Adds a button to the action bar.
     *
     * @param activity the activity
     * @param drawableId the icon, or 0
     * @param text the text of the button (the content description of an icon), may be null
     * @param viewId the id of the button
     * @param listener called on click
     * @param preHoneyCombOnly true when the button is only for the compat bar: from Honeycomb the options menu
     *            shows the same item in the action bar
     * @param always always true in the callers; unused
     * @param value always 0 in the callers; unused
     * @param showIcon show the icon (when there is one) instead of the text
     */
    public static void addViewToActionBar(Activity activity, int drawableId, String text, int viewId, View.OnClickListener listener,
                                          boolean preHoneyCombOnly, boolean always, int value, boolean showIcon) {
        if (preHoneyCombOnly && Compatibility.getApiVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        ViewGroup actionBarViews = getActionBarViews(activity);
        if (actionBarViews != null) {
            View view;
            if (showIcon && drawableId != 0) {
                ImageButton imageButton = new ImageButton(activity, null, android.R.attr.actionButtonStyle);
                imageButton.setImageResource(drawableId);
                imageButton.setContentDescription(text);
                view = imageButton;
            } else {
                Button button = new Button(activity, null, android.R.attr.actionButtonStyle);
                button.setText(text);
                view = button;
            }
            view.setId(viewId);
            view.setOnClickListener(listener);
            actionBarViews.addView(view);
        }
    }

    /**
     * API 7 to 10: there is no action bar, the title goes to the window.
     */
    public static void setupPreHoneyCombActionBar(Activity activity, String name, boolean useUpButton) {
        activity.setTitle(name);
    }

    /**
     * API 7 to 10: shows or hides the compat bar.
     */
    public static void setPreHoneyCompbBarVisibility(Activity activity, boolean show) {
        View compatBar = activity.findViewById(R.id.actionbar_compat);
        if (compatBar != null) {
            compatBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * API 7 to 10: whether the compat bar is shown.
     */
    public static boolean isActionBarVisiblePreHoneyComb(Activity activity) {
        View compatBar = activity.findViewById(R.id.actionbar_compat);
        return compatBar != null && compatBar.getVisibility() == View.VISIBLE;
    }

    /**
     * API 11 to 13: sets the title and the up indicator of the action bar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
    public static void setupActionBarPreIceCreamSandwich(Activity activity, String name, boolean useUpButton) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(name);
            actionBar.setDisplayHomeAsUpEnabled(useUpButton);
        }
    }

    /**
     * API 14 and later: as before Ice Cream Sandwich, and the home button is enabled, so that it reaches
     * onMenuItemSelected with android.R.id.home.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Api 14
    public static void setupActionBar(Activity activity, String name, boolean useUpButton) {
        setupActionBarPreIceCreamSandwich(activity, name, useUpButton);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * API 11 and later: hides the action bar of an activity whose layout has no {@code R.id.actionbar_compat}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
    public static void removeActionBar(Activity activity) {
        setPostHoneyCombBarVisibility(activity, false);
    }

    /**
     * API 11 and later: shows or hides the action bar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
    public static void setPostHoneyCombBarVisibility(Activity activity, boolean show) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * API 11 and later: whether the action bar is shown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
    public static boolean isActionBarVisiblePostHoneyComb(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * @return the framework action bar, or null before Honeycomb or when the activity has none
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
    private static ActionBar getActionBar(Activity activity) {
        ActionBar actionBar = null;
        if (Compatibility.getApiVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar = activity.getActionBar();
        }
        return actionBar;
    }

    /**
     * The group holding the views added to the action bar: a custom view of the framework action bar (made on
     * first use), or else the compat bar when it is a ViewGroup.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
    private static ViewGroup getActionBarViews(Activity activity) {
        ViewGroup actionBarViews = null;
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBarViews = (ViewGroup) actionBar.getCustomView();
            if (actionBarViews == null) {
                actionBarViews = new LinearLayout(activity);
                actionBar.setCustomView(actionBarViews, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
                actionBar.setDisplayShowCustomEnabled(true);
            }
        } else {
            View compatBar = activity.findViewById(R.id.actionbar_compat);
            if (compatBar instanceof ViewGroup) {
                actionBarViews = (ViewGroup) compatBar;
            }
        }
        return actionBarViews;
    }
}
