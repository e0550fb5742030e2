/*
 * Loads one movie by id through the VOD spice service and fills the details view with it. The id
 * comes from the arguments, or from saved state after recreation, and setMovieId can change it
 * later; onStart requests only while no movie is held, and the shared request listener drops any
 * answer whose id no longer matches. The loaded movie is kept in mMovie, so a recreated view is
 * filled from it without another request. setVisibleContent switches between loading, content and
 * the error text, and the retry button simply asks again.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.contoller.vod.request.MovieRequest;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

/**
 * A movie's details. It loads the movie on start, shows it and posts VideoInfoFragmentEvent.Loaded
 * (the theater plays it); its subscribe button, shown to non-subscribers, posts SubscribeClick.
 */
public class VideoInfoFragment extends VideoRoboFragment {
    private static final String TAG = Log.makeLogTag(VideoInfoFragment.class);

    /**
     * Key for both the arguments and the saved state; subclasses read it from the arguments too.
     */
    protected static final String MOVIE_ID = "movieId";

    private final EventBus mEventBus = EventBus.getDefault();
    /**
     * One listener serves every request, so an answer for an id replaced in the meantime also
     * arrives here and is filtered out.
     */
    private final RequestListener<ContentItem> mRequestListener = new RequestListener<ContentItem>() {
        @Override
        public void onRequestSuccess(ContentItem contentItem) {
            // Say id 5 was asked and then setMovieId(7) asked again: a late answer for 5 fails the
            // id check and is dropped, so the later movie is not overwritten; a content item that
            // is not a Movie is dropped the same way.
            if (!(contentItem instanceof Movie) || contentItem.getId() != mMovieId) {
                Log.w(TAG, "Not the movie asked: " + contentItem);
                return;
            }
            mMovie = (Movie) contentItem;
            showMovie();
            mEventBus.post(new VideoInfoFragmentEvent.Loaded(mMovie));
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            Log.e(TAG, "Movie request failed.", e);
            // Connection problems get the network message; any other failure gets the internal
            // one.
            boolean network = e instanceof NetworkException || e instanceof NoNetworkException;
            setEmptyText(network ? R.string.api_error_init_message : R.string.error_internal);
        }
    };

    /**
     * 0 when no id was given, and then onStart never requests.
     */
    private int mMovieId;
    /**
     * Null until a matching answer arrives, and reset to null whenever the id changes.
     */
    private Movie mMovie;

    public static VideoInfoFragment create(int movieId) {
        return withMovieId(new VideoInfoFragment(), movieId);
    }

    /**
     * Generic so subclasses get their own type back; the bundle set here replaces any arguments
     * set before.
     */
    protected static <T extends VideoInfoFragment> T withMovieId(T fragment, int movieId) {
        Bundle arguments = new Bundle();
        arguments.putInt(MOVIE_ID, movieId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, since setMovieId may have changed the id after
        // creation.
        mMovieId = (savedInstanceState != null ? savedInstanceState : getArguments()).getInt(MOVIE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wired on every new view; the fragment only posts the event and leaves subscribing to its
        // listeners.
        view.findViewById(R.id.video_info_subscribe_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new VideoInfoFragmentEvent.SubscribeClick());
            }
        });
        view.findViewById(R.id.error_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMovie();
            }
        });
        // A movie loaded before the view was recreated is shown again without a new request.
        if (mMovie != null) {
            showMovie();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A movie already held is not reloaded on restart, and an id of 0 or less never loads.
        if (mMovie == null && mMovieId > 0) {
            requestMovie();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current id, which after setMovieId can differ from the argument.
        outState.putInt(MOVIE_ID, mMovieId);
    }

    /**
     * Shows another movie (an episode picked in the preview).
     */
    protected void setMovieId(int movieId) {
        // The same id is ignored, so picking the episode already shown does not reload it.
        if (movieId != mMovieId) {
            mMovieId = movieId;
            mMovie = null;
            requestMovie();
        }
    }

    private void requestMovie() {
        // Loading shows first; the listener then replaces it with the content or the error text.
        setVisibleContent(ContentView.LOADING);
        executeSpiceRequest(new MovieRequest(mMovieId), mRequestListener);
    }

    /**
     * Fills every field from mMovie and switches to the content; the duration is divided by 60
     * with integer division, so 5,430 shows as 90.
     */
    private void showMovie() {
        View view = getView();
        // An answer can arrive while no view exists; mMovie is still set, and onViewCreated shows
        // it later.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.video_info_title)).setText(mMovie.getTitle());
        ((TextView) view.findViewById(R.id.video_info_genres)).setText(mMovie.getGenresAsCommaString());
        ((TextView) view.findViewById(R.id.video_info_duration)).setText(
                getString(R.string.vod_info_duration, mMovie.getDuration() / 60));
        ((TextView) view.findViewById(R.id.video_info_description)).setText(mMovie.getDescription());
        ImageLoaderUtils.getInstance(getActivity()).displayImage(mMovie.getPreviewLogoAsString(),
                (ImageView) view.findViewById(R.id.video_info_poster),
                ImageLoaderUtils.getDisplayImageOptions(R.drawable.vod_poster_placeholder));
        // Follows the subscriber state at the moment the movie is shown.
        view.findViewById(R.id.video_info_subscribe_button).setVisibility(
                API.getInstance().isSubscriber() ? View.GONE : View.VISIBLE);
        setVisibleContent(ContentView.CONTENT);
    }
}
