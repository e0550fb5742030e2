/*
 * Runs the recordings list end to end against a local backend that is started for each test. setUp
 * logs in through InitCommand and LoginCommand. loadRecordings fetches the list through the spice
 * service and hands it to the shared RecordingsAdapter. Each test then clicks row popups and
 * dialogs and checks rows, repositories and files on disk. Work posted to the main thread is run
 * by idling the main looper, and waitFor polls for results that arrive from other threads.
 * completeNativeDownload plays the system download manager: it copies the served file to the
 * requested destination and broadcasts completion.
 */
package com.calvezo.app.adapter.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.CancelDownloadActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.contoller.recording.request.GetRecordingsRequest;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RecordingsInfo;
import com.calvezo.app.api.service.RecordingsApiService;
import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.database.repository.RecordingsRepository;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.app.download.model.DownloadInfo;
import com.calvezo.app.fragment.RoboFragment;
import com.calvezo.app.fragment.recording.StorageInfoView;
import com.calvezo.app.source.factory.RecordingDataSourceFactory;
import com.calvezo.app.source.identity.RecordingDataSourceIdentity;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.player.source.DataSource;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;

import standin.backend.Backend;

/**
 * The recordings list and its rows' actions, for Anna (stand-in backend: 501 recorded, 502 and
 * 503 deleted; one hour of storage, half of it used).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsJobsTest {

    /** Hosts the request as RecordingsListFragment does. */
    public static class ListHost extends RoboFragment {
        /**
         * Set only by the success callback, so it stays null until the request completes;
         * loadRecordings polls for it.
         */
        RecordingsInfo mInfo;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set in onCreate, before load can run, so the spice manager binds to
            // RecordingsApiService, which loadRecordings has registered with the shadow
            // application.
            setSpiceService(RecordingsApiService.class);
        }

        void load() {
            executeSpiceRequest(new GetRecordingsRequest(), new RequestListener<RecordingsInfo>() {
                @Override
                public void onRequestSuccess(RecordingsInfo info) {
                    mInfo = info;
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    // A failed request is raised as an assertion error, so a backend problem
                    // surfaces as a failure rather than a silent null.
                    throw new AssertionError(e);
                }
            });
        }
    }

    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can put
     * the host's zone back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private Backend mBackend;
    private AppCompatActivity mActivity;
    private FrameLayout mParent;
    private RecordingsAdapter mAdapter;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // With UTC as the default zone, day headers and their formatted dates do not depend on the
        // machine running the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DownloadManager.getInstance(); // drops a manager of an earlier test's application
        // Reports external storage as mounted for the download and file checks below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        API.getInstance().closeSession(); // a session an earlier test left open
        // The backend must be running before InitCommand, which is the first call that talks to
        // it.
        mBackend = Backend.start();
        // The map holds "channels" as a Hashtable and "groups" as a Vector, and the casts below
        // rely on that shape.
        Map<String, Object> data = (Map<String, Object>) new InitCommand().run();
        CalveZoTV.getInstance().setChannels((Hashtable<Integer, Channel>) data.get("channels"));
        HashMap<Integer, ChannelGroup> groups = new HashMap<>();
        // The groups are re-keyed by id because setGroups takes a map, not the vector.
        for (ChannelGroup group : (Vector<ChannelGroup>) data.get("groups")) {
            groups.put(group.getId(), group);
        }
        CalveZoTV.getInstance().setGroups(groups);
        // Login must return a result before any recordings request is made; tearDown closes the
        // session it opens.
        assertNotNull(new LoginCommand(CalveZoTV.getInstance(), "anna@example.org", "anna-pass").run());
        // A plain activity hosts the request fragment and gives the adapter a context for its
        // dialogs and popups; mParent is the parent that rows are inflated into.
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mParent = new FrameLayout(mActivity);
        mActivity.setContentView(mParent);
        mAdapter = new RecordingsAdapter(mActivity);
    }

    @After
    public void tearDown() {
        // The session is closed while the backend is still up, then the backend is stopped and the
        // zone restored.
        API.getInstance().closeSession();
        mBackend.stop();
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void listComesThroughTheSpiceServiceUnderDayHeadersWithRecordedHours() throws Exception {
        List<Recording> recordings = loadRecordings();

        // All three recordings come through, including the two deleted ones, which stay in the
        // list with a DELETED status.
        assertEquals(3, recordings.size());
        // Row 0 shows the programme title and the channel name prefixed with "on ".
        assertEquals("Morning News", textOf(row(0), R.id.recordings_list_item_programme));
        assertEquals("on News 24", textOf(row(0), R.id.recordings_list_item_channel));
        assertEquals("RECORDED", textOf(row(0), R.id.recordings_list_item_status));
        assertEquals("DELETED", textOf(row(2), R.id.recordings_list_item_status));
        // 501 and 503 on 14 November, 502 on the 13th
        assertEquals(mAdapter.getHeaderId(0), mAdapter.getHeaderId(1));
        // Header ids grow with the day, so the earlier day's header id is smaller even though its
        // row comes last.
        assertTrue(mAdapter.getHeaderId(2) < mAdapter.getHeaderId(1));
        // The header view for a position shows that position's day, with the weekday and the month
        // written out.
        assertEquals("Tuesday, November 14, 2023",
                ((TextView) mAdapter.getHeaderView(1, null, mParent)).getText().toString());
        StorageInfoView storage = new StorageInfoView(mActivity);
        storage.setUpData(mAdapter.getStorageInfo(), true);
        // Recorded shows the used half hour; Available adds permanent and subscribed hours, 1.0 +
        // 0.0 = 1.0 h.
        assertEquals("Recorded: 0.5 h", textOf(storage, R.id.recordings_storage_info_recorded));
        assertEquals("Available: 1.0 h (permanent 1.0 h, subscribed 0.0 h)", textOf(storage, R.id.recordings_storage_info_available));
        assertEquals(View.VISIBLE, storage.findViewById(R.id.recordings_storage_info_deleted_hint).getVisibility());
    }

    @Test
    public void downloadShowsItsNoticeOnceLandsTheFileAndCanBeCancelled() throws Exception {
        Recording recording = loadRecordings().get(0);
        // The download id is the key under which DownloadManager and DownloadsRepository track
        // this recording's download.
        long id = recording.getDownloadId();

        Menu menu = openPopup(0);
        assertEquals("Download", menu.findItem(R.id.action_download_recording).getTitle().toString());
        // The first download from the menu shows a notice; the download starts only after its
        // positive button is clicked.
        menu.performIdentifierAction(R.id.action_download_recording, 0);
        AlertDialog notice = latestDialog();
        assertEquals(mActivity.getString(R.string.recordings_alert_local_recording_might_not_be_supported), messageOf(notice));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the click posted, after which the download is registered as in
        // progress.
        idle();
        assertTrue(DownloadManager.getInstance().isDownloadInProgress(id));
        // Rows read download state from the adapter's cache, so the cache is refreshed before
        // every assertDisk.
        refreshDownloads(id);
        // In progress: the download icon is visible with its shade over it.
        assertDisk(0, R.drawable.ic_file_download_grey600_18dp, View.VISIBLE);

        File file = completeNativeDownload(id);
        // The landed file has the same length as the file the backend serves.
        assertEquals(new File(Backend.HOME, "files/rec_501.mp4").length(), file.length());
        refreshDownloads(id);
        // Downloaded: the storage icon is shown without a shade, and the popup hides the download
        // item.
        assertDisk(0, R.drawable.ic_sd_storage_grey600_18dp, View.GONE);
        assertFalse(openPopup(0).findItem(R.id.action_download_recording).isVisible());

        // a running download: the notice is not shown again, and the item stops it
        assertTrue(DownloadManager.getInstance().deleteDownload(id));
        // Clearing the dialog record lets the null check two lines down prove that no notice was
        // shown this time.
        ShadowDialog.reset();
        // The record was deleted, so this tap enqueues a new download directly, without the
        // notice.
        openPopup(0).performIdentifierAction(R.id.action_download_recording, 0);
        refreshDownloads(id);
        assertNull(ShadowDialog.getLatestDialog());
        Menu running = openPopup(0);
        assertEquals("Cancel download", running.findItem(R.id.action_download_recording).getTitle().toString());
        // Cancelling asks for confirmation; only the positive button removes the download record.
        running.performIdentifierAction(R.id.action_download_recording, 0);
        assertEquals(mActivity.getString(R.string.file_download_service_stop_download_confirm_message), messageOf(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(new DownloadsRepository().getDownloadById(id));
        refreshDownloads(id);
        // With no record, the disk icon is invisible (drawable 0) and the shade is gone.
        assertDisk(0, 0, View.GONE);
    }

    @Test
    public void deleteWithoutFileAsksYesNoAndRemovesFromServerAndList() throws Exception {
        loadRecordings();

        openPopup(0).performIdentifierAction(R.id.action_delete_recording, 0);
        AlertDialog dialog = latestDialog();
        // With no downloaded file the dialog is a plain yes/no message with no list of choices.
        assertNull(dialog.getListView());
        assertEquals(mActivity.getString(R.string.recordings_confirm_recording_removal), messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The row leaves the adapter as soon as the click's work has run, before the server's
        // answer arrives.
        assertEquals(2, mAdapter.getCount());
        // the server's answer lowers the recorded total: 0.5 h, all of it, down to 0
        waitFor(() -> mAdapter.getStorageInfo().getRecorded() == 0f);
        // A fresh load shows the recording as deleted on the server.
        assertTrue(loadRecordings().get(0).isDeleted());
    }

    @Test
    public void deleteWithFileOffersServerDeviceOrBoth() throws Exception {
        Recording recording = loadRecordings().get(0);
        long id = recording.getDownloadId();

        // from the device only: the file goes, the recording stays on the server
        File file = download(recording);
        // Choice 2 deletes from the device only; the dialog offers three choices in all.
        assertEquals(3, chooseDeletion(2).getCount());
        assertFalse(file.exists());
        assertEquals(3, mAdapter.getCount());
        // The recording keeps both flags clear, so it is still a plain server recording.
        assertFalse(recording.isDeleted() || recording.isLocal());

        // from the server only: the item stays, as a local one
        file = download(recording);
        // Choice 1 deletes from the server only: the file stays and the recording turns local.
        chooseDeletion(1);
        assertTrue(file.exists());
        assertEquals(3, mAdapter.getCount());
        assertTrue(recording.isLocal());
        // The local recording is persisted in RecordingsRepository, which is where the reload
        // finds it.
        assertEquals(Collections.singletonList(recording), new RecordingsRepository().getLocalRecordings());
        waitFor(() -> mAdapter.getStorageInfo().getRecorded() == 0f);
        // A local recording still gets a data source.
        assertTrue(new RecordingDataSourceFactory().create(recording) != null);
        Recording reloaded = loadRecordings().get(0); // the server lists it as deleted: the device copy stands in
        assertTrue(reloaded.isLocal() && !reloaded.isDeleted());
        assertEquals(file.getPath(), new RecordingDataSourceFactory().create(reloaded).getStream().getUrl());

        // a local item: yes or no, and it goes with its file
        assertNull(chooseDeletion(-1));
        assertFalse(file.exists());
        assertNull(new DownloadsRepository().getDownloadById(id));
        assertEquals(2, mAdapter.getCount());
        // The deleted item's record is also gone from the local recordings store.
        assertTrue(new RecordingsRepository().getLocalRecordings().isEmpty());
    }

    @Test
    public void restoreClearsTheFlagOrShowsTheBackendsReason() throws Exception {
        List<Recording> recordings = loadRecordings();

        // Row 1 is a deleted recording, so its popup shows the restore item.
        Menu menu = openPopup(1);
        assertTrue(menu.findItem(R.id.action_restore_recording).isVisible());
        menu.performIdentifierAction(R.id.action_restore_recording, 0);
        // The flag clears only after the backend answers, so the test polls, and the success toast
        // follows.
        waitFor(() -> !recordings.get(1).isDeleted());
        assertEquals("The recording is restored.", ShadowToast.getTextOfLatestToast());

        // Row 2 is refused for lack of space; the backend's reason is shown as a toast and the
        // flag stays set.
        openPopup(2).performIdentifierAction(R.id.action_restore_recording, 0);
        waitFor(() -> "Not enough recording space to restore it.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(recordings.get(2).isDeleted());

        // Id 999 is unknown to the backend. It is built already deleted (the true argument), and
        // the handler is called directly because the recording has no row.
        Recording gone = new Recording(999, 1, "Gone", "News 24", "", recordings.get(0).getStartTime(), 60,
                Recording.Status.RECORDED, null, null, true, null);
        new RecordingsRestoreHandler(mActivity, gone, mAdapter).handle();
        waitFor(() -> "The recording no longer exists.".equals(ShadowToast.getTextOfLatestToast()));
        // A recording the backend no longer has keeps its deleted flag.
        assertTrue(gone.isDeleted());
    }

    @Test
    public void notificationClickOpensTheCancelScreenWhichStopsTheChosenDownload() throws Exception {
        Recording recording = loadRecordings().get(0);
        // Enqueued directly, so no notice dialog is involved; the secondary id is the system
        // download manager's id for the same download.
        long id = DownloadManager.getInstance().enqueue(recording);
        long nativeId = new DownloadsRepository().getDownloadById(id).getSecondaryId();

        // Clicking the notification is a broadcast; handling it starts CancelDownloadActivity from
        // the application context.
        CalveZoTV.getInstance().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        Intent intent = shadowOf(CalveZoTV.getInstance()).getNextStartedActivity();
        assertEquals(new ComponentName(CalveZoTV.getInstance(), CancelDownloadActivity.class), intent.getComponent());

        // Built with the captured intent, the activity lists downloads by file name.
        CancelDownloadActivity activity = Robolectric.buildActivity(CancelDownloadActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.cancel_download_list);
        assertEquals(new File(recording.getDownloadPath()).getName(), list.getAdapter().getItem(0));
        list.setItemChecked(0, true);
        // Stopping the checked download finishes the screen, removes the app's record and removes
        // the system request.
        activity.findViewById(R.id.cancel_download_stop).performClick();

        assertTrue(activity.isFinishing());
        assertNull(new DownloadsRepository().getDownloadById(id));
        assertNull(nativeManager().getRequest(nativeId));
    }

    @Test
    public void dataSourcePlaysTheStreamOrTheDownloadedFile() throws Exception {
        Recording recording = loadRecordings().get(0);
        RecordingDataSourceFactory factory = new RecordingDataSourceFactory();

        DataSource stream = factory.create(recording);
        // Without a downloaded file the source streams the backend's playlist for id 501, is not
        // live, and takes its identity and title from the recording.
        assertEquals(Backend.URL + "/recordings/501.m3u8", stream.getStream().getUrl());
        assertFalse(stream.isLive());
        assertEquals(new RecordingDataSourceIdentity(501), stream.getIdentity());
        assertEquals("Morning News", stream.getMetadata().getTitle());

        File file = download(recording);
        // Once a file exists, the source plays the file path instead of the stream.
        assertEquals(file.getPath(), factory.create(recording).getStream().getUrl());

        // No source is made for a null recording or for one built with null links.
        assertNull(factory.create(null));
        assertNull(factory.create(new Recording(7, 1, "Nothing", "News 24", "", recording.getStartTime(), 60,
                Recording.Status.RECORDED, null, null, false, null)));
    }

    /**
     * Returns the adapter's data rather than the raw response, so tests index rows in the
     * adapter's order. A real RecordingsApiService instance is registered as the binder for
     * bindService, so the spice request runs in-process against the backend.
     * executePendingTransactions makes the host's onCreate run, which sets the service, before
     * load is called.
     */
    private List<Recording> loadRecordings() throws Exception {
        RecordingsApiService service = Robolectric.setupService(RecordingsApiService.class);
        shadowOf(CalveZoTV.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(CalveZoTV.getInstance(), RecordingsApiService.class), service.onBind(null));
        ListHost host = new ListHost();
        mActivity.getSupportFragmentManager().beginTransaction().add(host, null).commit();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        host.load();
        waitFor(() -> host.mInfo != null);
        // The host is removed once the data is in, so the next load adds a fresh fragment.
        mActivity.getSupportFragmentManager().beginTransaction().remove(host).commit();
        mAdapter.setData(host.mInfo.getRecordings(), host.mInfo.getStorageInfo());
        return mAdapter.getData();
    }

    /**
     * Each call inflates a fresh row, because convertView is null, so it reflects the current
     * cache; the old row is removed first so only one row is attached.
     */
    private View row(int position) {
        mParent.removeAllViews();
        View row = mAdapter.getView(position, null, mParent);
        mParent.addView(row);
        return row;
    }

    /**
     * The popup belongs to the row's view holder, which the adapter stores as the row's tag; the
     * click fills in the popup's items before its menu is read.
     */
    private Menu openPopup(int position) {
        View row = row(position);
        row.findViewById(R.id.recordings_list_item_button_more).performClick();
        return ((RecordingsListItemViewHolder) row.getTag()).getMoreButtonPopupMenu().getMenu();
    }

    /**
     * Checks option only when it is zero or more; pass a negative option when the dialog has no
     * list, since choices is then null and is returned as null.
     */
    private ListView chooseDeletion(int option) {
        openPopup(0).performIdentifierAction(R.id.action_delete_recording, 0);
        AlertDialog dialog = latestDialog();
        ListView choices = dialog.getListView();
        if (option >= 0) {
            choices.setItemChecked(option, true);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return choices;
    }

    /** Downloads through the app's manager, the notice already seen. */
    private File download(Recording recording) throws Exception {
        long id = DownloadManager.getInstance().enqueue(recording);
        return completeNativeDownload(id);
    }

    /**
     * The repository may already have dropped the record, so the cache can map id to null, which
     * the rows treat as no download.
     */
    private void refreshDownloads(long id) {
        // what RecordingsListFragment does on the repository's download events
        Map<Long, DownloadInfo> cache = new HashMap<>();
        cache.put(id, new DownloadsRepository().getDownloadById(id));
        mAdapter.invalidateDownloadsCache(cache);
    }

    /**
     * A drawable of 0 means the disk icon must be invisible and its drawable is not checked; the
     * shade's visibility is always checked against shade.
     */
    private void assertDisk(int position, int drawable, int shade) {
        View row = row(position);
        ImageView disk = (ImageView) row.findViewById(R.id.recordings_list_item_image_disk);
        assertEquals(drawable == 0 ? View.INVISIBLE : View.VISIBLE, disk.getVisibility());
        if (drawable != 0) {
            assertEquals(drawable, shadowOf(disk.getDrawable()).getCreatedFromResId());
        }
        assertEquals(shade, row.findViewById(R.id.recordings_list_item_image_disk_shade).getVisibility());
    }

    /** Does what the system's download manager does: fetches the link and reports completion. */
    private File completeNativeDownload(long id) throws Exception {
        DownloadInfo info = new DownloadsRepository().getDownloadById(id);
        ShadowDownloadManager.ShadowRequest request = shadowOf(nativeManager().getRequest(info.getSecondaryId()));
        File file = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        CalveZoTV.getInstance().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, info.getSecondaryId()));
        idle();
        return file;
    }

    /**
     * The shadow of the system download manager, where the app's enqueued requests can be looked
     * up by their secondary id.
     */
    private static ShadowDownloadManager nativeManager() {
        return shadowOf((android.app.DownloadManager) CalveZoTV.getInstance().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Fails unless the latest dialog is still showing; a dialog that was already dismissed does
     * not count.
     */
    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Runs everything queued on the main looper, including callbacks that background work has
     * posted there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, idling the looper each time so posted
     * callbacks can run; the last check fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
