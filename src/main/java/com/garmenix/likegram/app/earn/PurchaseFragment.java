/*
 * Shows a fixed list of four coin packs plus a bonus row, and handles both halves of a purchase.
 * sendPurchaseRequest reads the clicked row's Integer tag and starts the payment with the client
 * id from VersionManager. purchase takes the returned Intent and handles it on a background thread
 * behind a modal progress dialog, then reports the outcome with a toast. The product list is built
 * by LoadProductsTask once the view exists.
 */
package com.garmenix.likegram.app.earn;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.ViewGadgets.BonusItem;
import com.garmenix.likegram.app.ViewGadgets.CoinPackItem;
import com.garmenix.likegram.app.ViewGadgets.PurchaseItem;
import com.garmenix.likegram.app.ViewGadgets.PurchaseItemAdapter;
import com.garmenix.likegram.app.ViewGadgets.Toaster;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.managers.PaymentManager;
import com.garmenix.likegram.app.managers.VersionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Coin pack list and purchase flow. The static instance is set in onCreate and onResume, so
 * payment results can be routed to purchase(), and cleared when this fragment is destroyed.
 */
public class PurchaseFragment extends Fragment {
    public static PurchaseFragment instance;
    private ListView listView;
    private PurchaseItemAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Needs onCreateView to have run first, because the task shows and dismisses progressDialog,
     * which is created there.
     */
    public void purchase(Intent data, Account account) {
        PurchaseRequestTask requestTask = new PurchaseRequestTask(account);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Rows appear in this order. Each pack has a label, a price string and an integer, and the
     * bonus row comes last.
     */
    private List<PurchaseItem> buildProductList() {
        List<PurchaseItem> productList = new ArrayList<>();
        productList.add(new CoinPackItem("500 coins", "$2.99", 1));
        productList.add(new CoinPackItem("1000 coins", "$4.99", 2));
        productList.add(new CoinPackItem("2000 coins", "$9.99", 3));
        productList.add(new CoinPackItem("4000 coins", "$14.99", 4));
        productList.add(new BonusItem());
        return productList;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);

        if (view != null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Please wait...");
            // Not cancelable, so the user cannot close it while a payment result is being handled.
            progressDialog.setCancelable(false);

            listView = view.findViewById(R.id.listView_buys);
            // The adapter starts empty and LoadProductsTask fills it.
            adapter = new PurchaseItemAdapter(getActivity(), new ArrayList<PurchaseItem>());
            listView.setAdapter(adapter);
            new LoadProductsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance that already registered itself
        // in onCreate stays reachable.
        if (instance == this)
            instance = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
    }

    public void sendPurchaseRequest(Activity activity, View view) {
        // The clicked view must carry an Integer tag naming the product, or this cast throws.
        Integer productId = (Integer) view.getTag();
        String clientId = VersionManager.getInstance().payPalClientId;
        PaymentManager.sendPurchaseRequest(activity, productId, clientId);
    }

    private class LoadProductsTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage = null;
        private List<PurchaseItem> productItems;

        /**
         * Builds the fixed list and always returns true.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            productItems = buildProductList();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The rows change on the UI thread alone, where the list reads them.
            adapter.setItems(productItems);
            listView.invalidateViews();
            if (errorMessage != null && getActivity() != null) {
                Toaster.showMessage(errorMessage, getActivity());
            }
        }
    }

    private class PurchaseRequestTask extends AsyncTask<Intent, Void, Boolean> {
        private final Account account;
        private String errorMessage;

        public PurchaseRequestTask(Account account) {
            this.account = account;
        }

        @Override
        protected Boolean doInBackground(Intent... params) {
            Intent result = params[0];
            // PaymentManager returns null on success and an error message otherwise; the message
            // is copied to the field so onPostExecute can show it.
            String errorMessage = PaymentManager.handlePaymentResult(result, account);
            if (errorMessage == null) {
                return true;
            } else {
                this.errorMessage = errorMessage;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            progressDialog.dismiss();
            // The outcome is read from errorMessage rather than from the Boolean; the two always
            // agree, since false is returned exactly when a message was stored.
            if (errorMessage == null) {
                Toaster.showSuccess("Purchase successful!", getActivity());
            } else {
                Toaster.showMessage(errorMessage, getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
    }
}
