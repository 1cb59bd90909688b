/*
 * Robolectric tests that drive the overlay feature end to end. They flip the main switch on the
 * settings screen, deliver the start, stop and pause intents to InfinityDisplayService, and check
 * the windows it attaches, the foreground notification it posts and the preferences it reads. The
 * helpers deliver, intent and windows are static so other test classes can reuse them, and
 * ReceiversAndCrashTest reads START. Results come from Robolectric's shadows of the application,
 * window manager, alarm manager and dialogs. Each step that posts work is followed by idle, so
 * queued callbacks run before the asserts.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jaredrummler.android.colorpicker.ColorPreference;
import com.torriro.commons.preference.seekbar.SeekBarDialogPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import inc.trilokia.infinitydisplay.activedisplay.R;

import static inc.trilokia.infinitydisplay.activedisplay.pro.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 7 and 11: the overlay switch, its service, pause and resume, appearance, staying alive. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * These are the expected actions. The tests compare started intents and pending-intent actions
     * against them exactly, so they must equal the strings the app sends.
     */
    static final String START = "inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground";
    static final String STOP = "inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground";
    static final String PASREM = "inc.trilokia.infinitydisplay.action.pasrem";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the oldest service start recorded by the shadow application, or null when none is
     * left. Each call consumes one entry, so a later assert sees the next start.
     */
    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Throws NullPointerException when the intent has no explicit component.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Android's delivery: the service made from the recorded intent, then given it. */
    static ServiceController<InfinityDisplayService> deliver(Intent intent) {
        // The service is created, then given one command with flags 0 and start id 1. Later
        // commands in these tests use ids 2 and 3 through withIntent.
        ServiceController<InfinityDisplayService> controller =
                Robolectric.buildService(InfinityDisplayService.class, intent).create().startCommand(0, 1);
        // Runs the work the service posted to the main looper, so its windows and notification
        // exist before the test looks.
        idle();
        return controller;
    }

    static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), InfinityDisplayService.class).setAction(action);
    }

    /**
     * Lists the views currently added through the window manager, in the order they were added.
     * The tests rely on the overlay coming first and the corner mask second.
     */
    static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Reads the title of the first action on the latest foreground notification. It reads Pause
     * while the overlay runs and Resume while it is paused.
     */
    private static String actionTitle(InfinityDisplayService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.actions[0].title.toString();
    }

    /**
     * Without the overlay permission the switch is refused: the preference stays false and no
     * service starts. The Grant button opens the manage-overlay screen for this package, the same
     * intent PermissionHelper.requestPermission builds.
     */
    @Test
    public void switchWithoutPermissionStaysOffAndOffersGrant() {
        MainActivity settings = openSettings();
        click(settings, "main");
        assertFalse(prefs().getBoolean("main", false));
        assertNull(nextStartedService());
        press(settings, "Grant");
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:" + app.getPackageName(), grant.getDataString());
    }

    @Test
    public void switchStartsAndStopsTheServiceAndALaunchRestartsIt() {
        // Granting the permission lets the switch start the service with START.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity settings = openSettings();
        click(settings, "main");
        assertTrue(prefs().getBoolean("main", false));
        Intent started = nextStartedService();
        assertEquals(InfinityDisplayService.class.getName(), className(started));
        assertEquals(START, started.getAction());

        // Turning the switch off stops the overlay service and then StickyService, in that order.
        // getNextStoppedService returns stops oldest first.
        click(settings, "main");
        assertFalse(prefs().getBoolean("main", true));
        assertEquals(InfinityDisplayService.class.getName(), className(shadowOf(app).getNextStoppedService()));
        assertEquals(StickyService.class.getName(), className(shadowOf(app).getNextStoppedService()));

        // With main already true, just opening settings restarts the service. Once the permission
        // is revoked, opening again starts nothing and shows the Grant banner instead.
        prefs().edit().putBoolean("main", true).commit();
        openSettings();
        assertEquals(START, nextStartedService().getAction());
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity withoutPermission = openSettings();
        assertNull(nextStartedService());
        assertNotNull(find(withoutPermission, "Grant"));
    }

    @Test
    public void serviceShowsNotificationOverlayAndCornerMask() {
        // A stored radius of 10 must come out as a corner radius of 50 on the mask's drawable
        // layer, so the stored value is not used as it stands.
        prefs().edit().putInt("rcradii", 10).commit();
        ServiceController<InfinityDisplayService> controller = deliver(intent(START));
        InfinityDisplayService service = controller.get();
        // Starting the overlay also starts StickyService. The foreground notification uses id 777,
        // and its first action, Pause, holds a pending intent with the PASREM action.
        assertEquals(StickyService.class.getName(), className(nextStartedService()));
        assertEquals(777, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.overlay_running), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", actionTitle(service));
        assertEquals(PASREM, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        // Two windows are expected: first the overlay with a left-to-right gradient, then the
        // corner mask.
        assertEquals(2, windows().size());
        assertSame(service.overlayView, windows().get(0));
        GradientDrawable gradient = (GradientDrawable) service.overlayView.getBackground();
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, gradient.getOrientation());
        FrameLayout mask = (FrameLayout) windows().get(1);
        GradientDrawable corner = (GradientDrawable) ((LayerDrawable) mask.getBackground()).findDrawableByLayerId(R.id.drawable);
        assertEquals(50f, corner.getCornerRadius(), 0f);

        // Destroying the service must remove both windows.
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void gradientFollowsSizeAndColourSource() {
        // The two arrays are paired: size i expects stops[i] gradient colours. For example, size 1
        // gives 66 colours and size 4 gives 50, while size 5 expects no background at all. With
        // rcorner false only the overlay window is added.
        String[] sizes = {"1", "2", "3", "4", "5"};
        int[] stops = {66, 58, 52, 50, 0};
        prefs().edit().putBoolean("rcorner", false).putBoolean("intellicolour", false)
                .putInt("colorpicker", Color.rgb(10, 20, 30)).putInt("intellicolourval", Color.rgb(200, 100, 50)).commit();
        for (int i = 0; i < sizes.length; i++) {
            prefs().edit().putString("infinitysize", sizes[i]).commit();
            ServiceController<InfinityDisplayService> controller = deliver(intent(START));
            GradientDrawable gradient = (GradientDrawable) controller.get().overlayView.getBackground();
            assertEquals(1, windows().size());
            if (stops[i] == 0) {
                assertNull(gradient);
            } else {
                assertEquals(stops[i], gradient.getColors().length);
                // Colour index 1 is the picker colour rgb(10,20,30) with its alpha set to 150.
                // While intellicolour is off, the picker colour, not the wallpaper colour, drives
                // the gradient.
                assertEquals(Color.argb(150, 10, 20, 30), gradient.getColors()[1]);
            }
            // Each service is destroyed before the next size so the window list starts empty
            // again.
            controller.destroy();
        }
        // With intellicolour on, index 1 switches to the stored wallpaper colour rgb(200,100,50),
        // again at alpha 150.
        prefs().edit().putBoolean("intellicolour", true).putString("infinitysize", "3").commit();
        ServiceController<InfinityDisplayService> controller = deliver(intent(START));
        GradientDrawable gradient = (GradientDrawable) controller.get().overlayView.getBackground();
        assertEquals(Color.argb(150, 200, 100, 50), gradient.getColors()[1]);
    }

    @Test
    public void stopForegroundStopsTheService() {
        ServiceController<InfinityDisplayService> controller = deliver(intent(START));
        // A second command with STOP makes the service leave the foreground and stop itself.
        controller.withIntent(intent(STOP)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void pauseRemovesTheOverlayAndResumeBringsItBack() {
        ServiceController<InfinityDisplayService> controller = deliver(intent(START));
        InfinityDisplayService service = controller.get();
        // PASREM toggles the overlay. The first one removes both windows and flips the action to
        // Resume.
        controller.withIntent(intent(PASREM)).startCommand(0, 2);
        assertTrue(windows().isEmpty());
        assertEquals("Resume", actionTitle(service));

        // A configuration change while paused must not bring the windows back.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertTrue(windows().isEmpty());

        // A second PASREM, with start id 3, restores both windows and the Pause action.
        controller.withIntent(intent(PASREM)).startCommand(0, 3);
        assertEquals(2, windows().size());
        assertEquals("Pause", actionTitle(service));

        // While the overlay runs, a configuration change replaces it with a new view, which is
        // again the first of the two windows.
        View before = service.overlayView;
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals(2, windows().size());
        assertNotSame(before, service.overlayView);
        assertSame(service.overlayView, windows().get(0));
    }

    /**
     * Checks one restart: a stop of the service followed by a start with START. It consumes one
     * entry from each list.
     */
    private void assertRestarted() {
        assertEquals(InfinityDisplayService.class.getName(), className(shadowOf(app).getNextStoppedService()));
        assertEquals(START, nextStartedService().getAction());
    }

    @Test
    public void appearanceChangesRestartARunningService() {
        // clearStartedServices drops the start made by opening settings. That way each
        // assertRestarted sees only the restart caused by a single change.
        prefs().edit().putBoolean("main", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity settings = openSettings();
        shadowOf(app).clearStartedServices();

        ((ColorPreference) pref(settings, "colorpicker")).onColorSelected(0, Color.RED);
        assertEquals(Color.RED, prefs().getInt("colorpicker", 0));
        assertRestarted();

        // Clicking the first list item stores size 1.
        click(settings, "infinitysize");
        ListView sizes = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sizes.performItemClick(null, 0, 0);
        idle();
        assertEquals("1", ((ListPreference) pref(settings, "infinitysize")).getValue());
        assertRestarted();

        Preference radius = pref(settings, "rcradii");
        assertTrue(radius.isEnabled());
        // Turning rcorner off disables the radius entry and turning it back on enables it again;
        // both toggles restart the service.
        click(settings, "rcorner");
        assertFalse(prefs().getBoolean("rcorner", true));
        assertFalse(radius.isEnabled());
        assertRestarted();
        click(settings, "rcorner");
        assertTrue(radius.isEnabled());
        assertRestarted();

        click(settings, "rcradii");
        // The radius dialog stores its value only when the positive button is clicked.
        seekBar(ShadowDialog.getLatestDialog()).setProgress(60);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(60, prefs().getInt("rcradii", 0));
        assertRestarted();

        // With the overlay off, a new radius is only stored.
        prefs().edit().putBoolean("main", false).commit();
        click(settings, "rcradii");
        seekBar(ShadowDialog.getLatestDialog()).setProgress(40);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(40, prefs().getInt("rcradii", 0));
        assertNull(nextStartedService());
    }

    /**
     * Searches the dialog's view tree depth first. It returns the first SeekBar in child order, or
     * null if there is none.
     */
    static SeekBar seekBar(Dialog dialog) {
        return (SeekBar) findSeekBar(dialog.getWindow().getDecorView());
    }

    private static View findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void seekBarDialogClampsStoresOnlyWhenAcceptedAndCancelRestores() {
        // Opening settings once writes the default radius of 25.
        openSettings();
        assertEquals(25, prefs().getInt("rcradii", 0));
        prefs().edit().putInt("rcradii", 30).commit();
        MainActivity settings = openSettings();
        SeekBarDialogPreference radius = (SeekBarDialogPreference) pref(settings, "rcradii");
        click(settings, "rcradii");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "Radius added to the screen's own corner"));
        assertNotNull(find(dialog.getWindow().getDecorView(), " px"));
        // setValue clamps its input: 150 shows as 100, which is the bar's maximum, and -5 shows as
        // 0.
        radius.setValue(150);
        assertEquals(100, seekBar(dialog).getMax());
        assertNotNull(find(dialog.getWindow().getDecorView(), "100"));
        radius.setValue(-5);
        assertNotNull(find(dialog.getWindow().getDecorView(), "0"));

        // The value label's parent is moved to the thumb's left edge, within half a pixel, so the
        // number follows the thumb.
        seekBar(dialog).setProgress(70);
        View label = find(dialog.getWindow().getDecorView(), "70");
        View follow = (View) label.getParent();
        assertEquals(seekBar(dialog).getThumb().getBounds().left, follow.getX(), 0.5f);
        // Cancel leaves the stored 30 in place even though the bar was at 70.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(30, prefs().getInt("rcradii", 0));

        // A change listener that returns false vetoes the write. The dialog reopens at the stored
        // 30, and accepting 80 still leaves 30.
        radius.setOnPreferenceChangeListener((preference, value) -> false);
        click(settings, "rcradii");
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "30"));
        seekBar(dialog).setProgress(80);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(30, prefs().getInt("rcradii", 0));
    }

    @Test
    public void taskRemovalSetsARestartAlarmAndStickyServiceHoldsItsNotice() {
        prefs().edit().putBoolean("main", true).commit();
        InfinityDisplayService service = deliver(intent(START)).get();
        shadowOf(app).clearStartedServices();
        // Removing the task schedules an ELAPSED_REALTIME alarm one second ahead that starts
        // InfinityDisplayService again, and it also starts StickyService. The exact trigger check
        // needs the clock not to move between this call and the assert.
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(android.os.SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertEquals(InfinityDisplayService.class.getName(), className(shadowOf(alarm.operation).getSavedIntent()));
        assertEquals(StickyService.class.getName(), className(nextStartedService()));

        // StickyService posts its own ongoing notification under the same id 777. Tapping it opens
        // MainActivity, and its Remove action sends PASREM to the overlay service.
        StickyService sticky = Robolectric.buildService(StickyService.class).create().get();
        assertEquals(777, shadowOf(sticky).getLastForegroundNotificationId());
        Notification notice = shadowOf(sticky).getLastForegroundNotification();
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), className(shadowOf(notice.contentIntent).getSavedIntent()));
        assertEquals("Remove", notice.actions[0].title.toString());
        Intent remove = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        assertEquals(PASREM, remove.getAction());
        assertEquals(InfinityDisplayService.class.getName(), className(remove));
    }
}
