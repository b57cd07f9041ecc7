/*
 * Checks the rules below the screens against the StubServer: how UrlBuilder encodes parameters and
 * forms the crash-report URL, how unknown or unmapped status codes collapse, that AccountStore
 * keeps one entry per user, that MediaItem sorts by numeric id, and how PhotoQueue hands out
 * photos and reports why it is empty. The store and queue tests first sign in through the real
 * login screen, so they rely on the server's seeded users.
 */
package com.garmenix.likegram.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.managers.PhotoQueue;
import com.garmenix.likegram.app.network.api.message.ItemMessage;
import com.garmenix.likegram.app.network.api.message.UserResponseMessage;
import com.garmenix.likegram.app.network.response.ActionPayload;
import com.garmenix.likegram.app.network.response.ErrorCode;
import com.garmenix.likegram.app.network.response.ResultStatus;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules under the screens: URLs, status codes, the account store, photo order and the queue. */
public class CoreRulesTest extends AppTestBase {

    @Test
    public void urlsAndStatusCodes() throws Exception {
        // A null parameter becomes an empty value, a space is encoded as + and & as %26, so "a
        // b&c" travels as one value.
        assertEquals(server.getBaseUrl() + "event/r?u=&e=a+b%26c", new UrlBuilder("event", "r")
                .addParam("u", null).addParam("e", "a b&c").buildDefault());
        assertEquals(server.getBaseUrl() + "crash/r", UrlBuilder.getErrorReportUrl());
        // 99 is not a known status, so it reads as UNKNOWN_ERROR.
        assertSame(ErrorCode.UNKNOWN_ERROR, ErrorCode.fromValue(99));
        // NOT_ENOUGH_COINS has no outcome of its own.
        assertSame(ResultStatus.OTHER_FAILURE, ResultStatus.fromErrorCode(ErrorCode.NOT_ENOUGH_COINS));
        // Status 6 keeps its own outcome when an item reply is parsed.
        assertSame(ResultStatus.RATE_LIMITED, ItemMessage.fromJson(new JSONObject("{\"s\":6}")).getCategory());
        // Status 5 (FATAL) is not counted as success.
        assertFalse(UserResponseMessage.fromJson(new JSONObject("{\"s\":5}")).isSuccess());
    }

    @Test
    public void storeKeepsOneEntryPerUserAndForgetsRemovedOnes() throws Exception {
        signIn("alice", "alice-pass");
        // Signing in twice as the same user must replace the stored entry, not add one, so the
        // count stays 1.
        signIn("alice", "alice-pass");
        assertEquals(1, AccountStore.count());
        Account stored = AccountStore.loadAccounts().get(0);
        assertEquals("1001", stored.getUserId());
        // While the account is stored, the call returns that very instance; after removeAccount
        // the same call returns null.
        assertSame(stored, AccountStore.getCurrentOrLogIn(stored, null));
        AccountStore.removeAccount(stored);
        assertEquals(0, AccountStore.count());
        assertNull(AccountStore.getCurrentOrLogIn(stored, null));
    }

    @Test
    public void photosSortNewestFirstByNumber() {
        List<MediaItem> photos = new ArrayList<>();
        // String order would put "10" and "100" before "9", so expecting 100 first and 9 last
        // proves a numeric, descending comparison.
        for (String id : new String[]{"9", "10", "100"}) {
            // A JSON object with only "i" is enough, because ActionPayload gives every other field
            // a default.
            photos.add(new MediaItem(ActionPayload.fromJson(new JSONObject(Collections.singletonMap("i", id)))));
        }
        Collections.sort(photos);
        assertEquals("100", photos.get(0).getMediaId());
        assertEquals("9", photos.get(2).getMediaId());
    }

    @Test
    public void queueHandsEachPhotoOnceAndTellsWhyItIsEmpty() throws Exception {
        signIn("alice", "alice-pass");
        final Account alice = AccountStore.loadAccounts().get(0);
        final PhotoQueue queue = new PhotoQueue(alice);
        final MediaItem[] photo = new MediaItem[1];
        // The queue fills in the background, so nextPhoto is polled until it returns something;
        // 5101 is the first photo the server offers this account.
        waitFor(() -> (photo[0] = queue.nextPhoto()) != null);
        assertEquals("5101", photo[0].getMediaId());
        assertTrue(photo[0].hasThumbnail());
        // Once that photo is handed out the status becomes SUCCESS_NO_MORE and a further nextPhoto
        // gives null, so no photo is handed out twice.
        waitFor(() -> queue.getStatus() == PhotoQueue.Status.SUCCESS_NO_MORE);
        assertNull(queue.nextPhoto());

        // With likesPerHour at 0 the server refuses, and a fresh queue, which fetches under the
        // new setting, reports INSTAGRAM_LIMIT.
        server.setSetting("likesPerHour", 0);
        final PhotoQueue limited = new PhotoQueue(alice);
        waitFor(() -> limited.getStatus() == PhotoQueue.Status.INSTAGRAM_LIMIT);
        // Once sessions are dropped, the next fresh queue reports NEED_LOG_OUT.
        server.dropSessions();
        final PhotoQueue loggedOut = new PhotoQueue(alice);
        waitFor(() -> loggedOut.getStatus() == PhotoQueue.Status.NEED_LOG_OUT);
    }
}
