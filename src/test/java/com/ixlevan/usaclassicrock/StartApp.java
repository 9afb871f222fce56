package com.ixlevan.usaclassicrock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (its name keeps it out of the normal test run): with the station server
 * running, it launches the manifest's launcher activity under Robolectric, prints what the screen
 * shows and writes a screenshot to target/start.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Frames only as the clock moves: under native graphics, free-running frames would run the
        // clock on for hours while the main looper idles.
        ShadowChoreographer.setPaused(true);
        Device device = new Device();
        final Activity activity = device.launch(null).get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            device.play(100);
        }
        // A fresh start plays the first track; let it run a few seconds.
        for (int i = 0; i < 30; i++) {
            device.play(100);
        }

        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        screen.append("Rows:\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("  ").append(texts(list.getChildAt(i))).append('\n');
        }
        screen.append("Controls:");
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                screen.append(" [").append(activity.findViewById(id).getContentDescription()).append(']');
            }
        }
        screen.append(' ').append(texts(activity.findViewById(R.id.music_controls))).append('\n');
        System.out.print(screen);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The visible texts of a view and its children, joined by " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) {
                    result.append(result.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return result.toString();
    }
}
