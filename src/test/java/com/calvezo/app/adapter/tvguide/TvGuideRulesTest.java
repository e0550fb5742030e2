/*
 * Checks TvGuideAdapter and the play and record handlers under Robolectric. Programmes are parsed
 * from JSON with start times measured from the current second, and recordings are matched to them
 * by channel and start. Rows are inflated through getView so their views, drawables and activation
 * can be inspected. Every listener call is logged as a string in mHandedOn, so a test can compare
 * which hand-offs happened and in what order.
 */
package com.calvezo.app.adapter.tvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.api.util.GsonFactoryImpl;
import com.calvezo.app.fragment.tvguide.OnTvGuideListClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The guide's rules: how a row shows its state, which recording belongs to a programme, one open
 * row, and what the play button plays.
 */
@RunWith(RobolectricTestRunner.class)
public class TvGuideRulesTest {

    /**
     * Kept in seconds because the programme JSON gives "start" and "end" in seconds; an offset of
     * -60 gives a programme that began a minute ago and ends 3540 s from now, so it is on now.
     */
    private final long mNow = System.currentTimeMillis() / 1000L;
    /**
     * Filled in call order by mListener; the play test compares the whole list, so an extra or
     * reordered call fails it.
     */
    private final List<String> mHandedOn = new ArrayList<>();
    private Activity mActivity;
    private TvGuideAdapter mAdapter;
    /**
     * Pre-incremented by recording(), so recordings get ids 1, 2, 3 in the order they are built
     * within one test.
     */
    private int mRecordingId;

    /**
     * Only logs each call. onRecordProgramme never calls its OnRecordedListener, so a record
     * request started here never completes.
     */
    private final OnTvGuideListClickListener mListener = new OnTvGuideListClickListener() {
        @Override
        public void onRecordProgramme(Programme programme, OnRecordedListener listener) {
            mHandedOn.add("record");
        }

        @Override
        public void onManageRecording(Recording recording) {
            mHandedOn.add("manage " + recording.getId());
        }

        @Override
        public void onPlayChannel(int channelId) {
            mHandedOn.add("channel " + channelId);
        }

        @Override
        public void onPlayRecording(Recording recording) {
            mHandedOn.add("recording " + recording.getId());
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = new TvGuideAdapter(mActivity, 1, mListener);
    }

    @Test
    public void rowShowsOnNowTheRecordingsStatusAndWhatCanBePlayed() {
        // {start offset, status index (-1: none)} -> on now, record image (0: hidden), play shown
        Recording.Status[] statuses = {Recording.Status.RECORDED, Recording.Status.RECORDING,
                Recording.Status.QUEUED, Recording.Status.FAILED_EXPIRED};
        // Traces: {-50, 1} started 50 s ago and ends 3550 s ahead, so it is on now and, paired
        // with RECORDING, shows the recording icon and a play button. {3600, 2} starts in an hour,
        // so QUEUED shows the scheduled icon and no play. {-7200, -1} ended an hour ago with no
        // recording, so there is neither a record button nor play.
        Object[][] cases = {
                {-7200, -1, false, 0, false},
                {-7000, 0, false, R.drawable.ic_tvguide_recorded, true},
                {-60, -1, true, R.drawable.ic_tvguide_record, true},
                {-50, 1, true, R.drawable.ic_tvguide_recording, true},
                {3600, 2, false, R.drawable.ic_tvguide_record_scheduled, false},
                {3800, 3, false, R.drawable.ic_tvguide_record_failed, false},
        };
        List<Programme> programmes = new ArrayList<>();
        List<Recording> recordings = new ArrayList<>();
        for (Object[] c : cases) {
            Programme programme = programme((Integer) c[0]);
            programmes.add(programme);
            // A recording is only added when the index is not -1; it reuses the programme's own
            // start Date and channel 1, so it matches that row.
            if ((Integer) c[1] >= 0) {
                recordings.add(recording(1, programme.getStartTime(), statuses[(Integer) c[1]]));
            }
        }
        // Programmes are given first and recordings second; rows are only built afterwards, so
        // each getView sees both.
        mAdapter.setData(programmes);
        mAdapter.setRecordingsData(recordings);

        for (int i = 0; i < cases.length; i++) {
            View row = row(i);
            String at = "case " + i;
            assertEquals(at, asBoolean(cases[i][2]), row.findViewById(R.id.tv_guide_onnow_text).getVisibility() == View.VISIBLE);
            // A programme that is on now must also leave its row activated, not only show the
            // on-now text.
            assertEquals(at, asBoolean(cases[i][2]), row.isActivated());
            ImageView record = (ImageView) row.findViewById(R.id.tv_guide_record_button);
            int image = (Integer) cases[i][3];
            assertEquals(at, image != 0, record.getVisibility() == View.VISIBLE);
            if (image != 0) {
                // The shadow reports the resource the drawable was loaded from, so this pins the
                // exact icon, not just that one is shown.
                assertEquals(at, image, shadowOf(record.getDrawable()).getCreatedFromResId());
            }
            assertEquals(at, asBoolean(cases[i][4]), row.findViewById(R.id.tv_guide_play_button).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void recordingBelongsToTheProgrammeStartingAtTheSameTimeOnTheSameChannel() {
        // Both programmes are on channel 1 and start an hour apart, so only the start time tells
        // them apart.
        Programme first = programme(3600);
        Programme second = programme(7200);
        mAdapter.setData(Arrays.asList(first, second));
        // A new Date with the same millis still matches, so matching compares the time value, not
        // the Date object.
        Recording same = recording(1, new Date(first.getStartTime().getTime()), Recording.Status.QUEUED);
        Recording otherChannel = recording(2, second.getStartTime(), Recording.Status.QUEUED);
        Recording otherTime = recording(1, new Date(second.getStartTime().getTime() + 1000), Recording.Status.QUEUED);

        // The list holds a recording on channel 2, one 1000 ms late, and a null; none of them may
        // match second, and the null must be skipped without failing.
        mAdapter.setRecordingsData(Arrays.asList(same, otherChannel, otherTime, null));
        assertSame(same, mAdapter.getRecording(first));
        assertNull(mAdapter.getRecording(second));

        Recording scheduled = recording(1, second.getStartTime(), Recording.Status.QUEUED);
        // Adds to the list already set rather than replacing it, which is why first still resolves
        // to same.
        mAdapter.addDummyRecordingsData(scheduled);
        assertSame(scheduled, mAdapter.getRecording(second));
        assertSame(same, mAdapter.getRecording(first));

        // A null list drops the earlier recordings, yet a recording added afterwards is found
        // again.
        mAdapter.setRecordingsData(null);
        assertNull(mAdapter.getRecording(first));
        mAdapter.addDummyRecordingsData(scheduled);
        assertSame(scheduled, mAdapter.getRecording(second));
    }

    @Test
    public void onlyOneRowIsOpenAndTappingItAgainClosesIt() {
        mAdapter.setData(Arrays.asList(programme(3600), programme(7200)));

        // View type 1 marks the open row and 0 a closed one; opening row 1 must close row 0.
        mAdapter.toggle(0);
        assertEquals(1, mAdapter.getItemViewType(0));
        mAdapter.toggle(1);
        assertEquals(0, mAdapter.getItemViewType(0));
        assertEquals(1, mAdapter.getItemViewType(1));
        // Only the open row's layout has the description view, so its presence tells which layout
        // getView inflated.
        assertTrue(row(1).findViewById(R.id.tv_guide_description_text) != null);
        assertNull(row(0).findViewById(R.id.tv_guide_description_text));
        // Toggling the open row again closes it, which shows up in the programme's own expanded
        // flag.
        mAdapter.toggle(1);
        assertFalse(((Programme) mAdapter.getItem(1)).isExpanded());

        // an open row whose images are all null shows no poster
        mAdapter.setData(Arrays.asList(new GsonFactoryImpl().create().fromJson("{\"channel_id\": 1, \"title\": \"P\", "
                + "\"description\": \"D\", \"start\": " + mNow + ", \"end\": " + (mNow + 3600) + ", \"images\": [null]}", Programme.class)));
        // The open layout must still inflate when the images array holds only a null entry.
        mAdapter.toggle(0);
        assertTrue(row(0).findViewById(R.id.tv_guide_description_text) != null);
    }

    @Test
    public void playPlaysTheFinishedRecordingElseTheChannelWhileOnElseNothing() {
        Programme onNow = programme(-60);
        Programme later = programme(3600);
        Recording recording = recording(1, onNow.getStartTime(), Recording.Status.RECORDING);
        Recording recorded = recording(1, later.getStartTime(), Recording.Status.RECORDED);

        // A RECORDING recording is not playable yet, so a programme that is on now falls back to
        // its channel, giving "channel 1".
        new TvGuidePlayHandler(onNow, recording, mListener).handle();
        // Not on now and nothing recorded, so nothing is handed on and the log stays unchanged.
        new TvGuidePlayHandler(later, null, mListener).handle();
        new TvGuidePlayHandler(later, recorded, mListener).handle();
        // For a programme already RECORDED, the record button hands over to managing that
        // recording instead of asking to record.
        new TvGuideRecordHandler(later, recorded, mAdapter, mListener).handle();

        assertEquals(Arrays.asList("channel 1", "recording " + recorded.getId(), "manage " + recorded.getId()), mHandedOn);
    }

    private static boolean asBoolean(Object flag) {
        return (Boolean) flag;
    }

    /**
     * Parsed through the app's own Gson so field names and the seconds-to-Date conversion are the
     * ones real data goes through; offset 3600 gives start mNow+3600 and end mNow+7200.
     */
    private Programme programme(long startOffset) {
        long start = mNow + startOffset;
        return new GsonFactoryImpl().create().fromJson("{\"channel_id\": 1, \"title\": \"P\", \"description\": \"D\", \"start\": "
                + start + ", \"end\": " + (start + 3600) + "}", Programme.class);
    }

    private Recording recording(int channelId, Date start, Recording.Status status) {
        return new Recording(++mRecordingId, channelId, "P", "C", "D", start, 3600, status, null, null, false, null);
    }

    private View row(int position) {
        // A null convertView makes every call inflate a fresh row that reflects the current data
        // and open row; the FrameLayout only serves as the parent for layout params.
        return mAdapter.getView(position, null, new FrameLayout(mActivity));
    }
}
