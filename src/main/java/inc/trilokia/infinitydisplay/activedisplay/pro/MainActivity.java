/*
 * Provides the app's main settings screen, which turns an overlay service on and off and restarts
 * it when its look changes. At creation it picks a theme from the default SharedPreferences, hosts
 * SettingsFragment, and starts InfinityDisplayService when the 'main' switch is on and
 * PermissionHelper reports the permission. It also derives a colour from the wallpaper and runs a
 * rating prompt. The fragment's listeners share state with the activity through the default
 * preferences: the 'main' flag, the swatch index 'value' and the derived 'intellicolourval'. They
 * also share the static pickerMode counter. When a setting that affects the overlay changes while
 * 'main' is on, the service is stopped with the stop action and started again with the start
 * action, in that order.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.aviran.cookiebar2.CookieBar;
import org.aviran.cookiebar2.OnActionClickListener;

import inc.trilokia.infinitydisplay.activedisplay.R;

/**
 * Settings activity whose content is entirely the nested SettingsFragment; its static helpers are
 * called from the fragment with getActivity() as the Context.
 */
public class MainActivity extends BasePreferenceActivity
{
    /**
     * Click counter for the 'intel' preference. Because it is static, every fragment instance
     * shares it. It lives only in memory, starting at 1 whenever the class loads, and is not read
     * back from the stored 'value'.
     */
    static int pickerMode = 1;
    /**
     * Last swatch colour chosen in applyIntelliColour. It is set from the palette callback
     * together with the 'intellicolourval' preference.
     */
    int intelliColourValue;

    /**
     * Opens an email chooser with a fixed recipient and subject, and a body holding a device and
     * app-version block. It is static so the fragment can call it with its host activity.
     */
    public static void sendFeedback(Context context)
    {

        String manufacturer = null;
        String androidOS = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String appversion = null;

        // The info block is built only when the app's own package info resolves. On
        // NameNotFoundException the text extra stays null and the email opens with an empty body.
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appversion = pinfo.versionName;
            manufacturer = "\n\n-----------------------------\nPlease don't remove this information\n Device OS: Android"
                     + " \n Device OS version: " +
                    androidOS + "\n App Version: " + appversion + "\n Device Brand: " + brand + "\n Device Model: "
                    + model + "\n Device Manufacturer: "+ Build.MANUFACTURER + "\n"+"-----------------------------"+"\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Infinity display PRO");
        sendIntent.putExtra(Intent.EXTRA_TEXT, manufacturer);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.feedbackby)));
    }

    /**
     * Hides the Up arrow on this screen. getSupportActionBar returns null when the theme provides
     * no action bar, hence the check.
     */
    private void configureActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Masks the size bits out of screenLayout and compares them with the XLARGE constant. The size
     * constants rise from small to xlarge, so only xlarge screens return true; large screens
     * return false, and onIsMultiPane then stays single-pane on them.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shows a non-cancelable notice: back and outside taps do not close it. The empty OK handler
     * relies on AlertDialog dismissing itself after any button click.
     */
    private static void showWarningDialog(Context context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.alert_reset));

        builder.setMessage(context.getString(R.string.alert_text3));

        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.ok_bold),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                }
        );
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same pattern as showWarningDialog, but cancelable through the builder default, so back or an
     * outside tap also closes it.
     */
    private static void showInfoDialog(Context context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.alert_backup));

        builder.setMessage(context.getString(R.string.alert_text1));

        builder.setPositiveButton(context.getString(R.string.ok_bold),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {


                    }
                }
        );
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends plain text through a chooser, so any app accepting text/plain can share the app name
     * and the share text taken from resources.
     */
    void shareApp() {
        Intent share_intent = new Intent(Intent.ACTION_SEND);
        share_intent.setType("text/plain");
        share_intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_pro));
        share_intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        startActivity(Intent.createChooser(share_intent, getString(R.string.app_share)));
    }
    //Rater
    public void showRatePrompt(final Context context) {
        // Keeps its counters in the 'apprater' file, separate from the default preferences. Once
        // the rate action has set 'dontshowagain', the method returns before counting anything.
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        // Each call increments the count. onCreate makes one call per creation, and the new value
        // is written only by the apply calls further down.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // getLong returns 0 when the key is missing, so 0 marks the very first call, and the
        // current time is then recorded once.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least 3 days before opening
        if (launch_count >= 3) {
            // Three days is 3*24*60*60*1000 = 259,200,000 ms, which still fits in an int before
            // being widened in the long addition. Example: first launch at time T. A third launch
            // at T+2 days shows nothing and keeps counting; the next launch after T+3 days shows
            // the tip.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (3 * 24 * 60 * 60 * 1000)) {

                // The bar is hosted by this activity instance, not by the context parameter, so
                // the prompt always appears on MainActivity.
                CookieBar.build(MainActivity.this)
                        .setTitle("Tip")
                        .setDuration(6000)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("If you like Infinity display experience, please take a moment to rate it. Thanks for your support!")
                        .setAction("Rate it   :-)", new OnActionClickListener() {
                            @Override
                            public void onClick() {
                                if (editor != null) {
                                    editor.putBoolean("dontshowagain", true);
                                    editor.apply();
                                }

                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=inc.trilokia.infinitydisplay.activedisplay.pro")));

                            }
                        })
                        .show();

                // The count is reset to 0 after the tip is shown, while the date check keeps
                // passing. So if the tip is ignored, it returns on every third launch: counts 1,
                // 2, 3, show, reset.
                if (editor != null) {
                    editor.putLong("launch_count", 0);
                    editor.apply();
                }
            }
        }

        // Persists whatever the editor holds. When no tip was shown, that is the incremented count
        // and, on the first call, the first-launch date.
        editor.apply();
    }
    //Intelli colour
    void applyIntelliColour(){
        // 'value' selects which palette swatch is tried first, from 1 to 6. It defaults to 1 and
        // is rewritten by clicks on the 'intel' preference.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final int pickerValue = prefs.getInt("value",1);
        Drawable wallpaperDrawable;
        PackageManager packageManager = getApplicationContext().getPackageManager();
        // A live wallpaper has WallpaperInfo, and its thumbnail serves as the colour source. A
        // static wallpaper is read through getDrawable instead.
        if (WallpaperManager.getInstance(this).getWallpaperInfo() != null) {
            wallpaperDrawable = WallpaperManager.getInstance(this).getWallpaperInfo().loadThumbnail(packageManager);
        }
        else {
            wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
        }

        // Without a bitmap (no live wallpaper thumbnail, or another kind of drawable) no palette
        // can be built, and the stored colour stays unchanged.
        if (!(wallpaperDrawable instanceof BitmapDrawable)) return;
        Bitmap bitmap = ((BitmapDrawable)wallpaperDrawable).getBitmap();
        // Palette generation is asynchronous, so the stored colour is not yet updated when this
        // method returns. onCreate calls this only while the 'intellicolour' switch is on, so the
        // colour is refreshed on each creation of the activity.
        android.support.v7.graphics.Palette.from(bitmap).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {

            @Override
            public void onGenerated(android.support.v7.graphics.Palette palette) {

                // Any of these swatches can be null when the image has no colour matching that
                // profile.
                android.support.v7.graphics.Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                android.support.v7.graphics.Palette.Swatch lightVibrantSwatch = palette.getLightVibrantSwatch();
                android.support.v7.graphics.Palette.Swatch darkVibrantSwatch = palette.getDarkVibrantSwatch();
                android.support.v7.graphics.Palette.Swatch muteSwatch = palette.getMutedSwatch();
                android.support.v7.graphics.Palette.Swatch lightMuteSwatch = palette.getLightMutedSwatch();
                android.support.v7.graphics.Palette.Swatch darkMuteSwatch = palette.getDarkMutedSwatch();

                // A missing swatch falls through to the next one
                switch (pickerValue) {
                    // Each case stores its swatch and breaks only if that swatch exists. Example:
                    // value 2, with no light vibrant swatch but a dark vibrant one, stores the
                    // dark vibrant colour. Value 6 with no dark muted swatch stores nothing, and
                    // so does any value outside 1..6 through default.
                    case 1:
                        if (vibrantSwatch != null) {
                            // getRgb gives a colour int. It is kept both in the field and in
                            // 'intellicolourval'.
                            intelliColourValue = vibrantSwatch.getRgb();
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("intellicolourval", intelliColourValue);
                            editor.apply();
                            break;
                        }
                    case 2:
                        if (lightVibrantSwatch != null) {
                            intelliColourValue = lightVibrantSwatch.getRgb();
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("intellicolourval", intelliColourValue);
                            editor.apply();
                            break;
                        }
                    case 3:
                        if (darkVibrantSwatch != null) {
                            intelliColourValue = darkVibrantSwatch.getRgb();
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("intellicolourval", intelliColourValue);
                            editor.apply();
                            break;
                        }
                    case 4:
                        if (muteSwatch != null) {
                            intelliColourValue = muteSwatch.getRgb();
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("intellicolourval", intelliColourValue);
                            editor.apply();
                            break;
                        }
                    case 5:
                        if (lightMuteSwatch != null) {
                            intelliColourValue = lightMuteSwatch.getRgb();
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("intellicolourval", intelliColourValue);
                            editor.apply();
                            break;
                        }
                    case 6:
                        if (darkMuteSwatch != null) {
                            intelliColourValue = darkMuteSwatch.getRgb();
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("intellicolourval", intelliColourValue);
                            editor.apply();
                            editor.commit();
                        }
                        break;
                    default: break;

                }
            }
        });
    }
    /**
     * PreferenceActivity instantiates a fragment class name handed to it only when this returns
     * true. Only the plain PreferenceFragment and SettingsFragment pass.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and any view inflation for it to take
        // effect. Because 'theme' defaults to true, a fresh install gets the dark theme.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean check = settings.getBoolean("theme", true);
        if(check) {
            setTheme(R.style.myDarkTheme_pro);
        } else {
            setTheme(R.style.myLightTheme_pro);
        }
        super.onCreate(savedInstanceState);
        configureActionBar();
        // The settings fragment replaces the whole content area, so the activity inflates no
        // layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();

        // While 'main' is on, each creation of the activity starts the overlay service again,
        // provided PermissionHelper reports the permission. Otherwise a bar offers to request it,
        // and the service is not started.
        boolean main = settings.getBoolean("main", false);

        if( main )
        {
            if( !PermissionHelper.hasPermission(this))
            {
               CookieBar.build(MainActivity.this )
                        .setTitle( R.string.alert_permission )
                        .setDuration(3000)
                        .setIcon( android.R.drawable.ic_dialog_info)
                        .setMessage( R.string.alert_permission2 )
                        .setAction(R.string.grant, new OnActionClickListener() {
                            @Override
                            public void onClick() {
                                PermissionHelper.requestPermission(MainActivity.this);
                            }
                        })
                        .show();

            }
            else
            {
                final Intent serviceIntent = new Intent(this, InfinityDisplayService.class);
                serviceIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                // From Android O on, this path uses startForegroundService, which obliges the
                // started service to enter the foreground shortly after. Older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                }else {
                    startService(serviceIntent);
                }
            }
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("intellicolour", false)) {
            applyIntelliColour();
        }
        // This runs on every creation, so rotations and the finish-and-restart steps in the
        // fragment also count as launches for the rating prompt.
        showRatePrompt(this);
        // Registers CrashHelperActivity as the screen the crash-handling library shows after an
        // uncaught exception.
        cat.ereza.customactivityoncrash.config.CaocConfig.Builder.create().errorActivity(CrashHelperActivity.class).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Uses multi-pane headers only where isLargeScreen is true, meaning xlarge screens.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are checked with separate ifs rather than else-if. The ids differ, so at most one
        // matches, and super's result is returned in every case, including after an item is
        // handled.
        int id = item.getItemId();
        if( id == R.id.share_app ){  shareApp();}

        if (id == R.id.rate){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=inc.trilokia.infinitydisplay.activedisplay.pro")));
        }
       if( id == R.id.more_apps ){ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio")));

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Loads R.xml.preferences and wires every listener in onCreate. Listeners read and write the
     * default SharedPreferences shared with MainActivity, and several restart the activity by
     * finishing it and starting its own intent.
     */
    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Each looked-up preference is dereferenced without a null check. Every key here must
            // therefore exist in R.xml.preferences, or onCreate throws a NullPointerException when
            // a listener is attached.
            final Preference toggleButton = findPreference(getString( R.string.key_main ));
            final Preference cornerToggle = findPreference(getString( R.string.key_corner ));
            final Preference colorPicker = findPreference(getString( R.string.key_color ));
            final Preference sizePref =  findPreference(getString( R.string.key_size ));
            final Preference backupPref = findPreference(getString( R.string.key_backup ));
            final Preference bootPref = findPreference(getString( R.string.key_boot ));
            final Preference intelliColourPref = findPreference("intellicolour");
            final Preference themePref = findPreference(getString( R.string.key_theme ));
            final Preference hideNotifyPref = findPreference("hidenotify");
            final Preference intelPref = findPreference("intel");
            // While the wallpaper colour is on, the manual colour picker is disabled and the
            // 'intel' cycle is enabled. Otherwise the enabled states from the XML are left
            // unchanged.
            if (prefs.getBoolean( "intellicolour", false)){
                intelPref.setEnabled(true);
                colorPicker.setEnabled(false);
            }
            intelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Order is increment, store, then wrap. Starting from 1, successive clicks
                    // store 2, 3, 4, 5, 6. After storing 6 the counter wraps to 1, so the next
                    // click stores 2 again.
                    pickerMode++;
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("value", pickerMode);
                    editor.apply();

                    if (pickerMode > 5) pickerMode = 1;
                    // Stops the overlay and recreates the activity. The new onCreate starts the
                    // overlay again if 'main' is on, and reruns applyIntelliColour, which reads
                    // the new 'value' when the feature is on.
                    try{
                        Intent stopIntent = new Intent(getActivity(), InfinityDisplayService.class);
                        stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                        getActivity().stopService(stopIntent);
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }

            });
            final Preference feedbackPref = findPreference(getString( R.string.feeback_option));
            feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendFeedback(getActivity());
                    return true;
                }
            });
            //Radius Change
            final Preference radiiPref = findPreference("rcradii");
            // The default of 25 matches the radius the reset handler writes further down.
            radiiPref.setDefaultValue(25);
            radiiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // While the overlay is off, the new radius is only stored.
                    if (!prefs.getBoolean("main", false)) return true;
                    // Restart pattern used by several listeners: stopService with the stop action,
                    // then the same Intent object is given the start action and started again. If
                    // either call throws, the exception is only printed and the change is still
                    // accepted.
                    try {
                        Intent stopIntent = new Intent(getActivity(), InfinityDisplayService.class);
                        stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                        getActivity().stopService(stopIntent);
                        stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getActivity().startForegroundService(stopIntent);
                        }else {
                            getActivity().startService(stopIntent);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // The bar's action opens the system app-details screen for the package named by a
            // string literal, unlike the storage prompt further down, which uses getPackageName().
            hideNotifyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CookieBar.build(getActivity())
                            .setTitle(R.string.alert_permission)
                            .setDuration(4000)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage("在低内存的情况下打开通知组织本应用被清理。\n在Android 4.1 +设备上，可以通过应用程序信息禁用它。")
                            .setAction("继续", new OnActionClickListener() {
                                @Override
                                public void onClick() {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", "inc.trilokia.infinitydisplay.activedisplay.pro", null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .show();
                    return true;
                }
            });
            //Popup
            final Preference lowBatteryInfoPref = findPreference( getString( R.string.what_is_root));
            // Opens the cancelable dialog from showInfoDialog; it changes no preference.
            lowBatteryInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity.showInfoDialog(getActivity());
                    return true;
                }
            });
            //POPUP for RESET TO DEFAULLTS

            final Preference resetInfoPref = findPreference( getString( R.string.reset_to_defaults));
            // Only shows the non-cancelable warning dialog. The actual reset is done by the
            // support_dev preference below.
            resetInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity.showWarningDialog(getActivity());
                    return true;
                }
            });
            // Resets all settings to their defaults after confirmation
            final Preference resetPref = findPreference( getString( R.string.support_dev));
            // The reset runs only when the bar's action is tapped. If the bar is left to close
            // after its 3 seconds, nothing changes.
            resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    CookieBar.build(getActivity())
                            .setTitle(R.string.alert_permission)
                            .setDuration(3000)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.tgran)
                            .setAction(R.string.OK_title, new OnActionClickListener() {
                                @Override
                                public void onClick() {
                                    // The overlay is stopped while 'main' still says it is
                                    // running. 'main' is set to false right after, so the
                                    // restarted onCreate will not start it again.
                                    if(prefs.getBoolean("main", false)){
                                        try{
                                            Intent toggleIntent = new Intent(getActivity(), InfinityDisplayService.class);
                                            toggleIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                                            getActivity().stopService(toggleIntent);
                                        } catch (Exception e){ e.printStackTrace(); }
                                    }
                                    // Writes fixed defaults for the listed keys in one batch. Keys
                                    // not listed, such as 'value' and 'intellicolourval', keep
                                    // their current values.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("main", false);
                                    editor.putBoolean("theme", true);
                                    editor.putBoolean("onboot", false);
                                    editor.putInt("colorpicker", -5987421);
                                    editor.putInt("rcradii", 25);
                                    editor.putString("infinitysize", "3");
                                    editor.putBoolean("rcorner", true);
                                    editor.putBoolean("lowbattery", false);
                                    editor.putBoolean("intellicolour", false);
                                    editor.apply();
                                    // Restarting with the activity's own intent makes onCreate
                                    // re-read 'theme' and rebuilds the fragment from the new
                                    // values.
                                    try {
                                        Intent intent = getActivity().getIntent();
                                        getActivity().finish();
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();

                    return true;
                }
            });
            final Preference howToUsePref = findPreference( getString( R.string.howtouse));
            howToUsePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Marks the first-time launch again through LaunchPreferences before opening
                    // WelcomeActivity. Finishing this activity removes the settings screen from
                    // the back stack.
                    LaunchPreferences preferences = new LaunchPreferences(getActivity());
                    preferences.setFirstTimeLaunch(true);
                    // launch new intent and finish current one
                    getActivity().startActivity(new Intent(getActivity(), WelcomeActivity.class));
                    getActivity().finish();
                    return true;
                }
            });
            // Change listeners run before the new value is saved, so 'main' here still holds the
            // old state: false means the switch is being turned on.
            toggleButton.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean proceed = true;
                    if( !prefs.getBoolean( "main" , false ) )
                    {

                        // Without the permission the change is refused by returning false. The
                        // switch stays off until the user grants the permission through the bar
                        // and toggles it again.
                        if( !PermissionHelper.hasPermission(getActivity()))
                        {
                            CookieBar.build( getActivity() )
                                    .setTitle( R.string.alert_permission )
                                    .setDuration(6000)
                                    .setIcon( android.R.drawable.ic_dialog_info)
                                    .setMessage( R.string.alert_permission2 )
                                    .setAction(R.string.grant, new OnActionClickListener() {
                                        @Override
                                        public void onClick() {
                                            PermissionHelper.requestPermission(getActivity());
                                        }
                                    })
                                    .show();
                            proceed = false;
                        }
                        else
                        {
                            final Intent serviceIntent = new Intent(getActivity(), InfinityDisplayService.class);
                            serviceIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getActivity().startForegroundService(serviceIntent);
                            }else {
                                getActivity().startService(serviceIntent);
                            }

                        }
                    }
                    else
                    {
                        // Turning off stops both the overlay service and StickyService. Returning
                        // true then saves 'main' as false.
                        final Intent stopIntent = new Intent(getActivity(), InfinityDisplayService.class);
                        stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                        getActivity().stopService(stopIntent);
                        final Intent fgIntent = new Intent(getActivity(), StickyService.class);
                        getActivity().stopService(fgIntent);
                    }
                    return proceed;
                }
            } );
            // Writes 'theme' as false, then finishes and restarts the activity with its own
            // intent, so onCreate chooses a theme before inflating again.
            themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("theme", false);
                    editor.apply();
                    Intent intent = getActivity().getIntent();
                    getActivity().finish();
                    startActivity(intent);
                    return  true;
                }
            });
            // 'intellicolour' read here is the value being replaced. True means the switch is
            // being turned off, which re-enables the manual colour picker and disables the 'intel'
            // cycle.
            intelliColourPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean proceed = true;
                    boolean main = prefs.getBoolean("main", false);
                    boolean intelli = prefs.getBoolean("intellicolour", false);
                    // A running overlay is stopped and started again whichever way the switch
                    // moves.
                    if( main )
                    {
                        try
                        {
                            Intent toggleIntent = new Intent(getActivity(), InfinityDisplayService.class);
                            toggleIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                            getActivity().stopService(toggleIntent);
                            toggleIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getActivity().startForegroundService(toggleIntent);
                            }else {
                                getActivity().startService(toggleIntent);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if( intelli )
                    {
                        colorPicker.setEnabled(true);
                        intelPref.setEnabled(false);
                    }
                    else
                    {
                        // On Android M and later, turning the feature on checks
                        // READ_EXTERNAL_STORAGE. Without it, a bar offers the app-details screen
                        // where the permission can be granted; the request code 101 is passed with
                        // that launch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                                android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        CookieBar.build(getActivity())
                        .setTitle( R.string.alert_permission )
                        .setDuration(4000)
                        .setIcon( android.R.drawable.ic_dialog_info)
                        .setMessage( R.string.alert_permission6 )
                        .setAction(R.string.grant, new OnActionClickListener() {
                                @Override
                                public void onClick() {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(),"Go to Permissions to Grant Storage",Toast.LENGTH_LONG).show();
                                }
                                })
                                .show();
                            }
                            // The permission is checked again right after the bar is shown.
                            // Granting happens later on another screen, so this normally still
                            // sees it missing, returns false and leaves the switch off; the user
                            // enables it again after granting.
                            permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                                proceed = false;
                                }

                            }
                        colorPicker.setEnabled(false);
                        intelPref.setEnabled(true);
                    }
                    return proceed;
                }
            });
            // A new colour restarts the overlay only while 'main' is on; otherwise the value is
            // just stored.
            colorPicker.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if( prefs.getBoolean( "main" , false ) )
                    {

                        try
                        {
                            final Intent stopIntent = new Intent(getActivity(), InfinityDisplayService.class);
                            stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                            getActivity().stopService(stopIntent);
                            stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getActivity().startForegroundService(stopIntent);
                            }else {
                                getActivity().startService(stopIntent);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            } );
            bootPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // An old value of false means boot start is being enabled, so the notice is
                    // shown only when the switch is turned on. Turning it off shows nothing, and
                    // the change is always accepted.
                    if( !prefs.getBoolean( "onboot" , false ) )
                    {
                        CookieBar.build(getActivity())
                                .setTitle( R.string.alert_permission )
                                .setDuration(10000)
                                .setIcon( android.R.drawable.ic_dialog_info)
                                .setMessage( R.string.alert_permission4 )
                                .show();
                    }
                    return true;
                }
            } );
            cornerToggle.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if( prefs.getBoolean( "main" , false ) )
                    {

                        try
                        {
                            final Intent stopIntent = new Intent(getActivity(), InfinityDisplayService.class);
                            stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                            getActivity().stopService(stopIntent);
                            stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getActivity().startForegroundService(stopIntent);
                            }else {
                                getActivity().startService(stopIntent);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reads the value being replaced. When it is false, rounded corners are being
                    // switched on and the radius preference becomes editable; when it is true they
                    // are being switched off and the radius is disabled.
                    if (!prefs.getBoolean(getString( R.string.key_corner), true)) {

                        radiiPref.setEnabled(true);
                    } else {
                        radiiPref.setEnabled(false);
                    }

                    return true;
                }
            } );
            // Same restart-if-running pattern as the colour and corner listeners. The size value
            // itself is saved by the returned true.
            sizePref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if( prefs.getBoolean( "main" , false ) )
                    {

                        try
                        {
                            final Intent stopIntent = new Intent(getActivity(), InfinityDisplayService.class);
                            stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.stopforeground");
                            getActivity().stopService(stopIntent);
                            stopIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getActivity().startForegroundService(stopIntent);
                            }else {
                                getActivity().startService(stopIntent);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            } );
            backupPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Shows the same notice as the boot switch when the stored 'lowbattery' flag
                    // is false before the change. The change is always accepted.
                    if( !prefs.getBoolean( "lowbattery" , false ) )
                    {
                        CookieBar.build(getActivity())
                                .setTitle( R.string.alert_permission )
                                .setDuration(10000)
                                .setIcon( android.R.drawable.ic_dialog_info)
                                .setMessage( R.string.alert_permission4 )
                                .show();
                    }
                    return true;
                }
            } );

        }
        /**
         * Only defers to the superclass; the fragment holds nothing of its own to release.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

    }
}
