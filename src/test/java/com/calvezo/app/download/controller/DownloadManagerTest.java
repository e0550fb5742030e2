/*
 * Tests the app's DownloadManager against the Backend started for each test, which serves the
 * recording file over HTTP. Each test enqueues a recording and then calls completeNativeDownload,
 * which does the system download manager's job: it copies the served file to the request's
 * destination, marks the shadow request successful and broadcasts completion, after which the
 * app's row should read successful. setUp first requires getInstance to return null while storage
 * is unmounted, then mounts storage, starts the Backend and sets a user, whose address is part of
 * the download folder. The two onEventMainThread handlers collect EventBus events into mEvents,
 * but only when the main looper is idled.
 */
package com.calvezo.app.download.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.download.event.DownloadDeletedEvent;
import com.calvezo.app.download.event.DownloadStateChangedEvent;
import com.calvezo.app.download.model.DownloadInfo;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.backend.Backend;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Started in setUp and stopped in tearDown, so every test gets a fresh server.
     */
    private Backend mBackend;
    private Recording mRecording;
    /**
     * Holds, in arrival order, the status of each state-change event and the first id of each
     * delete event; because the handlers run on the main thread, it only grows when the main
     * looper is idled.
     */
    private final List<Object> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // While storage is unmounted this drops a manager kept from an earlier test's application.
        assertNull(DownloadManager.getInstance());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBackend = Backend.start();
        // A user must be set before enqueueing, because the expected folder contains the MD5 of
        // this user's address.
        API.getInstance().setUser(new User(1, "anna@example.org", "Anna", null, null, null, null, true));
        // The link points at files/rec_501.mp4 under Backend.HOME, whose length the tests compare
        // with the downloaded copy.
        mRecording = recording(Backend.URL + "/files/rec_501.mp4");
        // Makes the onEventMainThread methods below subscribers; tearDown unregisters them so a
        // finished test instance stops collecting.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        API.getInstance().setUser(null, true);
        mBackend.stop();
    }

    /**
     * greenrobot EventBus picks this up by its name and calls it on the main thread for every
     * posted DownloadStateChangedEvent.
     */
    public void onEventMainThread(DownloadStateChangedEvent event) {
        mEvents.add(event.getDownloadInfo().getStatus());
    }

    public void onEventMainThread(DownloadDeletedEvent event) {
        // Only the first id of the event's array is kept; the cancel test checks for it.
        mEvents.add(event.getDownloadIds()[0]);
    }

    @Test
    public void enqueuedRecordingArrivesInRecordingsFolderAndRowSaysDone() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        // The returned id is the app's own id, equal to the recording's download id; the system
        // manager's id is kept separately as the row's secondary id.
        long id = manager.enqueue(mRecording);
        assertEquals(mRecording.getDownloadId(), id);
        // Right after enqueueing, the row is pending and already counts as in progress.
        assertTrue(manager.isDownloadInProgress(id));

        File file = completeNativeDownload(id);

        // Expected folder: external storage, then the package name, then "recordings", then the
        // MD5 of the user's address.
        String folder = Environment.getExternalStorageDirectory() + "/" + CalveZoTV.getInstance().getPackageName()
                + "/recordings/" + API.md5("anna@example.org");
        assertEquals(folder, file.getParent());
        // Equal lengths show that the whole served file was copied.
        assertEquals(new File(Backend.HOME, "files/rec_501.mp4").length(), file.length());
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, new DownloadsRepository().getDownloadById(id).getStatus());
        assertTrue(manager.isDownloaded(id));
        // Delivers the events posted on the main thread so far.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two events are expected: pending from enqueue and successful from the completion
        // broadcast.
        assertEquals(List.<Object>of(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_SUCCESSFUL), mEvents);
    }

    @Test
    public void deleteDownloadAndCancelRemoveFileAndRow() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        long id = manager.enqueue(mRecording);
        File file = completeNativeDownload(id);

        // deleteDownload reports true and removes both the file and the row.
        assertTrue(manager.deleteDownload(id));
        assertFalse(file.exists());
        assertNull(new DownloadsRepository().getDownloadById(id));

        // After deletion the same recording can be enqueued again. The old file must be gone by
        // then, because completeNativeDownload's Files.copy fails if the destination already
        // exists.
        id = manager.enqueue(mRecording);
        file = completeNativeDownload(id);
        // The native request id is read before cancel, since cancel removes the row that holds it.
        long nativeId = new DownloadsRepository().getDownloadById(id).getSecondaryId();
        manager.cancel(id);
        assertFalse(file.exists());
        assertNull(new DownloadsRepository().getDownloadById(id));
        // Cancel also withdraws the request from the system download manager.
        assertNull(nativeManager().getRequest(nativeId));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel posts a DownloadDeletedEvent carrying the app id.
        assertTrue(mEvents.contains(id));
    }

    @Test
    public void httpsLinkKeepsTheRecordingsDownloadId() throws Exception {
        // The same recording, only with an https link; enqueue must still return the recording's
        // download id, and the download must be found under that id.
        Recording recording = recording(mRecording.getDownloadUrl().replace("http:", "https:"));
        DownloadManager manager = DownloadManager.getInstance();
        long id = manager.enqueue(recording);

        assertEquals(recording.getDownloadId(), id);
        completeNativeDownload(id);
        assertTrue(manager.isDownloaded(recording.getDownloadId()));
    }

    @Test
    public void downloadStatesFollowStatusAndFile() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        DownloadsRepository repository = new DownloadsRepository();
        // This is the path the manager checks for the file. Its folder is created so Files.write
        // can create the file.
        File file = new File(mRecording.getDownloadPath());
        file.getParentFile().mkdirs();
        // status, file exists -> downloaded, in progress, broken
        Object[][] cases = {
                {DownloadManager.STATUS_SUCCESSFUL, true, true, false, false},
                {DownloadManager.STATUS_SUCCESSFUL, false, false, false, false},
                {DownloadManager.STATUS_PENDING, false, false, true, false},
                {DownloadManager.STATUS_RUNNING, true, false, true, false},
                {DownloadManager.STATUS_PAUSED, false, false, true, false},
                {DownloadManager.STATUS_FAILED, true, false, false, true},
                {DownloadManager.STATUS_FAILED, false, false, false, false},
        };
        // Each case writes a row for the same link and path, then makes the file exist or not. For
        // example, SUCCESSFUL with a file counts as downloaded, but SUCCESSFUL without one counts
        // as nothing; FAILED with a file counts as broken.
        for (Object[] c : cases) {
            DownloadInfo info = new DownloadInfo(mRecording.getDownloadUrl(), file.getPath(), (Integer) c[0]);
            repository.addDownload(info);
            if ((Boolean) c[1]) {
                // One byte is enough, because only the file's existence matters here.
                Files.write(file.toPath(), new byte[1]);
            } else {
                file.delete();
            }
            // Labels a failing assertion with its case, e.g. "status <value> file false".
            String name = "status " + c[0] + " file " + c[1];
            assertEquals(name, c[2], manager.isDownloaded(info.getId()));
            assertEquals(name, c[3], manager.isDownloadInProgress(info.getId()));
            assertEquals(name, c[4], manager.isDownloadBroken(info.getId()));
        }
        // a download with no file yet is deleted with its row
        assertTrue(manager.deleteDownload(mRecording.getDownloadId()));
        assertNull(repository.getDownloadById(mRecording.getDownloadId()));
        assertFalse(manager.isDownloadInProgress(mRecording.getDownloadId()));
    }

    @Test
    public void nativeStatusesMapToAppStatuses() {
        // Each native status maps to the app status of the same meaning.
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.convertDownloadManagerStatus(android.app.DownloadManager.STATUS_SUCCESSFUL));
        assertEquals(DownloadManager.STATUS_FAILED, DownloadManager.convertDownloadManagerStatus(android.app.DownloadManager.STATUS_FAILED));
        assertEquals(DownloadManager.STATUS_PAUSED, DownloadManager.convertDownloadManagerStatus(android.app.DownloadManager.STATUS_PAUSED));
        assertEquals(DownloadManager.STATUS_RUNNING, DownloadManager.convertDownloadManagerStatus(android.app.DownloadManager.STATUS_RUNNING));
        assertEquals(DownloadManager.STATUS_PENDING, DownloadManager.convertDownloadManagerStatus(android.app.DownloadManager.STATUS_PENDING));
        // 0 is none of the native status constants, so it maps to STATUS_DOESNT_EXIST.
        assertEquals(DownloadManager.STATUS_DOESNT_EXIST, DownloadManager.convertDownloadManagerStatus(0));
    }

    @Test
    public void legacyServiceDownloadsQueuedRow() throws Exception {
        File file = new File(mRecording.getDownloadPath());
        // Registers stats for the destination folder (1000 blocks, all free and available), so a
        // StatFs query on it reports free space.
        ShadowStatFs.registerStats(file.getParent(), 1000, 1000, 1000);
        DownloadInfo info = new DownloadInfo(mRecording.getDownloadUrl(), file.getPath(), DownloadManager.STATUS_PENDING);
        DownloadsRepository repository = new DownloadsRepository();
        file.getParentFile().mkdirs();
        repository.addDownload(info);

        // Starts DownloadService directly with the app row id, bypassing the system manager; it
        // runs onCreate and then onStartCommand.
        Robolectric.buildService(DownloadService.class,
                new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, info.getId())).create().startCommand(0, 1);

        // The service downloads off the test thread, so this polls at most 100 times 50 ms, about
        // 5 s, until the row turns successful.
        for (int i = 0; i < 100 && repository.getDownloadById(info.getId()).getStatus() != DownloadManager.STATUS_SUCCESSFUL; i++) {
            Thread.sleep(50);
        }
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, repository.getDownloadById(info.getId()).getStatus());
        assertEquals(new File(Backend.HOME, "files/rec_501.mp4").length(), file.length());
    }

    /**
     * Does what the system's download manager does: fetches the request's link into its
     * destination and broadcasts its completion.
     */
    private File completeNativeDownload(long id) throws Exception {
        // The row must exist; its secondary id locates the request in the shadow download manager.
        DownloadInfo info = new DownloadsRepository().getDownloadById(id);
        assertNotNull(info);
        ShadowDownloadManager.ShadowRequest request = shadowOf(nativeManager().getRequest(info.getSecondaryId()));
        // The destination is the path the app set on the request, i.e. the user's recordings
        // folder.
        File file = new File(request.getDestination().getPath());
        // Fetches the request's URI over HTTP from the Backend. Files.copy without
        // REPLACE_EXISTING throws if the file is already there.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // The status is set before the broadcast, so any status lookup the broadcast triggers sees
        // success.
        request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        CalveZoTV.getInstance().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, info.getSecondaryId()));
        // Runs the app's broadcast receiver, which executes on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /**
     * The shadow behind the application's system download service, where the app's requests are
     * recorded.
     */
    private static ShadowDownloadManager nativeManager() {
        return shadowOf((android.app.DownloadManager) CalveZoTV.getInstance().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Builds recording 501 with fixed fields; only its link varies between tests.
     */
    private static Recording recording(String link) {
        return new Recording(501, 1, "Morning News", "News 24", "", new Date(1700000000000L), 1800,
                Recording.Status.RECORDED, null, link, false, null);
    }
}
