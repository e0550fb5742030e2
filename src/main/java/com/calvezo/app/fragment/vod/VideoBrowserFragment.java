/*
 * Base for video-on-demand browsing screens. It holds the current genre, read from saved state or
 * arguments, and titles the action bar with it. It also provides a search action view and reacts
 * to bus events from genre and video lists while started. A genre click either changes the genre,
 * calling the onGenreChanged hook, or, for the same id, calls onGenreClicked. Search submits and
 * clickable header clicks replace the screen in the root container and push it onto the back
 * stack, and content clicks start VodPlayerActivity with id extras. Factory builds the matching
 * subclasses with their arguments.
 */
package com.calvezo.app.fragment.vod;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.app.activity.vod.VodPlayerActivity;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.model.vod.Series;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEvent;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEventListener;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEventListener;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.FragmentUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public abstract class VideoBrowserFragment extends VideoRoboFragment implements
        GenreListFragmentEventListener.Click, VideoListFragmentEventListener.Click,
        VideoListFragmentEventListener.HeaderClick, FragmentUtils.FragmentKeyPress {

    private static final String TAG = Log.makeLogTag(VideoBrowserFragment.class);
    private final EventBus mEventBus = EventBus.getDefault();
    private final SearchView.OnQueryTextListener mOnSearchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(final String query) {
            final View view = getView();
            // Without a root container id the method returns false, so the SearchView handles the
            // submit itself.
            final int rootViewId = VodRoboFragment.getRootViewId(view);

            if (rootViewId == View.NO_ID) {
                return false;
            }

            // The search view is collapsed before the screen is replaced.
            hideSearchQuery();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(rootViewId, Factory.search(query))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();

            return true;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            return false;
        }
    };

    /**
     * Null is treated like the select-all genre when the title is set.
     */
    private Genre mGenre;

    /**
     * Stays null until a search menu has been built; the key handler and hideSearchQuery check it.
     */
    private MenuItem mSearchMenu;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    private void parseArguments(final Bundle bundle) {
        if (bundle != null) {
            mGenre = bundle.getParcelable(Argument.GENRE);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclasses returning false from isSearchMenuEnabled get no options menu at all.
        setHasOptionsMenu(isSearchMenuEnabled());
        updateActionBarTitle();
    }

    protected boolean isSearchMenuEnabled() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // hide search menu if drawer opened
        if (getActivity() instanceof DrawerActivity) {
            final DrawerActivity activity = (DrawerActivity) getActivity();
            if (activity.isDrawerOpen()) {
                return;
            }
        }

        if (isSearchMenuEnabled()) {
            createSearchMenu(menu, inflater);
        }
    }

    private void createSearchMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        mSearchMenu = menu.findItem(R.id.menu_item_search);
        if (mSearchMenu != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
            searchView.setSubmitButtonEnabled(false);
            // IME_ACTION_SEARCH gives the keyboard a search key; IME_FLAG_NO_EXTRACT_UI keeps the
            // keyboard from opening a fullscreen edit box in landscape.
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(mOnSearchListener);
            // getString needs an attached fragment, so the hint is only set when added.
            if (isAdded()) {
                searchView.setQueryHint(getString(R.string.buttons_search));
            }
        }
    }

    private void hideSearchQuery() {
        if (mSearchMenu != null) {
            MenuItemCompat.collapseActionView(mSearchMenu);
        }
    }

    @Override
    public boolean onKeyPress(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // Only the key release toggles search, so the press's down event returns false.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH && mSearchMenu != null) {
                if (MenuItemCompat.isActionViewExpanded(mSearchMenu)) {
                    MenuItemCompat.collapseActionView(mSearchMenu);
                } else {
                    MenuItemCompat.expandActionView(mSearchMenu);
                }
                handled = true;
            }
        }

        return handled;
    }

    private void updateActionBarTitle() {
        final Genre genre = getGenre();
        // For example, no genre or the select-all id gives the "on demand" title, and any other
        // genre shows its own title.
        if (genre == null || genre.getId() == Genre.SELECT_ALL_ID) {
            setTitle(R.string.drawer_demand);
        } else {
            setTitle(genre.getTitle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mEventBus.register(this);
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(Argument.GENRE, mGenre);
    }

    protected Genre getGenre() {
        return mGenre;
    }

    protected void onGenreChanged(final Genre genre) {
        updateActionBarTitle();
    }

    protected void onGenreClicked() {

    }

    @Override
    public void onEventMainThread(final GenreListFragmentEvent.Click event) {
        final Genre genre = event.getGenre();

        // A null genre counts as id 0. Going from genre 5 to a null genre gives 0 versus 5, so the
        // genre changes; clicking the same genre 5 again calls onGenreClicked instead.
        int id = genre != null ? genre.getId() : 0;
        int genreId = mGenre != null ? mGenre.getId() : 0;

        if (id != genreId) {
            mGenre = genre;
            onGenreChanged(mGenre);
        } else {
            onGenreClicked();
        }
    }

    @Override
    public void onEventMainThread(final VideoListFragmentEvent.HeaderClick event) {
        final Header header = event.getHeader();
        if (isClickableHeader(header)) {
            final int rootViewId = VodRoboFragment.getRootViewId(getView());
            if (rootViewId != View.NO_ID) {
                // The featured screen gets the current genre, not anything taken from the clicked
                // header.
                final Fragment fragment = Factory.featured(mGenre);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(rootViewId, fragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    private boolean isClickableHeader(final Header header) {
        return header != null && header.isMoreButtonEnabled();
    }

    @Override
    public void onEventMainThread(final VideoListFragmentEvent.Click event) {
        final ContentItem contentItem = event.getContentItem();
        if (contentItem == null) {
            Log.w(TAG, "Cannot open null content item by click.");
        } else {
            // A Movie with a positive parent id is an episode of that parent; every other content
            // item is cast to Series.
            if (contentItem instanceof Movie) {
                final Movie movie = (Movie) contentItem;
                if (movie.getParentId() <= 0) {
                    openMovie(movie);
                } else {
                    openEpisode(movie);
                }
            } else {
                final Series series = (Series) contentItem;
                openSeries(series);
            }
        }
    }

    private void openSeries(final Series series) {
        final Intent intent = createPlayerActivityIntent();
        intent.putExtra("seriesId", series.getId());
        // A series opens at its first episode, passed as the movieId extra.
        intent.putExtra("movieId", series.getFirstEpisode());
        startActivity(intent);
    }

    private void openEpisode(final Movie movie) {
        final Intent intent = createPlayerActivityIntent();
        intent.putExtra("seriesId", movie.getParentId());
        intent.putExtra("movieId", movie.getId());
        // Only episodes carry the isEpisode flag; plain movies send movieId alone.
        intent.putExtra("isEpisode", true);
        startActivity(intent);
    }

    private void openMovie(final Movie movie) {
        final Intent intent = createPlayerActivityIntent();
        intent.putExtra("movieId", movie.getId());
        startActivity(intent);
    }

    private Intent createPlayerActivityIntent() {
        return new Intent(getActivity(), VodPlayerActivity.class);
    }

    /**
     * GENRE is the key for both creation arguments and saved state, and TERM carries the search
     * text.
     */
    public static final class Argument {

        public static final String GENRE = "genre";
        public static final String TERM = "term";
    }

    public static abstract class Factory {

        public static Fragment genre(final Context context) {
            return genre(context, null);
        }

        public static Fragment genre(final Context context, final Genre genre) {
            return createGenreBrowser(context, genre);
        }

        private static Fragment createGenreBrowser(final Context context, final Genre genre) {
            final Fragment fragment;
            // A null context always gives the mobile browser.
            if (context != null && AndroidUtils.isTabletDevice(context)) {
                fragment = new VideoBrowserTabletFragment();
            } else {
                fragment = new VideoBrowserMobileFragment();
            }

            final Bundle arguments = new Bundle();
            // The genre may be null, which the browser then treats like the select-all genre for
            // its title.
            arguments.putParcelable(VideoBrowserFragment.Argument.GENRE, genre);
            fragment.setArguments(arguments);

            return fragment;
        }

        public static Fragment featured(final Genre genre) {
            final Fragment fragment = new VideoBrowserFeaturedFragment();

            final Bundle args = new Bundle();
            args.putParcelable(VideoBrowserFragment.Argument.GENRE, genre);
            fragment.setArguments(args);

            return fragment;
        }

        public static Fragment search(final String term) {
            final Fragment fragment = new VideoBrowserSearchFragment();

            final Bundle args = new Bundle();
            args.putString(VideoBrowserFragment.Argument.TERM, term);
            fragment.setArguments(args);

            return fragment;
        }
    }
}
