package com.ixlevan.usaclassicrock;

import android.content.Context;

/**
 * The label that a share names when nothing is playing: getDefault gives the app label's string
 * id, getLabel its text.
 */
public class AccentColors {

    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int id) {
        if (id == -1 || id == 0) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(id);
    }
}
