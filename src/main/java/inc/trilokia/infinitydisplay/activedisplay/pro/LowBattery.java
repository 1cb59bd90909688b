/*
 * Receiver that shuts the display service down when the system reports low battery, if the user
 * enabled that. With both the lowbattery and main flags true, it stops the service, posts a notice
 * with id 0 and writes main as false. Clearing main also stops the boot receiver from restarting
 * the service on later boots, since that receiver requires main to be true.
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

public class LowBattery extends BroadcastReceiver {
    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        CaocConfig.Builder.create().errorActivity(CrashHelperActivity.class).apply();
        // The action is compared without regard to case, and any other intent is ignored.
        boolean battery = Intent.ACTION_BATTERY_LOW.equalsIgnoreCase(intent.getAction());

        try {
            if (battery) {
                final SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(context);

                boolean LOWBATTERY = sharedPrefs.getBoolean("lowbattery", false);
                boolean MAIN = sharedPrefs.getBoolean("main", false);
                // Both flags default to false, so nothing happens while either is unset.
                if (LOWBATTERY && MAIN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Stopping a service that is not running has no effect, so the stop is
                        // issued without checking first.
                        context.stopService(new Intent(context, InfinityDisplayService.class));
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        final NotificationChannel channel = new NotificationChannel("Infinity Display",
                                "Infinity Display Id", NotificationManager.IMPORTANCE_LOW);
                        // The channel is created before posting, as Android O requires. Creating
                        // it again with the same id does not add a second channel.
                        notificationManager.createNotificationChannel(channel);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Infinity Display")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(context.getString(R.string.low_msg))
                                .setAutoCancel(true);
                        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Id 0 matches the boot notice, so this one replaces it if that notice is
                        // still shown.
                        this.notificationManager.notify(0, builder.build());
                    } else {
                        context.stopService(new Intent(context, InfinityDisplayService.class));
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Infinity Display")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(context.getString(R.string.low_msg))
                                .setAutoCancel(true);
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, builder.build());
                    }
                    SharedPreferences.Editor defaultSharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context).edit();
                    defaultSharedPreferences.putBoolean("main", false);
                    defaultSharedPreferences.apply();

                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed. If one occurs before the write, main keeps its
            // old value.
            e.printStackTrace();
        }
    }
}
