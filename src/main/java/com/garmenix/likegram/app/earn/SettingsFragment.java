/*
 * Builds a list of settings rows: a FAQ header, one row per stored question that opens its answer
 * in a dialog, a row for the online FAQ, then a second header followed by an optional rating row,
 * a support mail row and a log-out row. Each action row carries a Runnable, and onItemClick runs
 * it for SettingsItem rows, while header rows do nothing. The rating row is offered only on the
 * alternate store. CheckRatingTask asks the server whether rating earns a reward and retitles the
 * row, and RateAppTask reports the rating, refreshes the coin balance and resets the title. Both
 * tasks redraw the list when they finish.
 */
package com.garmenix.likegram.app.earn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garmenix.likegram.app.LikegramApplication;
import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.ViewGadgets.SettingsAdapter;
import com.garmenix.likegram.app.ViewGadgets.SettingsItem;
import com.garmenix.likegram.app.ViewGadgets.SettingsRow;
import com.garmenix.likegram.app.ViewGadgets.TextItem;
import com.garmenix.likegram.app.activities.LoginActivity;
import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.managers.StoreLauncher;
import com.garmenix.likegram.app.managers.VersionManager;
import com.garmenix.likegram.app.network.request.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements AdapterView.OnItemClickListener {
    /**
     * Rows in display order; onItemClick indexes it by list position.
     */
    private ArrayList<SettingsRow> items = new ArrayList<>();
    /**
     * Set only when rating is available. The rating tasks change its title from a background
     * thread and then redraw the list.
     */
    private SettingsItem rateItem = null;
    private ListView listView = null;
    /**
     * Maps each question to its answer and is filled in onCreate. As a HashMap its iteration
     * order, and so the order of the FAQ rows, is unspecified.
     */
    private Map<String, String> faqAnswers = new HashMap<String, String>();

    /**
     * Needs an account: when getCurrentOrLogIn returns null, no mail is composed. The body carries
     * the user id, and if no mail app is installed a toast is shown instead of the exception
     * propagating.
     */
    private void sendSupportEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@photoapp.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support for " + LikegramApplication.getAppName());
        Account account = AccountStore.getCurrentOrLogIn(MainActivity.getInstance().getSession(), getActivity());
        if (account != null) {
            account.syncCoinsAsync();
            emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("User : %s\n", account.getUserId()));

            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private boolean isRatingAvailable() {
        // Rating is offered only when StoreLauncher reports the alternate store.
        return StoreLauncher.isAlternateStore();
    }

    /**
     * Opens this package's store page and reports the rating in the background; nothing happens
     * while the fragment is detached.
     */
    private void openRatingPage() {
        if (getActivity() != null) {
            StoreLauncher.openStorePage(getActivity(), getActivity().getPackageName());
            new RateAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faqAnswers.put(
                "Why am I not getting any likes?",
                "It could be that you have turned privacy on. " +
                "You can turn them off in the Edit Your Profile section in Instagram app. " +
                "We credit your open orders if we found your privacy is on."
        );

        faqAnswers.put(
                "Tell me more about Auto Mode?",
                "Auto mode helps you earn coins faster. " +
                "You can even watch the great short videos and like photos at the same time!"
        );

        faqAnswers.put(
                "Do we store your password?",
                "Your username and password are sent to Instagram for authentication purpose only. " +
                "We never store your password or username."
        );

        faqAnswers.put(
                "Why can't I like photos after a while?",
                "Instagram posts limits on the number of photos you can like per hour. " +
                "Please come back after an hour!"
        );

        faqAnswers.put(
                "Where can I find the app?",
                "You can download our app from www.photoapp.example"
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        if (view != null) {
            listView = view.findViewById(R.id.listView_main);
        }

        // onCreateView can run again for the same fragment when its view is rebuilt, and items is
        // a field, so it is emptied first to avoid duplicate rows.
        items.clear();

        // FAQ Section

        items.add(new TextItem("FAQ"));

        //for each question associated with an answer, add a question at the top level,
        //so that when user clicks on it, the answer is shown in a dialog.
        for(final String question : faqAnswers.keySet()) {
            // The question is captured as final so each row's dialog shows its own question and
            // answer.
            items.add(new SettingsItem(question, new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(faqAnswers.get(question));
                        builder.setTitle(question);
                        builder.setPositiveButton("OK", null);
                        builder.show();
                    }
                }
            }));
        }

        items.add(new SettingsItem("Other FAQ", new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photoapp.example/faq.html"));
                startActivity(browserIntent);
            }
        }));

        // Other Settings

        items.add(new TextItem("OTHER SETTINGS"));
        if(this.isRatingAvailable()) {
            rateItem = new SettingsItem("Rate us", new Runnable() {
                @Override
                public void run() {
                    openRatingPage();
                }
            });

            // The row is added with the plain title; this task may retitle it once the server
            // answers.
            new CheckRatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            items.add(rateItem);
        }

        items.add(new SettingsItem("Contact Us", new Runnable() {
            @Override
            public void run() {
                sendSupportEmail();
            }
        }));

        items.add(new SettingsItem("Log out", new Runnable() {
            @Override
            public void run() {
                // LoginActivity is started in every case; redirectToLogin is also called, with
                // true, only when a session exists.
                Account account = MainActivity.getInstance().getSession();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                if(account != null) {
                    AccountStore.redirectToLogin(getActivity(), true);
                }
            }
        }));

        SettingsAdapter adapter = new SettingsAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsRow item = items.get(position);
        // TextItem headers are rows too but carry no action, so clicks on them are ignored.
        if(item instanceof SettingsItem) {
            ((SettingsItem) item).getAction().run();
        }
    }

    /**
     * Queries the rating endpoint with the user id, a fixed value and the app version. A body of
     * exactly "1" adds the coin offer to the title, and any other body leaves it plain. It returns
     * false when there is no account, no rate row or an I/O error, but onPostExecute redraws the
     * list in every case.
     */
    private class CheckRatingTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Account account = Account.fromFragment(SettingsFragment.this);
            if(account == null) {
                return false;
            }
            if(rateItem == null) {
                return false;
            }
            UrlBuilder urlBuilder = new UrlBuilder("rating", "g")
                    .addParam("u", account.getUserId())
                    .addParam("a", "5")
                    .addParam("v", VersionManager.getVersionString());

            HttpClient client = new HttpClient();
            try {
                if(client.get(urlBuilder.buildDefault()).getBody().equals("1")) {
                    rateItem.setTitle("Rate us for 20 coins");
                } else {
                    rateItem.setTitle("Rate us");
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            listView.invalidateViews();
        }
    }

    /**
     * Posts an empty body with no headers to the rating endpoint. On success it refreshes the coin
     * balance synchronously on this worker thread and resets the title, so the coin offer is no
     * longer shown. An I/O error or a missing account returns false and skips both steps.
     */
    private class RateAppTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Account account = Account.fromFragment(SettingsFragment.this);
            if(account == null) {
                return false;
            }
            UrlBuilder urlBuilder = new UrlBuilder("rating", "s")
                    .addParam("u", account.getUserId())
                    .addParam("a", "5")
                    .addParam("v", VersionManager.getVersionString());

            HttpClient client = new HttpClient();
            try {
                client.post(urlBuilder.buildDefault(), "", new byte[0], Collections.<String, String>emptyMap());
            } catch (IOException e) {
                return false;
            }
            account.syncCoins();
            rateItem.setTitle("Rate us");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            listView.invalidateViews();
        }
    }
}
