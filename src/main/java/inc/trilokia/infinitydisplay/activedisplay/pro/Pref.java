/*
 * SwitchPreference subclass whose constructors only pass their arguments up, so it behaves exactly
 * like its parent while giving layouts a separate class name.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class Pref extends SwitchPreference {
    public Pref(Context context) {
        super(context);
    }

    public Pref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Pref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
