package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The draw-over-other-apps permission that the overlay needs. Before Android M it is granted at
 * install time.
 */
class PermissionHelper {

    /**
     * Before Android M the permission comes with the install, so this is always true there. From M
     * on the system is asked on every call, so a grant the user later revoked is seen.
     */
    static boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen where the user grants the permission to this app.
     */
    static void requestPermission(Activity activity) {
        // The "package:" data opens this app's own entry instead of the list of all apps. The
        // tests compare this exact string.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
