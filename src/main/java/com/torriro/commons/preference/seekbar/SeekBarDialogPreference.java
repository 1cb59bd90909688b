/*
 * Integer preference edited in a dialog that holds an explanation line, a value-plus-unit label
 * and a seek bar. Attributes are read at construction, onCreateDialogView builds fresh views each
 * time the dialog opens, and onBindDialogView attaches them. Dragging changes only the in-memory
 * value, through onProgressChanged and setValue. onDialogClosed either persists that value once
 * the change listener agrees or reloads the stored number, so cancelling discards the drag.
 */
package com.torriro.commons.preference.seekbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarDialogPreference
    extends DialogPreference
    implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = SeekBarDialogPreference.class.getSimpleName();

    /**
     * Padding in raw pixels on all four sides of the dialog layout, read as a plain integer
     * attribute.
     */
    protected int padding;

    protected SeekBar seekBar;
    protected TextView valueView;
    /**
     * Current value. While the dialog is open it tracks the seek bar, and it is the number that
     * gets persisted.
     */
    protected int value;
    protected int maxValue;
    protected String unit;
    protected TextView unitView;
    protected String explain;
    protected TextView explainView;
    protected LinearLayout container;

    @TargetApi(21)
    public SeekBarDialogPreference(Context context) {
        this(context, null);
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    /**
     * Dependents are notified only when the disabling state flips across the write. A persist that
     * leaves it unchanged sends nothing.
     */
    public void persistValue() {
        boolean wasBlocking = shouldDisableDependents();

        if (shouldPersist()) {
            persistInt(value);
            Log.d(TAG, "Persist value " + value);
        }

        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Clamps to 0 through the seek bar max, so with a max of 100 a request of 130 stores 100. It
     * reads seekBar and valueView, so the dialog view must already exist.
     */
    public void setValue(int value) {
        if (value < 0)
            value = 0;
        if (value > seekBar.getMax())
            value = seekBar.getMax();

        this.value = value;
        valueView.setText(String.valueOf(value));
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        // maxValue falls back to 100 and padding to 0. unit and explain stay null when absent,
        // which leaves those text views empty.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        try {
            maxValue = a.getInt(R.styleable.SeekBarPreference_maxValue, 100);
            unit = a.getString(R.styleable.SeekBarPreference_unit);
            explain = a.getString(R.styleable.SeekBarPreference_explain);
            padding = a.getInt(R.styleable.SeekBarPreference_padding, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Clears every child of the layout the seek bar sat in, including the explanation and label
     * views added beside it. addView rejects a child that still has a parent.
     */
    protected void removeSeekBarFromParent() {
        ViewParent parent = seekBar.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeAllViews();
        }
    }

    protected void syncViews() {
        seekBar.setProgress(value);
        valueView.setText(String.valueOf(value));
        notifyChanged();
    }

    protected void restoreValue() {
        // When nothing is stored, getPersistedInt hands back the current value, so that value is
        // kept and only clamped.
        setValue(getPersistedInt(value));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Log.d(TAG, "onBindDialogView");

        removeSeekBarFromParent();

        LinearLayout layout = (LinearLayout) view;
        layout.addView(explainView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // This order sets the vertical stacking: explanation, then label row, then seek bar.
        layout.addView(seekBar, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        syncViews();
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        explainView = new TextView(getContext());
        explainView.setText(explain);
        explainView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        seekBar = new SeekBar(getContext());
        seekBar.setMax(maxValue);
        seekBar.setOnSeekBarChangeListener(this);

        valueView = new TextView(getContext());
        valueView.setText(String.valueOf(value));
        unitView = new TextView(getContext());
        unitView.setText(unit);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        container.addView(valueView);
        container.addView(unitView);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // On confirm, the change listener may veto persisting. On cancel, the stored value
        // replaces whatever was dragged.
        if (positiveResult) {
            if (callChangeListener(value)) {
                persistValue();
            }
        } else {
            restoreValue();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setValue(progress);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute becomes 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if(restoreValue) {
            // Assigned straight to the field because no dialog views exist yet, so this path skips
            // the clamping in setValue.
            value = getPersistedInt(value);
        }
        else {
            value = (int) defaultValue;
            persistValue();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
