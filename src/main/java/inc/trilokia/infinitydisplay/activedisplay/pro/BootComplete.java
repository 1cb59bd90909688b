/*
 * Boot-time receiver that restarts the display service when the user asked for it. After a boot
 * broadcast it reads the default shared preferences. Only when both the onboot and main flags are
 * true does it start the service with a start-foreground action, post a status notification with
 * id 0 and write main back as true. The low-battery receiver clears main, which keeps this
 * receiver idle on later boots while main stays false.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import cat.ereza.customactivityoncrash.config.CaocConfig;
import inc.trilokia.infinitydisplay.activedisplay.R;

public class BootComplete extends BroadcastReceiver {
    NotificationManager notificationManager;

    public BootComplete() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Points the crash handler's error screen at CrashHelperActivity before any other work is
        // done.
        CaocConfig.Builder.create().errorActivity(CrashHelperActivity.class).apply();

        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        try {
            if (boot) {
                // Both flags default to false, so nothing runs until both have been written.
                boolean ONBOOT = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getBoolean("onboot", false);
                boolean MAIN = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getBoolean("main", false);
                if (ONBOOT && MAIN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent serviceIntent = new Intent(context, InfinityDisplayService.class);
                        serviceIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                        // From Android O, a background receiver must use startForegroundService,
                        // and a channel must exist before a notification can appear on it.
                        context.startForegroundService(serviceIntent);
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        final NotificationChannel channel = new NotificationChannel("Infinity Display",
                                "Infinity Display Id", NotificationManager.IMPORTANCE_LOW);
                        notificationManager.createNotificationChannel(channel);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Infinity Display")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(context.getString(R.string.auto_msg))
                                .setAutoCancel(true);
                        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Id 0 is shared with the low-battery notice, so whichever is posted later
                        // replaces the other.
                        this.notificationManager.notify(0, builder.build());
                    } else {
                        Intent serviceIntent = new Intent(context, InfinityDisplayService.class);
                        serviceIntent.setAction("inc.trilokia.infinitydisplay.activedisplay.InfinityDisplayService.action.startforeground");
                        context.startService(serviceIntent);
                        // Below O the channel id passed to the compat builder is ignored, so no
                        // channel is created on this path.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Infinity Display")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(context.getString(R.string.auto_msg))
                                .setAutoCancel(true);
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, builder.build());
                    }
                    SharedPreferences.Editor defaultSharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context).edit();
                    defaultSharedPreferences.putBoolean("main", true);
                    defaultSharedPreferences.apply();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so no Exception escapes the receiver.
            e.printStackTrace();
        }
    }
}
