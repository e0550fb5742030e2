/*
 * Shows one channel's programme guide in a sticky-header list and marks the programmes the user
 * has recordings of. onCreate reads the channel id and binds the spice service, onCreateView
 * builds the adapter with this fragment as its click listener, and onResume loads the guide and,
 * for a logged-in user only, the recordings. Scheduling a recording goes through a Retrofit
 * controller built per call rather than the spice service, and its outcome is shown in toasts.
 * Subclasses supply playing and managing.
 */
package com.calvezo.app.fragment.tvguide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.adapter.tvguide.TvGuideAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.adapter.DefaultRestAdapterFactory;
import com.calvezo.app.api.contoller.recording.RecordingsController;
import com.calvezo.app.api.contoller.recording.request.GetRecordingsRequest;
import com.calvezo.app.api.contoller.recording.request.GetTvGuideRequest;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RecordingsInfo;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.api.service.RecordingsApiService;
import com.calvezo.app.fragment.RoboFragment;
import com.calvezo.util.Log;
import com.calvezo.view.roboto.TextView;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One channel's TV guide: its programmes under sticky day headers, the ones the user already has
 * recordings of marked. Tapping a row opens it (and closes the one open before); its buttons
 * record the programme here, and hand playing and managing a recording on to the subclass, which
 * reaches the player. Every resume reloads the guide and the recordings.
 */
public abstract class AbstractTvGuideFragment extends RoboFragment implements OnTvGuideListClickListener {

    private static final String TAG = Log.makeLogTag(AbstractTvGuideFragment.class);

    /**
     * int argument: the channel whose guide is shown.
     */
    public static final String ARG_CHANNEL_ID = "channel_id";

    /**
     * The backend's answer when the user has no record slot left.
     */
    private static final int HTTP_NO_RECORD_SLOT = 402;

    /**
     * Read once from the arguments in onCreate; a missing argument gives 0.
     */
    private int mChannelId;
    private TvGuideAdapter mTvGuideAdapter;
    /**
     * Empty view of the list; its text follows only the guide request: loading, empty or failed.
     */
    private TextView mPlaceholder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chosen before any request is executed, which first happens in onResume.
        setSpiceService(RecordingsApiService.class);
        mChannelId = getArguments().getInt(ARG_CHANNEL_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_guide, container, false);

        // The adapter gets this fragment as its listener, so its row buttons end in
        // onRecordProgramme and in the subclass's play and manage methods.
        mTvGuideAdapter = new TvGuideAdapter(getActivity(), mChannelId, this);
        mPlaceholder = (TextView) view.findViewById(R.id.tv_guide_placeholder);

        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.tv_guide_list);
        // As the empty view, the placeholder shows whenever the adapter has no rows, so its text
        // must match the state of the guide request.
        listView.setEmptyView(mPlaceholder);
        listView.setAdapter(mTvGuideAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening and closing rows is left to the adapter, by position.
                mTvGuideAdapter.toggle(position);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up recordings added or removed while the fragment was
        // paused.
        refreshData();
    }

    private void refreshData() {
        // Set before the request so the empty view reads loading until an answer arrives.
        mPlaceholder.setText(R.string.tvguide_loading);
        executeSpiceRequest(new GetTvGuideRequest(mChannelId), new RequestListener<Programme[]>() {
            @Override
            public void onRequestSuccess(Programme[] programmes) {
                mPlaceholder.setText(R.string.tvguide_empty);
                // Arrays.asList wraps the array without copying it.
                mTvGuideAdapter.setData(Arrays.asList(programmes));
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                Log.w(TAG, "TV guide of channel " + mChannelId + " not loaded", e);
                // The list keeps whatever it held before; only the placeholder text changes, seen
                // only if the list is empty.
                mPlaceholder.setText(R.string.tvguide_failed);
            }
        });

        // The guide request above is sent either way; only the recordings depend on a login.
        if (!API.getInstance().isLoggedIn()) {
            // Null is passed so recordings given on an earlier resume, while logged in, are
            // replaced.
            mTvGuideAdapter.setRecordingsData(null);
            return;
        }
        executeSpiceRequest(new GetRecordingsRequest(), new RequestListener<RecordingsInfo>() {
            // A null list is passed on as null; otherwise toList gives an immutable copy of the
            // recordings kept.
            @Override
            public void onRequestSuccess(RecordingsInfo recordingsInfo) {
                // Deleted recordings wait in the server's bin; the guide marks only those kept.
                mTvGuideAdapter.setRecordingsData(recordingsInfo.getRecordings() == null ? null : FluentIterable
                        .from(recordingsInfo.getRecordings())
                        .filter(new Predicate<Recording>() {
                            @Override
                            public boolean apply(Recording input) {
                                return !input.isDeleted();
                            }
                        })
                        .toList());
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // The adapter keeps the recordings it had, and nothing is shown to the user.
                Log.w(TAG, "Recordings not loaded", e);
            }
        });
    }

    /**
     * Asks for a login first; the backend then schedules the recording, or refuses when the user
     * has no record slot left.
     */
    @Override
    public void onRecordProgramme(Programme programme, final OnRecordedListener listener) {
        // Kept in a final local so the Retrofit callbacks, which may run later, show their toasts
        // with the same context.
        final Context context = getActivity();
        if (!API.getInstance().isLoggedIn()) {
            // Nothing is scheduled now; after logging in the user has to tap record again.
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }

        // The call is asynchronous; its result arrives only through the Callback.
        RecordingsController controller = new DefaultRestAdapterFactory().create(context).create(RecordingsController.class);
        // The start time is sent in whole seconds: 90,500 ms becomes 90.
        controller.addRecording(programme.getChannelId(), programme.getStartTime().getTime() / 1000L, new Callback<Recording>() {
            @Override
            public void success(Recording recording, Response response) {
                // The listener hears first, so the row can mark the recording; the toast follows.
                listener.onRecorded(recording);
                Toast.makeText(context, R.string.tvguide_record_scheduled, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                Response response = error.getResponse();
                // A failure without a response, such as a lost connection, gets the generic
                // message; only status 402 names the missing slot.
                Toast.makeText(context, response != null && response.getStatus() == HTTP_NO_RECORD_SLOT ?
                        R.string.tvguide_record_no_slot : R.string.tvguide_record_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
