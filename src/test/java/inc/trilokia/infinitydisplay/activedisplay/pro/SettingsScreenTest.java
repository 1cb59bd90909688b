/*
 * Robolectric tests for the screens around the overlay: the intro pager, the settings screen's
 * theme, menu and help entries, the reset flow and the rate prompt. They launch activities, press
 * views by label, and check which activity each step starts, which preferences it writes and
 * whether it finishes. Launch state lives in LaunchPreferences and the rate counter in the
 * apprater preferences. The tests set these directly to reach a given branch.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import inc.trilokia.infinitydisplay.activedisplay.R;

import static inc.trilokia.infinitydisplay.activedisplay.pro.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 12, 13 and 14: intro, settings screen, reset, help and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void introPagesOnAndFinishesIntoSettings() {
        // Three Next clicks move through the first three pages. On the fourth the button reads
        // Finish, and nothing has been launched yet.
        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView next = intro.findViewById(R.id.btn_next);
        for (int page = 1; page < 4; page++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            idle();
        }
        assertEquals("Finish", next.getText().toString());
        assertNull(nextStarted());

        // Finish opens settings, finishes the intro and clears the first-launch flag.
        next.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertFalse(new LaunchPreferences(app).isFirstTimeLaunch());
    }

    @Test
    public void returningUserGoesStraightToSettings() {
        // With the flag already cleared, the intro forwards to settings as soon as it is created.
        new LaunchPreferences(app).setFirstTimeLaunch(false);
        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /**
     * Resolves appcompat's isLightTheme attribute; a non-zero value means the light theme is
     * active.
     */
    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void settingsShowDarkWithActionBarAndMenu() {
        // The default theme is dark and there is no up arrow. The share item wraps a text intent
        // in a chooser, and rate and more apps open store links.
        MainActivity settings = openSettings();
        assertFalse(isLight(settings));
        assertNotNull(pref(settings, "main"));
        assertNotNull(find(settings, "Edge lighting"));
        ActionBar bar = settings.getSupportActionBar();
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadowOf(settings).clickMenuItem(R.id.share_app);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(settings).clickMenuItem(R.id.rate);
        assertEquals(Uri.parse("market://details?id=inc.trilokia.infinitydisplay.activedisplay.pro"), nextStarted().getData());
        shadowOf(settings).clickMenuItem(R.id.more_apps);
        assertEquals("market", nextStarted().getData().getScheme());
    }

    @Test
    public void themeSwitchReopensTheScreenLight() {
        // Turning theme off stores false and relaunches MainActivity, which then resolves as
        // light.
        MainActivity settings = openSettings();
        click(settings, "theme");
        assertFalse(prefs().getBoolean("theme", true));
        assertTrue(settings.isFinishing());
        Intent reopen = nextStarted();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(isLight(Robolectric.buildActivity(MainActivity.class, reopen).setup().get()));
    }

    @Test
    public void resetWritesEveryDefaultAndStopsTheService() {
        // Non-default values are written before the screen opens, and intellicolour is written
        // after. The reset must therefore also clear a value set while the screen is open.
        prefs().edit().putBoolean("main", true).putBoolean("theme", false).putBoolean("onboot", true)
                .putInt("colorpicker", 42).putInt("rcradii", 3).putString("infinitysize", "1")
                .putBoolean("rcorner", false).putBoolean("lowbattery", true).commit();
        MainActivity settings = openSettings();
        prefs().edit().putBoolean("intellicolour", true).commit();
        shadowOf(app).clearStartedServices();
        // support_dev shows the tgran banner. Pressing OK stops the service, writes each default
        // checked below, and finishes the screen, which removes the banner.
        click(settings, "support_dev");
        assertNotNull(find(settings, app.getString(R.string.tgran)));
        press(settings, "OK");

        assertEquals(InfinityDisplayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("main", true));
        assertTrue(prefs().getBoolean("theme", false));
        assertFalse(prefs().getBoolean("onboot", true));
        assertEquals(-5987421, prefs().getInt("colorpicker", 0));
        assertEquals(25, prefs().getInt("rcradii", 0));
        assertEquals("3", prefs().getString("infinitysize", null));
        assertTrue(prefs().getBoolean("rcorner", false));
        assertFalse(prefs().getBoolean("lowbattery", true));
        assertFalse(prefs().getBoolean("intellicolour", true));
        assertTrue(settings.isFinishing());
        assertNull(find(settings, app.getString(R.string.tgran)));
    }

    @Test
    public void resetAndLowBatteryHelpShowTheirDialogs() {
        // reset_to_defaults and what_is_root each open a dialog with its own text.
        MainActivity settings = openSettings();
        click(settings, "reset_to_defaults");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), app.getString(R.string.alert_text3)));
        click(settings, "what_is_root");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.alert_text1)));
    }

    @Test
    public void helpOpensIntroFeedbackAndAppDetails() {
        // howtouse sets the first-launch flag back so the intro will page again. It then opens the
        // intro and finishes settings.
        new LaunchPreferences(app).setFirstTimeLaunch(false);
        MainActivity settings = openSettings();
        click(settings, "howtouse");
        assertTrue(new LaunchPreferences(app).isFirstTimeLaunch());
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        settings = openSettings();
        // The feedback mail body starts its device block with real newlines and contains no
        // backslash.
        click(settings, "feeback_option");
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("\nPlease don't remove this information\n Device OS: Android \n Device OS version: "));
        assertFalse(body.contains("\\"));

        // hidenotify asks first; confirming opens this package's app-details screen.
        click(settings, "hidenotify");
        press(settings, "继续");
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
    }

    @Test
    public void ratePromptFromTheThirdLaunchAfterThreeDays() {
        // Three launches alone show no prompt. Backdating the first launch by 4 days (345,600,000
        // ms) makes the fourth launch show it and reset launch_count to 0. After the prompt is
        // pressed it disappears, and four more launches do not bring it back.
        openSettings();
        openSettings();
        MainActivity third = openSettings();
        assertNull(find(third, "Rate it   :-)"));
        app.getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        MainActivity fourth = openSettings();
        assertEquals(0, app.getSharedPreferences("apprater", 0).getLong("launch_count", -1));
        press(fourth, "Rate it   :-)");
        assertEquals(Uri.parse("market://details?id=inc.trilokia.infinitydisplay.activedisplay.pro"), nextStarted().getData());
        assertNull(find(fourth, "Rate it   :-)"));
        for (int i = 0; i < 4; i++) {
            assertNull(find(openSettings(), "Rate it   :-)"));
        }
    }
}
