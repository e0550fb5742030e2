/*
 * Checks the recordings list rules in isolation, using recordings and download records built in
 * memory, with no backend. RecordingsListItemDecorator derives download state from the status code
 * and whether the file exists. Rows get popup items and status colours from that state.
 * RecordingsAdapter filters items, groups them by local day and lowers the recorded hours.
 * RestoreInfo picks a message for a recording. Every row comes from a fresh single-item adapter,
 * so tests share no adapter state; only the default time zone is changed, and tearDown restores
 * it.
 */
package com.calvezo.app.adapter.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RestoreInfo;
import com.calvezo.app.api.model.recording.RestoreInfo.RestoreResponse;
import com.calvezo.app.api.model.recording.StorageInfo;
import com.calvezo.app.download.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RecordingsRulesTest {

    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long NOV_14 = 1699920000000L; // 2023-11-14 00:00 UTC

    private final TimeZone mTimeZone = TimeZone.getDefault();
    private Context mContext;
    private File mFile;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mContext = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        // Every download record points at this one file; tests write or delete it to set whether
        // the file exists.
        mFile = new File(Environment.getExternalStorageDirectory(), "rec.mp4");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void decoratorStatesFollowStatusAndFile() throws Exception {
        // status, file exists -> downloaded, in progress, broken
        Object[][] cases = {
                {3, true, true, false, false}, {3, false, false, false, false},
                {1, false, false, true, false}, {2, true, false, true, false}, {4, false, false, true, false},
                {0, true, false, false, true}, {0, false, false, false, false},
        };
        // The file is written or deleted before each decorator is built. Status 3 counts as
        // downloaded only if the file exists; 1, 2 and 4 are in progress with or without it;
        // status 0 is broken only when a file is present.
        for (Object[] c : cases) {
            if ((Boolean) c[1]) {
                Files.write(mFile.toPath(), new byte[1]);
            } else {
                mFile.delete();
            }
            RecordingsListItemDecorator decorator = new RecordingsListItemDecorator(mContext, recording(1, NOV_14, false),
                    new DownloadInfo("http://127.0.0.1/rec.mp4", mFile.getPath(), (Integer) c[0]), null);
            // Labels each assertion with its case so a failure names the status and file.
            String name = "status " + c[0] + " file " + c[1];
            assertEquals(name, c[2], decorator.isRecordingDownloaded());
            assertEquals(name, c[3], decorator.isRecordingDownloadInProgress());
            assertEquals(name, c[4], decorator.isRecordingDownloadBroken());
        }
        // With no recording and no download info the decorator reports no download in progress.
        assertFalse(new RecordingsListItemDecorator(mContext, null, null, null).isRecordingDownloadInProgress());
    }

    @Test
    public void decoratorTitlesTheMenuAndColoursTheStatus() throws Exception {
        // The file exists, so status 3 counts as downloaded and the download item is hidden for
        // it.
        Files.write(mFile.toPath(), new byte[1]);
        // download state -> download item title (null: hidden)
        Object[][] downloads = {{null, "Download"}, {2, "Cancel download"}, {0, "Restart download"}, {3, null}};
        for (Object[] c : downloads) {
            Menu menu = popup(recording(1, NOV_14, false), (Integer) c[0]);
            String title = (String) c[1];
            assertEquals(title != null, menu.findItem(R.id.action_download_recording).isVisible());
            if (title != null) {
                assertEquals(title, menu.findItem(R.id.action_download_recording).getTitle().toString());
            }
            // Restore stays hidden for any recording that is not deleted, whatever its download
            // state.
            assertFalse(menu.findItem(R.id.action_restore_recording).isVisible());
        }
        Recording local = recording(1, NOV_14, false);
        local.setLocal(true);
        // A local recording never offers a download.
        assertFalse(popup(local, null).findItem(R.id.action_download_recording).isVisible());
        Recording deleted = recording(1, NOV_14, true);
        assertTrue(popup(deleted, null).findItem(R.id.action_restore_recording).isVisible());

        // A deleted recording gets the failed colour even though its status is RECORDED.
        assertEquals(color(R.color.recordings_list_status_item_failed_bg), statusColor(deleted));
        Object[][] statuses = {
                {Recording.Status.RECORDED, R.color.recordings_list_status_item_accepted_bg},
                {Recording.Status.FAILED_EXPIRED, R.color.recordings_list_status_item_failed_bg},
                {Recording.Status.FAILED_STREAM_NOT_FOUND, R.color.recordings_list_status_item_failed_bg},
                {Recording.Status.FAILED_FTP_UPLOAD, R.color.recordings_list_status_item_failed_bg},
                {Recording.Status.QUEUED, R.color.recordings_list_status_item_queued_bg},
                {Recording.Status.RECORDING, R.color.recordings_list_status_item_queued_bg},
        };
        for (Object[] c : statuses) {
            Recording recording = recording(1, NOV_14, false);
            recording.setStatus((Recording.Status) c[0]);
            assertEquals(c[0].toString(), color((Integer) c[1]), statusColor(recording));
        }
        // A local recording shows the cloud-off icon.
        ImageView cloud = (ImageView) row(local, null).findViewById(R.id.recordings_list_item_image_cloud);
        assertEquals(R.drawable.ic_cloud_off_grey600_18dp, shadowOf(cloud.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adapterKeepsChannelRecordingsUnderLocalDaysAndLowersTheHours() {
        RecordingsAdapter adapter = new RecordingsAdapter(mContext);
        // late is one minute before the next midnight, early is 01:00 on the same day, and next is
        // exactly the next midnight.
        Recording late = recording(1, NOV_14 + DAY - 60000, false);
        Recording early = recording(2, NOV_14 + 3600000, false);
        Recording next = recording(3, NOV_14 + DAY, false);
        Recording noChannel = new Recording(4, 0, "x", "", "", new Date(NOV_14), 60, Recording.Status.RECORDED,
                null, null, false, null);
        // The null entry and the recording on channel 0 are dropped; the rest keep the given
        // order, so late stays ahead of early.
        adapter.setData(Arrays.asList(late, null, early, noChannel, next), new StorageInfo(10f, 0f, 2f));

        assertEquals(Arrays.asList(late, early, next), adapter.getData());
        // Positions past the kept items give null.
        assertNull(adapter.getItem(3));
        assertEquals(NOV_14, adapter.getHeaderId(0));
        assertEquals(NOV_14, adapter.getHeaderId(1));
        assertEquals(NOV_14 + DAY, adapter.getHeaderId(2));
        // Header ids are worked out on each call, from local midnight in the current default zone.
        // At GMT+02:00, late (23:59 UTC) falls at 01:59 on the next local day, whose midnight is
        // NOV_14 + DAY - 2 h.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertEquals(NOV_14 + DAY - 2 * 3600000, adapter.getHeaderId(0));

        // hours: durations rounded half-up to 0.1 h; the total reaches 0 and never goes below
        adapter.notifyRemovedFromServer(recording(5, NOV_14, false, 3000)); // 0.8333 h -> 0.8
        // Recorded starts at the StorageInfo's third value, 2.0 h: 2.0 - 0.8 = 1.2.
        assertEquals(1.2f, adapter.getStorageInfo().getRecorded(), 1e-5);
        adapter.notifyRemovedFromServer(recording(6, NOV_14, false, 4320)); // 1.2 h
        // 4320 s is exactly 1.2 h, so 1.2 - 1.2 = 0.
        assertEquals(0f, adapter.getStorageInfo().getRecorded(), 1e-5);
        adapter.notifyRemovedFromServer(recording(7, NOV_14, false, 1800));
        // 1800 s (0.5 h) would go below zero, so the total stays at 0.
        assertEquals(0f, adapter.getStorageInfo().getRecorded(), 1e-5);
        // Only the recorded hours change; the permanent hours are left as they were.
        assertEquals(10f, adapter.getStorageInfo().getPermanent(), 0);

        // With null data and storage, a removal changes nothing: storage stays null and the list
        // is empty.
        adapter.setData(null, null);
        adapter.notifyRemovedFromServer(late);
        assertNull(adapter.getStorageInfo());
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void restoreMessageIsTheRecordingsReasonOrTheGenericOne() {
        String generic = mContext.getString(R.string.recordings_failed_to_restore);
        // The holder takes three lists of responses: codes 200, 404 and 402. A null entry is
        // skipped, id 4 appears in both of the first two lists, and id 5 has a null message.
        RestoreInfo info = new RestoreInfo(false, new RestoreInfo.RestoreResponseHolder(
                Arrays.asList(null, new RestoreResponse(1, 200, "restored"), new RestoreResponse(4, 200, "first")),
                Arrays.asList(new RestoreResponse(3, 404, "gone"), new RestoreResponse(4, 404, "second"),
                        new RestoreResponse(5, 404, null)),
                Collections.singletonList(new RestoreResponse(2, 402, "no space"))));

        assertEquals("restored", info.getMessage(1));
        assertEquals("no space", info.getMessage(2));
        assertEquals("gone", info.getMessage(3));
        // When an id appears twice, the message from the earlier list wins.
        assertEquals("first", info.getMessage(4));
        // A null message and an absent id both fall back to the generic text, as do a null holder
        // and a holder with null lists.
        assertEquals(generic, info.getMessage(5));
        assertEquals(generic, info.getMessage(6));
        assertEquals(generic, new RestoreInfo(true, null).getMessage(1));
        assertEquals(generic, new RestoreInfo(true, new RestoreInfo.RestoreResponseHolder(null, null, null)).getMessage(1));
    }

    /**
     * Passing null as downloadStatus leaves the cache empty; any other value caches a DownloadInfo
     * for the recording's download id that points at mFile.
     */
    private View row(Recording recording, Integer downloadStatus) {
        RecordingsAdapter adapter = new RecordingsAdapter(mContext);
        adapter.setData(Collections.singletonList(recording), null);
        if (downloadStatus != null) {
            adapter.invalidateDownloadsCache(Collections.singletonMap(recording.getDownloadId(),
                    new DownloadInfo(recording.getDownloadUrl(), mFile.getPath(), downloadStatus)));
        }
        FrameLayout parent = new FrameLayout(mContext);
        View row = adapter.getView(0, null, parent);
        parent.addView(row);
        return row;
    }

    private Menu popup(Recording recording, Integer downloadStatus) {
        View row = row(recording, downloadStatus);
        row.findViewById(R.id.recordings_list_item_button_more).performClick();
        return ((RecordingsListItemViewHolder) row.getTag()).getMoreButtonPopupMenu().getMenu();
    }

    /**
     * The status colour is the ColorDrawable background of the row's status view.
     */
    private int statusColor(Recording recording) {
        return ((ColorDrawable) row(recording, null).findViewById(R.id.recordings_list_item_status).getBackground()).getColor();
    }

    /**
     * Resolves a colour resource to its ARGB value so it can be compared with the drawable's
     * colour.
     */
    private int color(int id) {
        return mContext.getResources().getColor(id);
    }

    private static Recording recording(int id, long start, boolean deleted) {
        // The default length is 1800 s, which is 0.5 h.
        return recording(id, start, deleted, 1800);
    }

    private static Recording recording(int id, long start, boolean deleted, long seconds) {
        // Every such recording is on channel 1 and has non-null stream and download links, so the
        // adapter keeps it.
        return new Recording(id, 1, "Title " + id, "News 24", "", new Date(start), seconds, Recording.Status.RECORDED,
                "http://127.0.0.1/" + id + ".m3u8", "http://127.0.0.1/rec.mp4", deleted, new com.calvezo.app.api.model.recording.Image());
    }
}
