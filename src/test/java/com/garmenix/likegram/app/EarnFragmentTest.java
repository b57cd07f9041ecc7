/*
 * Drives the Earn page end to end against the StubServer: liking and skipping, refused likes, auto
 * mode, the daily like that opens orders, and the rewarded video button. Most tests first run
 * bobDaily so that the server holds orders for alice to like; open then signs in and records the
 * controller so that close can tear every screen down. The checks pair screen state (button text
 * and enablement, the action-bar title, toasts, dialogs) with server state (coins, orders,
 * reported events), waiting wherever a reply arrives in the background.
 */
package com.garmenix.likegram.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.adcolony.sdk.b_2;
import com.garmenix.likegram.app.activities.LoginActivity;
import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.app.managers.AccountStore;
import com.supersonic.b.e.q;
import com.vungle.publisher.VunglePub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The Earn page, auto mode, the daily like and short videos. */
public class EarnFragmentTest extends AppTestBase {
    /**
     * The like button's ready label, compared with equals, so its inner spaces must match the
     * app's text exactly.
     */
    private static final String LIKE = "Like        + 1 Coin";
    private ActivityController<MainActivity> ctl;
    private MainActivity main;
    /**
     * Every controller that open created, so close can end them all even when a test fails midway.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    /** Ends the screens, so that their late replies show nothing in the next test. */
    @After
    public void close() {
        // These static flags outlive the test instance, so they are set back to true here, and the
        // false values set by videoButtonHiddenUntilAnAdLoads do not carry into later tests.
        VunglePub.fill = true;
        b_2.fill = true;
        q.fill = true;
        // Pause, stop, destroy: the order a leaving user produces.
        opened.forEach(c -> c.pause().stop().destroy());
    }

    private void open(String user) throws Exception {
        // Each test user's password is the user name followed by "-pass".
        ctl = signIn(user, user + "-pass");
        opened.add(ctl);
        main = ctl.get();
    }

    /** Bob's daily like opens orders on his 5102 and 5101: two photos for others to like. */
    private AlertDialog bobDaily() throws Exception {
        // bob signs in only for his daily like; the Congratulations dialog shows that his orders
        // exist.
        ActivityController<MainActivity> bob = signIn("bob", "bob-pass");
        waitFor(() -> congratulates(dialog()));
        // Destroyed at once, so that only later screens react to any further replies.
        bob.pause().stop().destroy();
        // Returned so callers can tell bob's dialog from a later one by identity.
        return dialog();
    }

    private TextView view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private boolean title(String coins) {
        // String.valueOf turns a missing title into "null", so the check returns false rather than
        // throwing.
        return coins.equals(String.valueOf(main.getSupportActionBar().getTitle()));
    }

    private Drawable photo() {
        return main.<ImageView>findViewById(R.id.imageView).getDrawable();
    }

    /** Waits until a photo is up to be liked. */
    private Drawable waitPhoto() throws Exception {
        // The button is enabled only once a photo is up, so its state stands for "a photo is
        // loaded".
        waitFor(() -> view(R.id.like_button).isEnabled());
        return photo();
    }

    private boolean toastShown(String text) {
        return ShadowToast.showedToast(text);
    }

    private boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private long events(String name) {
        // Each event is recorded as its name followed by |; the | keeps one name from matching a
        // longer name that begins the same way.
        return server.getEvents().stream().filter(e -> e.startsWith(name + "|")).count();
    }

    private boolean played(String ad) {
        // Counts as played only when both the start and the reward were reported.
        return events(ad + "_AD_STARTED") > 0 && events(ad + "_AD_REWARDED") > 0;
    }

    private static String message(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /** Whether the dialog is a daily like's (or the referral bonus's) and not sign-in progress. */
    private static boolean congratulates(Dialog dialog) {
        // The title is what separates these from other dialogs; the cast assumes every dialog
        // checked is an AlertDialog.
        return dialog != null && "Congratulations".equals(shadowOf((AlertDialog) dialog).getTitle());
    }

    private boolean keepsScreenOn() {
        int flags = main.getWindow().getAttributes().flags;
        // Auto mode sets this window flag and turning it off clears it, as the auto-mode test
        // checks.
        return (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void likeAndSkipEarnAndAnEmptyQueueIsFetchedAgain() throws Exception {
        bobDaily();
        // A 1 s break after each like, which shows up as the Wait...1 countdown.
        server.setSetting("likeButtonBreakTime", 1);
        open("alice");
        Drawable first = waitPhoto();
        click(R.id.like_button);
        // Right after the click the button counts down and is disabled, so no second like can
        // start during the break.
        assertEquals("Wait...1", text(R.id.like_button));
        assertFalse(view(R.id.like_button).isEnabled());
        // alice starts at 100 coins and one like earns one, checked on the server and in the
        // action-bar title alike.
        waitFor(() -> server.getCoins(1001) == 101 && title("101 Coins"));
        waitFor(() -> LIKE.equals(text(R.id.like_button)));
        // A different drawable means the next of bob's two photos replaced the liked one.
        assertNotSame(first, waitPhoto());
        // Skipping the second photo leaves the button ready and empties the queue, which brings
        // the refresh toast.
        click(R.id.skip_button);
        assertEquals(LIKE, text(R.id.like_button));
        waitFor(() -> toastShown("No photos available, refreshing again shortly"));
        server.setSetting("likesPerHour", 0);
        // The refetch is delayed, so the clock is moved 3 s; with likesPerHour at 0 the refused
        // reply shows the limit toast.
        advance(3000);
        waitFor(() -> toastShown("You have reached the limit imposed by Instagram. "
                + "Please try again after an hour, or buy more coins."));
        // The skip and the refused refetch earn nothing, so the balance stays at 101.
        assertEquals(101, server.getCoins(1001));
    }

    @Test
    public void refusedLikesGiveTheirOutcome() throws Exception {
        bobDaily();
        server.setSetting("likeButtonBreakTime", 0);
        open("alice");
        waitPhoto();
        // Liking 5101 through the session, without the button, makes the server refuse the
        // button's like of the same photo, which shows the account-problem toast.
        main.getSession().like("5101");
        click(R.id.like_button);
        waitFor(() -> toastShown("Something is wrong with your account. Please log in from Instagram."));
        waitPhoto();
        // With sessions dropped, the next like sends the user to LoginActivity and removes alice's
        // stored account.
        server.dropSessions();
        click(R.id.like_button);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        waitFor(() -> AccountStore.count() == 1); // only bob's is left
        open("alice");
        waitPhoto();
        // With the server stopped, the like fails at the connection and the no-connection toast
        // appears.
        server.stop();
        click(R.id.like_button);
        waitFor(() -> toastShown("No connection available"));
    }

    @Test
    public void autoModeLikesByItselfUntilPausedOrTurnedOff() throws Exception {
        AlertDialog bob = bobDaily();
        server.setSetting("likeButtonBreakTimeAuto", 1);
        open("alice");
        Drawable first = waitPhoto();
        // Waits for alice's own Congratulations dialog, told apart from bob's by identity, before
        // auto mode is switched on.
        waitFor(() -> dialog() != bob && congratulates(dialog()));
        click(R.id.auto_button);
        // The first switch-on shows this FAQ dialog; it is kept so the later switch-on can be
        // shown to open no new dialog.
        AlertDialog faq = dialog();
        assertEquals("Tell me more about Auto Mode?", shadowOf(faq).getTitle());
        assertEquals("Auto: ON", text(R.id.auto_button));
        assertTrue(keepsScreenOn());
        // After a 1 s clock step, auto mode has liked by itself and the 1 s break is counting
        // down.
        advance(1000);
        assertEquals("Wait...1", text(R.id.like_button));
        waitFor(() -> server.getCoins(1001) == 101);
        waitFor(() -> LIKE.equals(text(R.id.like_button)) && photo() != first);
        // Pausing and resuming stops the automatic steps: 2 s later the button is still ready and
        // no countdown has started.
        ctl.pause().resume();
        advance(2000);
        assertEquals(LIKE, text(R.id.like_button));
        // Turning auto off clears the keep-screen-on flag and leaves the button usable by hand.
        click(R.id.auto_button);
        assertEquals("Auto: OFF", text(R.id.auto_button));
        assertFalse(keepsScreenOn());
        assertTrue(view(R.id.like_button).isEnabled());
        click(R.id.auto_button);
        assertSame(faq, dialog());
        // Switched on again, auto mode likes once more after a 1 s step, taking the balance to
        // 102.
        advance(1000);
        waitFor(() -> server.getCoins(1001) == 102);
    }

    @Test
    public void dailyLikeOnceADayOrCoinsForAPrivateAccount() throws Exception {
        open("alice");
        waitFor(() -> congratulates(dialog()));
        // The message names 10 likes on 2 photos, and the server records 2 orders for user 1001.
        assertTrue(message(dialog()).contains("receive 10 likes on your 2 most recent photos"));
        assertEquals(2, server.countOrders(1001));
        // Resuming alice's screen is part of the once-a-day check counted at the end.
        ctl.pause().resume();
        open("carol");
        // carol's private account gets 20 coins instead of orders, reaching 60 on screen and on
        // the server.
        waitFor(() -> message(dialog()).contains("you have received 20 coins") && title("60 Coins"));
        assertEquals(60, server.getCoins(1003));
        assertEquals(3, ShadowDialog.getShownDialogs().stream().filter(d -> congratulates(d)).count());
    }

    @Test
    public void videoShowsTheFirstProviderTheServerAllowsAndSyncsCoins() throws Exception {
        open("alice");
        // The button appears once an ad is ready, and the title shows the balance has loaded.
        waitFor(() -> visible(R.id.video_button) && title("100 Coins"));
        assertEquals("Watch a short video for 5 free coins", text(R.id.video_button));
        // Threads alive at this point are remembered, so the end can check that every pool thread
        // started later has finished.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The balance is changed only on the server, so a 150 title proves the reward made the app
        // sync coins from it.
        server.setCoins(1001, 150);
        click(R.id.video_button);
        waitFor(() -> played("VUNGLE") && title("150 Coins"));
        server.setSetting("videoMask", 0);
        waitFor(() -> visible(R.id.video_button));
        click(R.id.video_button);
        server.setSetting("videoMask", 7);
        click(R.id.video_button);
        // Two Vungle rewards in all across the clicks so far and no start from the other
        // providers: with the mask at 7, Vungle is still chosen first.
        waitFor(() -> events("VUNGLE_AD_REWARDED") == 2);
        assertEquals(2, events("VUNGLE_AD_STARTED"));
        assertEquals(0, events("ADCOLONY_AD_STARTED") + events("SUPERSONIC_AD_STARTED"));
        server.setSetting("videoMask", 2); // Supersonic's bit alone
        click(R.id.video_button);
        // With only Supersonic allowed it plays, and the Vungle count stays at 2.
        waitFor(() -> played("SUPERSONIC"));
        assertEquals(2, events("VUNGLE_AD_STARTED"));
        assertEquals(0, events("ADCOLONY_AD_STARTED"));
        // the reward syncs' threads end after their last sync (15 s)
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    @Test
    public void videoButtonHiddenUntilAnAdLoads() throws Exception {
        // With all three fill flags off no ad loads; the failure event and the 100 Coins title
        // show that loading finished while the button stayed hidden.
        VunglePub.fill = false;
        b_2.fill = false;
        q.fill = false;
        open("alice");
        waitFor(() -> events("ADCOLONY_AD_FAILED") > 0 && title("100 Coins"));
        assertFalse(visible(R.id.video_button));
        // Turning q's flag back on and resuming retries the load. Only Supersonic then plays and
        // closes, and the other two never start.
        q.fill = true;
        ctl.pause().resume();
        waitFor(() -> visible(R.id.video_button));
        click(R.id.video_button);
        waitFor(() -> played("SUPERSONIC") && events("SUPERSONIC_AD_CLOSED") > 0);
        assertEquals(0, events("VUNGLE_AD_STARTED") + events("ADCOLONY_AD_STARTED"));
    }
}
