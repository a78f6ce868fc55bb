/*
 * Stores one boolean, whether the first connection has been made, in the private "app-state"
 * preferences file. Reads return false until the flag is set.
 */
package com.zenvilia.media.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppState {
    public static final String KEY_MADE_FIRST_CONNECTION = "madeFirstConnection";

    public static boolean hasMadeFirstConnection(Context context) {
        return pref(context).getBoolean(KEY_MADE_FIRST_CONNECTION, false);
    }

    public static void setHasMadeFirstConnection(Context context, boolean value) {
        // commit writes synchronously before returning.
        pref(context).edit().putBoolean(KEY_MADE_FIRST_CONNECTION, value).commit();
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences("app-state", Context.MODE_PRIVATE);
    }
}
