package host;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Collection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's activity manager where Robolectric only records started activities:
 * the system's VPN consent activity answers its caller with the user's choice (the caller pauses
 * while it shows and resumes after the answer), and starting an activity with
 * FLAG_ACTIVITY_REORDER_TO_FRONT brings its running instance back (pause, new intent, resume).
 * Both happen later on the main thread, as on the device.
 */
@Implements(Instrumentation.class)
public class ShadowDeviceInstrumentation extends ShadowInstrumentation {

    /** Each run boots the device anew before the application starts. */
    @Implementation
    protected void callApplicationOnCreate(Application app) {
        // Instrumentation itself only calls onCreate, but here Boot.boot() runs first and resets
        // the shared device state before any application code runs.
        Boot.boot();
        app.onCreate();
    }

    @Override
    @Implementation
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
            IBinder token, final Activity target, final Intent intent, final int requestCode, Bundle options) {
        Instrumentation.ActivityResult result =
                super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        final Handler main = new Handler(Looper.getMainLooper());
        if (intent.getComponent() != null
                && ShadowVpnDevice.CONSENT_ACTIVITY.equals(intent.getComponent().getClassName())
                && target != null) {
            main.post(new Runnable() {
                public void run() {
                    final boolean paused = pauseForSystemActivity(target);
                    main.post(new Runnable() {
                        public void run() {
                            // The consent activity is never shown: answerConsent() picks RESULT_OK
                            // or RESULT_CANCELED, and the result carries no data.
                            int code = ShadowVpnDevice.answerConsent() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                            shadowOf(target).receiveResult(intent, code, null);
                            if (paused) {
                                InstrumentationRegistry.getInstrumentation().callActivityOnResume(target);
                            }
                        }
                    });
                }
            });
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && intent.getComponent() != null) {
            main.post(new Runnable() {
                public void run() {
                    reorderToFront(intent);
                }
            });
        }
        return result;
    }

    /**
     * A system activity (consent dialog, certificate chooser) comes in front of the caller: on the
     * main thread, a resumed caller pauses until the system activity answers. Returns whether it
     * paused, so that it resumes after the answer.
     */
    static boolean pauseForSystemActivity(Activity caller) {
        if (!ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).contains(caller)) {
            return false;
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        return true;
    }

    private static void reorderToFront(Intent intent) {
        Collection<Activity> resumed =
                ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        // Only a resumed instance is brought back, while Android also brings forward a paused or
        // stopped instance in the task, which this leaves untouched.
        for (Activity activity : resumed) {
            if (activity.getClass().getName().equals(intent.getComponent().getClassName())) {
                Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
                instrumentation.callActivityOnPause(activity);
                instrumentation.callActivityOnNewIntent(activity, intent);
                instrumentation.callActivityOnResume(activity);
                return;
            }
        }
    }
}
