/*
 * Converts a map of string extras into a typed Bundle, choosing each value's type from fixed lists
 * of known key names. toBundle asks the three is*Extra predicates in turn. Their name lists do not
 * overlap, so the order of the checks decides nothing. A key found in none of them aborts the
 * whole conversion.
 */
package com.braderel.playerlib;

import android.os.Bundle;

import java.util.Map;

public class ExtrasParser {
    /**
     * An empty map gives an empty Bundle. Boolean values are true only for "true" in any letter
     * case, so "yes" stores false. Int values must parse: "12" stores 12, while "12px" throws
     * NumberFormatException and no Bundle is returned.
     */
    public static Bundle toBundle(Map<String, String> extras){
        Bundle extrasBundle = new Bundle();
        for(String key : extras.keySet()){
            if(isBooleanExtra(key))
                extrasBundle.putBoolean(key, Boolean.valueOf(extras.get(key)));
            else if(isIntExtra(key))
                extrasBundle.putInt(key, Integer.valueOf(extras.get(key)));
            else if(isStringExtra(key))
                extrasBundle.putString(key, extras.get(key));
            else
                throw new IllegalArgumentException("Unknown extra '" + key + "' ! Please add the extra to one of the isSomething functions.");
        }

        return extrasBundle;
    }

    /**
     * Each predicate is an exact, case-sensitive match, so "withstats" matches no list and is
     * rejected by toBundle.
     */
    public static boolean isBooleanExtra(String extraName){
        return extraName.equals("withStats")
                || extraName.equals("defaultTextHidden")
                || extraName.equals("CguHidden")
                || extraName.equals("autoFullscreen")
                || extraName.equals("isStandalone")
                || extraName.equals("withBackgroundAudio")
                || extraName.equals("withBackgroundReception")
                || extraName.equals("autoEnableWifi")
                || extraName.equals("leaveVogoWifiOnExitIfNoInternet");
    }

    public static boolean isIntExtra(String extraName){
        return extraName.equals("primaryColor")
                || extraName.equals("secondaryColor")
                || extraName.equals("backgroundNotificationColor")
                || extraName.equals("remoteId")
                || extraName.equals("vogoEventsProjectId")
                || extraName.equals("screenOrientation");
    }

    /**
     * Keys matched here are stored with their text unchanged, whatever it contains.
     */
    public static boolean isStringExtra(String extraName){
        return extraName.equals("defaultText")
                || extraName.equals("background")
                || extraName.equals("quitText")
                || extraName.equals("connectingText")
                || extraName.equals("dialogIcon")
                || extraName.equals("backgroundNotificationIcon")
                || extraName.equals("backgroundNotificationIconLarge")
                || extraName.equals("backgroundNotificationMessage")
                || extraName.equals("playerTitle")
                || extraName.equals("sponsor1")
                || extraName.equals("sponsor2")
                || extraName.equals("sponsor3")
                || extraName.equals("sponsor4")
                || extraName.equals("sponsor5")
                || extraName.equals("mainLogo")
                || extraName.equals("preferredSSID")
                || extraName.equals("username")
                || extraName.equals("password")
                || extraName.equals("jsonListeningIp")
                || extraName.equals("vogoEventsBaseUrl")
                || extraName.equals("payTierId1")
                || extraName.equals("payTierId2")
                || extraName.equals("payTierId3")
                || extraName.equals("payTierId4")
                || extraName.equals("payTierId5")
                || extraName.equals("payTierId6")
                || extraName.equals("payTierId7")
                || extraName.equals("payTierId8")
                || extraName.equals("payTierId9")
                || extraName.equals("payTierId10");
    }
}
