/*
 * Runs the app as a single Robolectric test that is started from the command line. With no screen
 * property it shows the launcher. With one, it starts a content server in a separate process,
 * waits for it to accept connections, opens that screen through Screen, taps the first row and
 * plays for two seconds. It then prints every visible non-empty text, draws the window into a 480
 * by 800 PNG under target, and stops the server.
 */
package com.selrofen.app;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;


/**
 * The start command (README): opens the launcher in the Robolectric host, or with -Dscreen=NAME
 * taps that screen's row and opens the screen; prints what it shows and writes target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Activity activity;
        Process server = null;
        if (screen.isEmpty()) {
            activity = Robolectric.buildActivity(Launcher.class).setup().get();
        } else {
            // The content the screens name on this machine comes from the stand-in content server.
            server = new ProcessBuilder("java", "stubs/ContentServer.java").inheritIO().start();
            // Polls at most 100 times, 100 ms apart, so about ten seconds. If the server never
            // answers, the screen opens anyway.
            for (int i = 0; i < 100 && !serving(); i++) {
                Thread.sleep(100);
            }
            Screen<Activity> host = new Screen<>(screen);
            host.tap(0);
            host.play(2000);
            activity = host.activity;
        }
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root);
        // The window is measured and laid out at exactly 480 by 800, the size of the bitmap, so
        // the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + (screen.isEmpty() ? "Launcher" : screen) + ".png";
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + file);
        if (server != null) {
            server.destroy();
        }
    }

    private static boolean serving() {
        // A successful connection to port 8765 on the loopback address counts as serving, and the
        // socket is closed at once.
        try (Socket socket = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
