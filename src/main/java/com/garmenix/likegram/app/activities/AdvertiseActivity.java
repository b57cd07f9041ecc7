/*
 * Screen for ordering likes on one photo. onCreate reads the photo from the intent and loads its
 * thumbnail off the UI thread. The order handler checks the session, the count and the balance
 * before an OrderTask sends the order. Both tasks report back in onPostExecute on the UI thread,
 * which closes the progress dialog and shows a message. A lost session leads to sign-in, and a
 * successful order closes the screen.
 */
package com.garmenix.likegram.app.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.ViewGadgets.SquareImageView;
import com.garmenix.likegram.app.ViewGadgets.Toaster;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.managers.VersionManager;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.response.ActionPayload;
import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * Orders likes on one of the user's photos, one coin a like. The photo comes as the JSON of its
 * ActionPayload in the extra PHOTO_KEY.
 */
public class AdvertiseActivity extends Activity {

    /**
     * Set in onCreate before either task starts; both tasks read it afterwards.
     */
    private MediaItem photo;
    private SquareImageView photoImage;
    private EditText countField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise);
        photoImage = findViewById(R.id.advertise_image);
        countField = findViewById(R.id.like_count);
        try {
            // Any exception from reading or parsing the extra is caught below, whatever its cause.
            photo = new MediaItem(ActionPayload.fromJson(new JSONObject(getIntent().getStringExtra("PHOTO_KEY"))));
        } catch (Exception ex) {
            // no photo to order likes on
            finish();
            // Returns so that no task is started for a screen that is closing.
            return;
        }
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting in
        // their serial queue.
        new LoadPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void order(View view) {
        // MainActivity.getInstance() can be null, so null is passed instead of calling getSession
        // on it. A null account ends the tap here.
        Account account = AccountStore.getCurrentOrLogIn(MainActivity.getInstance() == null ? null :
                MainActivity.getInstance().getSession(), this);
        if (account == null)
            return;

        int count;
        try {
            // trim accepts input such as " 50 ". Empty or non-numeric text becomes 0; with a
            // minimum of 10, "abc" gets the range message.
            count = Integer.parseInt(countField.getText().toString().trim());
        } catch (NumberFormatException ex) {
            count = 0;
        }
        int minCount = VersionManager.getInstance().minLikeCount;
        int maxCount = VersionManager.getInstance().maxLikeNumber;
        // Both bounds are inclusive: with limits 10 and 500, both 10 and 500 pass, while 9 and 501
        // do not. The balance check uses the locally known coins; the server still answers
        // NOT_ENOUGH_COINS if its own balance is lower.
        if (count < minCount || count > maxCount)
            Toaster.showMessage(String.format(Locale.US, "Please order between %d and %d likes",
                    minCount, maxCount), this);
        else if (account.getCoins() < count)
            Toaster.showMessage("You don't have enough coins for this order", this);
        else
            new OrderTask(account, count).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * preload does its work off the UI thread. onPostExecute only sets the image when a thumbnail
     * arrived, and otherwise leaves the layout's image in place.
     */
    private class LoadPhotoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            photo.preload();
            return photo.hasThumbnail();
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (loaded)
                photoImage.setImageDrawable(photo.getThumbnail());
        }
    }

    /**
     * A result of false means a NetworkException removed the account. The code stays null after
     * an IOException.
     */
    private class OrderTask extends AsyncTask<Void, Void, Boolean> {
        private final Account account;
        private final int count;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible on the UI thread.
         */
        private ErrorCode error = null;

        private OrderTask(Account account, int count) {
            this.account = account;
            this.count = count;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the screen stays covered until the reply arrives and a second
            // order can't be started meanwhile.
            Toaster.showProgress("Placing your order...", AdvertiseActivity.this, false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // On SUCCESS, orderMedia has already re-read the balance before it returns.
                error = account.orderMedia(photo.getMediaId(), count);
            } catch (NetworkException e) {
                // The stored account is dropped here on the background thread; sign-in is shown
                // later on the UI thread.
                AccountStore.removeAccount(account);
                return false;
            } catch (IOException e) {
                error = null;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closed before any branch, so no path leaves the dialog on screen.
            Toaster.dismissProgress();
            if (!result) {
                AccountStore.redirectToLogin(AdvertiseActivity.this, false);
                return;
            }
            // Checked before the switch, because switching on a null enum throws
            // NullPointerException.
            if (error == null) {
                Toaster.showMessage("No connection available", AdvertiseActivity.this);
                return;
            }
            switch (error) {
                case SUCCESS:
                    Toaster.showSuccess("Your order has been placed", AdvertiseActivity.this);
                    // Only success closes the screen. The other cases keep it open so that the
                    // count can be changed.
                    finish();
                    break;
                case NOT_ENOUGH_COINS:
                    Toaster.showMessage("You don't have enough coins for this order", AdvertiseActivity.this);
                    break;
                case INVALID_PARAMS:
                    Toaster.showMessage("This order can't be placed", AdvertiseActivity.this);
                    break;
                // Any code without a message of its own ends up here.
                default:
                    Toaster.showMessage("Some error has occurred", AdvertiseActivity.this);
            }
        }
    }
}
