package utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a device with the Play Store would: the manifest's
 * application, then its launcher activity; runs the main looper for 3 s of its clock and prints the
 * app's log. Not part of the test run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameTest.registerStore(app);
        GameTest.start(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
