/*
 * Exercises RecordingsRepository on the app's SQLite store. setUp marks external storage as
 * mounted, starts a Backend, loads its channels and groups into CalveZoTV through InitCommand, and
 * logs in VIEWER locally. The tests store recordings per user, read them back, and delete a
 * recording with its dependent rows once no user link is left. They also check that a fresh
 * database merges an older one left in private storage. rowCounts releases the DatabaseManager
 * after counting, so the next access opens the database again.
 */
package com.calvezo.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.os.Environment;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.api.model.recording.Image;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.database.repository.RecordingsRepository;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.app.download.model.DownloadInfo;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RecordingsRepositoryTest {

    /**
     * Both users get the same user id from logIn(), so only the email keeps their recordings
     * apart.
     */
    private static final String VIEWER = "anna@example.org";
    private static final String OTHER = "ben@example.org";

    private final RecordingsRepository mRepository = new RecordingsRepository();
    private Backend mBackend;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBackend = Backend.start();
        // The channels and groups of the stand-in, kept as ChannelHelper keeps them.
        Map<String, Object> data = (Map<String, Object>) new InitCommand().run();
        // Channels stay keyed by id; the groups Vector is turned into a map by group id before
        // being handed over.
        CalveZoTV.getInstance().setChannels((Hashtable<Integer, Channel>) data.get("channels"));
        HashMap<Integer, ChannelGroup> groups = new HashMap<>();
        for (ChannelGroup group : (Vector<ChannelGroup>) data.get("groups")) {
            groups.put(group.getId(), group);
        }
        CalveZoTV.getInstance().setGroups(groups);
        logIn(VIEWER);
    }

    @After
    public void tearDown() {
        API.getInstance().setUser(null, true);
        mBackend.stop();
    }

    @Test
    public void keepsAndListsLocalRecordingForTheUser() {
        Recording local = recording(501, "Morning News");
        local.setLocal(true);
        // addRecording gives a non-null result on success. The second recording is not local, so
        // getLocalRecordings must leave it out.
        assertNotNull(mRepository.addRecording(local));
        assertNotNull(mRepository.addRecording(recording(502, "Weather")));

        List<Recording> recordings = mRepository.getLocalRecordings();
        assertEquals(Collections.singletonList(local), recordings);
        Recording read = recordings.get(0);
        assertEquals("Morning News", read.getTitle());
        assertEquals("News 24", read.getChannelTitle());
        assertEquals(local.getStartTime(), read.getStartTime());
        // The large logo is set through setLogoUrlLarge and read back through getLogoUrlBig.
        assertEquals("http://127.0.0.1/logo-big.png", read.getImage().getLogoUrlBig());
        assertEquals("http://127.0.0.1/logo-small.png", read.getImage().getLogoUrlSmall());
        assertTrue(read.isLocal());

        // After switching users the first user's local recording must no longer be listed.
        logIn(OTHER);
        assertEquals(Collections.emptyList(), mRepository.getLocalRecordings());
    }

    @Test
    public void addRecordingAfterDatabaseErrorReturnsNull() {
        // The title column may not be null, so storing this recording fails.
        assertNull(mRepository.addRecording(recording(503, null)));
    }

    @Test
    public void recordingNoUserLinksIsDeletedWithItsImagesChannelAndGroup() {
        Recording recording = recording(501, "Morning News");
        mRepository.addRecording(recording);
        // Links the same recording to OTHER by the md5 of its email. The counts are recording,
        // recording_image, channel, channel_group and user_recording, so one recording with two
        // image rows and two user links gives [1, 2, 1, 1, 2].
        mRepository.addRecording(recording, API.md5(OTHER));
        assertEquals(Arrays.asList(1L, 2L, 1L, 1L, 2L), rowCounts());

        // Removing as VIEWER returns 1 but only drops that user's link, since OTHER still holds
        // one.
        assertEquals(1, mRepository.removeRecording(recording));
        assertEquals(Arrays.asList(1L, 2L, 1L, 1L, 1L), rowCounts());

        logIn(OTHER);
        // The last link goes, so the recording, its images, its channel and its group are all
        // deleted.
        assertEquals(1, mRepository.removeRecording(recording));
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L, 0L), rowCounts());
    }

    @Test
    public void freshDatabaseMergesTheOlderStore() throws Exception {
        Recording recording = recording(501, "Morning News");
        recording.setLocal(true);
        mRepository.addRecording(recording);
        // A pending download is stored too, so the merge is checked for downloads as well as
        // recordings.
        DownloadInfo download = new DownloadInfo(Backend.URL + "/files/rec_501.mp4", recording.getDownloadPath(), DownloadManager.STATUS_PENDING);
        new DownloadsRepository().addDownload(download);

        // The database written so far becomes the older store in private storage; a fresh one
        // replaces it on external storage.
        File store = new File(DatabaseManager.getInstance().getReadableDatabase().getPath());
        // Released so the file can be moved and the next getInstance opens a database anew.
        DatabaseManager.releaseInstance();
        File oldStore = CalveZoTV.getInstance().getDatabasePath("meta.db");
        oldStore.getParentFile().mkdirs();
        Files.move(store.toPath(), oldStore.toPath());

        // This first read opens a fresh database at the original path, which takes over the
        // recording and the pending download from the moved one.
        assertEquals(Collections.singletonList(recording), mRepository.getLocalRecordings());
        assertEquals(DownloadManager.STATUS_PENDING, new DownloadsRepository().getDownloadById(download.getId()).getStatus());
        assertTrue(store.exists());
    }

    private static List<Long> rowCounts() {
        DatabaseManager db = DatabaseManager.getInstance();
        try {
            // The slots follow the table order below, matching the lists the tests compare
            // against.
            Long[] result = new Long[5];
            String[] tables = {"recording", "recording_image", "channel", "channel_group", "user_recording"};
            for (int i = 0; i < tables.length; i++) {
                result[i] = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), tables[i]);
            }
            return Arrays.asList(result);
        } finally {
            DatabaseManager.releaseInstance();
        }
    }

    private static void logIn(String email) {
        API.getInstance().setUser(new User(1, email, "Anna", null, null, null, null, true));
    }

    private static Recording recording(int id, String title) {
        Image image = new Image();
        image.setLogoUrlSmall("http://127.0.0.1/logo-small.png");
        image.setLogoUrlLarge("http://127.0.0.1/logo-big.png");
        // Adding id to the ms start gives each recording a distinct start; the download URL points
        // at Backend.URL + "/files/rec_<id>.mp4".
        return new Recording(id, 1, title, "News 24", "", new Date(1700000000000L + id), 1800,
                Recording.Status.RECORDED, null, Backend.URL + "/files/rec_" + id + ".mp4", false, image);
    }
}
