package com.garmenix.likegram.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.adapters.MainPagerAdapter;
import com.garmenix.likegram.app.ads.AdManager;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.earn.EarnFragment;
import com.garmenix.likegram.app.earn.PurchaseFragment;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.managers.EventType;
import com.garmenix.likegram.app.managers.ReportSender;
import com.garmenix.likegram.app.managers.AlarmScheduler;
import com.garmenix.likegram.app.managers.PaymentManager;
import com.garmenix.likegram.app.managers.VersionManager;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements Observer {
    private ViewPager pager;
    private static MainActivity instance;
    private AdManager watchController;
    private MainPagerAdapter pagerAdapter;
    private Account session;

    // restores the account and starts the payment service; goes back to the login screen on failure
    private void restoreSession(String sessionSerialized) {
        try {
            session = Account.fromJson(new JSONObject(sessionSerialized));

            session.addObserver(this);
            watchController = new AdManager(session, this, this);
            instance = this;

            // Start out with a payment service.
            Intent intent = new Intent(this, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION,
                    PaymentManager.configFor(VersionManager.getInstance().payPalClientId));
            startService(intent);
            PaymentManager.scheduleRetry(session);
            updateCoinsLabel();
            com.a.a.b_2.a(this, UrlBuilder.getErrorReportUrl());
        } catch (Exception ex) {
            AccountStore.redirectToLogin(this, false);
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private void updateCoinsLabel() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        long coins = session.getCoins();
        actionBar.setTitle(coins  + " " + (coins > 1 ? "Coins" : "Coin"));
    }

    public void scrollToPage(final Integer pageIndex) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(pageIndex);
            }
        });
    }

    public Account getSession() {
        return session;
    }

    public void like(View view) {
        EarnFragment.instance.process(true, session);
    }

    public AdManager getWatchController() { return watchController; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PaymentManager.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                PurchaseFragment.instance.purchase(data, session);
                if (session != null)
                    ReportSender.send(session.getUserId(), EventType.PAYPAL_PAYMENT_SUCCESS);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                StorageUtils.logInfo(getClass(), "The user canceled.");
                if (session != null)
                    ReportSender.send(session.getUserId(), EventType.PAYPAL_PAYMENT_CANCEL);
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                StorageUtils.logInfo(getClass(),
                        "An invalid Payment or PayPalConfiguration was submitted. " +
                        "Please see the docs.");
                if (session != null)
                    ReportSender.send(session.getUserId(), EventType.PAYPAL_PAYMENT_ERROR);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StorageUtils.logInfo(getClass(), "MainActivity" + toString() + " creation started");
        Intent intent = getIntent();
        restoreSession(intent.getStringExtra("arbitorSerialize"));

        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getFragmentManager());
        if (pager != null)
            pager.setAdapter(pagerAdapter);

        long bonusExtra = intent.getLongExtra("intentExtraBonusEarned", 0L);
        if (bonusExtra > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(Locale.US,
                    "Thank you for registering from referal. You have earned %d bonus coins.",
                    bonusExtra));
            builder.setTitle("Congratulations");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
        PagerSlidingTabStrip tabsStrip = findViewById(R.id.pagerStrip);
        if (tabsStrip != null)
            tabsStrip.setViewPager(pager);
    }

    @Override
    public void onDestroy() {
        StorageUtils.logInfo(getClass(), "MainActivity " + toString() + " onDestroy");
        super.onDestroy();
        // Balance changes no longer reach this screen once it is gone.
        if (session != null)
            session.deleteObserver(this);
        if (watchController != null)
            watchController.destroyAll(this);
        stopService(new Intent(this, PayPalService.class));
    }

    @Override
    public void onPause() {
        StorageUtils.logInfo(getClass(), "MainActivity " + toString() + " onPause");
        super.onPause();
        if (watchController != null)
            watchController.pauseAll(this);
        AlarmScheduler.getInstance().cancel();
    }

    @Override
    public void onRestart() {
        StorageUtils.logInfo(getClass(), "MainActivity " + toString() + " onRestart ");
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        StorageUtils.logInfo(getClass(), "MainActivity " + toString() + " onRestoreInstanceState");
        restoreSession(savedInstanceState.getString("arbitorSerialize"));
    }

    @Override
    public void onResume() {
        StorageUtils.logInfo(getClass(), "MainActivity " + toString() + " onResume");
        super.onResume();
        if (watchController != null)
            watchController.resumeAll(this);

        session = AccountStore.getCurrentOrLogIn(session, this);
        if (session != null)
            session.syncCoinsAsync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        StorageUtils.logInfo(getClass(), "MainActivity " + toString() + " onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("arbitorSerialize", Account.toJson(session).toString());
    }

    @Override
    public void onStop() {
        StorageUtils.logInfo(getClass(), "MainActivity " + toString() + " onStop");
        super.onStop();
    }

    public void sendPurchaseRequest(View view) {
        if (session != null)
            ReportSender.send(session.getUserId(), EventType.PAYPAL_PAYMENT_INITIALIZE);
        PurchaseFragment.instance.sendPurchaseRequest(this, view);
    }

    public void sendReferalLink(View view) {
        String referralCode = Long.toString(Long.parseLong(session.getUserId()), 36);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US,
                "This app gives me lots of Instagram likes!" +
                "Get %d free likes by signing up and " +
                "%d free likes every day. Download at http://www.app.example/services/download/r/%s",
                VersionManager.getInstance().referralBonus / 2,
                VersionManager.getInstance().dailyPhotoLikeCount,
                referralCode));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Get free Instagram likes!");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Spread the words, get free coins"));
    }

    public void skip(View view) {
        EarnFragment.instance.process(false, session);
    }

    public void toggleAutoButton(View view) {
        EarnFragment.instance.toggleAutoButton(view);
    }

    @Override
    public void update(Observable observable, Object o) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCoinsLabel();
                if (EarnFragment.instance != null)
                    EarnFragment.instance.updateVideoButton();
            }
        });
    }

    public void watch(View view) {
        if (watchController != null)
            watchController.showAd();
    }
}
