/*
 * Starts the app the way a launcher would and reports what is on screen. start() resolves the
 * launcher activity from the package manager, drives it to resumed, and idles the main looper so
 * posted startup work runs. A dialog still showing then counts as the screen; otherwise the
 * activity window does. printTexts walks the view tree for text, and the screenshot draws the
 * activity first and any dialog over it.
 */
package com.zalberio.nfghddfg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test of its own: surefire runs it only when named, -Dtest=StartApp):
 * starts the backend stand-in, starts the app from its launcher under Robolectric, prints the texts that the
 * screen shows and writes a screenshot of it to target/start-screen.png.
 */
@RunWith(StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next statement then throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + (screen != activity.getWindow().getDecorView() ? " with " + dialog.getClass().getName() : ""));
        printTexts(activity.getWindow().getDecorView());
        if (screen != activity.getWindow().getDecorView()) printTexts(screen);
        // Math.max keeps each side at least 1 px, because createBitmap throws for a zero width or
        // height, which is what a view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(activity.getWindow().getDecorView().getWidth(), 1),
                Math.max(activity.getWindow().getDecorView().getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        activity.getWindow().getDecorView().draw(canvas);
        if (screen != activity.getWindow().getDecorView()) {
            // Alpha 0x88 (136 of 255, about 53%) black dims the activity, as a dialog scrim would,
            // before the dialog is drawn on top.
            canvas.drawARGB(0x88, 0, 0, 0);
            int[] at = new int[2];
            screen.getLocationOnScreen(at);
            // Shifts the canvas to the dialog window's screen position, so the dialog lands over
            // the activity where it sits.
            canvas.translate(at[0], at[1]);
            screen.draw(canvas);
        }
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth-first, parent before children. A view that is INVISIBLE or GONE is skipped together
     * with its whole subtree, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
