/*
 * Runs the app inside Robolectric from a plain main method. main turns the command-line arguments
 * into system properties and runs the start test through JUnitCore, and the test reads them back
 * to build the launch intent. The test installs the audio extension host, hosts the music service
 * and sets up MainActivity, then runs the main looper in 100 ms steps for the requested seconds.
 * Afterwards it prints every service the app started and tears down the activity and then the
 * service. The process exits with 0 only when the run had no failures.
 */
package com.albetro.music.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.albetro.music.mobile.oneos.AudioExtHost;
import com.obdanor.trackplayer.service.MusicService;
import com.obdanor.trackplayer.service.PlaybackSessionAccess;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric the way Android does: MainApplication, then MainActivity with
 * the given intent, kept running while the main looper runs. Not a test; run it with the README's
 * start command.
 *
 * Arguments: [-seconds N] [-intent ACTION [key=value ...]] [-data URI]. Without -intent it is the
 * launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        StringBuilder extras = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            // Each flag consumes the argument after it by advancing i; bare key=value arguments
            // collect as newline-separated extras.
            if ("-seconds".equals(args[i])) System.setProperty("start.seconds", args[++i]);
            else if ("-data".equals(args[i])) System.setProperty("start.data", args[++i]);
            else if ("-intent".equals(args[i])) System.setProperty("start.action", args[++i]);
            else if (args[i].contains("=")) extras.append(args[i]).append('\n');
            else throw new IllegalArgumentException("Unknown argument " + args[i]);
        }
        // System properties carry the arguments to the test because JUnitCore creates the test
        // instance itself.
        System.setProperty("start.extras", extras.toString());
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        String action = System.getProperty("start.action");
        Intent intent = action == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action);
        if (System.getProperty("start.data") != null) intent.setData(Uri.parse(System.getProperty("start.data")));
        for (String extra : System.getProperty("start.extras", "").split("\n")) {
            // Splits at the first '=', so a=b=c adds extra a with value b=c; every extra is a
            // string.
            if (!extra.isEmpty()) intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        // The explicit component sends the intent to MainActivity whatever its action.
        intent.setComponent(new ComponentName(application, MainActivity.class));
        System.out.println("start: " + intent);

        // The host's part: the head unit's OEM audio extension service, and the music service that
        // JS's setupPlayer binds.
        AudioExtHost.install(application);
        ServiceController<MusicService> music = PlaybackSessionAccess.host(application);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        System.out.println("mapped intent: " + activity.get().getIntent() + " data=" + activity.get().getIntent().getDataString());
        // Wall-clock deadline, 2 seconds by default; with -seconds 5 the loop runs at most about
        // fifty steps.
        long until = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "2"));
        while (System.currentTimeMillis() < until) {
            // Advances the looper's clock by 100 ms and runs the tasks due, while the sleep keeps
            // the loop tied to real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException error) {
                // Restores the interrupt flag and ends the loop early.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Drains the started-service intents, printing each by class name, or by action and
        // package when it has no component.
        for (Intent service; (service = shadowOf(application).getNextStartedService()) != null; ) {
            System.out.println("service started: " + (service.getComponent() != null
                    ? service.getComponent().getClassName() : service.getAction() + " in " + service.getPackage()));
        }
        // The activity is torn down before the music service.
        activity.pause().stop().destroy();
        music.destroy();
        System.out.println("stopped");
    }
}
