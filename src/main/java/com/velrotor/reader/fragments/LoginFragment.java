/*
 * Runs a login screen, shown as a dialog or embedded in a layout, where the user enters an email,
 * password, subscription number and an optional alternative input. The entries are stored in the
 * "user_preferences" SharedPreferences, after which the screen authenticates, validates, starts a
 * download or just closes the activity. onCreateView fills the fields first from those preferences
 * and then from any saved instance state, sizes the layout, and wires the buttons and the keyboard
 * send action when the host activity implements ToggleInterface. The click and editor listeners
 * call loginAction or logoutAction, which write or clear the same preference keys that also name
 * the values in the saved-state Bundle.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.activityhelper.Authenticate;
import com.velrotor.reader.activityhelper.AuthenticateAndStartDownload;
import com.velrotor.reader.activityhelper.CancelButtonListener;
import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.BookmarkUtility;

import java.lang.ref.SoftReference;

/**
 * Serves as the Activity2Fragment the host forwards menu, back and key events to, and mirrors the
 * host's enabled state onto its own buttons through toggleInterfaceEnabled.
 */
public class LoginFragment extends DialogFragment implements Activity2Fragment {
    private final static String TAG = LoginFragment.class.toString();

    /**
     * Handles the main login button through soft references, so it does not hold the fragment or
     * host strongly. Once the fragment reference is cleared a click does nothing, while a cleared
     * host reference is passed on to the actions as null.
     */
    private static class LoginButtonListener implements OnClickListener {
        private final SoftReference<LoginFragment> login;
        private final SoftReference<ToggleInterface> toggle;
        /**
         * Application context taken in onCreateView, used at click time to read the validation
         * flag and the stored credentials.
         */
        private final Context context;
        /**
         * Catalog item captured when the listener was built; null when the screen was opened
         * without one, which makes loginAction skip the download path.
         */
        private final Provisional provisional;

        public LoginButtonListener(LoginFragment login, ToggleInterface toggle, Context context, Provisional provisional) {
            this.login = new SoftReference<LoginFragment>(login);
            this.toggle = new SoftReference<ToggleInterface>(toggle);
            this.context = context;
            this.provisional = provisional;
        }

        /**
         * Asks the host to disable its interface before any work starts. With the
         * validate_always_without_provisional flag on, the button toggles: any stored credential
         * means logout, otherwise login. With the flag off it always logs in, since isLoggedIn is
         * then false anyway.
         */
        @Override
        public void onClick(View v) {
            LoginFragment loginFragment = login.get();
            if(loginFragment == null) {
                return;
            }
            ToggleInterface toggleInterface = toggle.get();
            if(toggleInterface != null) {
                toggleInterface.toggleInterfaceEnabled(false);
            }
            // Example: flag on and preferences holding only subscription number "123": isLoggedIn
            // is true, so the click runs logoutAction.
            if (loginFragment.validateAlways(this.context)) {
                if (loginFragment.isLoggedIn(this.context)) {
                    loginFragment.logoutAction(toggleInterface);
                } else {
                    loginFragment.loginAction(toggleInterface, this.provisional);
                }
            } else {
                loginFragment.loginAction(toggleInterface, this.provisional);
            }
        }
    }

    /**
     * Handles the separate logout button, which only some layouts declare. It uses the same
     * soft-reference pattern as the login listener and always clears the credentials.
     */
    private static class LogoutButtonListener implements OnClickListener {

        private final SoftReference<LoginFragment> login;
        private final SoftReference<ToggleInterface> toggle;

        public LogoutButtonListener(LoginFragment login, ToggleInterface toggle) {
            this.login = new SoftReference<LoginFragment>(login);
            this.toggle = new SoftReference<ToggleInterface>(toggle);
        }

        @Override
        public void onClick(View v) {
            LoginFragment loginFragment = login.get();
            if(loginFragment == null) {
                return;
            }
            ToggleInterface toggleInterface = toggle.get();
            if(toggleInterface != null) {
                toggleInterface.toggleInterfaceEnabled(false);
            }
            loginFragment.logoutAction(toggleInterface);
        }
    }

    /**
     * The alternative input may be absent from the layout and is checked for null wherever it is
     * used.
     */
    private EditText loginSubscriptionNumber;
    private EditText loginPassword;
    private EditText loginEmail;
    /**
     * Email last submitted by loginAction or cleared by logoutAction; it is substituted into the
     * forgotten-password URL format, so before either runs it is still unset.
     */
    private String emailString;

    private Button login;

    private EditText loginAlternativeInput;
    /**
     * Forgotten-password URL read by setupForgottenPasswordButton(View) and opened by
     * imageButtonClickListener.
     */
    private String forgottenUrl;
    private Button cancel;
    private Button logout;
    /**
     * Catalog item from the intent or saved state; written again under "catalog_id_key" in
     * onSaveInstanceState so it survives recreation.
     */
    private Provisional provisional;
    /**
     * Application context stored in onCreateView; toggleInterfaceEnabled and the button setup read
     * it, so they depend on onCreateView having run first.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared in a layout it is embedded, not a dialog (support-v4 r7 does not tell that from the layout).
        setShowsDialog(!isInLayout());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        AbstractServerActivity activity = (AbstractServerActivity) getActivity();
        // The application context is kept rather than the activity, and later preference and
        // resource reads go through it.
        context = activity.getApplicationContext();
        //Limit the login layout width to the splash width when the splash is narrower than the screen.
        ImageView splash = (ImageView) view.findViewById(R.id.splash);
        int width;
        // Example: a 600 px splash on a 1080 px screen gives width 600; a 1200 px splash gives
        // 1080, so the layout never exceeds the screen.
        if (splash!=null && splash.getDrawable().getIntrinsicWidth() < activity.getDisplayMetrics().widthPixels) {
            width = splash.getDrawable().getIntrinsicWidth();
        } else {
            width = activity.getDisplayMetrics().widthPixels;
        }

        // Load from persistent storage (SharedPreferences)
        SharedPreferences pref = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Stored values are loaded before loadDataFromSavedInstanceState, so text from a saved
        // state overwrites them; an edited but unsubmitted email survives recreation.
        setAlreadyGottenValues(view, pref);

        View loginLayout = view.findViewById(R.id.login_layout);
        if(loginLayout != null) {
            setWidth(loginLayout, width);
        }

        // Hides the username/password group and the subscription-number group according to their
        // boolean resources.
        setGroupVisibilities(view);
        loginEmail = (EditText) view.findViewById(R.id.login_email);
        loginPassword = (EditText) view.findViewById(R.id.login_password);
        loginSubscriptionNumber = (EditText) view.findViewById(R.id.login_subscription_number);
        loginAlternativeInput = (EditText) view.findViewById(R.id.alternative_input);
        cancel = (Button) view.findViewById(R.id.login_cancel);
        login = (Button) view.findViewById(R.id.login_login);
        logout = (Button) view.findViewById(R.id.login_logout);
        setupForgottenPasswordButton(view);

        // Must follow the field assignments above, because setEditText writes into those fields.
        loadDataFromSavedInstanceState(savedInstanceState);

        // When the host is not a ToggleInterface no login, logout or send listeners are attached,
        // and provisional stays null.
        if (activity instanceof ToggleInterface) {
            ToggleInterface toggleInterface = (ToggleInterface) activity;
            // Uses the same key that onSaveInstanceState writes, together with the intent and
            // saved state.
            provisional = ActivityUtility.get(getActivity().getIntent(), savedInstanceState, "catalog_id_key");
            SendEditorListener editorListener = new SendEditorListener(this, toggleInterface, provisional);
            EditText loginEmail = (EditText) view.findViewById(R.id.login_email);
            EditText loginPassword = (EditText) view.findViewById(R.id.login_password);
            EditText loginSubscriptionNumber = (EditText) view.findViewById(R.id.login_subscription_number);
            loginEmail.setOnEditorActionListener(editorListener);
            loginPassword.setOnEditorActionListener(editorListener);
            // The subscription field may be missing from the layout, unlike email and password.
            if (loginSubscriptionNumber != null) {
                loginSubscriptionNumber.setOnEditorActionListener(editorListener);
            }
            setupLoginButtons(activity, toggleInterface, view, provisional);
            setupLogoutButton(this, toggleInterface);
        }
        return view;
    }

    /**
     * Saves the current text of each input that exists, plus provisional;
     * loadDataFromSavedInstanceState and onCreateView read the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInput(outState, loginEmail, "user_email");
        saveInput(outState, loginPassword, "user_password");
        saveInput(outState, loginSubscriptionNumber, "user_subscription_number");
        saveInput(outState, loginAlternativeInput, "user_alternative_input");
        outState.putSerializable("catalog_id_key", provisional);
    }

    /**
     * The login button is used without a null check; cancel and logout are optional.
     */
    @Override
    public void toggleInterfaceEnabled(boolean enabled) {
        login.setClickable(enabled);
        login.setEnabled(enabled);

        if (cancel != null) {
            cancel.setClickable(enabled);
            cancel.setEnabled(enabled);
        }

        if (logout != null) {
            logout.setClickable(enabled);
            logout.setEnabled(enabled);
        }


        //Ensure text is correct after letting user change input.
        if (validateAlways(context)) {
            // isLoggedIn can only be true while the flag is on, so only then can the label need to
            // switch to or from logout.
            changeLoginButtonText(provisional, isLoggedIn(context));
        }
    }

    /**
     * Returning false reports that this fragment handled no menu creation; the back and key
     * handlers below do the same.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Wires cancel, login, forgotten-password and create-subscription actions on the inflated
     * view; context must already be set for the initial label.
     */
    public void setupLoginButtons(AbstractServerActivity activity, ToggleInterface toggleInterface, View view, Provisional provisional) {
        if (cancel != null) {
            cancel.setOnClickListener(new CancelButtonListener(activity));
        }

        // Sets the label from stored state before any click, so a returning user with the flag on
        // sees the logout label at once.
        changeLoginButtonText(provisional, isLoggedIn(context));
        login.setOnClickListener(new LoginButtonListener(this, toggleInterface, context, provisional));


        // Any %s in forgotten_password_url is replaced by emailString at click time, so it
        // reflects the last submitted email.
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                String forgottenPasswordURL = getString(R.string.forgotten_password_url);
                WebPageActivity.startWebPageActivity(getActivity(), String.format(forgottenPasswordURL, emailString));
            }
        };
        // Wires login_forgotten_password, a different view from the forgotten_password_login
        // button set up by the one-argument overload in onCreateView.
        setupForgottenPasswordButton(view, listener);

        final String createSubscriptionURL = getString(R.string.create_subscription_url);
        // With an empty create_subscription_url the button keeps its layout visibility and gets no
        // listener.
        if (createSubscriptionURL != null && createSubscriptionURL.length() > 0) {
            Button btn = (Button) view.findViewById(R.id.create_subscription);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    WebPageActivity.startWebPageActivity(getActivity(), createSubscriptionURL);
                }
            });
        }
    }

    /**
     * Examples: logged in gives "logout"; logged out with no provisional gives "save"; logged out
     * with a provisional gives "login".
     */
    private void changeLoginButtonText(Provisional provisional, boolean isLoggedIn) {
        // Change text on button depending on login state and whether there is a provisional
        if (isLoggedIn) {
            login.setText(R.string.logout);
        } else {
            if (provisional == null) {
                login.setText(R.string.save);
            } else {
                login.setText(R.string.login);
            }
        }
    }

    /**
     * Writes all inputs to preferences and commits synchronously, then picks one path. A
     * provisional starts a download thread. Otherwise non-empty input goes to validation or
     * authentication depending on the flags. In any other case the interface is re-enabled and the
     * activity finishes.
     */
    public void loginAction(ToggleInterface toggleInterface, Provisional provisional) {
        final AbstractServerActivity abstractServerActivity = ((AbstractServerActivity) getActivity());
        final SharedPreferences sp = abstractServerActivity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        EditText email = (EditText) getView().findViewById(R.id.login_email);
        EditText password = (EditText) getView().findViewById(R.id.login_password);
        String passwordString = password.getEditableText().toString();

        EditText subscriptionsNumber = (EditText) getView().findViewById(R.id.login_subscription_number);
        String subscriptionsNumberString = subscriptionsNumber.getEditableText().toString();

        // Kept in the field so the forgotten-password listener formats its URL with this email.
        emailString = email.getEditableText().toString();

        editor.putString("user_email", emailString);
        editor.putString("user_password", passwordString);
        editor.putString("user_subscription_number", subscriptionsNumberString);

        // The alternative input is written only when the layout contains it.
        saveInput(editor, "user_alternative_input", R.id.alternative_input);

        // Bookmark sync is reset whenever credentials are written, here and in logoutAction.
        BookmarkUtility.resetBookmarkSync(context);

        // commit blocks until written and reports success, which decides between the login paths
        // and the error dialog.
        final boolean commitOkay = editor.commit();
        if (commitOkay) {
            // True when at least one of the three strings is non-empty; the alternative input does
            // not count.
            boolean nonEmpty = isLoginInformationNonEmpty(emailString, passwordString, subscriptionsNumberString);
            // The download path runs even when every field is empty.
            if (provisional != null) {
                boolean isPartialContent = CatalogID.isPartialContent(abstractServerActivity.getApplicationContext(), provisional);
                new Thread(new AuthenticateAndStartDownload(abstractServerActivity, toggleInterface, provisional, isPartialContent)).start();
            } else if ( nonEmpty && getResources().getBoolean(R.bool.validate_always_without_provisional) ) {
                Thread thread = new Thread(new ValidateUser(abstractServerActivity, toggleInterface));
                thread.start();
            } else if ( nonEmpty && getResources().getBoolean(R.bool.validate_always) ) {
                Thread thread = new Thread(new Authenticate(abstractServerActivity, toggleInterface));
                thread.start();
            } else {
                if (toggleInterface != null) {
                    toggleInterface.toggleInterfaceEnabled(true);
                }
                if (nonEmpty) {
                    Toast.makeText(abstractServerActivity, R.string.information_saved_for_next_time, Toast.LENGTH_SHORT).show();
                }
                abstractServerActivity.finish();
            }
        } else {
            AlertDialogFragment alert = AlertDialogFragment.newInstance("ERROR_SAVING_PREFERENCE_DIALOG", R.string.error, R.string.error_saving_user_data, R.string.ok);
            alert.show(getFragmentManager(), "ERROR_SAVING_PREFERENCE_DIALOG");
        }
    }

    /**
     * Shows forgotten_password_login only when the URL resource is non-empty and the view exists;
     * clicks go through imageButtonClickListener.
     */
    private void setupForgottenPasswordButton(View view) {
        forgottenUrl = getResources().getString(R.string.forgotten_password_url);
        if (forgottenUrl.length() > 0) {
            Button forgottenPassword = (Button) view.findViewById(R.id.forgotten_password_login);
            if (forgottenPassword != null) {
                forgottenPassword.setVisibility(View.VISIBLE);
                forgottenPassword.setOnClickListener(imageButtonClickListener);
            }
        }
    }

    /**
     * Field initializers run at construction, so this listener exists before onCreateView calls
     * setupForgottenPasswordButton(View).
     */
    private final OnClickListener imageButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            WebPageActivity.startWebPageActivity(getActivity(), forgottenUrl);
        }
    };

    /**
     * Does nothing on first creation, when savedInstanceState is null; missing keys leave the
     * fields unchanged.
     */
    private void loadDataFromSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String email = savedInstanceState.getString("user_email");
            String password = savedInstanceState.getString("user_password");
            String subscriptionsNumber = savedInstanceState.getString("user_subscription_number");
            String alternative = savedInstanceState.getString("user_alternative_input");

            setEditText(loginEmail, email);
            setEditText(loginPassword, password);
            setEditText(loginSubscriptionNumber, subscriptionsNumber);
            setEditText(loginAlternativeInput, alternative);
        }
    }

    /**
     * Skips inputs absent from the layout, so their keys are never written.
     */
    private void saveInput(Bundle outState, EditText editText, String key) {
        if (editText != null) {
            String text = editText.getEditableText().toString();
            outState.putString(key, text);
        }
    }

    /**
     * Both group layouts must exist in the inflated view, because they are cast and used without
     * null checks.
     */
    private void setGroupVisibilities(View view) {
        LinearLayout userNamePasswordLoginLayout = (LinearLayout) view.findViewById(R.id.username_password_login);
        if (!getResources().getBoolean(R.bool.username_password_login)) {
            userNamePasswordLoginLayout.setVisibility(View.GONE);
        }

        LinearLayout subscriptionNumberLoginLayout = (LinearLayout) view.findViewById(R.id.subscription_number_login);
        if (!getResources().getBoolean(R.bool.subscription_number_login)) {
            subscriptionNumberLoginLayout.setVisibility(View.GONE);
        }
    }

    private void setupLogoutButton(LoginFragment loginFragment, ToggleInterface toggleInterface) {
        if (logout != null) {
            logout.setOnClickListener(new LogoutButtonListener(loginFragment, toggleInterface));
        }
    }

    /**
     * Changes only the width of the existing layout params; setting them again makes the view
     * request a new layout.
     */
    private void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Each preference key maps to the input with the matching id, and the same keys are used in
     * the saved-state Bundle.
     */
    private void setAlreadyGottenValues(View view, SharedPreferences pref) {
        loadEditTextInput(view, pref, "user_email", R.id.login_email);
        loadEditTextInput(view, pref, "user_password", R.id.login_password);
        loadEditTextInput(view, pref, "user_subscription_number", R.id.login_subscription_number);
        loadEditTextInput(view, pref, "user_alternative_input", R.id.alternative_input);
    }

    /**
     * getString defaults to null, and setEditText ignores null, so a missing key keeps the
     * layout's own text.
     */
    private void loadEditTextInput(View view, SharedPreferences pref, String key, int layoutId) {
        String stringInPreferences = pref.getString(key, null);
        EditText editText = (EditText) view.findViewById(layoutId);
        setEditText(editText, stringInPreferences);
    }

    private void setEditText(EditText editText, String text) {
        if (editText != null && text != null) {
            editText.setText(text);
        }
    }

    /**
     * Clears the inputs and stores empty strings under all credential keys, then re-enables the
     * interface. An alert appears only if the commit fails.
     */
    private void logoutAction(ToggleInterface toggleInterface) {
        // Delete the user info.
        SharedPreferences sp = ((AbstractServerActivity) getActivity()).getSharedPreferences("user_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        EditText email = (EditText) getView().findViewById(R.id.login_email);
        EditText password = (EditText) getView().findViewById(R.id.login_password);
        EditText subscriptionsNumber = (EditText) getView().findViewById(R.id.login_subscription_number);
        EditText alternativeInput = (EditText) getView().findViewById(R.id.alternative_input);

        // Later forgotten-password clicks format the URL with an empty email.
        emailString = "";
        email.setText("");

        password.setText("");

        subscriptionsNumber.setText("");

        // Keys are overwritten with empty strings rather than removed; isLoggedIn treats empty
        // strings as absent, so the result reads as logged out.
        editor.putString("user_email", "");
        editor.putString("user_password", "");
        editor.putString("user_subscription_number", "");

        BookmarkUtility.resetBookmarkSync(context);

        if (alternativeInput != null) {
            alternativeInput.setText("");
            editor.putString("user_alternative_input", "");
        }

        boolean commitOkay = editor.commit();

        // The interface is enabled again whether or not the commit succeeded.
        if (toggleInterface != null) {
            toggleInterface.toggleInterfaceEnabled(true);
        }

        if (!commitOkay) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance("ERROR_SAVING_PREFERENCE_DIALOG", R.string.error,
                    R.string.error_saving_user_data, R.string.ok);
            alert.show(getFragmentManager(), "ERROR_SAVING_PREFERENCE_DIALOG");
        }
    }

    /**
     * Unlike the Bundle overload, this one looks the input up by id in the current view and skips
     * it when absent.
     */
    private void saveInput(Editor editor, String key, int layoutId) {
        EditText editText = (EditText) getView().findViewById(layoutId);
        if (editText != null) {
            editor.putString(key, editText.getEditableText().toString());
        }
    }

    /**
     * Example: ("", "", "123") returns true; ("", "", "") returns false. Every argument must be
     * non-null, since length() is called on each.
     */
    private static boolean isLoginInformationNonEmpty(String... strings) {
        for ( String string : strings ) {
            if ( string.length() > 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only validate_always_without_provisional; the validate_always resource is consulted
     * solely in loginAction.
     */
    private boolean validateAlways(Context context) {
        return context.getResources().getBoolean(R.bool.validate_always_without_provisional);
    }

    /**
     * With the flag off this always returns false, whatever is stored.
     */
    private boolean isLoggedIn(Context context) {
        if ( validateAlways(context) ) {
            SharedPreferences pref = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
            String email = pref.getString("user_email", "");
            String password = pref.getString("user_password", "");
            String subscriptionsNumber = pref.getString("user_subscription_number", "");

            if ( isLoginInformationNonEmpty(email, password, subscriptionsNumber) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows or hides the forgotten-password text and button together, based only on whether the
     * URL resource is non-empty.
     */
    public static void setupForgottenPasswordButton(View view, OnClickListener listener) {
        View forgottenPasswordText = view.findViewById(R.id.login_forgotten_password_text);
        View forgottenPassword = view.findViewById(R.id.login_forgotten_password);

        String forgottenPasswordURL = view.getResources().getString(R.string.forgotten_password_url);
        boolean hasForgottenPwdUrl = false;
        if (forgottenPasswordURL != null && forgottenPasswordURL.length() > 0) {
            hasForgottenPwdUrl = true;
        }

        if (forgottenPasswordText != null) {
            forgottenPasswordText.setVisibility(hasForgottenPwdUrl ? View.VISIBLE : View.GONE);
        }

        if (forgottenPassword != null) {
            forgottenPassword.setVisibility(hasForgottenPwdUrl ? View.VISIBLE : View.GONE);
            // With no URL the listener is cleared, so a hidden button also does nothing if shown
            // later.
            forgottenPassword.setOnClickListener(hasForgottenPwdUrl ? listener : null);
        }
    }

    /**
     * Triggers login from the keyboard. Unlike the login button, it does not disable the interface
     * first and never takes the logout path.
     */
    private static class SendEditorListener implements OnEditorActionListener {
        private final SoftReference<LoginFragment> login;
        private final SoftReference<ToggleInterface> toggle;
        private final Provisional provisional;

        public SendEditorListener(LoginFragment login, ToggleInterface toggle, Provisional provisional) {
            this.login = new SoftReference<LoginFragment>(login);
            this.toggle = new SoftReference<ToggleInterface>(toggle);
            this.provisional = provisional;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            LoginFragment loginFragment = login.get();
            ToggleInterface toggleInterface = toggle.get();
            // Only the send action is consumed; other actions return false and are left to the
            // default editor handling.
            if (loginFragment != null && actionId == EditorInfo.IME_ACTION_SEND) {
                loginFragment.loginAction(toggleInterface, provisional);
                handled = true;
            }
            return handled;
        }
    }
}
