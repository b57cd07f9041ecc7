/*
 * Shows the signed-in account's media as a grid of thumbnails that grows by fetching newer and
 * older pages in the background. refreshPhotos runs on every resume and starts LoadMorePhotosTask,
 * which picks an anchor id from the current list, fetches a page, hands it to mergePhotos and then
 * redraws the grid. When getView meets an item without a thumbnail it starts one PhotoInfoTask for
 * that media id. Once as many thumbnail tasks have finished as there are items, another newer-page
 * load is requested. The photos list is shared by the tasks, the adapter and the click handler,
 * and tapping a cell opens AdvertiseActivity with that item's payload.
 */
package com.garmenix.likegram.app.earn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garmenix.likegram.app.LikegramApplication;
import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.ViewGadgets.SquareImageView;
import com.garmenix.likegram.app.ViewGadgets.Toaster;
import com.garmenix.likegram.app.activities.AdvertiseActivity;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.network.api.message.ResultListMessage;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.managers.VersionManager;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.response.ActionPayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    private GridView gridView = null;
    /**
     * Re-sorted by MediaItem's natural order on every merge; mergePhotos assigns a new list
     * instead of editing this one, and both the adapter count and click positions read it.
     */
    private List<MediaItem> photos = new ArrayList<>();
    /**
     * Media ids whose thumbnail task has been started, so getView starts at most one task per id
     * however often a cell is rebound.
     */
    private List<String> requestedIds = new ArrayList<>();
    /**
     * Ids whose thumbnail task has finished, whether or not it succeeded; its size is compared
     * with photos.size() to decide when to load the next page.
     */
    private List<String> loadedIds = new ArrayList<>();
    /**
     * Busy flags for older-page and newer-page loads, set and checked in loadPhotos.
     */
    private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);
    private LayoutInflater inflater;

    /**
     * Builds a new list with the fetched items first, then adds each existing item whose id was
     * not fetched, so a fetched item replaces an older copy with the same id. Example: photos [A,
     * B] and newPhotos [B2, C], where B2 has B's id, give [B2, C, A] before sorting. The sorted
     * result then replaces the field.
     */
    private synchronized void mergePhotos(List<MediaItem> newPhotos) {
        Set<String> seenIds = new HashSet<>();
        List<MediaItem> merged = new ArrayList<>();
        merged.addAll(newPhotos);

        for (MediaItem item : merged) {
            seenIds.add(item.getMediaId());
        }

        for (MediaItem item : photos) {
            if (!seenIds.contains(item.getMediaId())) {
                merged.add(item);
                seenIds.add(item.getMediaId());
            }
        }

        Collections.sort(merged);
        photos = merged;
    }

    /**
     * newer=true fetches newer items and is guarded by isRefreshing. newer=false fetches older items
     * and is guarded by isLoadingMore. A call is dropped while a load of its own kind runs, but
     * the two kinds can run at once. Only a successful onPostExecute clears the flag.
     */
    private void loadPhotos(boolean newer) {
        if (isLoadingMore.get() && !newer) {
            return;
        }

        if (isRefreshing.get() && newer) {
            return;
        }

        if (newer) {
            isRefreshing.set(true);
        } else {
            isLoadingMore.set(true);
        }

        LoadMorePhotosTask task = new LoadMorePhotosTask();
        task.loadNewer = newer;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An older-page load starts only once something is loaded, because fetchPhotoFeed makes the
     * first-page request when the list is empty. A newer-page load is always attempted, subject to
     * its busy flag.
     */
    public void refreshPhotos() {
        if (photos.size() > 0) {
            loadPhotos(false);
        }

        loadPhotos(true);
    }

    /**
     * Inflates the grid and makes this fragment its click listener; the launcher icon dimension is
     * handed to the adapter as its image size. The inflater is kept because the adapter inflates
     * its cells with it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_photos, container, false);
        if (LikegramApplication.getAppContext().getResources() != null) {
            int imageSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

            if (view != null) {
                gridView = view.findViewById(R.id.gridview);
                gridView.setAdapter(new PhotoGridAdapter(getActivity(), imageSize));
                gridView.setOnItemClickListener(this);
            }
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's count is photos.size(), so a grid position indexes this list directly.
        MediaItem photo = photos.get(position);
        Intent intent = new Intent(getActivity(), AdvertiseActivity.class);
        // The item's payload is serialized to JSON and passed to AdvertiseActivity under the
        // PHOTO_KEY extra.
        String payload = ActionPayload.toJson(photo.getMedia().getPayload()).toString();
        if (payload != null) {
            intent.putExtra("PHOTO_KEY", payload);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPhotos();
    }

    /**
     * Loads one item's thumbnail off the UI thread. It reads the cache first and on a miss fetches
     * the thumbnail and caches it; the result says whether the item ended up with a thumbnail.
     */
    public class PhotoInfoTask extends AsyncTask<MediaItem, Void, Boolean> {
        MediaItem photo;

        @Override
        protected Boolean doInBackground(MediaItem... params) {
            photo = params[0];
            if (!photo.loadFromCache()) {
                photo.getThumbnail();
                photo.saveToCache();
            }

            return photo.hasThumbnail();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // mergePhotos may have replaced this object with another instance that has the
                // same id, so the thumbnail is copied to every list entry with a matching id.
                for (MediaItem p : photos) {
                    if (p.getMediaId().equals(photo.getMediaId())) {
                        p.setThumbnail(photo.getThumbnail());
                    }
                }
                gridView.invalidateViews();
            }
            // Counted even on failure. When the finished count equals the list size, for example
            // 12 of 12, a toast is shown and a newer-page load is requested.
            loadedIds.add(photo.getMediaId());
            if (loadedIds.size() == photos.size()) {
                Toaster.show("Loading more...", getActivity(), false);
                loadPhotos(true);
            }
        }
    }

    /**
     * Fetches one page for loadPhotos. loadNewer is set before execution and chooses both the
     * request and the busy flag that onPostExecute clears.
     */
    public class LoadMorePhotosTask extends AsyncTask<Void, Void, Boolean> {
        private boolean loadNewer;

        @Override
        protected Boolean doInBackground(Void... params) {
            StorageUtils.logInfo(this.getClass(), "LoadMorePhotosFromWebTask starts getting photo from Instagram");
            Account account = Account.fromFragment(PhotoGridFragment.this);
            // Resolves the account or sends the user to log in. With no account the task reports
            // success, so the busy flag is still cleared.
            account = AccountStore.getCurrentOrLogIn(account, getActivity());
            if (account == null) return true;
            account.syncCoinsAsync();

            try {
                ResultListMessage feed = fetchPhotoFeed(account);
                // This local list holds only the fetched page and shadows the field until it is
                // merged.
                List<MediaItem> photos = new ArrayList<>();
                for (ActionPayload msg : feed.getResults()) {
                    photos.add(new MediaItem(msg));
                }
                mergePhotos(photos);
                return true;
            } catch (NetworkException ex) {
                AccountStore.removeAccount(account);
                return false;
            } catch (Exception ex) {
                loadPhotos(true);
                return true;
            }
        }

        /**
         * An empty list gets the first page. Otherwise one pass finds the items with the greatest
         * and least id by compareById; newer loads ask for items after the greatest id, and older
         * loads ask from the least id.
         */
        private ResultListMessage fetchPhotoFeed(Account account) throws NetworkException, IOException {
            ResultListMessage feed;
            if (photos.isEmpty()) {
                feed = account.fetchMediaFirst();
            } else {
                MediaItem oldestPhoto = photos.get(0);
                MediaItem newestPhoto = oldestPhoto;

                for (MediaItem p : photos) {
                    if (p.compareById(newestPhoto) > 0) {
                        newestPhoto = p;
                    }

                    if (p.compareById(oldestPhoto) < 0) {
                        oldestPhoto = p;
                    }
                }

                String lastId = newestPhoto.getMediaId();
                String firstId = oldestPhoto.getMediaId();
                if (loadNewer) {
                    feed = account.fetchMediaAfter(lastId);
                } else {
                    feed = account.fetchMediaFrom(firstId);
                    // For older loads, the final entry of a non-empty page is removed before the
                    // page is returned.
                    if (feed.getResults().size() > 0) {
                        feed.getResults().remove(feed.getResults().size() - 1);
                    }
                }
            }
            return feed;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Failure sends the user to login and leaves the busy flag set.
            if (!success) {
                AccountStore.redirectToLogin(getActivity(), false);
            } else {
                if (gridView != null) {
                    gridView.invalidateViews();
                }
                if (loadNewer) {
                    isRefreshing.set(false);
                } else {
                    isLoadingMore.set(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            Activity activity = getActivity();
            if (photos.isEmpty() && activity != null) {
                Toaster.show("Loading more...", getActivity(), false);
            }
        }
    }

    /**
     * Grid adapter over the fragment's photos list. Each cell keeps its image and text views as
     * tags keyed by their ids, so rebinding a recycled cell skips the lookups.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private Context context;
        private int imageSize;

        public PhotoGridAdapter(Context context, int size) {
            this.context = context;
            imageSize = size;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (convertView == null) {
                rowView = inflater.inflate(R.layout.gridview_item, parent, false);
                if (rowView != null) {
                    rowView.setTag(R.id.picture, rowView.findViewById(R.id.picture));
                    rowView.setTag(R.id.text, rowView.findViewById(R.id.text));
                }
            }

            if (rowView == null) {
                return null;
            }

            SquareImageView imageView = (SquareImageView) rowView.getTag(R.id.picture);
            TextView textView = (TextView) rowView.getTag(R.id.text);

            MediaItem photo = photos.get(position);

            if (imageView != null) {
                if (photo.hasThumbnail()) {
                    imageView.setImageDrawable(photo.getThumbnail());
                } else {
                    // Show a blank placeholder until the thumbnail has been loaded
                    Resources resources = LikegramApplication.getAppContext().getResources();
                    if (resources != null) {
                        imageView.setImageDrawable(resources.getDrawable(R.drawable.blank));
                    }

                    // Thumbnails are requested here, as cells are bound, rather than for the whole
                    // list at once.
                    if (!requestedIds.contains(photo.getMediaId())) {
                        requestedIds.add(photo.getMediaId());
                        new PhotoInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo);
                    }
                }
            }

            if (textView != null) {
                ActionPayload payload =  photo.getMedia().getPayload();
                String text;
                // The view count is appended only for videos while an update is required.
                if (payload.isVideo() && VersionManager.getInstance().updateRequired) {
                    text = payload.getLikeCount() + " / " + payload.getViewCount();
                } else {
                    text = String.valueOf(payload.getLikeCount());
                }
                textView.setText(text);
            }

            return rowView;
        }

        /**
         * onItemClick reads photos by position rather than through this method.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
