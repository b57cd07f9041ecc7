/*
 * Lists the user's orders: each time the fragment becomes visible, LoadOrdersTask syncs coins,
 * fetches the orders in the background, wraps each in an OrderItem with its photo preloaded, then
 * hands the list to the adapter on the UI thread and redraws the ListView. A failed account lookup
 * or a NetworkException sends the user to login; an IOException from fetchOrders leaves the
 * adapter's earlier list in place.
 */
package com.garmenix.likegram.app.earn;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.ViewGadgets.OrderItem;
import com.garmenix.likegram.app.ViewGadgets.OrdersAdapter;
import com.garmenix.likegram.app.ViewGadgets.Toaster;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.response.ActionRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends Fragment {

    private ListView ordersList;
    private OrdersAdapter ordersAdapter;

    /**
     * Each call starts an independent task on the shared thread pool.
     */
    public void loadOrders() {
        new LoadOrdersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_orders,
                container, false);
        if (rootView != null) {
            ordersList = rootView.findViewById(R.id.listView_orders);
            // The adapter exists only from here on; until then the task skips fetching.
            ordersAdapter = new OrdersAdapter(getActivity());
            ordersList.setAdapter(ordersAdapter);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView; the task then finds no adapter, starts the coin sync,
        // returns true, and onPostExecute has nothing to update.
        if (isVisibleToUser) {
            this.loadOrders();
        }
    }

    private class LoadOrdersTask extends AsyncTask<Void, Void, Boolean> {
        private List<OrderItem> orders;

        @Override
        protected void onPreExecute() {
            Toaster.showMessage("Reloading your orders", getActivity(), false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null account returns false, which onPostExecute turns into a login redirect.
            Account account = AccountStore.getCurrentOrLogIn(Account.fromFragment(OrdersFragment.this), getActivity());
            if (account == null)
                return false;
            // The coin sync starts before the adapter check, so it runs even when no orders are
            // fetched.
            account.syncCoinsAsync();
            if (ordersAdapter == null)
                return true;
            try {
                List<ActionRequest> requests = account.fetchOrders();
                // orders is assigned before the loop, so an IOException inside it leaves a partial
                // list that onPostExecute still passes to the adapter, while one from fetchOrders
                // leaves it null.
                orders = new ArrayList<OrderItem>();
                for (ActionRequest request : requests) {
                    OrderItem newItem = new OrderItem(request);
                    // Thumbnails are preloaded here on the background thread, before the adapter
                    // gets the list on the UI thread.
                    newItem.getPhoto().preload();
                    orders.add(newItem);
                }
            } catch (NetworkException e) {
                // Only a NetworkException reports failure; an IOException returns true and is
                // treated as a finished load.
                return false;
            } catch (IOException e) {
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                AccountStore.redirectToLogin(getActivity(), false);
                return;
            }
            if (orders != null)
                ordersAdapter.setOrders(orders);
            // The check reads the adapter's current list, so the empty message also appears when a
            // failed fetch left an earlier empty list in place.
            if ((ordersAdapter != null) && (ordersAdapter.getOrders().isEmpty()))
                Toaster.showMessage("You don't have any orders now", getActivity(), false);

            // Redraws rows from the orders just handed to the adapter; with no view yet there is
            // nothing to redraw.
            if (ordersList != null)
                ordersList.invalidateViews();
        }
    }


}
