/*
 * Robolectric tests for the broadcast receivers, the wallpaper colour feature and the crash
 * screen. Two shadows replace platform behaviour. TestWallpaper serves a bitmap the test draws, or
 * a plain colour drawable when none is set. NoProcessKill records the crash library's process kill
 * instead of performing it. The receiver tests send real broadcasts, idle, then read started or
 * stopped services and posted notifications from the shadows. The crash tests build
 * CrashHelperActivity from an intent that carries the library's stack-trace and config extras.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import inc.trilokia.infinitydisplay.activedisplay.R;

import static inc.trilokia.infinitydisplay.activedisplay.pro.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 10 and 15: intelligent colour, start at boot, stop on low battery, the crash screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReceiversAndCrashTest.TestWallpaper.class, ReceiversAndCrashTest.NoProcessKill.class})
public class ReceiversAndCrashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's wallpaper: the test's bitmap. */
    @Implements(WallpaperManager.class)
    public static class TestWallpaper {
        /**
         * A test sets this before launching settings; null makes the wallpaper something other
         * than a bitmap.
         */
        static Bitmap wallpaper;

        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            // Returns a bare instance so that calls reach the shadow methods below.
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            // Null reports a static wallpaper rather than a live one.
            return null;
        }

        @Implementation
        protected Drawable getDrawable() {
            return wallpaper == null ? new ColorDrawable(Color.BLUE)
                    : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
        }
    }

    /** The phone ends the crashed app's process; here that is only recorded. */
    @Implements(CustomActivityOnCrash.class)
    public static class NoProcessKill {
        static boolean killed;

        @Implementation
        protected static void killCurrentProcess() {
            // crashScreen resets this flag before each build, so each check sees only its own
            // kill.
            killed = true;
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Draws equal horizontal bands, top to bottom, on a 100 by 100 bitmap. With two colours, the
    // first fills rows 0 to 50 and the second rows 50 to 100.
    private static Bitmap wallpaper(int... colours) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < colours.length; i++) {
            Paint paint = new Paint();
            paint.setColor(colours[i]);
            canvas.drawRect(0, 100f * i / colours.length, 100, 100f * (i + 1) / colours.length, paint);
        }
        return bitmap;
    }

    @Test
    public void intelligentColourNeedsStoragePermission() {
        MainActivity settings = openSettings();
        click(settings, "intellicolour");
        assertFalse(prefs().getBoolean("intellicolour", false));
        press(settings, "Grant");
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());

        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(settings, "intellicolour");
        assertTrue(prefs().getBoolean("intellicolour", false));
        assertFalse(pref(settings, "colorpicker").isEnabled());
        assertTrue(pref(settings, "intel").isEnabled());
    }

    @Test
    public void launchStoresTheChosenWallpaperSwatchAndIntelStepsIt() {
        // Runs AsyncTask work inline, so the colour is stored by the time openSettings returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestWallpaper.wallpaper = wallpaper(Color.rgb(230, 20, 20), Color.rgb(20, 20, 110));
        // The expected colours come from the same Palette computed here. The red-and-blue
        // wallpaper has no light vibrant swatch, and with value 1 the vibrant swatch is stored.
        Palette palette = Palette.from(TestWallpaper.wallpaper).generate();
        assertNull(palette.getLightVibrantSwatch());
        prefs().edit().putBoolean("intellicolour", true).putInt("value", 1).commit();
        openSettings();
        assertEquals(palette.getVibrantSwatch().getRgb(), prefs().getInt("intellicolourval", 0));

        // Clicking intel advances value from 1 to 2, then finishes and relaunches MainActivity. On
        // the next launch the dark vibrant swatch is stored.
        MainActivity.pickerMode = 1;
        MainActivity settings = openSettings();
        click(settings, "intel");
        assertEquals(2, prefs().getInt("value", 0));
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        openSettings();
        assertEquals(palette.getDarkVibrantSwatch().getRgb(), prefs().getInt("intellicolourval", 0));

        // A wallpaper that is no bitmap leaves the stored colour as it was.
        TestWallpaper.wallpaper = null;
        openSettings();
        assertEquals(palette.getDarkVibrantSwatch().getRgb(), prefs().getInt("intellicolourval", 0));
    }

    @Test
    public void bootStartsTheServiceOnlyWithOnbootAndMain() {
        // Boot starts the service only when onboot and main are both true. It then posts a
        // notification with id 0 whose text is auto_msg.
        prefs().edit().putBoolean("onboot", true).putBoolean("main", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        prefs().edit().putBoolean("main", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(OverlayTest.START, shadowOf(app).getNextStartedService().getAction());
        Notification notice = shadowOf(notifications()).getNotification(0);
        assertEquals(app.getString(R.string.auto_msg), notice.extras.getString(Notification.EXTRA_TEXT));

        // Below Android O the service is started plainly.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced below O for the third boot and restored in finally, so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            assertEquals(OverlayTest.START, shadowOf(app).getNextStartedService().getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void lowBatteryStopsTheServiceOnlyWithLowbatteryAndMain() {
        // With lowbattery off, nothing stops. With it on, the service is stopped, a notification
        // with low_msg is posted, and main is cleared.
        prefs().edit().putBoolean("lowbattery", false).putBoolean("main", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(prefs().getBoolean("main", false));

        prefs().edit().putBoolean("lowbattery", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertEquals(InfinityDisplayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Notification notice = shadowOf(notifications()).getNotification(0);
        assertEquals(app.getString(R.string.low_msg), notice.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(prefs().getBoolean("main", true));
    }

    @Test
    public void turningBootOrLowBatteryOnShowsABanner() {
        // Turning on either onboot or lowbattery shows the alert_permission4 banner.
        MainActivity settings = openSettings();
        click(settings, "onboot");
        assertNotNull(find(settings, app.getString(R.string.alert_permission4)));
        settings = openSettings();
        click(settings, "lowbattery");
        assertNotNull(find(settings, app.getString(R.string.alert_permission4)));
    }

    // The restart flag decides whether the screen offers a restart button. The extras use the
    // crash library's own key names so it can read the trace and config.
    private CrashHelperActivity crashScreen(boolean restart) {
        CaocConfig config = CaocConfig.Builder.create().showRestartButton(restart).restartActivity(MainActivity.class).get();
        Intent crash = new Intent(app, CrashHelperActivity.class)
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", "java.lang.IllegalStateException: boom")
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", config);
        NoProcessKill.killed = false;
        return Robolectric.buildActivity(CrashHelperActivity.class, crash).setup().get();
    }

    @Test
    public void crashScreenShowsCopiesAndMailsTheDetails() {
        // The details dialog's neutral button copies the trace to the clipboard, after which the
        // screen shows Done. The mail body must contain the trace under its heading with real
        // newlines and no backslash, so escape sequences are not sent literally.
        CrashHelperActivity crash = crashScreen(true);
        press(crash, "Error details");
        Dialog details = ShadowDialog.getLatestDialog();
        assertNotNull(find(details.getWindow().getDecorView(), "Error details"));
        ((AlertDialog) details).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));
        assertNotNull(find(crash, "Done"));

        press(crash, "Help site");
        assertEquals("http://www.developer.example", shadowOf(app).getNextStartedActivity().getDataString());
        press(crash, "Mail a report");
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("\nPlease don't remove this information\n"));
        assertTrue(body.contains(" Error Detail: \njava.lang.IllegalStateException: boom\n\n"));
        assertFalse(body.contains("\\"));
    }

    @Test
    public void crashScreenRestartsOrCloses() {
        // With the restart button, pressing it relaunches MainActivity. Without it, only Close app
        // exists, and it starts nothing. Either way the screen finishes and the process is ended.
        CrashHelperActivity crash = crashScreen(true);
        press(crash, "Restart app");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crash.isFinishing());
        assertTrue(NoProcessKill.killed);

        crash = crashScreen(false);
        assertNull(find(crash, "Restart app"));
        press(crash, "Close app");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(crash.isFinishing());
        assertTrue(NoProcessKill.killed);
    }
}
