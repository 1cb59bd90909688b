package org.aviran.cookiebar2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the banner library, which no registry serves. show() lays a banner with icon,
 * title, message and an optional action button over the top of the activity's window; the action
 * runs its listener and dismisses the banner, which otherwise dismisses itself after the duration.
 */
public class CookieBar {
    private final Activity activity;
    private CharSequence title;
    private CharSequence message;
    private CharSequence action;
    private OnActionClickListener actionListener;
    private int icon;
    private long duration = 2000;

    private CookieBar(Activity activity) {
        this.activity = activity;
    }

    public static CookieBar build(Activity activity) {
        return new CookieBar(activity);
    }

    public CookieBar setTitle(int resId) {
        return setTitle(activity.getString(resId));
    }

    public CookieBar setTitle(String title) {
        this.title = title;
        return this;
    }

    public CookieBar setMessage(int resId) {
        return setMessage(activity.getString(resId));
    }

    public CookieBar setMessage(String message) {
        this.message = message;
        return this;
    }

    public CookieBar setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public CookieBar setIcon(int resId) {
        this.icon = resId;
        return this;
    }

    public CookieBar setAction(int resId, OnActionClickListener listener) {
        return setAction(activity.getString(resId), listener);
    }

    public CookieBar setAction(String action, OnActionClickListener listener) {
        this.action = action;
        this.actionListener = listener;
        return this;
    }

    public void show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundColor(Color.rgb(33, 33, 33));
        banner.setPadding(24, 24, 24, 24);
        if (icon != 0) {
            ImageView iconView = new ImageView(activity);
            iconView.setImageResource(icon);
            banner.addView(iconView);
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(24, 0, 24, 0);
        for (CharSequence text : new CharSequence[]{title, message}) {
            if (text != null) {
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.WHITE);
                textView.setText(text);
                texts.addView(textView);
            }
        }
        banner.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                decor.removeView(banner);
            }
        };
        if (action != null) {
            Button button = new Button(activity);
            button.setText(action);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onClick();
                    dismiss.run();
                }
            });
            banner.addView(button);
        }
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.postDelayed(dismiss, duration);
    }
}
