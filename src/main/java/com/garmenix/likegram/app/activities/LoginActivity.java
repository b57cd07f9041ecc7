package com.garmenix.likegram.app.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cengalabs.flatui.views.FlatButton;
import com.garmenix.likegram.app.LikegramApplication;
import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.RecentAccountListener;
import com.garmenix.likegram.app.ViewGadgets.RecentAccountsAdapter;
import com.garmenix.likegram.app.ViewGadgets.RecentAccountItem;
import com.garmenix.likegram.app.ViewGadgets.Toaster;
import com.garmenix.likegram.app.api.LoginRequest;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.config.Flags;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.managers.ApiCredentials;
import com.garmenix.likegram.app.managers.EventType;
import com.garmenix.likegram.app.managers.ReportSender;
import com.garmenix.likegram.app.managers.VersionManager;
import com.garmenix.likegram.app.network.api.message.AccountMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoginActivity extends Activity implements
        RecentAccountListener {

    private static final int PERMISSION_REQUEST_ACCESS_APK_CODE = 89757;

    private EditText usernameField;
    private EditText passwordField;
    private RecentAccountsAdapter recentAccountsAdapter;
    private ListView recentAccountsList;
    private FlatButton recentAccountsButton;
    private ProgressDialog progressDialog = null;
    private volatile Boolean signingIn = false;
    private LoginRequest loginService = new LoginRequest();
    private String upgradeUrl;

    // set once the in-app update download has been tried; later clicks open the link instead
    private boolean upgradePromptShown = false;

    /***
     * Starts an Intent to move into the main activity. Optionally passes on bonus coins.
     * @param account an account object with Instagram session info
     * @param bonusCoins bonus coins earned at sign-in, passed on when above zero
     */
    private void openMainActivity(Account account, long bonusCoins) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bonusCoins > 0)
            mainIntent.putExtra("intentExtraBonusEarned", bonusCoins);
        AccountStore.addOrUpdate(account);

        mainIntent.putExtra("arbitorSerialize", Account.toJson(account).toString());

        startActivity(mainIntent);
        finish();
    }

    private class AppOpenTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String deviceModel;
            if (android.os.Build.MODEL == null)
                deviceModel = "Unknown";
            else
                deviceModel = android.os.Build.MODEL;
            ReportSender.send(null,
                    EventType.APP_OPEN, deviceModel);
            return null;
        }
    }

    public class SessionLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final Account account;

        private SessionLoginTask(Account account) {
            this.account = account;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            account.refreshSession();
            VersionManager.refresh();
            return null;
        }

        @Override
        protected void onPreExecute() {
            Toaster.showProgress("Logging in...", LoginActivity.this, true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Toaster.dismissProgress();
            ReportSender.send(account.getUserId(),
                    EventType.USER_SIGNIN_WITH_STORED_SESSION);
            openMainActivity(account, 0);
        }
    }

    public class RecentAccountsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            cacheAccountFiles();
            return true;
        }

        @Override
        protected void onPreExecute() {
            Toaster.showProgress("Loading...", LoginActivity.this, true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Toaster.dismissProgress();
            View rootView = getLayoutInflater().inflate(R.layout.recent_account_view, null);
            recentAccountsList = rootView.findViewById(R.id.recent_account_list_view);
            recentAccountsList.setAdapter(recentAccountsAdapter);
            reloadRecentAccounts();
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setView(rootView);
            builder.setNegativeButton("Cancel", null);
            builder.create().show();
        }
    }

    public class SignInTask extends AsyncTask<String, Void, AccountMessage> {

        private ApiCredentials credentials;

        @Override
        protected void onPreExecute() {
            LoginActivity.this.signingIn = true;
        }

        @Override
        protected AccountMessage doInBackground(String... strings) {
            try {
                credentials = ApiCredentials.fetchConfig();
            } catch (Exception e) {
                return AccountMessage.unknownError();
            }
            AccountMessage res;
            if (!VersionManager.refresh())
                res = AccountMessage.unknownError();
            else {
                String username = strings[0], password = strings[1];
                StorageUtils.logInfo(getClass(), "login begins");
                String deviceId = LoginActivity.getOrCreateDeviceUuid();
                String clientId = String.format("android-%s", android.provider.Settings.Secure.getString(
                        LikegramApplication.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                StorageUtils.setPreference("signInUsernameCache", username);
                res = loginService.login(username, password, deviceId, clientId, credentials);
            }
            return res;
        }

        @Override
        protected void onPostExecute(AccountMessage result) {
            signingIn = false;
            if (progressDialog != null)
                progressDialog.dismiss();
            switch (result.getStatus()) {
                case SUCCESS:
                    // at this point the hardware input keyboard may still be showing
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    Account account = new Account(credentials.getToken(), credentials.getSecret(),
                            result.getDeviceId(), result.getUsername(), result.getPayload(), result.getCustomerId());
                    ReportSender.send(account.getUserId(),
                            EventType.USER_SIGNIN_WITH_PASSWORD);
                    openMainActivity(account, result.getBalance());
                    break;

                case INCORRECT_LOGIN:
                    Toaster.showMessage(result.getMessage() == null ? "Incorrect password" :
                        result.getMessage(), LoginActivity.this);
                    break;

                case APP_NEED_UPGRADE:
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(result.getMessage());
                    builder.setTitle("Please update the app");

                    // downloads the update in-app once where allowed, otherwise opens the link
                    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!Flags.isTestMode() &&
                                !result.getReferrer().contains("amazon") &&
                                !Flags.isPremiumBlocked() &&
                                !result.getReferrer().contains("samsung") &&
                                !upgradePromptShown) {
                                upgradePromptShown = true;
                                upgradeUrl = result.getReferrer();
                                requestStoragePermissions();
                        } else {
                            Intent navBrowser = new Intent(Intent.ACTION_VIEW);
                            navBrowser.setData(Uri.parse(result.getReferrer()));
                            startActivity(navBrowser);
                        }
                    }});
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                    break;

                case INVALD_SESSION:
                    Toaster.showMessage("Some error has occurred",
                            LoginActivity.this);
                    break;

                case FATAL:
                    Toaster.showMessage("Your account has been blocked. Sorry.",
                            LoginActivity.this);
                    break;
                default:
                    Toaster.showMessage("No connection available",
                            LoginActivity.this);
            }
        }
    }

    private void requestStoragePermissions() {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED ||
            hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_ACCESS_APK_CODE);
            return;
        }
        new ApkUpdateTask(this, upgradeUrl).execute();
    }

    static private synchronized String getOrCreateDeviceUuid() {
        String deviceUuid = StorageUtils.getPreference("uuidKey2");
        if (deviceUuid.isEmpty()) {
            deviceUuid = UUID.randomUUID().toString();
            StorageUtils.setPreference("uuidKey2", deviceUuid);
        }
        return deviceUuid;
    }

    private void updateRecentAccountsButton() {
        if (AccountStore.count() > 0)
            recentAccountsButton.setVisibility(View.VISIBLE);
        else recentAccountsButton.setVisibility(View.GONE);
    }

    private void reloadRecentAccounts() {
        List<Account> accounts = AccountStore.loadAccounts();
        List<RecentAccountItem> recentItems = new ArrayList<>();
        for (Account ac : accounts) {
            try {
                recentItems.add(new RecentAccountItem(StorageUtils.loadImage(ac.getPictureUrl()), ac));
            } catch (IOException ex) {
                // accounts whose picture is not cached are left out of the list
            }
        }
        recentAccountsAdapter.setItems(recentItems);
        recentAccountsList.invalidateViews();
        updateRecentAccountsButton();
    }

    // downloads and stores the picture of every account that has none cached yet
    private void cacheAccountFiles() {
        List<Account> accounts = AccountStore.loadAccounts();
        for (Account ac : accounts) {
            try {
                StorageUtils.loadImage(ac.getPictureUrl());
            } catch (IOException ex) {
                StorageUtils.saveImage(MediaItem.downloadDrawable(ac.getPictureUrl()), ac.getPictureUrl());
            }
        }
    }

    @Override
    public void onRecentAccountSelected(RecentAccountItem item) {
        new SessionLoginTask(item.getAccount()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRecentAccountRemoved(RecentAccountItem item) {
        AccountStore.removeAccount(item.getAccount());
        reloadRecentAccounts();
        recentAccountsList.invalidateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        StorageUtils.logInfo(LoginActivity.class, requestCode + " " + resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a launcher start on top of an existing task just returns to that task
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        new AppOpenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setContentView(R.layout.activity_login);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    signInInstagram(null);
                }
                return handled;
            }
        });

        String usernameCache = StorageUtils.getPreference("signInUsernameCache");
        if (usernameCache.length() > 0) {
            usernameField.setText(usernameCache);
            passwordField.requestFocus();
        }

        if (getActionBar() != null) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        recentAccountsAdapter = new RecentAccountsAdapter(this, this);
        recentAccountsButton = findViewById(R.id.recent_accounts_button);
        updateRecentAccountsButton();

        com.a.a.b_2.a(this, UrlBuilder.getBaseUrl());
    }

    public void showRecentAccounts(View view) {
        new RecentAccountsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_APK_CODE: {
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    new ApkUpdateTask(this, upgradeUrl).execute();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void signInInstagram(View view) {
        if (signingIn)
            return;

        if (usernameField.getText() == null || passwordField.getText() == null)
            return;
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        if (username.length() == 0)
            Toaster.showMessage("Please enter your username",
                    this);
        else if (password.length() == 0)
            Toaster.showMessage("Please enter your password",
                    this);
        else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Signing in...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new SignInTask().execute(username, password);
        }
    }
}
