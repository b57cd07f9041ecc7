/*
 * Gives each test its own StubServer on a port picked by the system and publishes its address in
 * the likegram.baseUrl property, which UrlBuilder uses as its base. Both are cleared after the
 * test. The helpers drive the main looper and the AsyncTask pool by hand: waitFor polls a
 * condition while running queued main-thread work, backgroundDone waits for the pool to go quiet,
 * and advance moves the looper's clock. signIn chains opening the login screen, typing, waiting
 * for the started intent and building MainActivity from it.
 */
package com.garmenix.likegram.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.garmenix.likegram.app.activities.LoginActivity;
import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the stand-in server on a free port for each test, points the app at it, and runs the
 * app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so tests clash neither with each other nor
        // with RunLauncher's fixed 8095.
        server = StubServer.start(0);
        // Set after start so that getBaseUrl already carries the chosen port, and before any
        // activity is built, because the URLs the app builds begin with this value.
        System.setProperty("likegram.baseUrl", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that nothing run later builds URLs that point at this stopped server.
        System.clearProperty("likegram.baseUrl");
    }

    /** Runs the main thread and waits (20 s at most) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, because background replies arrive in real time while the looper
        // is only driven by hand.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every main-thread task queued so far before each check; without it, results
            // that background tasks post back to the main thread would never be delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that turns true on the
            // last pass still passes. fail throws, which is what leaves the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // The 20 ms pause gives background threads time to run, which allows at most about a
            // thousand passes within the 20 s.
            Thread.sleep(20);
        }
    }

    /** Waits (5 s at most) until no background task runs, without running the main thread. */
    protected static void backgroundDone() throws InterruptedException {
        // The cast holds because AsyncTask's shared executor is a ThreadPoolExecutor, which
        // exposes getActiveCount.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The first 100 ms gives tasks submitted just before time to start, since a task still
        // waiting in the queue is not counted as active.
        Thread.sleep(100);
        // 250 polls of 20 ms plus the first 100 ms come to about 5.1 s. On timeout the method
        // returns quietly rather than failing.
        for (int i = 0; i < 250 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
    }

    /** Lets the main thread's clock run on, so delayed steps are taken. */
    protected static void advance(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due in that span;
        // for example, advance(3000) fires a step posted with a 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String toast() {
        // Only the most recent toast; ShadowToast.showedToast is used where an earlier one must be
        // checked.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        // The cast assumes the latest dialog is an AlertDialog; any other kind of dialog would
        // throw ClassCastException.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static ActivityController<LoginActivity> openLogin() {
        // setup takes the screen through create, start and resume, so its fields are ready for
        // typing.
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Types the username and password into the login screen and taps Sign in. */
    protected static void typeAndSignIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click returns at once and the sign-in reply comes later, so callers wait with
        // nextStarted.
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** The activity that the given one started next, once it has. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent in place, so the get below still finds it and consumes
                // it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in from the login screen and opens the main screen it leads to. */
    protected ActivityController<MainActivity> signIn(String username, String password) throws Exception {
        LoginActivity login = openLogin().get();
        typeAndSignIn(login, username, password);
        Intent main = nextStarted(login);
        // Fails if login started any other activity first.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent that login sent is passed on, so MainActivity starts from exactly what login
        // sent it.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }
}
