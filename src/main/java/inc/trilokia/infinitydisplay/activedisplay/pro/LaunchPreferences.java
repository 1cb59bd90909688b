/*
 * Persists a single first-launch flag in a private shared-preferences file and reads it back with
 * a default of true, so a fresh install reports a first launch until setFirstTimeLaunch(false) is
 * stored.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.content.Context;
import android.content.SharedPreferences;

class LaunchPreferences {

    // Shared preferences mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "trilokia";

    // All Shared Preferences Keys
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    LaunchPreferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        prefsEditor = prefs.edit();
    }

    void setFirstTimeLaunch(boolean isFirstTime) {
        prefsEditor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        // commit writes synchronously, so the flag is on disk before this method returns.
        prefsEditor.commit();
    }

    boolean isFirstTimeLaunch() {
        return prefs.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
