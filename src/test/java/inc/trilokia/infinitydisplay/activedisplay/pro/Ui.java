/*
 * Holds static helpers that tests use to drive the app the way a user would, each acting on the
 * activity that openSettings builds. Every action that changes the screen ends with idle(), so
 * that work posted to the main looper runs before the test checks anything. Preferences are looked
 * up through the PreferenceFragment placed at the content root. Texts are found by an exact
 * depth-first search of the window.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What a person does on the phone: open the settings, click a setting, press a button. */
final class Ui {
    private Ui() {
    }

    static SharedPreferences prefs() {
        // This is the default preferences file, which preference screens write to unless they are
        // configured otherwise.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // PreferenceFragment binds its preferences to the list in a posted message, so without
        // this idle the list can still be empty.
        idle();
        return activity;
    }

    static PreferenceFragment settings(Activity activity) {
        // Gives null if no fragment sits at the content root, and throws ClassCastException if the
        // fragment there is of another type.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Preference pref(Activity activity, String key) {
        // Gives null for an unknown key; click then finds no matching row and throws its
        // AssertionError.
        return settings(activity).findPreference(key);
    }

    /** Clicks the setting's row in the list, as a tap does. */
    static void click(Activity activity, String key) {
        Preference preference = pref(activity, key);
        // getView() is null until the fragment has created its view, so settings must already be
        // open and idled.
        ListView list = settings(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by reference to the same Preference instance. Category rows are
            // counted too, so i is the adapter position that performItemClick expects.
            if (adapter.getItem(i) == preference) {
                // A null convertView makes the adapter build a fresh row view, which is passed as
                // the clicked view.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** The view on the activity's window that shows this text, or null. */
    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static TextView find(View view, String text) {
        // contentEquals compares characters, so styled text matches a plain String, but only on an
        // exact, case-sensitive full match. Unlike StartApp's walk, there is no visibility check,
        // so hidden views can match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The first match in depth-first child order wins, so a duplicated text always
                // resolves to the earlier view.
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void press(Activity activity, String text) {
        TextView button = find(activity, text);
        if (button == null) {
            throw new AssertionError("nothing reads " + text);
        }
        // performClick does nothing if the view has no click listener, and press still idles
        // afterwards.
        button.performClick();
        idle();
    }
}
