/*
 * Launches the app from its own launcher intent under Robolectric's native graphics mode, then
 * builds each activity that the newest screen starts, until one starts none. The last screen's
 * visible texts are printed, and its view tree is drawn into a 1080 by 1920 PNG under target.
 */
package com.velrino.VPN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a tap on its launcher icon does, prints the texts of the screen that comes up
 * and saves a picture of it: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.startService();
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity top = Robolectric.buildActivity(MainHandler.class, launcher).setup().get();
        AppHost.await(() -> AppHost.app().initialized);
        AppHost.await(() -> true);
        // The system shows the screens that the app starts on top.
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; AppHost.await(() -> true)) {
            // An implicit intent has no component and fails here; a class that is not an Activity
            // throws ClassCastException.
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        View screen = top.getWindow().getDecorView();
        print(screen);
        // EXACTLY specs force the decor view to the bitmap's size, 1080 by 1920 pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start-screen.png");
    }

    /**
     * Prints each non-empty TextView text depth first; a view that is not VISIBLE hides its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
