/*
 * Prints each launched screen's text and saves a picture of it. start() launches the Podcast
 * activity, and also the audio player activity when the screen system property is player. show()
 * settles each screen until its text stops changing, then prints the title and text and draws the
 * decor view into target/<name>.png. A screenshot failure is printed and never fails the run.
 */
package com.obvavik.mansoursalmi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): the stub server, then the launcher's Podcast screen as a phone opens
 * it, printed as text and saved as target/podcast.png; with -Dscreen=player the audio player
 * screen (the second launcher entry) as well.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        show("podcast", host, host.launch(Podcast_1594883695_c0797fb4d8.class));
        if ("player".equals(System.getProperty("screen"))) {
            show("player", host, host.launch(Audioplayer_1594883694_5bb7e0c888.class));
        }
    }

    private static void show(String name, Host host, Activity activity) throws Exception {
        // The screen is ready when a settled pass leaves its text as it was.
        String before;
        do {
            before = Host.screenText(activity);
            host.settle();
        } while (!before.equals(Host.screenText(activity)));
        System.out.println("===== " + activity.getTitle() + " =====");
        System.out.println(Host.screenText(activity));
        try {
            View root = activity.getWindow().getDecorView();
            // Bitmap.createBitmap throws on a zero width or height, as for a decor view not laid
            // out; the catch turns that and any drawing error into a printed note.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
                // The quality 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot: target/" + name + ".png)");
        } catch (Throwable e) {
            System.out.println("(no screenshot here: " + e + ")");
        }
    }
}
