/*
 * Shows a paged grid of videos that fills a sectioned adapter from one or two search requests and
 * appends more pages as the user scrolls. Subclasses, built through the static factory with their
 * inputs in the arguments Bundle, configure and submit a RequestHandler in requestDataFromBundle.
 * The handler counts pending answers and, once the last arrives, either shows an error or adds the
 * featured list and then the base list as categories. After that, the endless scroll listener asks
 * the handler for further pages of the base request. Retry clicks and network reconnects arrive
 * over the event bus, which is registered between onStart and onStop, and they start a new load
 * only while the adapter is still empty.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.request.SearchRequest;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;
import com.calvezo.app.event.ClickEvent;
import com.calvezo.app.event.ClickEventListener;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.app.event.NetworkEventListener;
import com.calvezo.app.fragment.EndlessScrollListener;
import com.calvezo.app.fragment.vod.adapter.VideoListAdapter;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.greenrobot.event.EventBus;

public abstract class VideoListFragment extends VideoRoboGridFragment
        implements ClickEventListener.ErrorRetryClick, NetworkEventListener.NetworkStateChanged {

    /**
     * Each builder creates a concrete subclass and stores its inputs under Argument keys, so the
     * subclass can read them back in requestDataFromBundle and the framework can restore them when
     * it re-creates the fragment.
     */
    public static abstract class Factory {

        public static VideoListFragment genre(Genre genre) {
            VideoListFragment fragment = new VideoListGenreFragment();
            Bundle args = new Bundle();
            args.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(args);
            return fragment;
        }

        public static VideoListFragment featured(Genre genre) {
            VideoListFragment fragment = new VideoListFeaturedFragment();
            Bundle args = new Bundle();
            args.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(args);
            return fragment;
        }

        public static VideoListFragment episodes(int seriesId, int movieId) {
            VideoListFragment fragment = new VideoListEpisodesFragment();
            Bundle args = new Bundle();
            args.putInt(Argument.SERIES_ID, seriesId);
            args.putInt(Argument.MOVIE_ID_SELECTED, movieId);
            fragment.setArguments(args);
            return fragment;
        }

        public static VideoListFragment search(String term, Genre genre) {
            VideoListFragment fragment = new VideoListSearchFragment();
            Bundle args = new Bundle();
            args.putString(Argument.TERM, term);
            args.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Bundle keys shared by the factory and the subclasses that read the arguments.
     */
    protected static final class Argument {
        protected static final String GENRE = "genre";
        protected static final String SERIES_ID = "seriesId";
        protected static final String MOVIE_ID_SELECTED = "movieIdSelected";
        protected static final String TERM = "term";

        private Argument() {
        }
    }

    /**
     * Key under which onSaveInstanceState stores the first visible grid position.
     */
    private static final class State {
        private static final String SCROLL_TOP = "scrollTop";
        private State() {
        }
    }

    private final static String TAG = Log.makeLogTag(VideoListFragment.class);

    private final EventBus mEventBus = EventBus.getDefault();
    /**
     * Final and created in the constructor, so it lives as long as the fragment instance; it is
     * fed from onGridScroll.
     */
    private final EndlessVideoListener mScrollListener; // endless scroll control for the video list
    private VideoListAdapter mAdapter; // video list data adapter
    private View mLoadMoreProgress;
    /**
     * Kept from onViewStateRestored and read in loadVideosItems, because the saved scroll position
     * can only be applied once data is in the adapter.
     */
    private Bundle mRestoredState;

    /**
     * Replaced by requestData on each fresh load; while it is null, onLoadMore logs a warning and
     * does nothing.
     */
    private RequestHandler mRequestHandler;

    private class EndlessVideoListener extends EndlessScrollListener {
        @Override
        public void onLoadMore(int page) {
            if (mRequestHandler == null) {
                Log.w(TAG, "Cannot find request handler!");
                return;
            }
            // notify list
            if (mRequestHandler.isLastPage(page)) {
                // Stops further load-more calls, but the current page is still requested below;
                // for example, with getMaxPage() of 3, page 3 disables the listener and is still
                // fetched.
                setEnabled(false);
            }
            if (mLoadMoreProgress != null) {
                mLoadMoreProgress.setVisibility(View.VISIBLE);
            }
            // request more data
            mRequestHandler.newPage(page);
        }

        /**
         * Called by the more-request listener on both outcomes. It hides the footer progress that
         * onLoadMore showed and, on failure, shows a long toast.
         */
        private void notifyResult(boolean success) {
            setResult(success);
            // hide progress
            if (mLoadMoreProgress != null) {
                mLoadMoreProgress.setVisibility(View.GONE);
            }
            // notify about error
            if (!success) {
                Toast.makeText(getActivity(), R.string.vod_video_list_error_more, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Single-use coordinator: setRequest is required, setFeaturedRequest is optional, each may be
     * called once, then submit once. mRequestCounter counts the configured requests, so with a
     * featured request two answers must arrive before onComplete runs. newPage works only after a
     * successful completion.
     */
    protected class RequestHandler {
        private boolean mSubmitted;
        private boolean mCompleted;
        private int mRequestCounter;

        private SearchRequest mBaseRequest;
        private ContentItem.List mBaseList;
        private Header mBaseHeader;

        private SearchRequest mFeaturedRequest;
        private ContentItem.List mFeaturedList;
        private Header mFeaturedHeader;

        private SpiceException mSpiceException;

        /**
         * Handles pages after the first. It appends to the adapter's last category, which is the
         * base list, because onComplete adds that list after the featured one. A missing adapter
         * is routed to the failure path so the progress is still hidden.
         */
        private final RequestListener<ContentItem.List> mMoreRequestListener = new RequestListener<ContentItem.List>() {
            @Override
            public void onRequestSuccess(ContentItem.List contentItems) {
                Log.i(TAG, "Videos more request success: " + contentItems);
                final VideoListAdapter adapter = getAdapter();
                if (adapter == null) {
                    onRequestFailure(new SpiceException("Adapter not found"));
                } else {
                    adapter.appendToLastCategory(contentItems);
                    mScrollListener.notifyResult(true);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e(TAG, "Videos more request failed", spiceException);
                mScrollListener.notifyResult(false);
            }
        };

        /**
         * Both subclasses end in requestProcessed on success and on failure, so the counter drops
         * exactly once per answer.
         */
        private abstract class AbstractVideoRequestListener implements RequestListener<ContentItem.List> {
            @Override
            public void onRequestSuccess(ContentItem.List contentItems) {
                Log.i(TAG, "Videos request success: " + contentItems);
                requestProcessed();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e(TAG, "Videos request failed.", spiceException);
                requestProcessed();
            }
        }

        private final class VideoRequestListener extends AbstractVideoRequestListener {
            @Override
            public void onRequestSuccess(ContentItem.List contentItems) {
                mBaseList = contentItems;
                super.onRequestSuccess(contentItems);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Only a base failure is recorded, and it turns the whole load into an error. The
                // featured request is cancelled because its result will not be shown.
                mSpiceException = spiceException;
                if (mFeaturedRequest != null) {
                    mFeaturedRequest.cancel();
                }
                super.onRequestFailure(spiceException);
            }
        }

        /**
         * No failure override: a failed featured request only counts as processed, mFeaturedList
         * stays null, and loadFeaturedItems then skips it.
         */
        private final class FeaturedRequestListener extends AbstractVideoRequestListener {
            @Override
            public void onRequestSuccess(ContentItem.List contentItems) {
                mFeaturedList = contentItems;
                super.onRequestSuccess(contentItems);
            }
        }

        public RequestHandler() {
        }

        public RequestHandler setRequest(SearchRequest request) {
            return setRequest(request, null);
        }

        public RequestHandler setRequest(SearchRequest request, Header header) {
            // A second call throws IllegalStateException, and a null request throws
            // NullPointerException.
            Preconditions.checkState(mBaseRequest == null);
            Preconditions.checkNotNull(request);
            mBaseRequest = request;
            mBaseHeader = header;
            updateRequestCount();
            return this;
        }

        public RequestHandler setFeaturedRequest(SearchRequest request, Header header) {
            Preconditions.checkState(mFeaturedRequest == null);
            Preconditions.checkNotNull(request);
            mFeaturedRequest = request;
            mFeaturedHeader = header;
            updateRequestCount();
            return this;
        }

        private void updateRequestCount() {
            mRequestCounter++;
        }

        public void newPage(int page) {
            // mCompleted is set only on the success path of onComplete, so paging before that or
            // after an error throws IllegalStateException. The stored request is replaced, so
            // isLastPage and later pages use the new one.
            Preconditions.checkState(mCompleted);
            mBaseRequest = mBaseRequest.newPage(page);
            executeSpiceRequest(mBaseRequest, mMoreRequestListener);
        }

        public boolean isLastPage(int page) {
            return page >= mBaseRequest.getMaxPage();
        }

        public void submit() {
            // Results and the error are cleared before the requests start. The featured request is
            // executed first, but its answer may arrive in either order.
            Preconditions.checkState(!mSubmitted);
            Preconditions.checkState(mBaseRequest != null, "Cannot process empty request!");
            mSubmitted = true;
            mBaseList = null;
            mFeaturedList = null;
            mSpiceException = null;
            if (mFeaturedRequest != null) {
                executeSpiceRequest(mFeaturedRequest, new FeaturedRequestListener());
            }
            executeSpiceRequest(mBaseRequest, new VideoRequestListener());
        }

        private void requestProcessed() {
            mRequestCounter--;
            // Fires on the last pending answer: with two requests the counter goes 2 to 1 on the
            // first answer and 1 to 0 on the second, which triggers onComplete.
            if (mRequestCounter <= 0) {
                onComplete();
            }
        }

        private void onComplete() {
            // On error the content is replaced by a message and mCompleted stays false, which
            // blocks paging. Otherwise the featured list is added before the base list so that
            // page appends go to the base category.
            if (mSpiceException != null) {
                showError(mSpiceException);
            } else {
                loadFeaturedItems(mFeaturedList, mFeaturedHeader);
                loadVideosItems(mBaseList, mBaseHeader);
                mCompleted = true;
            }
        }
    }

    public VideoListFragment() {
        mScrollListener = new EndlessVideoListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance and survives view re-creation. That is
        // why requestData only reloads when it is empty.
        mAdapter = new VideoListAdapter(getActivity());
        setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before requestData, so retry and network events are received for as
        // long as the fragment is started.
        mEventBus.register(this);
        requestData();
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    // let the subclass fill the RequestHandler
    protected abstract void requestDataFromBundle(RequestHandler requestHandler, Bundle arguments);

    private void requestData() {
        // A non-empty adapter means data is already loaded, so the grid is just shown. An empty
        // one gets a fresh handler, which the subclass must configure and submit.
        if (mAdapter.isEmpty()) {
            // hide grid while requesting
            setGridVisible(false);
            // generate request
            mRequestHandler = new RequestHandler();
            requestDataFromBundle(mRequestHandler, getArguments());
        } else {
            setGridVisible(true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The generic grid layout is inflated and its ViewStub is replaced with the video list
        // layout.
        final View view = inflater.inflate(R.layout.fragment_robo_grid, container, false);
        if (view != null) {
            final ViewStub stub = (ViewStub) view.findViewById(R.id.grid_list_content);
            if (stub != null) {
                stub.setLayoutResource(R.layout.view_video_list);
                stub.inflate();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadMoreProgress = view.findViewById(R.id.load_more_layout);
        setFadingEdgeEnabled(true);
        // The grid stays hidden until loadVideosItems or showError makes it visible.
        setGridVisible(false);

        final Button retry = (Button) view.findViewById(R.id.error_retry_button);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Posting the event sends the retry through onEventMainThread, the same path that
                // other posters of this event use.
                mEventBus.post(new ClickEvent.ErrorRetryClick());
            }
        });

        getGridView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                final GridView gridView = (GridView) v;
                // When focus has left the grid while a content item is selected, the selection is
                // reset to INVALID_POSITION.
                final boolean clearFocus = !gridView.hasFocus() &&
                        gridView.getSelectedView() != null &&
                        gridView.getSelectedItem() instanceof ContentItem;
                if (clearFocus) {
                    // NOTE clear selection when losing grid focus
                    gridView.setSelection(AdapterView.INVALID_POSITION);
                }
            }
        });
    }

    @Override
    public VideoListAdapter getAdapter() {
        // The cast holds because setAdapter only passes VideoListAdapter instances to the
        // superclass.
        return (VideoListAdapter) super.getAdapter();
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Other adapter types are logged and ignored, leaving any existing adapter in place.
        if (!(adapter instanceof VideoListAdapter)) {
            Log.w(TAG, "You can set adapter with class instanceof: " + VideoListAdapter.class);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final View view = getView();
        if (view == null) {
            return;
        }
        // store viewport...
        final GridView grid = getGridView();
        if (grid != null) {
            // Only the first visible position is saved, and only when a view exists.
            outState.putInt(VideoListFragment.State.SCROLL_TOP, grid.getFirstVisiblePosition());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mRestoredState = savedInstanceState;
    }

    /**
     * Every grid scroll is forwarded to the endless listener, which decides when to call
     * onLoadMore.
     */
    @Override
    protected void onGridScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // handle endless scroll
        mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * The featured list is added only when both the list and its header are non-null.
     */
    private void loadFeaturedItems(ContentItem.List featured, Header header) {
        // skip null featured list
        if (featured != null && header != null) {
            Log.v(TAG, "Loading featured list to adapter..." + featured);
            mAdapter.addCategory(featured, header);
        }
    }

    private void loadVideosItems(ContentItem.List list, Header header) {
        Log.v(TAG, "Loading video list to adapter..." + list);
        if (list != null) {
            mAdapter.addCategory(list, header);
        }
        // After adding the base list, a non-empty adapter gets focus enabled and any saved scroll
        // position restored; an empty one shows the empty text. In both cases the grid is made
        // visible again.
        if (!mAdapter.isEmpty()) {
            final GridView gridView = getGridView();
            if (gridView != null) {
                // Posted so that focusability changes after the current message, once the new
                // items are laid out.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        // NOTE set focus on grid
                        gridView.setFocusable(true);
                        gridView.setFocusableInTouchMode(true);
                    }
                });
            }
            if (mRestoredState != null && getView() != null) {
                // restore scroll position if needed
                final int scrollTo = mRestoredState.getInt(VideoListFragment.State.SCROLL_TOP, 0);
                // A saved position of 0, which is also the default, is skipped; for example, a
                // saved 12 calls setSelection(12).
                if (gridView != null && scrollTo > 0) {
                    gridView.setSelection(scrollTo);
                }
            }
        } else {
            // display empty
            setEmptyText(R.string.vod_video_list_error_empty);
        }
        // display grid
        setGridVisible(true);
    }

    private void showError(SpiceException spiceException) {
        // Network-related exceptions get the connection message, and every other exception gets
        // the internal error text.
        if (spiceException instanceof NetworkException || spiceException instanceof NoNetworkException) {
            setEmptyText(getResources().getString(R.string.api_error_init_message));
        } else {
            setEmptyText(getResources().getString(R.string.error_internal));
        }
        setGridVisible(true);
    }

    @Override
    public void onListItemClick(GridView gridView, View itemView, int position, long id) {
        // Null items are skipped; any other item is posted as a click event.
        final ContentItem item = (ContentItem) getAdapter().getItem(position);
        if (item != null) {
            mEventBus.post(new VideoListFragmentEvent.Click(item));
        }
    }

    @Override
    public void onHeaderClick(StickyGridHeadersGridView gridView, View headerView, long headerId) {
        // Header ids are narrowed to int for the adapter lookup.
        final Header header = mAdapter.getHeaderById((int) headerId);
        mEventBus.post(new VideoListFragmentEvent.HeaderClick(header));
    }

    @Override
    public void onEventMainThread(ClickEvent.ErrorRetryClick event) {
        requestData();
    }

    @Override
    public void onEventMainThread(NetworkEvent.NetworkStateChanged event) {
        // Only reconnects trigger a reload, and requestData still skips it if data is already
        // shown.
        if (event.isConnected()) {
            requestData();
        }
    }
}
