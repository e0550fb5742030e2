/*
 * Checks the lower layers of the API without any screen. A fake Retrofit Client captures the URL,
 * query and headers the builder adds. The app's Gson adapters are checked on enums, second-based
 * dates, stream qualities and movie or series items. HttpClient is checked on error statuses, file
 * bodies, bad URLs and a body sent in parts. Channel.isWatchable is checked under the parental
 * setting. Tests that change Session or Settings set them back, since both outlive a single test.
 */
package com.calvezo.app.api;

import android.net.Uri;

import com.calvezo.app.Settings;
import com.calvezo.app.api.adapter.DefaultRestAdapterFactory;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelType;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.model.vod.Series;
import com.calvezo.app.api.util.GsonFactoryImpl;
import com.calvezo.app.api.util.HttpClient;
import com.calvezo.app.api.util.HttpResponse;
import com.google.gson.Gson;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.mime.TypedString;
import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    /**
     * One Gson from the app's factory, so every case uses the same type adapters as production
     * parsing.
     */
    private final Gson mGson = new GsonFactoryImpl().create();

    /**
     * The smallest Retrofit interface: a single GET, so the test only sees what the builder adds
     * to it.
     */
    interface Probe {
        @GET("/probe")
        Response probe();
    }

    @Test
    public void restAdapterSendsHeadersAndQueryParameters() {
        // The home_url ends in a slash, yet the expected URL is Backend.URL + "/api/probe", so the
        // builder appends "api" without doubling the slash.
        Session.setCurrent(mGson.fromJson("{\"session_key\":\"key-1\",\"home_url\":\"" + Backend.URL + "/\"}", Session.class));
        // Sent as the Geo-Position header in "lat;lon" form, here "52.5;13.25".
        API.getInstance().setLocation(52.5, 13.25);
        final List<Request> requests = new ArrayList<>();
        // Records each request and answers 200 with an empty JSON object, so nothing leaves the
        // test.
        Client client = new Client() {
            @Override
            public Response execute(Request request) {
                requests.add(request);
                return new Response(request.getUrl(), 200, "OK", Collections.<Header>emptyList(), new TypedString("{}"));
            }
        };

        Probe probe = new DefaultRestAdapterFactory().createBuilder(RuntimeEnvironment.getApplication()).setClient(client).build()
                .create(Probe.class);
        probe.probe();

        Uri url = Uri.parse(requests.get(0).getUrl());
        // Only scheme, authority and path are compared here; the query parameters are checked one
        // by one below.
        assertEquals(Backend.URL + "/api/probe", url.getScheme() + "://" + url.getAuthority() + url.getPath());
        assertEquals("key-1", url.getQueryParameter("session_key"));
        assertEquals(API.androidAppId, url.getQueryParameter("app_id"));
        assertEquals(API.androidAppSecret, url.getQueryParameter("app_secret"));
        assertEquals(API.androidAffiliateId, url.getQueryParameter("affid"));
        Map<String, String> headers = new HashMap<>();
        for (Header header : requests.get(0).getHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        assertEquals(API.getUserAgent(), headers.get("User-Agent"));
        assertEquals("UTF-8", headers.get("Accept-Charset"));
        assertEquals(API.androidDeviceLanguage, headers.get("Accept-Language"));
        assertEquals("52.5;13.25", headers.get("Geo-Position"));
        // Clearing the session shows the key is read for each request, not fixed when the adapter
        // was built.
        Session.setCurrent(null);

        // after a logout the old key is sent no more
        probe.probe();
        assertNull(Uri.parse(requests.get(1).getUrl()).getQueryParameter("session_key"));
    }

    @Test
    public void enumsDatesAndQualitiesAreRead() {
        // time_start is in seconds and becomes a Date in ms (1700000000 × 1000 = 1700000000000),
        // and it is written back in seconds. status_code maps to RECORDED whether it arrives as
        // the string "3" or the number 3, and "7" maps to UNKNOWN.
        Recording recording = mGson.fromJson("{\"id\":5,\"status_code\":\"3\",\"time_start\":1700000000}", Recording.class);
        assertEquals(Recording.Status.RECORDED, recording.getStatus());
        assertEquals(1700000000000L, recording.getStartTime().getTime());
        assertTrue(mGson.toJson(recording).contains("\"time_start\":1700000000"));
        assertEquals(Recording.Status.RECORDED, mGson.fromJson("{\"status_code\":3}", Recording.class).getStatus());
        assertEquals(Recording.Status.UNKNOWN, mGson.fromJson("{\"status_code\":\"7\"}", Recording.class).getStatus());

        // A known type string maps to its constant; an unknown or missing type gives UNKNOWN
        // rather than null.
        assertEquals(ChannelType.VOD, mGson.fromJson("{\"type\":\"vod\"}", Channel.class).getType());
        assertEquals(ChannelType.UNKNOWN, mGson.fromJson("{\"type\":\"radio\"}", Channel.class).getType());
        assertEquals(ChannelType.UNKNOWN, mGson.fromJson("{}", Channel.class).getType());

        // "low" gives LOW and "3d" gives UNKNOWN; with the "LOW" below, both cases of the letters
        // are accepted.
        ChannelInfo info = mGson.fromJson("{\"streams\":[{\"url\":\"a\",\"quality\":\"low\"},{\"url\":\"b\",\"quality\":\"3d\"}]}",
                ChannelInfo.class);
        assertEquals(Stream.StreamQuality.LOW, info.getStreams().get(0).getQuality());
        assertEquals(Stream.StreamQuality.UNKNOWN, info.getStreams().get(1).getQuality());
    }

    @Test
    public void contentItemsAreMoviesOrSeriesAndStaySoWhenCached() {
        String json = "[{\"type\":\"series\",\"id\":4,\"first_episode\":7},"
                + "{\"type\":\"movie\",\"id\":3,\"title\":\"T\",\"genres\":[\"Drama\",\"Comedy\"],\"streams\":[{\"url\":\"u\",\"quality\":\"LOW\"}]}]";

        // The "type" field picks Series or Movie. Writing the list out and reading it back must
        // keep each subclass, so a cached list casts the same way.
        ContentItem.List items = mGson.fromJson(json, ContentItem.List.class);
        ContentItem.List cached = mGson.fromJson(mGson.toJson(items), ContentItem.List.class);

        assertEquals(7, ((Series) items.get(0)).getFirstEpisode());
        Movie movie = (Movie) items.get(1);
        // The genres are joined with a comma and a space.
        assertEquals("Drama, Comedy", movie.getGenresAsCommaString());
        assertEquals(Stream.StreamQuality.LOW, movie.getStreams().iterator().next().getQuality());
        assertEquals(4, ((Series) cached.get(0)).getId());
        assertEquals("T", ((Movie) cached.get(1)).getTitle());
    }

    @Test
    public void httpClientGivesTheBackendsReason() throws Exception {
        Backend backend = Backend.start();
        try {
            // A key the backend rejects gives 401 with the backend's reason as the response
            // message and empty content.
            HttpResponse error = HttpClient.get(Backend.URL + "/api/channels?app_id=" + API.androidAppId
                    + "&app_secret=" + API.androidAppSecret + "&session_key=none");
            HttpResponse file = HttpClient.get(Backend.URL + "/files/rec_501.mp4");

            assertEquals(401, error.getResponseCode());
            assertEquals("Session expired", error.getResponseMessage());
            assertEquals("", error.getContent());
            assertEquals(200, file.getResponseCode());
            assertTrue(file.getContent().startsWith("stand-in recording 501"));
        } finally {
            backend.stop();
        }
        // An unparsable URL yields a response with code 400 instead of an exception.
        assertEquals(400, HttpClient.get("no url").getResponseCode());
    }

    @Test
    public void httpClientReadsABodyThatComesInParts() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, so it arrives in two writes
            // 300 ms apart.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write("{\"a\":\n".getBytes());
            body.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            body.write("1}".getBytes());
            body.close();
        });
        server.start();
        try {
            // The expected text lacks the newline sent in the first part, so HttpClient drops line
            // breaks while joining the parts.
            assertEquals("{\"a\":1}", HttpClient.get("http://127.0.0.1:" + server.getAddress().getPort() + "/").getContent());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void channelIsWatchableUnderTheParentalControl() {
        Settings.ParentalControl parental = Settings.getInstance().getParentalControl();
        parental.setAllowedContentRating(0);
        // With the allowed rating at 0, even the strictest rating below counts as watchable.
        assertTrue(channel(0x0210).isWatchable());

        // The cases below pin which content ratings pass under this setting. It is set back to 0
        // at the end because Settings is shared, but only when every assertion passes.
        parental.setAllowedContentRating(0x0108);
        assertTrue(channel(0).isWatchable());
        assertTrue(channel(0x0204).isWatchable());
        assertTrue(channel(0x0007).isWatchable());
        assertFalse(channel(0x0210).isWatchable());
        assertFalse(channel(0x0104).isWatchable());
        assertFalse(channel(0x0036).isWatchable());
        parental.setAllowedContentRating(0);
    }

    /**
     * Builds a Channel with only its content_rating set.
     */
    private Channel channel(int contentRating) {
        return mGson.fromJson("{\"content_rating\":" + contentRating + "}", Channel.class);
    }
}
