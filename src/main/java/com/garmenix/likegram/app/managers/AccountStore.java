/*
 * Persists the signed-in accounts as one JSON array string in the preferences, and the current
 * account's user id under a second key. Every operation loads the whole list, changes it and
 * writes it back. The synchronized methods share the class lock, so two such updates never
 * interleave. addOrUpdate both stores an account and makes it current, and removal clears the
 * current id when it matches.
 */
package com.garmenix.likegram.app.managers;

import android.app.Activity;
import android.content.Intent;

import com.garmenix.likegram.app.activities.LoginActivity;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.Logger;
import com.garmenix.likegram.app.core.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts signed in on this device, kept in the preferences, newest last. The current
 * account is the one that signed in last.
 */
public class AccountStore {

    private static final String ACCOUNTS_KEY = "storedAccounts";
    private static final String CURRENT_KEY = "currentAccount";

    public static synchronized List<Account> loadAccounts() {
        List<Account> accounts = new ArrayList<>();
        String stored = StorageUtils.getPreference(ACCOUNTS_KEY);
        try {
            // An empty preference, the never-set default, is read as an empty array. If parsing
            // fails partway, the accounts read so far are returned and the rest are left out.
            JSONArray array = new JSONArray(stored.isEmpty() ? "[]" : stored);
            for (int i = 0; i < array.length(); i++) {
                accounts.add(Account.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logError(AccountStore.class, "Loading accounts", e);
        }
        return accounts;
    }

    private static void saveAccounts(List<Account> accounts) {
        JSONArray array = new JSONArray();
        for (Account account : accounts) {
            array.put(Account.toJson(account));
        }
        StorageUtils.setPreference(ACCOUNTS_KEY, array.toString());
    }

    private static int indexOf(List<Account> accounts, String userId) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getUserId().equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized void addOrUpdate(Account account) {
        List<Account> accounts = loadAccounts();
        int index = indexOf(accounts, account.getUserId());
        // Removing first and then appending moves an existing user to the end. This keeps one
        // entry per user id, with the latest sign-in last.
        if (index >= 0) {
            accounts.remove(index);
        }
        accounts.add(account);
        saveAccounts(accounts);
        StorageUtils.setPreference(CURRENT_KEY, account.getUserId());
    }

    public static synchronized int count() {
        return loadAccounts().size();
    }

    public static synchronized void removeAccount(Account account) {
        removeAccount(account.getUserId());
    }

    private static synchronized void removeAccount(String userId) {
        List<Account> accounts = loadAccounts();
        int index = indexOf(accounts, userId);
        if (index >= 0) {
            accounts.remove(index);
            saveAccounts(accounts);
        }
        // Checked even when the user wasn't in the list, so a stale current id is still cleared.
        if (StorageUtils.getPreference(CURRENT_KEY).equals(userId)) {
            StorageUtils.setPreference(CURRENT_KEY, "");
        }
    }

    /**
     * Gives the account back while it is still stored; otherwise leads to the login screen and
     * gives null.
     */
    public static Account getCurrentOrLogIn(Account account, Activity activity) {
        // Matches by user id against the stored list, so an account removed elsewhere, for
        // instance by a logout, sends this screen to login.
        if (account != null && indexOf(loadAccounts(), account.getUserId()) >= 0) {
            return account;
        }
        redirectToLogin(activity, false);
        return null;
    }

    /**
     * Opens the login screen in place of the activity. With logOut the current account's session
     * ends: it is no longer stored.
     */
    public static void redirectToLogin(final Activity activity, boolean logOut) {
        if (logOut) {
            // Removal runs before the null check, so logOut with no activity still clears the
            // stored session.
            removeAccount(StorageUtils.getPreference(CURRENT_KEY));
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An activity that is already finishing, for example from an earlier redirect,
                // opens no login screen.
                if (activity.isFinishing()) {
                    return;
                }
                Intent intent = new Intent(activity, LoginActivity.class);
                // With CLEAR_TOP, a LoginActivity already in the task is reused and the activities
                // above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }
}
