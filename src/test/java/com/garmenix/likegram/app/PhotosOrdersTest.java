/*
 * Exercises the Photos grid, the AdvertiseActivity ordering screen started from it, and the Orders
 * page, for alice unless noted. Each test image is told apart by the colour of its top-left pixel,
 * as given in the P constants. color() reads that pixel from a grid cell, the advertise image, an
 * order row or bob's like screen. Robolectric only records started activities, so advertise()
 * builds AdvertiseActivity itself from the intent a grid click started. order() clears earlier
 * toasts, fills in the count and presses the order button; its outcome is read from the toast, the
 * server balance and countOrders.
 */
package com.garmenix.likegram.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmenix.likegram.app.activities.AdvertiseActivity;
import com.garmenix.likegram.app.activities.LoginActivity;
import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.app.core.StorageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Photos grid, ordering likes in AdvertiseActivity, and the Orders page. */
public class PhotosOrdersTest extends AppTestBase {
    /**
     * Expected pixel (0,0) of photos 5003, 5002 and 5001. All are opaque, so none can equal the 0
     * that color() returns while no bitmap is shown.
     */
    private static final int P5003 = 0xFFFFCDD2, P5002 = 0xFFC62828, P5001 = 0xFFEF9A9A;

    @Before
    public void noDailyOrders() {
        // Applied before every test; the orders test expects the Orders page to start empty under
        // this setting.
        server.setSetting("dailyLikePhotoCount", 0);
    }

    @Test
    public void photosShowNewestFirstAndOpenAdvertise() throws Exception {
        MainActivity main = signIn("alice", "alice-pass").get();
        photos(main);
        Drawable cached = StorageUtils.loadImage(server.getBaseUrl() + "img/p5001.png");
        assertEquals(P5001, ((BitmapDrawable) cached).getBitmap().getPixel(0, 0));
        // Position 0 is the newest photo, 5003. Its PHOTO_KEY extra is JSON with the id under i,
        // the image URL under l, and t equal to 1.
        JSONObject p = new JSONObject(click(main, 0).getStringExtra("PHOTO_KEY"));
        assertEquals("5003", p.getString("i"));
        assertEquals(1, p.getInt("t"));
        assertEquals(server.getBaseUrl() + "img/p5003.png", p.getString("l"));
        assertEquals("5001", new JSONObject(click(main, 2).getStringExtra("PHOTO_KEY")).getString("i"));
    }

    @Test
    public void orderShowsOnOrdersPageAndInOthersQueue() throws Exception {
        MainActivity main = signIn("alice", "alice-pass").get();
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        waitFor(() -> showedToast("You don't have any orders now"));
        ListView list = main.findViewById(R.id.listView_orders);
        assertEquals(0, list.getCount());
        AdvertiseActivity ad = advertise(main, 0);
        waitFor(() -> color(ad.findViewById(R.id.advertise_image)) == P5003);
        // Ordering 10 likes costs 10 coins: 100 becomes 90 on the server and in the title.
        order(ad, "10");
        waitFor(ad::isFinishing);
        assertEquals("Your order has been placed", toast());
        assertEquals(90, server.getCoins(1001));
        waitFor(() -> "90 Coins".equals(main.getSupportActionBar().getTitle().toString()));
        pager.setCurrentItem(2);
        backgroundDone();
        assertEquals(0, list.getAdapter().getCount()); // the new order reaches the list on the UI thread alone
        waitFor(() -> list.getChildCount() == 1 && "0 / 10 likes".equals(text(list, 0, R.id.order_progress))
                && color(list.getChildAt(0)) == P5003);
        // 91 likes would cost more than the 90 coins left, so the order is refused and the order
        // count stays 1.
        order(advertise(main, 1), "91");
        assertEquals("You don't have enough coins for this order", toast());
        assertEquals(1, server.countOrders(1001));

        server.setSetting("vn2", 2);
        MainActivity bob = signIn("bob", "bob-pass").get();
        GridView grid = bob.findViewById(R.id.gridview);
        // Once vn2 is 2, bob's grid shows two cells, the second reading 0 / 0, and his like screen
        // shows alice's photo 5003.
        waitFor(() -> grid.getChildCount() == 2 && "0 / 0".equals(text(grid, 1, R.id.text)));
        assertEquals("0", text(grid, 0, R.id.text));
        View like = bob.findViewById(R.id.like_button);
        waitFor(() -> like.isEnabled() && color(bob.findViewById(R.id.imageView)) == P5003);
        like.performClick();
        // The like brings bob, user 1002, to 11 coins on the server and moves alice's order to 1 /
        // 10; pager and list still belong to alice's screen.
        waitFor(() -> server.getCoins(1002) == 11);
        pager.setCurrentItem(2);
        waitFor(() -> "1 / 10 likes".equals(text(list, 0, R.id.order_progress)));
    }

    @Test
    public void refusedOrdersSendNothingAndLostSessionsLeadToLogin() throws Exception {
        MainActivity main = signIn("alice", "alice-pass").get();
        AdvertiseActivity ad = advertise(main, 2);
        order(ad, "5");
        // Counts outside 10 to 500 are refused at once, with no wait, so this check happens on the
        // click itself.
        assertEquals("Please order between 10 and 500 likes", toast());
        order(ad, "501");
        assertEquals("Please order between 10 and 500 likes", toast());
        server.setCoins(1001, 5);
        // With 5 coins, a 10-like order is refused only after a wait, and neither the balance nor
        // the orders change.
        order(ad, "10");
        waitFor(() -> "You don't have enough coins for this order".equals(toast()));
        assertEquals(5, server.getCoins(1001));
        assertEquals(0, server.countOrders(1001));

        // After the server drops sessions, both opening the Orders page and placing an order send
        // the user to LoginActivity.
        server.dropSessions();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        assertLogin(main);
        order(ad, "10");
        assertLogin(ad);
    }

    @Test
    public void olderPhotosLoadWhenThePageComesBack() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> erin = signIn("erin", "erin-pass");
        ((ViewPager) erin.get().findViewById(R.id.pager)).setCurrentItem(1);
        GridView grid = erin.get().findViewById(R.id.gridview);
        // erin first gets 6 photos; when the page comes back through pause and resume, 2 older
        // ones are added.
        waitFor(() -> grid.getCount() == 6);
        erin.pause().resume();
        waitFor(() -> grid.getCount() == 8);
    }

    private static GridView photos(MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        GridView grid = main.findViewById(R.id.gridview);
        // Waits for the three photos in newest-first order, each with a like count of 0.
        waitFor(() -> grid.getChildCount() == 3 && color(grid.getChildAt(0)) == P5003
                && color(grid.getChildAt(1)) == P5002 && color(grid.getChildAt(2)) == P5001);
        for (int i = 0; i < 3; i++) {
            assertEquals("0", text(grid, i, R.id.text));
        }
        return grid;
    }

    private static Intent click(MainActivity main, int position) throws Exception {
        GridView grid = photos(main);
        // The item id passed is 0 for every position.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        Intent intent = nextStarted(main);
        assertEquals(AdvertiseActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AdvertiseActivity advertise(MainActivity main, int position) throws Exception {
        return Robolectric.buildActivity(AdvertiseActivity.class, click(main, position)).setup().get();
    }

    private static void order(AdvertiseActivity ad, String count) {
        // Clearing earlier toasts lets toast() report only this order's outcome.
        ShadowToast.reset();
        ((EditText) ad.findViewById(R.id.like_count)).setText(count);
        ad.findViewById(R.id.order_button).performClick();
    }

    private static void assertLogin(android.app.Activity from) throws Exception {
        assertEquals(LoginActivity.class.getName(), nextStarted(from).getComponent().getClassName());
    }

    private static String text(ViewGroup list, int i, int id) {
        View row = list.getChildAt(i);
        // Null for a row not laid out yet, so conditions such as "x".equals(text(...)) stay false
        // instead of throwing.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(View view) {
        // A grid cell keeps its image under picture, and an order row keeps it under
        // order_thumbnail.
        ImageView image = view instanceof ImageView ? (ImageView) view : view.findViewById(R.id.picture);
        if (image == null) {
            image = view.findViewById(R.id.order_thumbnail);
        }
        // Gives 0 while the image is missing or not yet a bitmap.
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }
}
