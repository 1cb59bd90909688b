/*
 * Places a full-screen, translucent FrameLayout over everything on the display as a system window
 * that takes no touches or focus, sized from InfinityDisplayService's screen dimensions.
 * Constructing the view adds the overlay at once; hideOverlay removes it and drops the layout, so
 * later calls do nothing and this instance cannot show it again.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import inc.trilokia.infinitydisplay.activedisplay.R;

public class OverlayView extends View {

    private Context context;
    private FrameLayout layout;
    private WindowManager windowManager;

    private void showOverlay() {
        try {
            WindowManager.LayoutParams params;

            // Up to Android 7.1 the legacy system-overlay window type is used; later releases
            // accept only TYPE_APPLICATION_OVERLAY for windows drawn over other apps.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
                params = new WindowManager.LayoutParams(InfinityDisplayService.screenWidth,
                        InfinityDisplayService.screenHeight,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        InfinityDisplayService.screenWidth,
                        InfinityDisplayService.screenHeight,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }

            // Anchors the window at the top-left corner so the screen-sized width and height cover
            // the display from its origin.
            params.gravity = Gravity.START | Gravity.TOP;
            layout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.overlay_background));
            layout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            layout.setFitsSystemWindows(true);

            // Failures here, such as a missing overlay permission, are caught below and only
            // logged, leaving layout set even though no window was added.
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(layout, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideOverlay() {
        try {
            if (layout != null) {
                // Setting layout to null after removal makes a second call skip the removal.
                windowManager.removeView(layout);
                layout = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public OverlayView(Context context) {
        super(context);
        this.context = context;
        layout = new FrameLayout(this.context);
        // The layout has to exist before this call, because showOverlay reads it.
        showOverlay();
    }
}
