/*
 * Keeps a full-screen overlay window on top of the display that does not take focus or touches.
 * The window is tinted with a colour gradient along two opposite edges and can have a
 * rounded-corner helper. onCreate reads preferences and calls showOverlay, which measures the real
 * screen size, builds a View with window layout params, paints it through applyGradientBackground
 * and adds it to the WindowManager. The configuration-change receiver, the pause/resume
 * notification action handled in onStartCommand, and onDestroy each remove the view and null
 * overlayView before any rebuild, so each rebuild starts from a fresh view. The paused and hidden
 * flags coordinate these paths, and onTaskRemoved schedules a restart of the service one second
 * after its task is removed.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import inc.trilokia.infinitydisplay.activedisplay.R;

/**
 * Started service with no binding; its work runs from lifecycle callbacks, start commands and a
 * broadcast receiver, all on the main thread.
 */
public class InfinityDisplayService extends Service {

    /**
     * Assigned in onCreate before showOverlay runs; updateDisplayMetrics and showOverlay both
     * dereference it, so it must be set first.
     */
    private WindowManager windowManager;
    /**
     * Refilled on every updateDisplayMetrics call with the real display size.
     */
    DisplayMetrics displayMetrics;
    /**
     * ARGB int read from preferences in applyGradientBackground; only its hex text is used, to
     * derive the r, g and b channels.
     */
    int overlayColor;
    /**
     * Read once in onCreate from "rcorner" (default true). It decides whether a corner helper is
     * built after addView and released whenever the overlay view is removed, so a changed
     * preference only takes effect when the service is created again.
     */
    Boolean roundedCorners;
    /**
     * Held only so onTaskRemoved can schedule the one-second restart alarm.
     */
    AlarmManager alarmManager;
    /**
     * Set by the pause action; while true the configuration-change receiver does not rebuild the
     * overlay, so rotating the screen cannot bring a paused overlay back.
     */
    boolean paused = false;
    /**
     * True only after a pause actually removed a view. The next pause/resume action checks this
     * flag, not paused, to decide whether to resume; if no view existed at pause time it stays
     * false, and the next press runs the pause branch again.
     */
    boolean hidden = false;
    /**
     * Created in setupCornerRadius and discarded in releaseCornerHelper, so it is non-null only
     * between those two calls.
     */
    private OverlayView cornerHelper;


    /**
     * Builds the corner helper and sets the corner radius of the layer with id drawable inside
     * R.drawable.overlay. The stored radius is offset by 40, so the default of 25 gives 65.
     * showOverlay calls this only after the main view has been added.
     */
    private void setupCornerRadius() {
        cornerHelper = new OverlayView(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int radius = preferences.getInt("rcradii", 25);
        // The casts require R.drawable.overlay to be a LayerDrawable whose layer with id drawable
        // is a GradientDrawable; any other shape throws ClassCastException, which lands in
        // showOverlay's second try block.
        GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) getResources().getDrawable(R.drawable.overlay)).findDrawableByLayerId(R.id.drawable);
        drawable.setCornerRadius(radius+40);
    }

    /**
     * Precondition: setupCornerRadius must have run since the last release, because cornerHelper
     * is dereferenced without a check; every removal path calls this only when roundedCorners is
     * true, matching the condition under which showOverlay creates it.
     */
    private void releaseCornerHelper() {
        cornerHelper.hideOverlay();
        cornerHelper = null;
    }


    /**
     * Rebuilds the overlay after a configuration change such as rotation, because the window size,
     * the gradient direction and the band widths are all computed from the display metrics and
     * orientation at build time. Removing and nulling overlayView first makes showOverlay create a
     * new view rather than re-add the old one. Any exception is printed and dropped, so a failed
     * rebuild leaves no overlay until the next change or resume.
     */
    public BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    // A paused overlay stays removed here; only the resume branch of
                    // onStartCommand brings it back.
                    if(!paused) {
                        // With no current view nothing is removed, and showOverlay below still
                        // builds and adds a new one.
                        if (overlayView != null) {
                            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                            wm.removeView(overlayView);
                            overlayView = null;
                            if (roundedCorners) {
                                releaseCornerHelper();
                            }
                        }
                        showOverlay();
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };



    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Content view of the overlay window; null whenever no overlay is attached, which every
     * removal path enforces right after removeView.
     */
    View overlayView;
    /**
     * Rebuilt with the current screen size each time showOverlay makes a new view, then passed to
     * addView.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Static, so shared by every instance in the process; updateDisplayMetrics writes them and
     * showOverlay uses them as the window width and height in pixels.
     */
    static int screenHeight, screenWidth;

    /**
     * Starts StickyService, reads the rounded-corner flag, shows the overlay and registers the
     * configuration receiver. The try block catches any failure, so creation still completes and
     * the crash handler is still installed even if the overlay could not be added.
     */
    @Override
    public void onCreate() {
        // Started before the overlay setup, so it runs even if the steps inside the try block
        // throw.
        this.startService(new Intent(this, StickyService.class));

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            roundedCorners = sharedPreferences.getBoolean("rcorner", true);
            // Must precede showOverlay, which measures the display and adds the view through this
            // manager.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            showOverlay();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

            // Registered after the first overlay is shown; onDestroy unregisters it, so the two
            // calls must stay paired.
            this.registerReceiver(configChangeReceiver, intentFilter);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onCreate();
        // Configures the CustomActivityOnCrash library to open CrashHelperActivity on an uncaught
        // exception; it runs after super.onCreate and outside the try block.
        cat.ereza.customactivityoncrash.config.CaocConfig.Builder.create().errorActivity(CrashHelperActivity.class).apply();
    }


    /**
     * Drops the foreground notification, removes the overlay and its corner helper, then
     * unregisters the receiver. When paused, overlayView is already null and the pause branch
     * already released the helper, so both removals are skipped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (overlayView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(overlayView);
            overlayView = null;
            if (roundedCorners) {
                releaseCornerHelper();
            }
        }
        // Must match the single registration made in onCreate; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(configChangeReceiver);
    }

    /**
     * Dispatches on the intent action: start-foreground posts the running notification, the
     * pause/resume action toggles the overlay and swaps the notification button, and
     * stop-foreground ends the service. Any other action, or none, does nothing beyond building
     * the intents and icon. A null intent makes getAction throw; the catch prints it and
     * START_STICKY is still returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("inc.trilokia.infinitydisplay.action.main");  // A string containing the action name
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification body opens MainActivity in a fresh task; with request code
            // 0 and flags 0, a later call with an equal intent gets the same PendingIntent back.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Intent pauseResumeIntent = new Intent(this, InfinityDisplayService.class);
            pauseResumeIntent.setAction("inc.trilokia.infinitydisplay.action.pasrem");
            // The notification button sends the pause/resume action back to this service, so each
            // tap re-enters onStartCommand and lands in the branch below.
            PendingIntent pauseResumePendingIntent = PendingIntent.getService(this, 0,
                    pauseResumeIntent, 0);


            // Decoded on every start command and scaled to 128 by 128 pixels for the large icon.
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.notification);

            // Posts the notification with a pause button and makes the service foreground; the
            // overlay itself was already shown by onCreate.
            if ("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground".equals(intent.getAction())) {

                Notification notification;
                // From API 26 a notification needs a channel, so one is created with low
                // importance and the same id each time; creating an existing channel again does
                // not add a second one. Both builder chains produce the same notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel("Infinity Display","Infinity Display Id", importance);
                    notificationManager.createNotificationChannel(notificationChannel);

                    notification = new NotificationCompat.Builder(this, "Infinity Display")
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.overlay_running))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), pauseResumePendingIntent)
                            .build();

                }
                else{
                    notification = new NotificationCompat.Builder(this, "Infinity Display")
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.overlay_running))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), pauseResumePendingIntent)
                            .build();
                }
                // Id 777 is shared by every startForeground call here, so the pause and resume
                // branches replace this same notification instead of posting another.
                startForeground(777,
                        notification);
            } else if ("inc.trilokia.infinitydisplay.action.pasrem".equals(intent.getAction())) {
                // Set before the branch test, so the resume path also has paused true until it
                // clears it further down.
                paused = true;
                // Toggle: the first press with a visible overlay takes this branch (resume button,
                // view removed, hidden set); the next press finds hidden true and takes the else
                // branch, which restores the pause button and calls showOverlay.
                if (!hidden) {
                    Notification notification;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel notificationChannel = new NotificationChannel("Infinity Display","Infinity Display Id", importance);
                        notificationManager.createNotificationChannel(notificationChannel);

                        notification = new NotificationCompat.Builder(this, "Infinity Display")
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.overlay_running))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(android.R.drawable.ic_media_play, getString(R.string.resume), pauseResumePendingIntent)
                                .build();

                    }
                    else {
                        notification = new NotificationCompat.Builder(this, "Infinity Display")
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.overlay_running))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(android.R.drawable.ic_media_play, getString(R.string.resume), pauseResumePendingIntent)
                                .build();
                    }
                    // The notification switches to the play icon and resume label before the view
                    // is removed.
                    startForeground(777, notification);
                    if (overlayView != null) {
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        wm.removeView(overlayView);
                        overlayView = null;
                        // Set only when a view was actually removed.
                        hidden = true;
                    }
                    // Releases the helper whether or not a view was removed, relying on the last
                    // showOverlay having created it.
                    if (roundedCorners) {
                        releaseCornerHelper();
                    }
                } else {
                    // Resume: restore the pause button, clear both flags, then rebuild the
                    // overlay.
                    Notification notification;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel notificationChannel = new NotificationChannel("Infinity Display","Infinity Display Id", importance);
                        notificationManager.createNotificationChannel(notificationChannel);

                        notification = new NotificationCompat.Builder(this, "Infinity Display")
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.overlay_running))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), pauseResumePendingIntent)
                                .build();

                    }
                    else {
                        notification = new NotificationCompat.Builder(this, "Infinity Display")
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.overlay_running))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), pauseResumePendingIntent)
                                .build();
                    }
                    startForeground(777, notification);
                    hidden = false;
                    paused = false;
                    // overlayView was nulled when pausing, so showOverlay builds a new view with
                    // the current size and orientation, which may differ from those at pause time.
                    showOverlay();
                }
            } else if ("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground".equals(intent.getAction())) {
                // stopSelf leads to onDestroy, which removes the overlay and unregisters the
                // receiver.
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks the system to recreate the service after its process is killed; if no start
        // requests are pending, the redelivered call carries a null intent.
        return START_STICKY;
    }

    /**
     * Builds the overlay view if none exists, then adds it to the window manager and, when
     * enabled, sets up the rounded corners. The two steps sit in separate try blocks, so a failure
     * while building still lets addView be attempted. Callers remove and null any previous view
     * before calling.
     */
    private void showOverlay() {
        try {
            // Runs before the null check so the static screen size is current for the layout
            // params built below.
            updateDisplayMetrics();
            if (overlayView == null) {
                overlayView = new View(getApplicationContext());
                // Up to API 25 the window uses TYPE_SYSTEM_OVERLAY; from API 26 apps must use
                // TYPE_APPLICATION_OVERLAY to draw over other apps. Both flag sets make the window
                // unfocusable and untouchable, so input reaches whatever lies beneath, and let it
                // be laid out over the whole screen past the usual decor limits.
                // PixelFormat.TRANSPARENT lets the zero-alpha gradient stops show the content
                // underneath.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    layoutParams = new WindowManager.LayoutParams(
                            screenWidth, screenHeight,
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                            PixelFormat.TRANSPARENT);
                } else {
                    layoutParams = new WindowManager.LayoutParams(
                            screenWidth, screenHeight,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                            PixelFormat.TRANSPARENT);
                }
                // Anchors the window at the top-start corner so a screen-sized window covers the
                // display exactly.
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                // Paints the gradient; an unrecognised size preference leaves the view with no
                // background, so it stays transparent.
                applyGradientBackground();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            windowManager.addView(overlayView, layoutParams);
            // Corner setup follows addView, once the main view is attached.
            if (roundedCorners) {
                setupCornerRadius();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Fills displayMetrics and the static screen size. From API 17 getRealMetrics reports the full
     * physical display without subtracting areas such as the navigation bar; below that getMetrics
     * is used. For example, a 1080 by 2160 panel in portrait gives screenWidth 1080 and
     * screenHeight 2160, and after rotation the two swap, which is why the configuration receiver
     * rebuilds the window.
     */
    void updateDisplayMetrics() {
        try {
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            Display display = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                display.getRealMetrics(displayMetrics);
            else
                display.getMetrics(displayMetrics);
            //Set Global Variables Now
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the user removes the app's task. It schedules this service to start again one
     * second later with a one-shot ELAPSED_REALTIME alarm, which does not wake the device. The
     * restart intent has no action, so onStartCommand takes none of its branches; the overlay
     * returns through onCreate if the service is created anew. When the "main" preference is true,
     * StickyService is also started.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // Request code 1 keeps this PendingIntent apart from the request-code-0 one that the
        // notification button uses for the same service.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean mainprefval = defaultSharedPreferences.getBoolean("main", false);
        if (mainprefval)
            startService(new Intent(this, StickyService.class));
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Derives r, g and b from the stored colour and sets a symmetric edge gradient as
     * overlayView's background, so overlayView must already exist. The colour comes from
     * "intellicolourval" unless "intellicolour" is false, in which case "colorpicker" is used;
     * both share the same default. The stored colour's alpha is not used, since each gradient stop
     * sets its own alpha.
     */
    void applyGradientBackground() {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Size preference is a string "1" to "4", with "3" as the default.
            String infSize = defaultSharedPreferences.getString("infinitysize", "3");
            overlayColor = defaultSharedPreferences.getInt("intellicolourval", -5987421);
            if(!defaultSharedPreferences.getBoolean("intellicolour", true))
                overlayColor = defaultSharedPreferences.getInt("colorpicker", -5987421);

            // The channels are read from the hex text. Integer.toHexString drops leading zeros, so
            // the length depends on the value: a colour with alpha 0x80 or more is a negative int
            // and yields eight digits, while smaller values give fewer, hence the branches by
            // length.
            String s = Integer.toHexString(overlayColor);
            int r = 0;
            int g = 0;
            int b = 0;
            try {
                // If we have the optional hex unicode prefix, strip it off
                if(s.startsWith("#")) {
                    s = s.substring(1);
                }
                if(s.length() == 0) {
                    b=0;
                    g=0;
                    r= 0;
                } else if(s.length() <= 2) {
                    // Only the blue channel is present
                    b=Integer.parseInt(s, 16);
                    g=0;
                    r=0;
                    // RGB char
                } else if(s.length() == 3) {
                    // Three digits are read one digit per channel without widening, so "abc" gives
                    // r=10, g=11, b=12.
                    r=Integer.parseInt(s.substring(0, 1), 16);
                    g=Integer.parseInt(s.substring(1, 2), 16);
                    b=Integer.parseInt(s.substring(2, 3), 16);
                } else if(s.length() == 4) {
                    // GGBB, red is zero
                    g=Integer.parseInt(s.substring(0, 2), 16);
                    b=Integer.parseInt(s.substring(2, 4), 16);
                    r=0;
                }
                else if(s.length() == 5) {
                    // Five digits: one for red, two each for green and blue; "1a2b3" gives r=1,
                    // g=0xa2=162, b=0xb3=179.
                    r=Integer.parseInt(s.substring(0, 1), 16);
                    g=Integer.parseInt(s.substring(1, 3), 16);
                    b=Integer.parseInt(s.substring(3, 5), 16);
                }
                // RRGGBB
                else if(s.length() == 6) {
                    // Example: "336699" gives r=51, g=102, b=153.
                    r=Integer.parseInt(s.substring(0, 2), 16);
                    g=Integer.parseInt(s.substring(2, 4), 16);
                    b=Integer.parseInt(s.substring(4, 6), 16);
                }
                else if(s.length() == 7) {
                    // Seven digits: the leading digit belongs to alpha and is skipped; "7ff0080"
                    // gives r=255, g=0, b=128.
                    r=Integer.parseInt(s.substring(1, 3), 16);
                    g=Integer.parseInt(s.substring(3, 5), 16);
                    b=Integer.parseInt(s.substring(5, 7), 16);
                }
                else if(s.length() == 8) {
                    // Eight digits: the first two are alpha and are skipped; "ff3366cc" gives
                    // r=51, g=102, b=204.
                    r=Integer.parseInt(s.substring(2, 4), 16);
                    g=Integer.parseInt(s.substring(4, 6), 16);
                    b=Integer.parseInt(s.substring(6, 8), 16);
                }
                else {
                    r=-1;
                    g=-1;
                    b=-1;
                }
            } catch(Exception e) {
                // A parse failure is printed and keeps any channels already assigned, with the
                // rest still 0.
                e.printStackTrace();
            }
            // Maps the size preference to a band level; a higher level puts more transparent stops
            // in the middle, so the tinted bands at the edges get narrower. Unknown strings give
            // -1, which sets no background.
            int sizeLevel;
            switch (infSize) {
                case "1": sizeLevel = 3; break;
                case "2": sizeLevel = 2; break;
                case "3": sizeLevel = 1; break;
                case "4": sizeLevel = 0; break;
                default: sizeLevel = -1;
            }
            // GradientDrawable spaces its colours evenly across the view, so a band's width is its
            // share of the stop intervals. Every level starts and ends with a black stop at alpha
            // 160 and mirrors the tinted stops on both sides, which keeps the two bands equal.
            switch (sizeLevel) {
                case 0:
                    // Level 0 (size "4"): 15 tinted stops, 20 transparent, 15 tinted, 50 in all;
                    // each band fades out at stop 15 of 49 intervals, about 31% of the view per
                    // side.
                    int orientation = getResources().getConfiguration().orientation;
                    GradientDrawable colourdrawable;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Landscape runs the colours top to bottom, tinting the top and bottom
                        // edges; otherwise they run left to right, tinting the left and right
                        // edges. Both arrays hold the same stops.
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(125, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(75, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(30, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(16, r, g, b),
                                        Color.argb(12, r, g, b),
                                        Color.argb(8, r, g, b),
                                        Color.argb(4, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(4, r, g, b),
                                        Color.argb(8, r, g, b),
                                        Color.argb(12, r, g, b),
                                        Color.argb(16, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(30, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(75, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(125, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    else{
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(125, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(75, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(30, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(16, r, g, b),
                                        Color.argb(12, r, g, b),
                                        Color.argb(8, r, g, b),
                                        Color.argb(4, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(4, r, g, b),
                                        Color.argb(8, r, g, b),
                                        Color.argb(12, r, g, b),
                                        Color.argb(16, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(30, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(75, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(125, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    // Only ever reached for a newly created view, before it is added to the
                    // window.
                    overlayView.setBackground(colourdrawable);
                    break;
                // Level 1 (size "3", the default): 11 tinted stops, 30 transparent, 11 tinted, 52
                // in all; each band fades out at stop 11 of 51 intervals, about 22% per side.
                case 1:
                    orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    else{
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    overlayView.setBackground(colourdrawable);
                    break;
                // Level 2 (size "2"): 11 + 36 + 11 = 58 stops; each band reaches transparency at
                // 11 of 57 intervals, about 19% per side.
                case 2:
                    orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    else{
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    overlayView.setBackground(colourdrawable);
                    break;
                // Level 3 (size "1"): 11 + 44 + 11 = 66 stops, the narrowest bands, fading out at
                // 11 of 65 intervals, about 17% per side.
                case 3:
                    orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    else{
                        colourdrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{Color.argb(160, 0, 0,0),
                                        Color.argb(150, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(2, r, g, b),
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,0,0,0,0,0,0,
                                        0,0,0,0,
                                        Color.argb(2, r, g, b),
                                        Color.argb(5, r, g, b),
                                        Color.argb(10, r, g, b),
                                        Color.argb(15, r, g, b),
                                        Color.argb(20, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(25, r, g, b),
                                        Color.argb(50, r, g, b),
                                        Color.argb(100, r, g, b),
                                        Color.argb(150, r, g, b),
                                        Color.argb(160, 0, 0,0)});
                    }
                    overlayView.setBackground(colourdrawable);
                    break;
                // Unrecognised size: overlayView keeps no background.
                default:
                    break;
            }

            //Gradient Colour must Build Based On Size
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
