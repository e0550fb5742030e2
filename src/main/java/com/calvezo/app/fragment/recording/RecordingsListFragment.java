/*
 * Shows the signed-in user's recordings in a list, topped by a storage-info header and ended by a
 * blank footer. refreshData loads the list through a spice request each time the fragment resumes,
 * on pull-to-refresh, and from the options and context menus. An adapter data-set observer keeps
 * the header in step with the data. Download events from the EventBus, received only between
 * onResume and onPause, update each recording's download state from DownloadsRepository. Item
 * clicks and deletions are passed on to listeners that the owning fragment sets through
 * package-private setters.
 */
package com.calvezo.app.fragment.recording;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.adapter.recording.RecordingsAdapter;
import com.calvezo.app.adapter.recording.RecordingsDeleteHandler;
import com.calvezo.app.adapter.recording.RecordingsDownloadHandler;
import com.calvezo.app.adapter.recording.RecordingsRestoreHandler;
import com.calvezo.app.api.API;
import com.calvezo.app.api.contoller.recording.request.GetRecordingsRequest;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RecordingsInfo;
import com.calvezo.app.api.service.RecordingsApiService;
import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.download.event.DownloadDeletedEvent;
import com.calvezo.app.download.event.DownloadDeletedListener;
import com.calvezo.app.download.event.DownloadStateChangedEvent;
import com.calvezo.app.download.event.DownloadStateChangedListener;
import com.calvezo.app.download.model.DownloadInfo;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.event.ApiEventListener;
import com.calvezo.app.fragment.RoboFragment;
import com.calvezo.util.FileUtils;
import com.calvezo.view.roboto.TextView;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The authorization-changed and two download event handlers are bus callbacks, so they run only
 * while the fragment is registered, between onResume and onPause.
 */
public class RecordingsListFragment extends RoboFragment implements
        SwipeRefreshLayout.OnRefreshListener, DownloadDeletedListener,
        DownloadStateChangedListener, ApiEventListener.AuthorizationChanged {

    /**
     * Set by the owner through setItemClickListener. Both list clicks and the context menu "Play"
     * item are routed here; while it is null, those clicks do nothing.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;

    private RecordingsAdapter mRecordingsAdapter;

    /**
     * Owner's deletion callback, called by RecordingsAdapterCompositeListener after it has updated
     * the placeholder text.
     */
    private RecordingsAdapter.RecordingDeletedListener mRecordingDeletedListener;

    /**
     * List header rendered from the adapter's storage info; it is rebuilt on every adapter data
     * change.
     */
    private StorageInfoView mStorageInfoView;

    private ViewGroup mRecordingsListView;
    /**
     * Set as the list's empty view, so its message is visible only while the adapter holds no
     * rows.
     */
    private View mPlaceholderView;
    private TextView mPlaceholderMessage;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private EventBus mEventBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before refreshData runs in onResume, since refreshData issues its request
        // through this service.
        setSpiceService(RecordingsApiService.class);

        mEventBus = EventBus.getDefault();

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume; without it the bus would keep delivering
        // events to a paused fragment.
        mEventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventBus.register(this);

        // Reloading on every resume picks up login changes and server-side changes made while the
        // fragment was hidden.
        refreshData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recordings_list, container, false);

        mStorageInfoView = new StorageInfoView(getActivity());

        mRecordingsAdapter = new RecordingsAdapter(getActivity());
        // One object is both the adapter's deletion callback and its data-set observer, so the
        // header and the placeholder follow every change to the adapter's data.
        RecordingsAdapterCompositeListener recordingDeletedListener =
                new RecordingsAdapterCompositeListener();
        mRecordingsAdapter.setRecordingDeletedListener(recordingDeletedListener);
        mRecordingsAdapter.registerDataSetObserver(recordingDeletedListener);

        // The code casts this view to ListView below Honeycomb and to StickyListHeadersListView
        // otherwise, here and in getRecordingByListItemPosition, so the layout must supply the
        // matching type for each API level or the cast fails.
        mRecordingsListView = (ViewGroup) view.findViewById(R.id.recordings_list);

        // helps to add context menu to the list and its elements
        registerForContextMenu(mRecordingsListView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

        mPlaceholderView = view.findViewById(R.id.content_list_placeholder);
        mPlaceholderMessage = (TextView) view.findViewById(R.id.placeholder_message);

        // creates view used as a separator at the end of the list
        int pixelsWidth = (int) getResources().getDimension(R.dimen.recordings_list_separator_width);
        Drawable drawable = new ColorDrawable(getResources().getColor(R.color.recordings_list_bg));
        ImageView imageView = new ImageView(getActivity());
        // The dimension named "width" is used as the footer's minimum height, leaving that much
        // blank space after the last row.
        imageView.setMinimumHeight(pixelsWidth);
        imageView.setImageDrawable(drawable);

        AdapterView.OnItemClickListener itemClickListener = new ListViewClickListener();

        // The header is added before setAdapter and marked not selectable. It still takes list
        // position 0, so every list position is one ahead of its adapter index.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((ListView) mRecordingsListView).setOnItemClickListener(itemClickListener);
            ((ListView) mRecordingsListView).setEmptyView(mPlaceholderView);
            ((ListView) mRecordingsListView).addHeaderView(mStorageInfoView, null, false);
            ((ListView) mRecordingsListView).setAdapter(mRecordingsAdapter);
            ((ListView) mRecordingsListView).addFooterView(imageView);
        } else {
            ((StickyListHeadersListView) mRecordingsListView).setOnItemClickListener(itemClickListener);
            ((StickyListHeadersListView) mRecordingsListView).setEmptyView(mPlaceholderView);
            ((StickyListHeadersListView) mRecordingsListView).addHeaderView(mStorageInfoView, null, false);
            ((StickyListHeadersListView) mRecordingsListView).setAdapter(mRecordingsAdapter);
            ((StickyListHeadersListView) mRecordingsListView).addFooterView(imageView);
        }

        setupSwipeRefreshLayout(mSwipeRefreshLayout);

        return view;
    }

    @Override
    public void onEventMainThread(ApiEvent.AuthorizationChanged authorizationChanged) {
        // Any authorization change restarts MainActivity instead of reloading this list in place.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Returns true only when at least one non-null recording in the adapter has isDeleted set. It
     * returns false when the adapter or its data is null or the data is empty.
     */
    private boolean containsRecordingsMarkedForDeletion() {
        boolean deletedFilesExist = false;
        if (mRecordingsAdapter != null &&
            mRecordingsAdapter.getData() != null && !mRecordingsAdapter.getData().isEmpty()) {
            deletedFilesExist = FluentIterable
                    .from(mRecordingsAdapter.getData())
                    .filter(Predicates.notNull())
                    .anyMatch(new Predicate<Recording>() {
                        @Override
                        public boolean apply(final Recording recording) {
                            return recording.isDeleted();
                        }
                    });
        }
        return deletedFilesExist;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is built only when the view is not in touch mode. Otherwise nothing is inflated
        // and the menu stays empty.
        if (!v.isInTouchMode()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info != null) {
                // get recording from list by real cursor position (position of item in the list view)
                Recording recording = getRecordingByListItemPosition(info.position);
                if (recording != null) {
                    // inflate menu resource handling R.id.recordings_list view
                    MenuInflater menuInflater = getActivity().getMenuInflater();
                    menuInflater.inflate(R.menu.recordings_context_menu, menu);

                    // if recorded item is correct (has RECORDED status) and not deleted show "Play" menu item
                    MenuItem itemPlay = menu.findItem(R.id.menu_context_recordings_play);
                    itemPlay.setVisible(recording.getStatus() == Recording.Status.RECORDED
                            && !recording.isDeleted());

                    // turns on visibility for the menu item "Recover record"
                    MenuItem itemRestore = menu.findItem(R.id.menu_context_recordings_restore);
                    itemRestore.setVisible(recording.isDeleted());

                    // turns on visibility for the menu item "Download record"
                    MenuItem itemDownload = menu.findItem(R.id.menu_context_recordings_download);
                    // Download is offered only for RECORDED items that are not already local, and
                    // only while an SD card is available.
                    itemDownload.setVisible(recording.getStatus() == Recording.Status.RECORDED
                            && FileUtils.isSdCardAvailable()
                            && !recording.isLocal());
                }
            }
        }
    }

    /**
     * Returns true only when an action ran. Unknown ids, a missing menu info or a position with no
     * recording return false, so other handlers may still take the item.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean isContextMenuItemSelected = false;
        int itemId = item.getItemId();

        // gets information about from which cursor position "Context menu" appeared
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info != null) {
            // get correct cursor position
            Recording recording = getRecordingByListItemPosition(info.position);
            if (recording != null) {
                // if user selected "Play" menu item
                if (itemId == R.id.menu_context_recordings_play) {
                    if (mOnItemClickListener != null) {
                        // Reuses the item-click path with the raw list position (header included).
                        // Parent and view are null, so the receiving listener must not rely on
                        // them.
                        mOnItemClickListener.onItemClick(null, null, info.position, 0);
                        isContextMenuItemSelected = true;
                    }
                } else {
                    switch (itemId) {
                        // if user selected "Refresh" menu item
                        case R.id.menu_context_recordings_refresh:
                            refreshData();
                            isContextMenuItemSelected = true;
                            break;
                        // if user selected "Recover" menu item
                        case R.id.menu_context_recordings_restore:
                            new RecordingsRestoreHandler(getActivity(), recording, mRecordingsAdapter).handle();
                            isContextMenuItemSelected = true;
                            break;
                        // if user selected "Download" menu item
                        case R.id.menu_context_recordings_download:
                            new RecordingsDownloadHandler(getActivity(), recording).handle();
                            isContextMenuItemSelected = true;
                            break;
                        // if user selected "Remove" menu item
                        case R.id.menu_context_recordings_remove:
                            new RecordingsDeleteHandler(getActivity(), recording, mRecordingsAdapter).handle();
                            isContextMenuItemSelected = true;
                            break;
                    }
                }
            }
        }
        return isContextMenuItemSelected;
    }

    @Override
    public void onEventMainThread(DownloadStateChangedEvent event) {
        // Re-reads only the download that changed and passes a one-entry map to the adapter.
        if (mRecordingsAdapter != null && event != null && event.getDownloadInfo() != null) {
            long downloadId = event.getDownloadInfo().getId();
            mRecordingsAdapter.invalidateDownloadsCache(retrieveDownloadsCache(downloadId));
        }
    }

    @Override
    public void onEventMainThread(DownloadDeletedEvent event) {
        if (mRecordingsAdapter != null && event != null && event.getDownloadIds() != null &&
                event.getDownloadIds().length > 0) {
            // Ids no longer found in the repository come back mapped to null, which tells the
            // adapter those downloads are gone.
            mRecordingsAdapter.invalidateDownloadsCache(retrieveDownloadsCache(event.getDownloadIds()));
        }
    }

    /**
     * Collects the download id of each non-null recording and looks them up in one batch. Returns
     * null for a null or empty list, and no repository query runs in that case.
     */
    private Map<Long, DownloadInfo> retrieveDownloadsCache(List<Recording> needMapping) {

        Map<Long, DownloadInfo> downloadsCacheMapping = null;

        if (needMapping != null && !needMapping.isEmpty()) {
            long[] downloadIdsArray = Longs.toArray(FluentIterable
                    .from(needMapping)
                    .filter(Predicates.notNull())
                    .transform(new Function<Recording, Long>() {
                        @Override
                        public Long apply(Recording recording) {
                            return recording.getDownloadId();
                        }
                    })
                    .toList());
            downloadsCacheMapping = retrieveDownloadsCache(downloadIdsArray);
        }
        return downloadsCacheMapping;
    }

    /**
     * Returns a map with a key for every requested id. Ids with no stored row map to null, so the
     * adapter can tell "no download" apart from "not asked". Example: ids {5, 7} where only 7 is
     * stored gives {5: null, 7: info7}. A repeated id yields one key. A null or empty input
     * returns null.
     */
    private Map<Long, DownloadInfo> retrieveDownloadsCache(long... needMapping) {
        Map<Long, DownloadInfo> downloadsCacheMapping = null;

        if (needMapping != null && needMapping.length != 0) {
            DownloadsRepository downloadsRepository = new DownloadsRepository();
            List<DownloadInfo> downloadsByIdsList = downloadsRepository.getDownloadsByIds(needMapping);
            downloadsCacheMapping = Maps.newHashMap();
            // The nulls must go in first; the loop below then overwrites the keys the repository
            // did return.
            for (long id : needMapping) {
                downloadsCacheMapping.put(id, null);
            }
            for (DownloadInfo downloadInfo : downloadsByIdsList) {
                downloadsCacheMapping.put(downloadInfo.getId(), downloadInfo);
            }
        }
        return downloadsCacheMapping;
    }

    /**
     * Package-private, for the owning fragment. Passing null turns off click forwarding.
     */
    void setItemClickListener(final AdapterView.OnItemClickListener clickListener) {
        mOnItemClickListener = clickListener;
    }

    void setRecordingDeletedListener(final RecordingsAdapter.RecordingDeletedListener deletedListener) {
        mRecordingDeletedListener = deletedListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionsMenuReleased = false;

        // Only the refresh item is handled here; any other item goes to the superclass, whose
        // result is returned.
        if (item.getItemId() == R.id.menu_item_refresh) {
            refreshData();
            isOptionsMenuReleased = true;
        } else {
            isOptionsMenuReleased = super.onOptionsItemSelected(item);
        }

        return isOptionsMenuReleased;
    }

    /**
     * Maps a list position to an adapter item by subtracting the header count. Example: with the
     * one storage header, list position 3 reads adapter item 2. The cast matches the view type
     * chosen in onCreateView.
     */
    Recording getRecordingByListItemPosition(final int position) {
        // gets count of header in list
        int headerViewsCount;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            headerViewsCount = ((ListView) mRecordingsListView).getHeaderViewsCount();
        } else {
            headerViewsCount = ((StickyListHeadersListView) mRecordingsListView).getHeaderViewsCount();
        }
        return (Recording) mRecordingsAdapter.getItem(position - headerViewsCount);
    }

    /**
     * When logged out, clears the adapter and shows the login prompt without any network call.
     * Otherwise it shows the loading text and spinner and requests the recordings. Every branch,
     * success and failure included, ends by stopping the spinner.
     */
    private void refreshData() {
        if (!API.getInstance().isLoggedIn()) {
            // Clearing the data also triggers the observer, which resets the storage header.
            mRecordingsAdapter.setData(null, null);
            mPlaceholderMessage.setText(R.string.recordings_login);
            setRefreshing(false);
        } else {
            mPlaceholderMessage.setText(R.string.loading_recordings);

            setRefreshing(true);

            executeSpiceRequest(new GetRecordingsRequest(), new RequestListener<RecordingsInfo>() {
                @Override
                public void onRequestSuccess(final RecordingsInfo recordingsInfo) {
                    List<Recording> recordingList = recordingsInfo.getRecordings();
                    mRecordingsAdapter.setData(recordingList, recordingsInfo.getStorageInfo());
                    // Reads the adapter's data rather than recordingList, so it must run after
                    // setData.
                    mRecordingsAdapter.invalidateDownloadsCache(retrieveDownloadsCache(
                            mRecordingsAdapter.getData()));
                    // The loading text set before the request stays unless replaced here, but the
                    // placeholder is only visible when the list is empty.
                    if (recordingList == null || recordingList.isEmpty()) {
                        mPlaceholderMessage.setText(R.string.recordings_list_empty);
                    }
                    setRefreshing(false);
                }

                @Override
                public void onRequestFailure(final SpiceException spiceException) {
                    // On failure the list is emptied, not left showing stale rows, and the same
                    // empty message is shown as for an empty result.
                    mRecordingsAdapter.setData(null, null);
                    mPlaceholderMessage.setText(R.string.recordings_list_empty);
                    setRefreshing(false);
                }
            });
        }
    }

    private void setupSwipeRefreshLayout(final SwipeRefreshLayout refreshLayout) {
        // Pull-to-refresh calls back into onRefresh, which runs refreshData.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2,
                R.color.swipe_refresh_3, R.color.swipe_refresh_4);
    }

    private void setRefreshing(final boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * Forwards list clicks to whatever mOnItemClickListener holds at click time, so the owner can
     * set it after the view is built. Positions are passed unchanged, header included.
     */
    private class ListViewClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, view, position, id);
            }
        }
    }

    /**
     * Serves both as the adapter's observer and as its deletion callback.
     */
    private class RecordingsAdapterCompositeListener extends DataSetObserver
            implements RecordingsAdapter.RecordingDeletedListener {

        @Override
        public void onChanged() {
            if (mStorageInfoView != null && mRecordingsAdapter != null) {
                mStorageInfoView.setUpData(
                        mRecordingsAdapter.getStorageInfo(),
                        containsRecordingsMarkedForDeletion());
            }
        }

        @Override
        public void onRecordingDeleted(final Recording recording) {
            // When the last recording is removed, the empty view becomes visible, so its text is
            // switched to the empty-list message before the owner is told.
            if (mPlaceholderMessage != null && mRecordingsAdapter != null && (mRecordingsAdapter.getCount() == 0)) {
                mPlaceholderMessage.setText(R.string.recordings_list_empty);
            }

            if (mRecordingDeletedListener != null) {
                mRecordingDeletedListener.onRecordingDeleted(recording);
            }
        }
    }
}
