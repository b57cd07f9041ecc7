/*
 * Holds one user's fixed credentials and session key, plus a coin balance that changes. Every
 * server call builds its URL through session(), which adds the user id and session key. It then
 * goes through get or post, which parse the body as JSON and turn an invalid-session reply into
 * NetworkException. Calls that can change the balance end by setting it, either through syncCoins
 * or from the reply. An account is stored and restored through toJson and fromJson.
 */
package com.garmenix.likegram.app.core;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;

import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.app.network.api.message.AccountMessage;
import com.garmenix.likegram.app.network.api.message.BaseMessage;
import com.garmenix.likegram.app.network.api.message.CountMessage;
import com.garmenix.likegram.app.network.api.message.ItemListMessage;
import com.garmenix.likegram.app.network.api.message.ItemMessage;
import com.garmenix.likegram.app.network.api.message.ResultListMessage;
import com.garmenix.likegram.app.network.api.message.StatusMessage;
import com.garmenix.likegram.app.network.api.message.UserResponseMessage;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.request.HttpClient;
import com.garmenix.likegram.app.network.response.ActionRequest;
import com.garmenix.likegram.app.network.response.ErrorCode;
import com.garmenix.likegram.app.network.response.ResultStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in user: the API credentials, the server session and the coin balance. Observers hear
 * each change of the balance. Calls that carry the session throw NetworkException when the server
 * no longer knows it.
 */
public class Account extends Observable {

    private final String token;
    private final String secret;
    private final String deviceId;
    private final String username;
    /**
     * The raw session JSON. The constructor parses it once for the session key and picture, and
     * toJson stores it unchanged.
     */
    private final String payload;
    /**
     * Boxed; getUserId turns it into the u parameter of every session call.
     */
    private final Long customerId;
    private final String sessionKey;
    private final String picture;
    /**
     * volatile because it is written from background threads, such as the thread pool in
     * syncCoinsAsync, and read from the UI thread.
     */
    private volatile long coins;
    /**
     * A private lock object, so outside code that synchronizes on the account can't block
     * syncCoins.
     */
    private final Object syncLock = new Object();

    public Account(String token, String secret, String deviceId, String username, String payload,
                   Long customerId) {
        this.token = token;
        this.secret = secret;
        this.deviceId = deviceId;
        this.username = username;
        this.payload = payload;
        this.customerId = customerId;
        JSONObject session;
        try {
            // A payload that is not JSON leaves an empty object, so both optString calls below
            // give empty strings instead of throwing.
            session = new JSONObject(payload);
        } catch (JSONException e) {
            session = new JSONObject();
        }
        sessionKey = session.optString("k");
        picture = session.optString("pic");
    }

    /**
     * Every key but b is required, and a missing one throws JSONException.
     */
    public static Account fromJson(JSONObject json) throws JSONException {
        Account account = new Account(json.getString("t"), json.getString("s"), json.getString("i"),
                json.getString("u"), json.getString("p"), json.getLong("c"));
        // A missing balance reads as 0. It is set directly, without notifying anyone, since no
        // observer can be attached yet.
        account.coins = json.optLong("b");
        return account;
    }

    /**
     * Serializes the account in the form fromJson reads back.
     */
    public static JSONObject toJson(Account account) {
        JSONObject json = new JSONObject();
        try {
            json.put("t", account.token);
            json.put("s", account.secret);
            json.put("i", account.deviceId);
            json.put("u", account.username);
            json.put("p", account.payload);
            json.put("c", account.customerId);
            json.put("b", account.coins);
        } catch (JSONException e) {
            // put only throws for a non-finite number, and none of these values can be one, so
            // this never happens.
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * The session of the MainActivity the fragment is attached to, or null.
     */
    public static Account fromFragment(Fragment fragment) {
        Activity activity = fragment.getActivity();
        // instanceof is also false for null, so a fragment that is not attached yields null.
        return activity instanceof MainActivity ? ((MainActivity) activity).getSession() : null;
    }

    public String getUserId() {
        return String.valueOf(customerId);
    }

    public String getUsername() {
        return username;
    }

    /**
     * The URL of the account's picture.
     */
    public String getPictureUrl() {
        return picture;
    }

    public long getCoins() {
        return coins;
    }

    private void setCoins(long coins) {
        // notifyObservers does nothing unless setChanged was called first, so both run only when
        // the value differs. Observers are called on the thread that set the balance, which is
        // often a background thread.
        if (this.coins != coins) {
            this.coins = coins;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Asks the server for the balance; a failure leaves it as it was. One sync at a time, so an
     * older answer never overwrites a newer one.
     */
    public void syncCoins() {
        // The whole request runs under the lock, so a second caller waits for the first reply
        // before it sends its own.
        synchronized (syncLock) {
            try {
                CountMessage reply = CountMessage.fromJson(get(session("coin", "g")));
                // Any other status leaves the balance unchanged.
                if (reply.getStatus() == ErrorCode.SUCCESS) {
                    setCoins(reply.getCount());
                }
            } catch (IOException | NetworkException e) {
                Logger.logError(Account.class, "Sync coins", e);
            }
        }
    }

    public void syncCoinsAsync() {
        // The caller doesn't wait. Observers are then notified on a pool thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                syncCoins();
            }
        });
    }

    /**
     * Re-checks the stored session with the server and takes the balance it reports.
     */
    public void refreshSession() {
        try {
            UserResponseMessage reply = UserResponseMessage.fromJson(get(session("account", "i")));
            // Unlike the calls that declare it, an invalid session here is only logged, and the
            // balance stays as it was.
            if (reply.isSuccess()) {
                setCoins(reply.getUser().getBalance());
            }
        } catch (IOException | NetworkException e) {
            Logger.logError(Account.class, "Refresh session", e);
        }
    }

    public ResultStatus like(String mediaId) throws NetworkException, IOException {
        // The media id goes in the URL as m, and the body is empty. Only SUCCESS triggers the
        // balance sync, which is a second request made after the like.
        ResultStatus status = ItemMessage.fromJson(post(session("like", "s").addParam("m", mediaId), ""))
                .getCategory();
        if (status == ResultStatus.SUCCESS) {
            syncCoins();
        }
        return status;
    }

    public DailyLikeResult dailyLike() throws NetworkException {
        try {
            // An IOException becomes DailyLikeResultError, but NetworkException still reaches the
            // caller.
            switch (StatusMessage.fromJson(post(session("daily", "s"), "")).getStatus()) {
                case SUCCESS:
                    return DailyLikeResult.DailyLikeResultSuccess;
                case PRIVATE_ACCOUNT:
                    // This is the only outcome that re-reads the balance before returning.
                    syncCoins();
                    return DailyLikeResult.DailyLikeResultGetCoinInstead;
                case ALREADY_DONE:
                    return DailyLikeResult.DailyLikeResultAlreadyDone;
                default:
                    return DailyLikeResult.DailyLikeResultError;
            }
        } catch (IOException e) {
            return DailyLikeResult.DailyLikeResultError;
        }
    }

    /**
     * Photos of other users' orders that this user can like.
     */
    public ResultListMessage fetchLikeQueue() throws NetworkException, IOException {
        return ResultListMessage.fromJson(get(session("like", "q")));
    }

    public ResultListMessage fetchMediaFirst() throws NetworkException, IOException {
        return ResultListMessage.fromJson(get(session("media", "l")));
    }

    public ResultListMessage fetchMediaAfter(String lastId) throws NetworkException, IOException {
        // after and from page the list relative to a known media id; the server decides which
        // items each returns.
        return ResultListMessage.fromJson(get(session("media", "l").addParam("after", lastId)));
    }

    public ResultListMessage fetchMediaFrom(String firstId) throws NetworkException, IOException {
        return ResultListMessage.fromJson(get(session("media", "l").addParam("from", firstId)));
    }

    /**
     * The user's orders.
     */
    public List<ActionRequest> fetchOrders() throws NetworkException, IOException {
        return ItemListMessage.fromJson(get(session("order", "l"))).getItems();
    }

    /**
     * Orders count likes on one of the user's photos, for as many coins.
     */
    public ErrorCode orderMedia(String mediaId, int count) throws NetworkException, IOException {
        // The count goes in the URL as n, so 50 becomes n=50, and the body is empty. The balance
        // is re-read only on SUCCESS.
        ErrorCode status = StatusMessage.fromJson(post(session("order", "s").addParam("m", mediaId)
                .addParam("n", String.valueOf(count)), "")).getStatus();
        if (status == ErrorCode.SUCCESS) {
            syncCoins();
        }
        return status;
    }

    /**
     * Sends a payment to the server, which verifies it and credits its coins once.
     */
    public AccountMessage verifyPayment(String paymentJson) throws NetworkException, IOException {
        AccountMessage reply = AccountMessage.fromJson(post(session("payment", "v"), paymentJson));
        // ALREADY_DONE also takes the reply's balance, so a payment sent twice still leaves the
        // balance the server reports.
        if (reply.getStatus() == ErrorCode.SUCCESS || reply.getStatus() == ErrorCode.ALREADY_DONE) {
            setCoins(reply.getBalance());
        }
        return reply;
    }

    private UrlBuilder session(String controller, String action) {
        // For example, ("coin", "g") for user 42 builds the coin/g URL with u=42 and k set to this
        // account's session key.
        return new UrlBuilder(controller, action).addParam("u", getUserId()).addParam("k", sessionKey);
    }

    private static JSONObject get(UrlBuilder url) throws NetworkException, IOException {
        // Only the body is read. Success or failure is judged from the JSON alone.
        return reply(new HttpClient().get(url.buildDefault()).getBody());
    }

    private static JSONObject post(UrlBuilder url, String body) throws NetworkException, IOException {
        return reply(new HttpClient().post(url.buildDefault(), "application/json",
                body.getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap()).getBody());
    }

    private static JSONObject reply(String body) throws NetworkException, IOException {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            // A body that is not JSON is reported as IOException, the same as a network failure,
            // so AdvertiseActivity shows it as no connection.
            throw new IOException("Unreadable reply", e);
        }
        // Checked before any message type parses the reply, so every session call throws
        // NetworkException on a lost session, whatever its reply type.
        if (BaseMessage.isInvalidSession(json)) {
            throw new NetworkException("The session is no longer valid");
        }
        return json;
    }
}
