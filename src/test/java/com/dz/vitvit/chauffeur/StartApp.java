package com.dz.vitvit.chauffeur;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app as a phone would, under Robolectric, its host here. The host starts the
 * back-end stand-in with its seed and points the app at it; the launcher activity that the
 * manifest names is started, and the screen that is up is printed with what it shows.
 * README: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void start() throws ClassNotFoundException {
        Intent launch = TestHost.app().getPackageManager().getLaunchIntentForPackage(TestHost.app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        TestHost.runningTask(launcher);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Back-end stand-in: http://127.0.0.1:" + host.server.getPort() + "/");
        System.out.println("Screen up: " + screen.getClass().getSimpleName());
        for (String text : TestHost.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
