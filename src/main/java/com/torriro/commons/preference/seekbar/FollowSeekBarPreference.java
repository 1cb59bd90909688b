/*
 * Variant of the seek bar dialog preference whose value-and-unit label moves along above the
 * thumb. The parent builds and attaches the views. This class then shrinks the label row to its
 * own width and shifts it sideways with setX whenever the thumb moves: once after layout, and
 * again on every progress change.
 */
package com.torriro.commons.preference.seekbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class FollowSeekBarPreference extends SeekBarDialogPreference {
    private static final String TAG = FollowSeekBarPreference.class.getSimpleName();

    @TargetApi(21)
    public FollowSeekBarPreference(Context context) {
        super(context);
    }

    public FollowSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FollowSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public FollowSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Gives the thumb drawable's left edge, found as its center minus half its width. A
     * 40-pixel-wide thumb centered at 120 yields 100.
     */
    private float getThumbX() {
        Drawable thumb = seekBar.getThumb();
        return thumb.getBounds().exactCenterX() - thumb.getBounds().width()/2f;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Log.d(TAG, "onBindDialogView");

        // The cast holds because the parent added the container with LinearLayout params. Wrapping
        // its width lets setX move a label-sized box rather than a full-width row.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);

        syncViews();
        // The thumb has its final bounds only once the seek bar is laid out, so the label is
        // placed again then.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                container.setX(getThumbX());
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setValue clamps the value and updates the label text before the label is repositioned.
        setValue(progress);

        container.setX(getThumbX());
    }
}
