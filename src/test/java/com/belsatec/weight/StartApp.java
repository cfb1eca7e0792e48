/*
 * Walks the app from its launcher activity through at most five screens and saves a PNG of each.
 * Each screen is built and made visible, then the main looper is advanced until the screen starts
 * another activity or about ten seconds of looper time pass. The started intent becomes the next
 * screen, and the walk ends early when none is started.
 */
package com.belsatec.weight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): with the stand-in server running and the app pointed at it (AppTestRunner), starts
 * the launcher activity of the manifest with the real Application, runs the main looper, follows every
 * screen that the app opens in turn and writes a PNG of each into target/screens/.
 * Not a *Test class, so `mvn test` skips it:  mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // At most five screens, so two screens that keep starting each other cannot loop forever.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // visible() attaches the window, so the decor view is laid out with a size before it
            // is drawn.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            System.out.println("started " + cls.getName());
            intent = null;
            // Up to 100 rounds of 100 ms of looper time, about 10 s in all. The short real sleep
            // lets background threads post their results before the next round.
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            // The picture is taken after the wait, so it shows the screen as it stood when it
            // started the next one or ran out of time.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, screen + "-" + cls.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        }
    }
}
