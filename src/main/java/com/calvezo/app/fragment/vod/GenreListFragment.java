/*
 * Shows a grid of video-on-demand genres fetched with a RoboSpice GenreRequest and keeps one genre
 * marked as selected. onCreate builds the adapter and reads the selected genre from saved state or
 * arguments; onStart registers on the event bus and calls requestData, which only sends a request
 * while the adapter is empty. The request listener passes results to loadData, which fills the
 * adapter and restores the scroll position or selection, or it shows an error text. Row clicks
 * post a Click event and move the selection; the retry button and network reconnects come back
 * through the bus into requestData.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.request.GenreRequest;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.event.ClickEvent;
import com.calvezo.app.event.ClickEventListener;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.app.event.NetworkEventListener;
import com.calvezo.app.fragment.vod.adapter.GenreAdapter;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEvent;
import com.calvezo.app.fragment.vod.event.ListFragmentEvent;
import com.calvezo.util.Log;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.List;

public class GenreListFragment extends VideoRoboGridFragment implements ClickEventListener.ErrorRetryClick,
        NetworkEventListener.NetworkStateChanged {

    private static final String TAG = Log.makeLogTag(GenreListFragment.class);

    private final EventBus mEventBus = EventBus.getDefault();
    /**
     * Kept as a field so every request made by requestData reports to the same listener.
     */
    private final RequestListener<Genre.List> mDataLoadListener = new RequestListener<Genre.List>() {

        @Override
        public void onRequestSuccess(final Genre.List data) {
            Log.i(TAG, "Genre request success: " + data);
            loadData(data);
        }

        @Override
        public void onRequestFailure(final SpiceException error) {
            Log.e(TAG, "Genre request failed.", error);

            // An error text is shown only if nothing has loaded yet; a failed reload leaves the
            // genres already shown in place.
            if (mAdapter.isEmpty()) {
                // Network failures get the connection message, and any other SpiceException gets
                // the internal error text.
                if (error instanceof NetworkException || error instanceof NoNetworkException) {
                    setEmptyText(getResources().getString(R.string.api_error_init_message));
                } else {
                    setEmptyText(getResources().getString(R.string.error_internal));
                }
                setGridVisible(true);
            }
        }
    };

    private GenreAdapter mAdapter;
    /**
     * Bundle from onViewStateRestored, read by loadData to restore the scroll position; null on a
     * first creation.
     */
    private Bundle mRestoredState;

    /**
     * With a null genre the argument is stored as null, so parseArguments leaves no genre
     * selected.
     */
    public static GenreListFragment create() {
        return create(null);
    }

    public static GenreListFragment create(final Genre genre) {
        final GenreListFragment fragment = new GenreListFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable(State.GENRE_SELECTED, genre);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new GenreAdapter(getActivity());
        setAdapter(mAdapter);

        // Saved state takes precedence over the arguments, so a genre clicked after creation
        // survives re-creation.
        if (savedInstanceState != null) {
            parseArguments(savedInstanceState);
        } else {
            parseArguments(getArguments());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mEventBus.register(this);
        // Runs on every start, but sends a request only while the adapter is empty.
        requestData();
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    private void parseArguments(final Bundle bundle) {
        if (bundle != null) {
            final Genre genre = bundle.getParcelable(State.GENRE_SELECTED);
            if (genre != null) {
                mAdapter.setSelectedGenre(genre);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_robo_grid, container, false);
        if (view != null) {
            // The shared robo-grid layout has a stub that is filled here with the genre list
            // layout; if the stub is not found the layout stays as inflated.
            final ViewStub stub = (ViewStub) view.findViewById(R.id.grid_list_content);
            if (stub != null) {
                stub.setLayoutResource(R.layout.view_genre_list);
                stub.inflate();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFadingEdgeEnabled(true);
        // Hidden until data or an error arrives; requestData or the request listener makes it
        // visible again.
        setGridVisible(false);

        setEmptyText(R.string.vod_genre_list_error_empty);
        final Button retryButton = (Button) view.findViewById(R.id.error_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The retry goes through the bus, so it reaches onEventMainThread(ErrorRetryClick)
                // only while this fragment is registered, between onStart and onStop.
                mEventBus.post(new ClickEvent.ErrorRetryClick());
            }
        });
        getGridView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final GridView gridView = ((GridView)view);
                // When the grid loses focus with a Genre selected, the selection is cleared so no
                // highlight stays on an unfocused grid.
                final boolean clearSelection = !hasFocus && (gridView.getSelectedView() != null) && (gridView.getSelectedItem() instanceof Genre);
                if (clearSelection) {
                    gridView.setSelection(android.widget.AdapterView.INVALID_POSITION);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The genre is saved even without a view, as onCreate then reads it in place of the
        // arguments. The scroll position needs the view.
        outState.putParcelable(State.GENRE_SELECTED, mAdapter.getSelectedGenre());
        if (getView() != null) {
            final GridView grid = getGridView();
            if (grid != null) {
                outState.putInt(State.SCROLL_TOP, grid.getFirstVisiblePosition());
            }
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mRestoredState = savedInstanceState;
    }

    /**
     * Null data only shows an error when the grid is empty; non-null data resets the empty text,
     * replaces the adapter contents and restores position.
     */
    private void loadData(final List<Genre> data) {
        if (data == null) {
            Log.w(TAG, "No data found!!!");
            if (mAdapter.isEmpty()) {
                setEmptyText(getResources().getString(R.string.error_internal));
                setGridVisible(true);
            }
        } else {
            setEmptyText(R.string.vod_genre_list_error_empty);
            mAdapter.setData(data);
            setGridVisible(true);
            final GridView gridView = getGridView();

            final Genre selectedItem = mAdapter.getSelectedGenre();
            if (gridView != null) {
                // requestFocusFromTouch lets the grid take focus even in touch mode, where plain
                // requestFocus alone can fail.
                gridView.requestFocusFromTouch();
                gridView.requestFocus();

                // A restored scroll position wins over the selected genre. For example, a saved
                // scrollTop of 7 selects row 7, while 0 or a missing key leaves the grid at the
                // top.
                if (mRestoredState != null) {
                    final int position = mRestoredState.getInt(State.SCROLL_TOP, 0);
                    if (position > 0) {
                        gridView.setSelection(position);
                    }
                } else if (selectedItem != null) {
                    // A negative position means the selected genre is not in the new data, and
                    // then nothing is selected.
                    final int position = mAdapter.getPosition(selectedItem);
                    if (position >= 0) {
                        // Posted so the selection is made after the grid lays out the new data;
                        // only then can getSelectedView return a row to focus.
                        gridView.post(new Runnable() {
                            @Override
                            public void run() {
                                gridView.setSelection(position);

                                final View view = gridView.getSelectedView();
                                if (view != null) {
                                    view.requestFocus();
                                }
                            }
                        });
                    }
                }
            }

            // Sent after each non-null load, including one that only restored a position.
            mEventBus.post(new ListFragmentEvent.Loaded());
        }
    }

    private void requestData() {
        if (mAdapter.isEmpty()) {
            // The view may not exist yet, so visibility is only changed when it does.
            if (getView() != null) {
                setGridVisible(false);
            }
            // The result arrives later in mDataLoadListener, which calls loadData or shows an
            // error.
            executeSpiceRequest(new GenreRequest(), mDataLoadListener);
        } else {
            setGridVisible(true);
        }
    }

    @Override
    public void onListItemClick(final GridView grid, final View view, final int position, final long id) {
        final Genre genre = (Genre) getAdapter().getItem(position);
        if (genre != null) {
            mEventBus.post(new GenreListFragmentEvent.Click(genre));
            // The new selection is stored after the event is posted, so subscribers get the
            // clicked genre before the adapter marks it.
            mAdapter.setSelectedGenre(genre);
        }
    }

    @Override
    public void onEventMainThread(final ClickEvent.ErrorRetryClick event) {
        requestData();
    }

    @Override
    public void onEventMainThread(final NetworkEvent.NetworkStateChanged event) {
        // Disconnects are ignored; a reconnect retries only if the adapter is still empty.
        if (event.isConnected()) {
            requestData();
        }
    }

    /**
     * GENRE_SELECTED is used both as the creation argument key and as the saved-state key, which
     * lets onCreate read either bundle the same way.
     */
    private static final class State {

        private static final String SCROLL_TOP = "scrollTop";
        private static final String GENRE_SELECTED = "genreSelected";
    }
}
