/*
 * Signs in through AppTestBase and checks the main screen. It covers the five pager pages and
 * their tabs, the coin count in the action bar title, the referral bonus dialog, session loss, the
 * share row, the settings list and the rate-us reward. The helpers build list rows fresh from each
 * adapter, so they do not depend on which rows are laid out. Balances are changed on the test
 * server and then expected in the title after a resume or recreate, which shows the screen fetches
 * them again.
 */
package com.garmenix.likegram.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmenix.likegram.app.activities.LoginActivity;
import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.app.managers.AccountStore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Main screen, referral link and settings. */
public class MainActivityTest extends AppTestBase {

    private static String title(MainActivity m) {
        // String.valueOf turns a missing title into the text null, so a wait on the title keeps
        // failing rather than throwing.
        return String.valueOf(m.getSupportActionBar().getTitle());
    }

    private static void waitTitle(MainActivity m, String t) throws Exception {
        waitFor(() -> t.equals(title(m)));
    }

    private static ListView page(MainActivity m, int i, int list) throws Exception {
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(i);
        // The list is read only once it exists and has rows, after the page is selected.
        waitFor(() -> m.findViewById(list) != null && ((ListView) m.findViewById(list)).getCount() > 0);
        return m.findViewById(list);
    }

    private static View row(ListView lv, int i) {
        // A null convertView makes the adapter build a new row, whatever the ListView has laid
        // out.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static List<String> rows(ListView lv) {
        List<String> t = new ArrayList<>();
        // The cast holds only for lists whose rows are plain TextViews, as in the settings list.
        for (int i = 0; i < lv.getCount(); i++)
            t.add(((TextView) row(lv, i)).getText().toString());
        return t;
    }

    private static void click(ListView lv, String title) {
        // The title must be in the list; the row's position doubles as its id in the click.
        int i = rows(lv).indexOf(title);
        lv.performItemClick(row(lv, i), i, i);
    }

    private static int bonusDialogs() {
        int n = 0;
        // Counts every dialog shown so far in the test, not just the current one, so a count that
        // stays at 1 after a second sign-in proves the bonus dialog was not shown again.
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            if (String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("40 bonus coins")
                    && "Congratulations".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                n++;
        return n;
    }

    private static void assertLogin(Intent i) {
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsPagesAndKeepsCoinsCurrent() throws Exception {
        ActivityController<MainActivity> c = signIn("alice", "alice-pass");
        MainActivity main = c.get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The tab strip's first child holds one TextView per tab, in pager order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.pagerStrip)).getChildAt(0);
        String[] titles = {"Earn", "Photos", "Orders", "Buy Coins", "Settings"};
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, tabs.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        waitTitle(main, "100 Coins");
        // A dialog does appear after sign-in, but for alice, who has no referrer, it is not the
        // bonus dialog.
        waitFor(() -> dialog() != null);
        assertEquals(0, bonusDialogs());
        server.setCoins(1001, 1);
        c.pause().resume();
        // A balance of one uses the singular label.
        waitTitle(main, "1 Coin");

        server.setCoins(1001, 7);
        // recreate builds a new instance, which must restore the session and fetch the balance
        // again, 7 here.
        MainActivity again = c.recreate().get();
        assertTrue(again != main);
        assertEquals("1001", again.getSession().getUserId());
        assertEquals("alice", again.getSession().getUsername());
        waitTitle(again, "7 Coins");
        assertEquals(5, ((ViewPager) again.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void referredUserSeesBonusOnFirstSignInOnly() throws Exception {
        signIn("carol", "carol-pass");
        assertEquals(1, bonusDialogs());
        signIn("carol", "carol-pass");
        assertEquals(1, bonusDialogs());
    }

    @Test
    public void droppedSessionLeadsBackToLogin() throws Exception {
        ActivityController<MainActivity> c = signIn("alice", "alice-pass");
        MainActivity main = c.get();
        waitFor(() -> dialog() != null);
        assertEquals(1, AccountStore.count());
        // Invalidates the session on the server only; the app learns of it on resume.
        server.dropSessions();
        c.pause().resume();
        assertLogin(nextStarted(main));
        assertTrue(main.isFinishing());
        waitFor(() -> AccountStore.count() == 0); // the photo queue may lead to login first
    }

    @Test
    public void bonusRowSharesReferralLink() throws Exception {
        MainActivity main = signIn("alice", "alice-pass").get();
        ListView lv = page(main, 3, R.id.listView_buys);
        // Row 4 is the bonus row. Its second child is the share button, which opens a chooser
        // around an ACTION_SEND whose text ends with the referral path.
        waitFor(() -> lv.getCount() == 5);
        ((ViewGroup) row(lv, 4)).getChildAt(1).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/download/r/rt"));
    }

    @Test
    public void settingsRowsDoTheirJobs() throws Exception {
        MainActivity main = signIn("alice", "alice-pass").get();
        // Waiting for the dialog shown after sign-in first lets dialog() below read the answer
        // dialogs.
        waitFor(() -> dialog() != null);
        ListView lv = page(main, 4, R.id.listView_main);
        List<String> t = rows(lv);
        assertEquals(10, t.size());
        assertEquals("FAQ", t.get(0));
        assertEquals(List.of("Other FAQ", "OTHER SETTINGS", "Contact Us", "Log out"), t.subList(6, 10));
        Set<CharSequence> answers = new HashSet<>();
        // Rows 1 to 5 each open a dialog titled like the row; five distinct messages in the set
        // prove no two rows share an answer.
        for (int i = 1; i <= 5; i++) {
            click(lv, t.get(i));
            assertEquals(t.get(i), shadowOf(dialog()).getTitle().toString());
            answers.add(shadowOf(dialog()).getMessage());
        }
        assertEquals(5, answers.size());

        click(lv, "Other FAQ");
        assertEquals("http://www.photoapp.example/faq.html", nextStarted(main).getDataString());
        click(lv, "Contact Us");
        Intent mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The mail body opens with the signed-in user's id, 1001.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("User : 1001"));

        click(lv, "Log out");
        assertLogin(nextStarted(main));
        assertTrue(main.isFinishing());
        assertEquals(0, AccountStore.count());
    }

    @Test
    public void rateUsOnAlternateStoreRewardsOnce() throws Exception {
        String pkg = "com.garmenix.likegram.app";
        // With this installer the settings list shows a row offering 20 coins for rating, just
        // above Contact Us.
        LikegramApplication.getContext().getPackageManager().setInstallerPackageName(pkg, "com.other.store");
        MainActivity main = signIn("alice", "alice-pass").get();
        waitTitle(main, "100 Coins");
        ListView lv = page(main, 4, R.id.listView_main);
        waitFor(() -> rows(lv).contains("Rate us for 20 coins"));
        assertEquals("Contact Us", rows(lv).get(rows(lv).indexOf("Rate us for 20 coins") + 1));
        click(lv, "Rate us for 20 coins");
        assertEquals("market://details?id=" + pkg, nextStarted(main).getDataString());
        // Rating adds the 20 coins: the title goes from 100 to 120, the server holds 120, and the
        // row drops its reward text.
        waitTitle(main, "120 Coins");
        waitFor(() -> rows(lv).contains("Rate us"));
        assertEquals(120, server.getCoins(1001));
    }
}
