/*
 * Runs as a JUnit test under Robolectric, advancing the paused main looper in wall-clock steps
 * between the boot broadcast, the launch and the capture, so queued work settles before the screen
 * is read and drawn.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's boot and launcher, not a test: the README's start command runs it. It
 * sends BOOT_COMPLETED, launches the app's launcher activity under Robolectric (the host), keeps the main looper running for a
 * while, prints the texts the screen shows and writes a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/start-log.txt"), true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The device boots: the manifest's receivers start the services through the code's own intents.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runLooper(2000);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        runLooper(3000);

        System.out.println("== " + activity.getActionBar().getTitle() + " | " + activity.getActionBar().getSubtitle());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Runs the paused main looper, as the device would, for about the given time. */
    static void runLooper(long millis) throws InterruptedException {
        // Sleeping beside each 20 ms idleFor lets the app's own background threads progress in
        // real time.
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
