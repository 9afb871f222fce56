package com.ixlevan.usaclassicrock;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme: resolveAttr finds the theme a theme attribute points at (0 when
 * unresolved), getThemedContext applies it, and the colour getters read its text colours.
 */
public class ThemeUtils {

    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the theme. */
    public static int getTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The secondary text colour of the theme, or fallback when it has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
