/*
 * Lists ad placement kinds, each tied to the type string that identifies it, and picks the right
 * kind for the current device and ad system. getAdType maps an incoming string back to a constant.
 * The three selectors read the use_old_ads_system boolean resource and choose device-specific
 * constants under the old system, or generic ones otherwise.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;

public enum AdTypes {
    INTERSTITIAL_IPHONE("intersticial_iphone"),
    INTERSTITIAL_IPAD("intersticial_ipad"),
    INTERSTITIAL("interstitial"),
    ARTICLE_SQUARE("article_square"),
    SQUARE("square"),
    HOME_HORIZONTAL("home_horizontal"),
    HOME_VERTICAL("home_vertical"),
    KIOSK_SQUARE("kiosk_square"),
    HOME_SQUARE("home_square"),
    SPLASH_PHONE("splash_phone"),
    SPLASH_TABLET("splash_tablet"),
    SPLASH("splash");

    private String typeString;

    private AdTypes(String value) {
        typeString = value;
    }

    public String getTypeString() {
        return typeString;
    }

    public static AdTypes getAdType(String aType) {
        // Checks each constant's string in turn and returns null for unknown input; equals is
        // called on the constant's string, so a null aType yields null instead of throwing.
        return INTERSTITIAL_IPAD.typeString.equals(aType) ?
                INTERSTITIAL_IPAD
                : INTERSTITIAL_IPHONE.typeString.equals(aType) ?
                INTERSTITIAL_IPHONE
                : INTERSTITIAL.typeString.equals(aType) ?
                INTERSTITIAL
                : ARTICLE_SQUARE.typeString.equals(aType) ?
                ARTICLE_SQUARE
                : SQUARE.typeString.equals(aType) ?
                SQUARE
                : HOME_HORIZONTAL.typeString.equals(aType) ?
                HOME_HORIZONTAL
                : HOME_VERTICAL.typeString.equals(aType) ?
                HOME_VERTICAL
                : KIOSK_SQUARE.typeString.equals(aType) ?
                KIOSK_SQUARE
                : SPLASH_TABLET.typeString.equals(aType) ?
                SPLASH_TABLET
                : SPLASH_PHONE.typeString.equals(aType) ?
                SPLASH_PHONE
                : SPLASH.typeString.equals(aType) ?
                SPLASH
                : HOME_SQUARE.typeString.equals(aType) ?
                HOME_SQUARE
                : SQUARE.typeString.equals(aType) ?
                SQUARE
                : null;
    }

    public static AdTypes getInterstitial(Context context) {
        // Old system: INTERSTITIAL_IPAD on big screens, INTERSTITIAL_IPHONE otherwise; new system:
        // INTERSTITIAL whatever the screen size.
        return context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system) ? Screen.isBigScreen(context.getApplicationContext().getResources()) ? INTERSTITIAL_IPAD : INTERSTITIAL_IPHONE : INTERSTITIAL;
    }

    public static AdTypes getSplash(Context context, Screen.ScreenTypes screenType) {
        AdTypes type;
        if (context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system)) {
            // Only LARGE_SCREEN gets the tablet splash; every other screen type falls through to
            // the phone splash.
            switch (screenType) {
            case LARGE_SCREEN:
                type = SPLASH_TABLET;
                break;
            default:
                type = SPLASH_PHONE;
                break;
            }
        } else
            type = SPLASH;
        return type;
    }
    public static AdTypes getArticleSquare(Context context) {
        // The old system uses ARTICLE_SQUARE, while the new system reuses the generic SQUARE.
        return context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system) ? ARTICLE_SQUARE : SQUARE;
    }

}
