/*
 * Foreground service whose only work is to show an ongoing notification as soon as it is created.
 * Tapping the notification opens MainActivity in a fresh task. Its remove action sends a separate
 * request to InfinityDisplayService rather than to this service. Binding is refused, so the
 * service can only be started.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import inc.trilokia.infinitydisplay.activedisplay.R;

public class StickyService extends Service {
    public StickyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("inc.trilokia.infinitydisplay.action.main");
        // NEW_TASK with CLEAR_TASK discards any existing task, so the tap lands on MainActivity
        // with nothing beneath it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and flags 0, a matching pending intent already held by the system is
        // reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent removeintent = new Intent(this, InfinityDisplayService.class);
        removeintent.setAction("inc.trilokia.infinitydisplay.action.pasrem");
        // This pending intent starts the display service with the pasrem action, not this service.
        PendingIntent removependingintent = PendingIntent.getService(this, 0, removeintent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.notification_img);
        Notification notification;

        // From Android O the framework builder is used so the notification can name its channel,
        // which is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationChannel channel = new NotificationChannel("Infinity Display",
                    "Infinity Display Id", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(getApplicationContext(), "Infinity Display")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.remove_notification))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon,
                            128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause, getString(R.string.remove), removependingintent)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "Infinity Display")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.remove_notification))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon,
                            128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause, getString(R.string.remove), removependingintent)
                    .build();
        }
        // Id 777 keeps this notification apart from the id 0 notices posted by the receivers.
        startForeground(777, notification);
    }
}
