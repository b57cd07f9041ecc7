/*
 * Handles coin pack purchases. sendPurchaseRequest opens PayPal's PaymentActivity for the pack and
 * price chosen by product id. handlePaymentResult turns the returned confirmation into payment
 * JSON and asks the server, through Account.verifyPayment, to credit it. Anything left unanswered
 * is appended to the pending list that scheduleRetry later resends. keepPending and retryPending
 * share the class lock, so a payment stored during a retry waits for it instead of being lost at
 * the retry's final save.
 */
package com.garmenix.likegram.app.managers;

import android.app.Activity;
import android.content.Intent;

import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.Logger;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.network.api.message.AccountMessage;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.response.ErrorCode;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coin pack payments: starts the payment screen, has the server verify and credit its result, and
 * keeps the payments the server couldn't be reached for (preference PENDING_KEY: a JSON array of
 * {"user": user id, "payment": payment JSON}) until scheduleRetry gets an answer for them.
 */
public class PaymentManager {

    public static final int REQUEST_CODE = 7301;
    static final String PENDING_KEY = "pendingPayments";
    static final String PENDING_MESSAGE =
            "Your purchase will be credited once the server is reachable";

    // product id n is the pack at index n - 1 (PurchaseFragment's list)
    private static final String[] PACKS = {"500 coins", "1000 coins", "2000 coins", "4000 coins"};
    private static final String[] PRICES = {"2.99", "4.99", "9.99", "14.99"};

    public static PayPalConfiguration configFor(String clientId) {
        return new PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                .clientId(clientId);
    }

    public static void sendPurchaseRequest(Activity activity, Integer productId, String clientId) {
        // Rejects null and any id outside 1 to the pack count, logging the id instead of starting
        // a payment.
        if (productId == null || productId < 1 || productId > PACKS.length) {
            StorageUtils.logInfo(PaymentManager.class, "No coin pack " + productId);
            return;
        }
        // PACKS and PRICES are parallel: product id 2 reads index 1, a 4.99 USD sale named 1000
        // coins.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(PRICES[productId - 1]), "USD",
                PACKS[productId - 1], PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, configFor(clientId));
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Returns null once the server has credited the payment (now or before), else the message to
     * show. Runs network I/O: call it off the UI thread.
     */
    @SuppressWarnings("deprecation") // getSerializableExtra(String): the app runs on API 16 up
    public static String handlePaymentResult(Intent data, Account account) {
        Object extra = data == null ? null
                : data.getSerializableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
        // Covers a missing intent, a missing or foreign extra, and a confirmation without a
        // payment. Nothing is kept for retry here, since there is no payment to send.
        if (!(extra instanceof PaymentConfirmation)
                || ((PaymentConfirmation) extra).getPayment() == null)
            return "The payment could not be confirmed. If you were charged, please contact us.";
        PayPalPayment paid = ((PaymentConfirmation) extra).getPayment();
        JSONObject payment = new JSONObject();
        try {
            // The product id is recovered from the pack name: 1000 coins is index 1, so product 2,
            // and a name not in PACKS gives -1 + 1 = 0. If a put throws, the fields added before
            // it are still sent.
            payment.put("id", ((PaymentConfirmation) extra).getId())
                    .put("state", ((PaymentConfirmation) extra).getState())
                    .put("amount", paid.getAmount().toPlainString())
                    .put("product", Arrays.asList(PACKS).indexOf(paid.getShortDescription()) + 1);
        } catch (JSONException e) {
            Logger.logError(PaymentManager.class, "Building the payment", e);
        }
        try {
            AccountMessage reply = account.verifyPayment(payment.toString());
            ErrorCode status = reply.getStatus();
            // ALREADY_DONE counts as success, so a resent payment that the server had credited
            // before also yields null.
            if (status == ErrorCode.SUCCESS || status == ErrorCode.ALREADY_DONE)
                return null;
            // Any other status except UNKNOWN_ERROR is a refusal. It is not kept, and the server's
            // message is shown when there is one.
            if (status != ErrorCode.UNKNOWN_ERROR) // a rejection
                return reply.getMessage() == null || reply.getMessage().isEmpty()
                        ? "The payment was not accepted" : reply.getMessage();
        } catch (NetworkException e) {
            // Treated as an ended session: the payment is kept under this user id and the user is
            // told to sign in again.
            keepPending(account, payment);
            return "Your session has expired. Please sign in again to get your purchase credited.";
        } catch (IOException e) {
            // An I/O failure is only logged here and falls through to the pending path below, as
            // an UNKNOWN_ERROR status does.
            Logger.logError(PaymentManager.class, "Verifying a payment", e);
        }
        // not answered (unreachable or a server error): kept for scheduleRetry
        keepPending(account, payment);
        return PENDING_MESSAGE;
    }

    /**
     * Resends, on a background thread, the account's pending payments; drops those the server
     * answered (credited, already done or rejected) and keeps those that still fail.
     */
    public static void scheduleRetry(final Account account) {
        if (account == null)
            return;
        // Each call starts its own thread. Overlapping retries run one after another because
        // retryPending holds the class lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                retryPending(account);
            }
        }, "payment-retry").start();
    }

    static synchronized void retryPending(Account account) {
        JSONArray pending = loadPending();
        JSONArray kept = new JSONArray();
        // Once the session fails, this user's later entries are no longer sent, but they are all
        // kept.
        boolean sessionValid = true;
        for (int i = 0; i < pending.length(); i++) {
            JSONObject entry = pending.optJSONObject(i);
            JSONObject payment = entry == null ? null : entry.optJSONObject("payment");
            // Entries without a payment object are never put into kept, so they vanish at the
            // save.
            if (payment == null)
                continue;
            boolean answered = false;
            // Entries of other users are kept untouched. Example: with A of u1 and B of u2
            // pending, a retry for u1 answers A, so only B is saved.
            if (sessionValid && entry.optString("user").equals(account.getUserId())) {
                try {
                    ErrorCode status = account.verifyPayment(payment.toString()).getStatus();
                    // Only UNKNOWN_ERROR leaves the payment pending. A success, an already-done
                    // answer and a rejection all drop it.
                    answered = status != ErrorCode.UNKNOWN_ERROR;
                    StorageUtils.logInfo(PaymentManager.class,
                            "Resent payment " + payment.optString("id") + ": " + status);
                } catch (NetworkException e) {
                    sessionValid = false; // kept for the next sign-in
                } catch (IOException e) {
                    Logger.logError(PaymentManager.class, "Resending a payment", e);
                }
            }
            if (!answered)
                kept.put(entry);
        }
        StorageUtils.setPreference(PENDING_KEY, kept.toString());
    }

    private static synchronized void keepPending(Account account, JSONObject payment) {
        JSONArray pending = loadPending();
        try {
            pending.put(new JSONObject().put("user", account.getUserId()).put("payment", payment));
        } catch (JSONException e) {
            Logger.logError(PaymentManager.class, "Keeping a payment", e);
        }
        StorageUtils.setPreference(PENDING_KEY, pending.toString());
    }

    private static JSONArray loadPending() {
        String text = StorageUtils.getPreference(PENDING_KEY);
        try {
            // Unset or unparsable text gives an empty array, so the next save replaces the
            // unreadable content.
            return text.isEmpty() ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
