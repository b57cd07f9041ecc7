/*
 * main starts a StubServer on port 8095 and runs the nested Launch class through JUnitCore, so
 * that Robolectric sets up the Android environment. It then prints any failure traces, stops the
 * server and exits with 0 or 1. Launch asks the package manager for the launcher intent, brings
 * that activity through its full start-up and prints its title and the whole view tree.
 */
package com.garmenix.likegram.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmenix.likegram.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: starts the stand-in server (stubs/server) on the port that the base_url
 * resource names, then the app's launcher activity (as declared in AndroidManifest.xml) under
 * Robolectric, the app's host here, and prints what the screen shows. Not a test: run it with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.garmenix.likegram.app.RunLauncher
 */
public class RunLauncher {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A fixed port, unlike the 0 that AppTestBase uses, so that it matches the address the
        // base_url resource names.
        StubServer server = StubServer.start(8095);
        System.out.println("Stand-in server at " + server.getBaseUrl());
        // JUnitCore reports failures in the Result instead of throwing them, so an exception
        // inside the launch surfaces only through the loop below.
        Result result = new JUnitCore().run(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        // Robolectric leaves non-daemon threads behind, which exec:java would wait for forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // getLaunchIntentForPackage gives null when no activity is declared as the launcher,
            // in which case the next statement throws a NullPointerException.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, post-create, resume and visible, so the tree printed
            // below is the one a user would see first.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("Launched " + cls.getName() + ", title: " + activity.getTitle());
            dump(activity.getWindow().getDecorView(), "");
        }

        private static void dump(View v, String indent) {
            // Views without an id have a negative id, so only positive ids are looked up as
            // resource entry names.
            String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
            // Any TextView subclass, Button for example, also prints its text.
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + v.getClass().getSimpleName() + id + text
                    + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            // Recurses depth first, adding two spaces per level, so the indent shows which view is
            // a child of which.
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
