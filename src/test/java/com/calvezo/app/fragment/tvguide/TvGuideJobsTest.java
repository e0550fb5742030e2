/*
 * Tests the TV guide of channel 1 against the Backend. Guide, a subclass, records what the
 * fragment hands on to play or manage, and loadRecordings fetches the user's recordings for
 * comparison. setUp fixes the time zone to UTC, mounts storage, runs InitCommand to give the app
 * its channels, and binds RecordingsApiService in-process so the fragment's requests reach the
 * Backend. openGuide adds a fresh Guide to a plain activity and waits until its adapter has rows.
 * Requests complete off the main thread, so waitFor alternates idling the main looper with short
 * sleeps.
 */
package com.calvezo.app.fragment.tvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.adapter.tvguide.TvGuideAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.contoller.recording.request.GetRecordingsRequest;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RecordingsInfo;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.api.service.RecordingsApiService;
import com.calvezo.app.source.factory.RecordingDataSourceFactory;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.backend.Backend;

/**
 * The guide of channel 1 (stand-in backend, times from its start): Night Talk is over, Morning
 * News on now, Weather later today (posters 100, 200 and 400 wide), Late Film tomorrow.
 */
@RunWith(RobolectricTestRunner.class)
public class TvGuideJobsTest {

    /** The guide as the main screen has it, keeping what it hands on to play or manage. */
    public static class Guide extends AbstractTvGuideFragment {
        /**
         * An Integer, so null means no channel was played.
         */
        Integer mPlayedChannel;
        Recording mPlayedRecording;
        Recording mManaged;
        /**
         * Null until loadRecordings succeeds; the test waits for it to be filled.
         */
        List<Recording> mRecordings;

        @Override
        public void onPlayChannel(int channelId) {
            mPlayedChannel = channelId;
        }

        @Override
        public void onPlayRecording(Recording recording) {
            mPlayedRecording = recording;
        }

        @Override
        public void onManageRecording(Recording recording) {
            mManaged = recording;
        }

        void loadRecordings() {
            // Sends the request through the fragment's own request helper, the same route its
            // other requests take.
            executeSpiceRequest(new GetRecordingsRequest(), new RequestListener<RecordingsInfo>() {
                @Override
                public void onRequestSuccess(RecordingsInfo info) {
                    mRecordings = info.getRecordings();
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    // Any failure to list recordings fails the test.
                    throw new AssertionError(e);
                }
            });
        }
    }

    /**
     * The previous default, restored in tearDown because setUp changes the process-wide default.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private Backend mBackend;
    private ActivityController<AppCompatActivity> mController;
    private AppCompatActivity mActivity;
    private Guide mGuide;
    private TvGuideAdapter mAdapter;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // With UTC, day boundaries and header dates do not depend on the machine the tests run on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBackend = Backend.start();
        // InitCommand returns a map whose "channels" entry is stored in the app, so the guide can
        // find channel 1.
        Map<String, Object> data = (Map<String, Object>) new InitCommand().run();
        CalveZoTV.getInstance().setChannels((Hashtable<Integer, Channel>) data.get("channels"));
        RecordingsApiService service = Robolectric.setupService(RecordingsApiService.class);
        // Makes a bind to RecordingsApiService get this in-process service's binder.
        shadowOf(CalveZoTV.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(CalveZoTV.getInstance(), RecordingsApiService.class), service.onBind(null));
        mController = Robolectric.buildActivity(AppCompatActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // Signs out any user a test logged in.
        API.getInstance().setUser(null);
        API.getInstance().closeSession();
        mBackend.stop();
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void guideShowsProgrammesUnderDayHeadersAndOpensOneRowAtATime() throws Exception {
        openGuide();

        // Four programmes: Night Talk, Morning News, Weather and Late Film, in that order.
        assertEquals(4, mAdapter.getCount());
        assertEquals("Morning News", textOf(row(1), R.id.tv_guide_title_text));
        // Only the programme on now shows the on-now label.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.tv_guide_onnow_text).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_guide_onnow_text).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.tv_guide_onnow_text).getVisibility());
        // Morning News is today and Late Film is tomorrow, so their header ids differ.
        assertNotEquals(mAdapter.getHeaderId(1), mAdapter.getHeaderId(3));
        // A header shows its day as a full-style date of the programme's start, formatted in the
        // UTC set up above.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(programme(3).getStartTime()),
                ((TextView) mAdapter.getHeaderView(3, null, new FrameLayout(mActivity))).getText().toString());

        View later = row(3); // no play button
        // Measures the row at an exact width of 480 with unspecified height. After layout, the
        // record button must end at 480 minus the right padding, and the title must keep some
        // width.
        later.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        later.layout(0, 0, 480, later.getMeasuredHeight());
        assertTrue(later.findViewById(R.id.tv_guide_title_text).getWidth() > 0);
        assertEquals(480 - later.getPaddingRight(), later.findViewById(R.id.tv_guide_record_button).getRight());

        // Tapping Weather opens its details, and a new row view shows them.
        tapRow(2);
        View weather = row(2);
        assertEquals("The week ahead", textOf(weather, R.id.tv_guide_description_text));
        assertEquals("Duration: 00:15", textOf(weather, R.id.tv_guide_duration_text));
        // Of the three poster widths, the 200-wide one is expected.
        assertTrue(posterOf(weather).startsWith(Backend.URL + "/files/weather_200.png"));

        // Opening Morning News closes Weather, so only one row is open at a time; the open row
        // uses view type 1.
        tapRow(1);
        assertFalse(programme(2).isExpanded());
        assertEquals(1, mAdapter.getItemViewType(1));
        assertEquals("Headlines of the day", textOf(row(1), R.id.tv_guide_description_text));
        // Morning News lists no poster, and the channel 1 logo is expected in its place.
        assertTrue(posterOf(row(1)).startsWith(Backend.URL + "/files/logo_1.png"));
    }

    @Test
    public void recordingIsScheduledMarkedAtOnceAndListedThenManaged() throws Exception {
        login();
        openGuide();

        // Records Weather, which is later today.
        row(2).findViewById(R.id.tv_guide_record_button).performClick();
        // The scheduled recording is reported back asynchronously; it is expected QUEUED, with the
        // scheduled icon and a toast.
        waitFor(() -> mAdapter.getRecording(programme(2)) != null);
        Recording recording = mAdapter.getRecording(programme(2));
        assertEquals(Recording.Status.QUEUED, recording.getStatus());
        assertEquals(R.drawable.ic_tvguide_record_scheduled, recordImageOf(row(2)));
        assertEquals(mActivity.getString(R.string.tvguide_record_scheduled), ShadowToast.getTextOfLatestToast());

        mGuide.loadRecordings();
        waitFor(() -> mGuide.mRecordings != null);
        // The listed recordings must include one equal to the scheduled recording.
        assertTrue(mGuide.mRecordings.contains(recording));

        row(2).findViewById(R.id.tv_guide_record_button).performClick();
        // Once recorded, the same button hands the very same Recording object to onManageRecording
        // instead of recording again.
        assertSame(recording, mGuide.mManaged);
    }

    @Test
    public void recordingAsksForLoginFirst() throws Exception {
        openGuide();

        row(2).findViewById(R.id.tv_guide_record_button).performClick();

        // With no user set, the button opens the login screen and the Backend keeps its three
        // recordings.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, mBackend.array("recordings").size());
    }

    @Test
    public void recordingWithoutAFreeSlotIsRefused() throws Exception {
        login();
        // Gives user 1 three record slots, with three recordings already in the Backend, and the
        // request is expected to be refused.
        Backend.byId(mBackend.array("users"), 1).addProperty("record_slots", 3);
        openGuide();

        row(2).findViewById(R.id.tv_guide_record_button).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.tvguide_record_no_slot), ShadowToast.getTextOfLatestToast());
        assertNull(mAdapter.getRecording(programme(2)));
        assertEquals(3, mBackend.array("recordings").size());
    }

    @Test
    public void playHandsOnTheChannelLiveOrTheRecording() throws Exception {
        login();
        openGuide();
        // the recorder has kept Night Talk
        JsonObject recorded = new JsonObject();
        recorded.addProperty("id", 601);
        recorded.addProperty("user_id", 1);
        recorded.addProperty("channel_id", 1);
        recorded.addProperty("status_code", "3");
        recorded.addProperty("title", "Night Talk");
        // time_start is in seconds, so Night Talk's start is divided by 1000 L.
        recorded.addProperty("time_start", programme(0).getStartTime().getTime() / 1000L);
        recorded.addProperty("length", 5400);
        recorded.addProperty("stream_url", Backend.URL + "/recordings/601.m3u8");
        mBackend.array("recordings").add(recorded);
        // Pausing and resuming makes the guide pick up the added recording.
        mController.pause().resume();
        waitFor(() -> mAdapter.getRecording(programme(0)) != null);

        row(1).findViewById(R.id.tv_guide_play_button).performClick();
        // The programme on now is played live on its channel.
        assertEquals(Integer.valueOf(1), mGuide.mPlayedChannel);

        row(0).findViewById(R.id.tv_guide_play_button).performClick();
        // The programme that is over is played from its recording.
        assertEquals(601, mGuide.mPlayedRecording.getId());
        assertEquals(Backend.URL + "/recordings/601.m3u8",
                new RecordingDataSourceFactory().create(mGuide.mPlayedRecording).getStream().getUrl());
    }

    private void login() {
        // LoginCommand returns a non-null result on success.
        assertTrue(new LoginCommand(CalveZoTV.getInstance(), "anna@example.org", "anna-pass").run() != null);
    }

    private void openGuide() throws Exception {
        mGuide = new Guide();
        Bundle arguments = new Bundle();
        arguments.putInt(AbstractTvGuideFragment.ARG_CHANNEL_ID, 1);
        mGuide.setArguments(arguments);
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mGuide).commit();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        // The adapter is attached as soon as the transaction runs, but its rows arrive later.
        mAdapter = (TvGuideAdapter) list().getAdapter();
        waitFor(() -> mAdapter.getCount() > 0);
        idle();
    }

    private Programme programme(int position) {
        return (Programme) mAdapter.getItem(position);
    }

    private View row(int position) {
        // Passing no convertView inflates a fresh row from the adapter's current state, so rows
        // are fetched again after every tap.
        return mAdapter.getView(position, null, new FrameLayout(mActivity));
    }

    private StickyListHeadersListView list() {
        return (StickyListHeadersListView) mGuide.getView().findViewById(R.id.tv_guide_list);
    }

    private void tapRow(int position) {
        // Clicks the wrapped ListView item, with the position as its id.
        list().getWrappedList().performItemClick(null, position, position);
    }

    private static String posterOf(View row) {
        // The URI ImageLoader is loading for the poster view; only its start is compared.
        return ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.tv_guide_programme_poster));
    }

    private static int recordImageOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.tv_guide_record_button)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times, about 5 s plus idling, then asserts, so a condition that never
        // holds fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
