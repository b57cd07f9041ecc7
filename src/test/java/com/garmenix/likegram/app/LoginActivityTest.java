/*
 * Drives LoginActivity against the test server from AppTestBase through a first sign-in, the
 * prefilled second visit, each refused sign-in, the forced update and the recent-accounts dialog.
 * Each test opens a fresh LoginActivity and types credentials. It then reads the intent the
 * activity started, through signedIn, or waits for a toast or dialog. A success is checked three
 * ways: the MainActivity intent, the AccountStore count, and the event lines the server recorded,
 * which read NAME|userId| as in USER_SIGNIN_WITH_PASSWORD|1001|.
 */
package com.garmenix.likegram.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmenix.likegram.app.activities.LoginActivity;
import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.managers.AccountStore;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.function.Predicate;

/** Start, sign-in outcomes, recent accounts. */
public class LoginActivityTest extends AppTestBase {

    /**
     * The last dialog nextDialog returned. It stops a later call from matching that same dialog
     * again, so in the update test the second upgrade prompt has to be a newly shown one.
     */
    private AlertDialog seen;

    private AlertDialog nextDialog(Predicate<AlertDialog> which) throws Exception {
        waitFor(() -> dialog() != null && dialog() != seen && which.test(dialog()));
        return seen = dialog();
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private static int recentButton(LoginActivity login) {
        return login.findViewById(R.id.recent_accounts_button).getVisibility();
    }

    private void expect(LoginActivity login, String user, String pass, String message) throws Exception {
        // The wait compares against the current toast text, so it proves a new outcome only when
        // the message differs from the previous call's; the five messages in signInFailures are
        // all different.
        typeAndSignIn(login, user, pass);
        waitFor(() -> message.equals(toast()));
    }

    private Account signedIn(LoginActivity login) throws Exception {
        // The login screen must hand over to MainActivity and finish itself; the account travels
        // as JSON in the arbitorSerialize extra and is rebuilt here for the caller.
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return Account.fromJson(new JSONObject(main.getStringExtra("arbitorSerialize")));
    }

    @Test
    public void startSignInAndPrefill() throws Exception {
        LoginActivity login = openLogin().get();
        assertEquals("", text(login, R.id.username));
        assertEquals("Sign in", text(login, R.id.sign_in_button));
        assertEquals(View.GONE, recentButton(login));
        // The APP_OPEN event carries no user id, hence the empty field between the separators.
        waitFor(() -> server.getEvents().stream().anyMatch(e -> e.startsWith("APP_OPEN||")));
        typeAndSignIn(login, "alice", "alice-pass");
        assertEquals("1001", signedIn(login).getUserId());
        assertEquals(1, AccountStore.count());
        waitFor(() -> server.getEvents().contains("USER_SIGNIN_WITH_PASSWORD|1001|"));

        login = openLogin().get();
        assertEquals("alice", text(login, R.id.username));
        assertTrue(login.findViewById(R.id.password).isFocused());
        typeAndSignIn(login, "carol", "carol-pass");
        // carol's sign-in starts MainActivity with a 40-coin bonus extra, and the store now holds
        // both alice and carol.
        assertEquals(40L, nextStarted(login).getLongExtra("intentExtraBonusEarned", 0));
        assertEquals(2, AccountStore.count());
    }

    @Test
    public void signInFailures() throws Exception {
        LoginActivity login = openLogin().get();
        // Runs on one activity in this order: a username of only a space counts as missing, then
        // an empty password, a wrong password, and the blocked account dave.
        expect(login, " ", "x", "Please enter your username");
        expect(login, "alice", "", "Please enter your password");
        expect(login, "alice", "wrong", "Incorrect username or password.");
        expect(login, "dave", "dave-pass", "Your account has been blocked. Sorry.");
        // Stopping the server comes last so every earlier case still reaches it; offline, even the
        // right credentials give only the connection toast.
        server.stop();
        expect(login, "alice", "alice-pass", "No connection available");
        assertEquals(0, AccountStore.count());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void outdatedAppDownloadsUpdateOnceThenOpensLink() throws Exception {
        server.setSetting("minVersion", 2);
        LoginActivity login = openLogin().get();
        typeAndSignIn(login, "alice", "alice-pass");
        Predicate<AlertDialog> upgrade = d -> "Please update the app".equals(String.valueOf(shadowOf(d).getTitle()));
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Denying storage permissions before the dialog makes pressing update ask for them first.
        shadowOf(login.getApplication()).denyPermissions(perms);
        AlertDialog d = nextDialog(upgrade);
        assertEquals("A new version of the app is required.", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent ask = nextStarted(login);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertArrayEquals(perms, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(login.getApplication()).grantPermissions(perms);
        // Delivers the grant by hand with the activity's request code. The download then lands as
        // update.apk in the app's external Downloads directory, and an install intent with the
        // package MIME type starts.
        login.onRequestPermissionsResult(89757, perms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent install = nextStarted(login);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("update.apk"));
        File apk = new File(login.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        assertTrue(apk.length() > 0);

        // The second attempt needs a new upgrade dialog, because nextDialog skips the first. Its
        // button now opens the server's download link instead of downloading again.
        typeAndSignIn(login, "alice", "alice-pass");
        nextDialog(upgrade).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent link = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.getBaseUrl() + "download/app.apk", link.getDataString());
        assertEquals(0, AccountStore.count());
    }

    private ListView recentList(LoginActivity login) throws Exception {
        // Fails unless exactly one account is listed; both uses in recentAccounts have signed in
        // only alice.
        assertEquals(View.VISIBLE, recentButton(login));
        login.findViewById(R.id.recent_accounts_button).performClick();
        ListView list = nextDialog(d -> d.findViewById(R.id.recent_account_list_view) != null)
                .findViewById(R.id.recent_account_list_view);
        assertEquals(1, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void recentAccounts() throws Exception {
        LoginActivity login = openLogin().get();
        typeAndSignIn(login, "alice", "alice-pass");
        signedIn(login);
        // The balance changes after the password sign-in, so the 55 seen later proves the
        // stored-session sign-in reads coins from the server rather than from the stored account.
        server.setCoins(1001, 55);

        login = openLogin().get();
        ListView list = recentList(login);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("alice", ((TextView) row.findViewById(R.id.recent_account_username)).getText().toString());
        Drawable pic = ((ImageView) row.findViewById(R.id.recent_account_image)).getDrawable();
        assertNotEquals(R.drawable.blank, shadowOf(pic).getCreatedFromResId());
        StorageUtils.loadImage(server.getBaseUrl() + "img/u1001.png");
        row.performClick();
        assertEquals(55, signedIn(login).getCoins());
        waitFor(() -> server.getEvents().contains("USER_SIGNIN_WITH_STORED_SESSION|1001|"));

        // With the server stopped, removing the account still works locally: the list empties, the
        // store is cleared and the button hides again.
        server.stop();
        login = openLogin().get();
        list = recentList(login);
        list.getAdapter().getView(0, null, list).findViewById(R.id.recent_account_remove).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, AccountStore.count());
        assertEquals(View.GONE, recentButton(login));
    }
}
