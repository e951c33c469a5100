/*
 * Tests the account flows: login, logout and forgotten password on the login screen, the OAuth
 * redirect, a buy click on a refused edition and an already owned purchase. Each test starts the
 * kiosk in a region through the shared ReaderTestCase helpers and clicks through the screens. It
 * then waits for the result and checks toasts, dialogs, the stored user preferences and the
 * requests the test server recorded. The purchase tests also check that the refused edition was
 * never stored as a catalog.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.vending.billing.util.IabHelper;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's account: login from the menu, the OAuth redirect, and buying a refused edition.
 */
public class AccountTest extends ReaderTestCase {

    /**
     * The login screen keeps email, password and subscription number in this preferences file, so
     * the tests both seed and check it here.
     */
    private static SharedPreferences user() {
        return context().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Every login test starts from the same point: the North region's kiosk, with login chosen
     * from its menu.
     */
    private LoginActivity openLogin() throws Exception {
        chooseMenuItem(startAndChooseRegion("North"), R.id.menu_login);
        return waitForActivity(LoginActivity.class);
    }

    private static void type(final LoginActivity login, final int field, final String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    /** The first request to the server that starts so, or null. */
    private String request(final String start) {
        // Matching by prefix ignores any later query parameters, such as a time stamp, and returns
        // the first match in the order the server recorded them.
        for (String request : server.getRequests()) {
            if (request.startsWith(start)) {
                return request;
            }
        }
        return null;
    }

    private boolean requested(final String start) {
        return request(start) != null;
    }

    @Test
    public void theLoginIsSavedAndTheServersRefusalShown() throws Exception {
        final LoginActivity login = openLogin();
        type(login, R.id.login_email, "reader@example.com");
        type(login, R.id.login_password, "secret");
        type(login, R.id.login_subscription_number, "1234");

        // The click sends the typed fields to the authenticate endpoint, where the @ of the email
        // is percent-encoded as %40.
        login.findViewById(R.id.login_login).performClick();

        waitFor("the server's answer", () -> ShadowToast.showedToast("This edition is for subscribers."));
        assertTrue(requested("/authenticate?customer=north&catalog=1003&email=reader%40example.com&password=secret&subscription=1234"));
        assertEquals("reader@example.com", user().getString("user_email", null));
        assertEquals("secret", user().getString("user_password", null));
        assertEquals("1234", user().getString("user_subscription_number", null));
        // The button is enabled again after the refusal, so the user can try once more.
        assertTrue(login.findViewById(R.id.login_login).isEnabled());
    }

    @Test
    public void logoutClearsTheLoginAndEmptyFieldsAreNotSentToTheServer() throws Exception {
        // commit writes synchronously, so the login is stored before the login screen reads it to
        // fill its fields.
        user().edit().putString("user_email", "reader@example.com").putString("user_password", "secret").commit();
        final LoginActivity login = openLogin();
        assertEquals("reader@example.com", ((EditText) login.findViewById(R.id.login_email)).getText().toString());

        // Logging out blanks both the stored values and the field on screen, which leaves empty
        // strings rather than removed keys.
        login.findViewById(R.id.login_logout).performClick();
        assertEquals("", user().getString("user_email", null));
        assertEquals("", user().getString("user_password", null));
        assertEquals("", ((EditText) login.findViewById(R.id.login_email)).getText().toString());

        // With every field empty, the login click only closes the screen: nothing counts as typed
        // and no authenticate request is sent.
        login.findViewById(R.id.login_login).performClick();
        waitFor("login closed", () -> top() instanceof KioskActivity);
        assertFalse(LoginActivity.loginInformationTyped(context()));
        assertFalse(requested("/authenticate"));
    }

    @Test
    public void forgottenPasswordAsksTheServerAndCreateSubscriptionOpensItsPage() throws Exception {
        final LoginActivity login = openLogin();
        type(login, R.id.login_forgotten_password_email, "reader@example.com");

        login.findViewById(R.id.login_forgotten_password_button).performClick();
        waitFor("the server's answer", () -> ShadowToast.showedToast("A new password has been sent to reader@example.com."));

        // The subscription page opens in the web page screen, with its address passed as the link
        // extra.
        login.findViewById(R.id.create_subscription).performClick();
        final WebPageActivity page = waitForActivity(WebPageActivity.class);
        assertEquals(context().getString(R.string.create_subscription_url), page.getIntent().getStringExtra("com.velrotor.reader.link"));
    }

    @Test
    public void theOAuthRedirectWithoutACodeKeepsNoTokenAndReturnsToTheKiosk() throws Exception {
        startAndChooseRegion("North");
        // The redirect carries an error and no code, so there is nothing to exchange for a token.
        final Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(context().getString(R.string.oauth_redirect_uri) + "/open/1003?error=access_denied"));
        // Checks that the manifest routes this redirect address to the OAuth activity before the
        // test starts it.
        assertEquals(ExternalOAuthAuthenticationActivity.class.getName(), context().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);

        start(ExternalOAuthAuthenticationActivity.class, redirect);

        waitForActivity(KioskActivity.class);
        assertFalse(ExternalOAuthAuthenticationActivity.hasAccessToken(context()));
    }

    @Test
    public void aBuyClickAsksForASubscriptionPasswordThenThePurchaseEndsUnpaid() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");
        // Position 1 of the South list is edition 2002, the one clicked next.
        assertEquals(2002, ((Provisional) editions(kiosk).getItemAtPosition(1)).getCatalog());
        editions(kiosk).performItemClick(null, 1, 1);
        final AuthActivity auth = waitForActivity(AuthActivity.class);
        final ViewGroup buttons = (ViewGroup) auth.findViewById(R.id.buy_buttons);
        // The buy screen is ready only once both covers are drawn and both buttons, single edition
        // and monthly subscription, are shown.
        waitFor("covers and buy buttons", () -> buttons.getChildCount() == 2
                && ((ImageView) auth.findViewById(R.id.auth_cover_1)).getDrawable() != null
                && ((ImageView) auth.findViewById(R.id.auth_cover_2)).getDrawable() != null);
        assertEquals("This edition - NOK 25", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Subscription, one month", ((Button) buttons.getChildAt(1)).getText().toString());

        buttons.getChildAt(0).performClick();

        // The purchase ends unpaid, shown as an error dialog. The subscription request carries
        // this device's unique id and the customer/catalog payload.
        waitFor("unpaid", () -> dialogWith("Error purchasing") != null);
        assertTrue(requested("/subscription?udid=" + context().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
                .getString("preference_unique_id", null) + "&payload=south/2002&product=reader.edition.south.2002"));
        // After the failure the buy button is usable again, the buy screen stays on top and
        // edition 2002 is not stored.
        assertTrue(buttons.getChildAt(0).isEnabled());
        assertTrue(top() instanceof AuthActivity);
        assertNull(DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2002));
    }

    @Test
    public void anOwnedPurchaseIsReportedAsAnOrderThatTheServerRefuses() throws Exception {
        // The owned purchase is registered with the billing helper before the app starts, so the
        // app finds it at startup and reports it.
        IabHelper.addOwnedPurchaseForTest("GPA.1234", "reader.subscription.month", "south/2002");

        startAndChooseRegion("South");

        waitFor("order", () -> requested("/order?order=GPA.1234&sku=reader.subscription.month&state=PURCHASED&time="));
        // In the order report the slash of the payload is percent-encoded as %2F.
        assertTrue(request("/order?order=GPA.1234").contains("&payload=south%2F2002&"));
        // Lets time pass after the server's refusal, so any late reaction would show before the
        // kiosk and the database are checked.
        pass(500);
        assertTrue(top() instanceof KioskActivity);
        assertNull(DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2002));
    }
}
