/*
 * Stand-in for the app's backend (the real service can't be had here). A small HTTP server on
 * 127.0.0.1 that serves the paths com.calvezo.app.api.API and the app's Retrofit interfaces call,
 * keeping its state in memory, loaded from data.json beside this file ("{base}" in it becomes the
 * server's own URL). It checks the app credentials and the session key, checks logins, answers by
 * id, serves files under /files/ from files/ beside this file, and reports errors as
 * {"reason": ...}: 401 for a missing or unknown session, 403 for refused credentials. It records
 * the events EventLogService posts to /eventlog/<path> (GET /eventlog reads them back). Programme
 * times in the TV guide are offsets from the server's start, so one programme is always on. Nobody
 * holds a subscription: only grantSubscription, a test's own call, gives one.
 *
 * Start: mvn -o -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *        && java -cp "target/classes:$(cat target/classpath.txt)" standin.backend.Backend  (optional arg: port)
 * Tests: Backend backend = Backend.start(); ... backend.stop();
 * More endpoints: add a route(...) line in the constructor and a method answering it.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    public static final int PORT = 18457;
    public static final String URL = "http://127.0.0.1:" + PORT;
    public static final File HOME = new File("stubs/standin/backend");

    /** Answers one request; returns the JSON answer (any object Gson writes) or a File to send. */
    public interface Handler {
        Object handle(Request request) throws IOException;
    }

    /** An error answer: the status and {"reason": message}. */
    public static final class Failure extends RuntimeException {
        final int mStatus;

        public Failure(int status, String reason) {
            super(reason);
            mStatus = status;
        }
    }

    /** One request with its path groups, query and form parameters, and the session it names. */
    public final class Request {
        public final Matcher path;
        public final Map<String, String> params = new HashMap<>();
        public final String body;
        public final String sessionKey;

        Request(Matcher path, HttpExchange exchange) throws IOException {
            this.path = path;
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            sessionKey = params.get("session_key");
        }

        public int intPath(int group) {
            return Integer.parseInt(path.group(group));
        }

        /** The session's state (its "user_id" once logged in); 401 without an open session. */
        public JsonObject session() {
            JsonObject session = sessionKey == null ? null : mSessions.get(sessionKey);
            if (session == null) {
                throw new Failure(401, "Session expired");
            }
            return session;
        }

        /** The session's user, or null for a guest. */
        public JsonObject user() {
            JsonElement id = session().get("user_id");
            return id == null ? null : byId(array("users"), id.getAsInt());
        }
    }

    private static final class Route {
        final String mMethod;
        final Pattern mPath;
        final boolean mApi;
        final Handler mHandler;

        Route(String method, String path, Handler handler) {
            mMethod = method;
            mPath = Pattern.compile(path);
            mApi = path.startsWith("/api/");
            mHandler = handler;
        }
    }

    private final Gson mGson = new Gson();
    private final JsonObject mData;
    private final String mBase;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<String, JsonObject> mSessions = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Integer>> mHeldSubscriptions = new ConcurrentHashMap<>();
    private final long mStarted = System.currentTimeMillis() / 1000L;
    private final List<String> mReminders = new CopyOnWriteArrayList<>();
    private final List<JsonObject> mEvents = new CopyOnWriteArrayList<>();

    private Backend(int port, File dataFile) throws IOException {
        mBase = "http://127.0.0.1:" + port;
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        mData = new JsonParser().parse(text.replace("{base}", mBase)).getAsJsonObject();

        route("GET", "/api/init", this::init);
        route("GET", "/api/session/close", this::closeSession);
        route("POST", "/api/login", this::login);
        route("POST", "/api/login/facebook", this::loginFacebook);
        route("GET", "/api/logout", this::logout);
        route("GET", "/api/channels", this::channels);
        route("GET", "/api/groups", this::groups);
        route("GET", "/api/channel/(\\d+)", this::channel);
        route("GET", "/api/subscriptions", this::subscriptions);
        route("POST", "/api/register", this::register);
        route("POST", "/api/remind", this::remind);
        route("POST", "/api/user/location", this::setLocation);
        route("GET", "/api/recordings", this::recordings);
        route("POST", "/api/recordings/remove", this::removeRecording);
        route("POST", "/api/recordings/restore", this::restoreRecording);
        route("POST", "/api/recordings/add", this::addRecording);
        route("GET", "/api/tvguide/(\\d+)", this::tvGuide);
        route("GET", "/files/([\\w.-]+)", this::file);
        route("POST", "/eventlog/(.+)", this::postEvent);
        route("GET", "/eventlog", request -> events());
        route("GET", "/api/vod/genres", request -> array("genres"));
        route("GET", "/api/vod/search", this::vodSearch);
        route("GET", "/api/vod/featured", this::vodFeatured);
        route("GET", "/api/vod/movie/(\\d+)", this::vodMovie);

        // Without this each small answer waits ~40 ms for a delayed ACK (Nagle); read once per JVM.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        mServer = bind(port);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * Test runs of several checkouts on one machine share the port: wait (up to two minutes) until
     * the other run's server is gone.
     */
    private static HttpServer bind(int port) throws IOException {
        long giveUp = System.currentTimeMillis() + 120000L;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    public static Backend start() throws IOException {
        return start(PORT);
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port, new File(HOME, "data.json"));
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in backend on " + backend.mBase + " (Ctrl-C stops it)");
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, path, handler));
    }

    /** Makes the user a subscriber; only a test calls this, the app has no way to. */
    public void grantSubscription(String email, int subscriptionId) {
        JsonObject user = findUser("email", email);
        mHeldSubscriptions.computeIfAbsent(user.get("id").getAsInt(), id -> ConcurrentHashMap.newKeySet()).add(subscriptionId);
    }

    /** Replaces a part of the data (e.g. "share") for the answers that follow; only a test calls this. */
    public void set(String part, JsonElement value) {
        mData.add(part, value);
    }

    // --- session and login

    private Object init(Request request) {
        JsonObject session = new JsonObject();
        String key = UUID.randomUUID().toString();
        mSessions.put(key, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("session_key", key);
        answer.addProperty("home_url", mBase);
        answer.addProperty("server_time", System.currentTimeMillis() / 1000L);
        for (String part : new String[]{"settings", "share", "menu_config", "event_log", "tabs_menu"}) {
            if (mData.has(part)) {
                answer.add(part, mData.get(part));
            }
        }
        return answer;
    }

    private Object closeSession(Request request) {
        request.session();
        mSessions.remove(request.sessionKey);
        return success();
    }

    private Object login(Request request) {
        JsonObject user = findUser("email", request.params.get("login"));
        if (user == null || !user.get("password").getAsString().equals(request.params.get("password"))) {
            throw new Failure(403, "Wrong e-mail or password");
        }
        return logIn(request, user);
    }

    private Object loginFacebook(Request request) {
        String token = request.params.get("access_token");
        // The token is only compared with a user's stored facebook_token and is never checked with
        // Facebook, as a backend taking Facebook logins would check it.
        JsonObject user = token == null ? null : findUser("facebook_token", token);
        if (user == null) {
            throw new Failure(403, "Unknown Facebook account");
        }
        return logIn(request, user);
    }

    private Object logIn(Request request, JsonObject user) {
        int id = user.get("id").getAsInt();
        request.session().addProperty("user_id", id);
        JsonObject answer = new JsonObject();
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "email", "nickname", "dvr_enabled", "country_code", "city"}) {
            if (user.has(key)) {
                json.add(key, user.get(key));
            }
        }
        json.addProperty("password", md5(user.get("password").getAsString()));
        answer.add("user", json);
        answer.add("subscriptions", heldSubscriptions(id));
        return answer;
    }

    private Object logout(Request request) {
        request.session().remove("user_id");
        return success();
    }

    // --- account: register, password reminder, the user's location

    private Object register(Request request) {
        String email = request.params.get("email");
        String password = request.params.get("password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new Failure(400, "An e-mail and a password are needed");
        }
        if (findUser("email", email) != null) {
            throw new Failure(409, "This e-mail is already registered");
        }
        int id = 1;
        for (JsonElement element : array("users")) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsInt() + 1);
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("nickname", email.substring(0, email.indexOf('@')));
        user.addProperty("dvr_enabled", false);
        user.addProperty("record_slots", 0);
        array("users").add(user);
        return logIn(request, user);
    }

    /** The stand-in sends no mail: a reminder goes to the outbox that sentReminders() shows. */
    private Object remind(Request request) {
        request.session();
        String email = request.params.get("email");
        if (email == null || findUser("email", email) == null) {
            throw new Failure(404, "No account uses this e-mail");
        }
        mReminders.add(email);
        return success();
    }

    private Object setLocation(Request request) {
        JsonObject user = request.user();
        if (user == null) {
            throw new Failure(401, "Not logged in");
        }
        String country = request.params.get("country_code");
        String city = request.params.get("city");
        if (country == null || !country.matches("[A-Z]{2}") || city == null || city.trim().isEmpty()) {
            throw new Failure(400, "A country and a city are needed");
        }
        user.addProperty("country_code", country);
        user.addProperty("city", city.trim());
        return success();
    }

    /** E-mails a password reminder was sent to, oldest first. */
    public List<String> sentReminders() {
        return mReminders;
    }

    // --- channels

    private Object channels(Request request) {
        request.session();
        JsonArray channels = new JsonArray();
        for (JsonElement element : array("channels")) {
            JsonObject channel = copy(element.getAsJsonObject());
            channel.remove("streams");
            channels.add(channel);
        }
        JsonObject answer = new JsonObject();
        answer.add("channels", channels);
        return answer;
    }

    private Object groups(Request request) {
        request.session();
        JsonObject answer = new JsonObject();
        answer.add("groups", array("groups"));
        if (mData.has("featured")) {
            answer.add("featured", mData.get("featured"));
        }
        return answer;
    }

    /**
     * A channel's streams: all of them, or only the LOW ones for quality=low. A stream is free on a
     * free channel, or in LOW quality on a channel free in SD; a viewer without a subscription gets
     * the free watch time on the others. Recording needs a DVR user with a slot left.
     */
    private Object channel(Request request) {
        JsonObject channel = byId(array("channels"), request.intPath(1));
        if (channel == null) {
            throw new Failure(404, "Channel not found");
        }
        JsonObject user = request.user();
        boolean subscriber = user != null && heldSubscriptions(user.get("id").getAsInt()).size() > 0;
        boolean lowOnly = "low".equalsIgnoreCase(request.params.get("quality"));
        JsonArray streams = new JsonArray();
        for (JsonElement element : channel.getAsJsonArray("streams")) {
            JsonObject stream = copy(element.getAsJsonObject());
            boolean low = "LOW".equals(stream.get("quality").getAsString());
            if (lowOnly && !low) {
                continue;
            }
            boolean free = flag(channel, "is_free") || (low && flag(channel, "is_free_sd_mode"));
            stream.addProperty("is_free", free);
            if (!free && !subscriber) {
                stream.add("watch_timeout", mData.get("free_watch_time"));
            }
            streams.add(stream);
        }
        boolean dvr = user != null && flag(user, "dvr_enabled");
        JsonObject answer = new JsonObject();
        answer.add("id", channel.get("id"));
        answer.add("streams", streams);
        answer.addProperty("recordable", dvr && flag(channel, "serverside_record"));
        answer.addProperty("record_slot_exists", dvr && recordingsOf(user).size() < user.get("record_slots").getAsInt());
        return answer;
    }

    /** The subscriptions on offer, each with "held" for the session's user (a guest holds none). */
    private Object subscriptions(Request request) {
        JsonObject user = request.user();
        JsonArray held = user == null ? new JsonArray() : heldSubscriptions(user.get("id").getAsInt());
        JsonArray offers = new JsonArray();
        for (JsonElement element : array("subscriptions")) {
            JsonObject offer = copy(element.getAsJsonObject());
            offer.addProperty("held", held.contains(element));
            offers.add(offer);
        }
        JsonObject answer = new JsonObject();
        answer.add("subscriptions", offers);
        return answer;
    }

    // --- event log

    /** Records an event posted to a path the event_log config names; 404 for any other path. */
    private Object postEvent(Request request) {
        String path = request.path.group(1);
        if (!mData.getAsJsonObject("event_log").getAsJsonObject("paths").entrySet().stream()
                .anyMatch(entry -> entry.getValue().getAsString().equals(path))) {
            throw new Failure(404, "No event log at " + path);
        }
        JsonObject event = new JsonObject();
        event.addProperty("path", path);
        event.add("params", mGson.toJsonTree(request.params));
        mEvents.add(event);
        return success();
    }

    /** The events posted so far, oldest first (GET /eventlog answers them as {"events": [...]}). */
    public JsonObject events() {
        JsonArray events = new JsonArray();
        for (JsonObject event : mEvents) {
            events.add(event);
        }
        JsonObject answer = new JsonObject();
        answer.add("events", events);
        return answer;
    }

    // --- video on demand: the catalogue is open to guests; lists carry no streams

    /**
     * Movies and series (not episodes) of a genre (its id) whose title holds the term, the most
     * viewed first for top=1; or, for series=id, that series' episodes.
     */
    private Object vodSearch(Request request) {
        String series = request.params.get("series");
        String genre = genreName(request);
        String term = request.params.containsKey("term") ? request.params.get("term").toLowerCase() : "";
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : array("movies")) {
            JsonObject item = element.getAsJsonObject();
            int parent = item.has("parent_id") ? item.get("parent_id").getAsInt() : 0;
            if (series != null ? parent == Integer.parseInt(series)
                    : parent == 0 && inGenre(item, genre) && item.get("title").getAsString().toLowerCase().contains(term)) {
                items.add(item);
            }
        }
        if ("1".equals(request.params.get("top"))) {
            items.sort((a, b) -> Integer.compare(views(b), views(a)));
        }
        return vodPage(items, request);
    }

    private Object vodFeatured(Request request) {
        String genre = genreName(request);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : array("movies")) {
            JsonObject item = element.getAsJsonObject();
            if (flag(item, "featured") && inGenre(item, genre)) {
                items.add(item);
            }
        }
        return vodPage(items, request);
    }

    /** A movie or an episode with its streams; a viewer without a subscription gets the free watch time on paid ones. */
    private Object vodMovie(Request request) {
        JsonObject movie = byId(array("movies"), request.intPath(1));
        if (movie == null || !movie.has("streams")) {
            throw new Failure(404, "Movie not found");
        }
        JsonObject user = request.sessionKey == null ? null : request.user();
        boolean subscriber = user != null && heldSubscriptions(user.get("id").getAsInt()).size() > 0;
        JsonObject answer = copy(movie);
        JsonArray streams = new JsonArray();
        for (JsonElement element : movie.getAsJsonArray("streams")) {
            JsonObject stream = copy(element.getAsJsonObject());
            if (!flag(stream, "is_free") && !subscriber) {
                stream.add("watch_timeout", mData.get("free_watch_time"));
            }
            streams.add(stream);
        }
        answer.add("streams", streams);
        return answer;
    }

    /** Page "page" (from 1) of "limit" items (24 by default), with the number of pages. */
    private static JsonObject vodPage(List<JsonObject> items, Request request) {
        int limit = Integer.parseInt(request.params.getOrDefault("limit", "24"));
        int page = Integer.parseInt(request.params.getOrDefault("page", "1"));
        JsonArray part = new JsonArray();
        for (int i = (page - 1) * limit; i >= 0 && i < Math.min(items.size(), page * limit); i++) {
            JsonObject item = copy(items.get(i));
            item.remove("streams");
            part.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("page", page);
        answer.addProperty("pages", Math.max(1, (items.size() + limit - 1) / limit));
        answer.add("items", part);
        return answer;
    }

    private String genreName(Request request) {
        String id = request.params.get("genre");
        JsonObject genre = id == null ? null : byId(array("genres"), Integer.parseInt(id));
        return genre == null ? null : genre.get("name").getAsString();
    }

    private static boolean inGenre(JsonObject item, String genre) {
        return genre == null || (item.has("genres") && item.getAsJsonArray("genres").contains(new JsonPrimitive(genre)));
    }

    private static int views(JsonObject item) {
        return item.has("views") ? item.get("views").getAsInt() : 0;
    }

    // --- recordings: the user's list with its storage (hours), remove (marks deleted), restore

    private Object recordings(Request request) {
        JsonObject user = loggedIn(request);
        List<JsonObject> own = recordingsOf(user);
        own.sort((a, b) -> Long.compare(b.get("time_start").getAsLong(), a.get("time_start").getAsLong()));
        JsonArray recordings = new JsonArray();
        for (JsonObject recording : own) {
            JsonObject copy = copy(recording);
            copy.remove("user_id");
            recordings.add(copy);
        }
        JsonObject storage = new JsonObject();
        storage.addProperty("permanent", user.get("storage_hours").getAsFloat());
        storage.addProperty("subscribed", subscribedHours(user));
        storage.addProperty("recorded", Math.round(recordedHours(user) * 10) / 10f);
        JsonObject answer = new JsonObject();
        answer.add("recordings", recordings);
        answer.add("storage", storage);
        return answer;
    }

    private Object removeRecording(Request request) {
        JsonObject recording = ownRecording(loggedIn(request), request.params.get("id"));
        if (recording != null) {
            recording.addProperty("is_deleted", true);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", recording != null);
        return answer;
    }

    /** 200: restored; 402: it does not fit in the user's hours; 404: no such recording. */
    private Object restoreRecording(Request request) {
        JsonObject user = loggedIn(request);
        JsonObject recording = ownRecording(user, request.params.get("id"));
        int code;
        String reason;
        if (recording == null) {
            code = 404;
            reason = "The recording no longer exists.";
        } else if (flag(recording, "is_deleted") && recordedHours(user) + recording.get("length").getAsFloat() / 3600
                > user.get("storage_hours").getAsFloat() + subscribedHours(user)) {
            code = 402;
            reason = "Not enough recording space to restore it.";
        } else {
            recording.addProperty("is_deleted", false);
            code = 200;
            reason = "The recording is restored.";
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", Integer.parseInt(request.params.get("id")));
        result.addProperty("code", code);
        result.addProperty("reason", reason);
        JsonArray list = new JsonArray();
        list.add(result);
        JsonObject byCode = new JsonObject();
        byCode.add(String.valueOf(code), list);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", code == 200);
        answer.add("recordings", byCode);
        return answer;
    }

    // --- TV guide: a channel's programmes, scheduling a recording of one

    private Object tvGuide(Request request) {
        request.session();
        if (byId(array("channels"), request.intPath(1)) == null) {
            throw new Failure(404, "Channel not found");
        }
        JsonArray answer = new JsonArray();
        programmesOf(request.intPath(1)).forEach(answer::add);
        return answer;
    }

    /** The channel's programmes by start time, with "start" and "end" in Unix seconds. */
    private List<JsonObject> programmesOf(int channelId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array("programmes")) {
            if (element.getAsJsonObject().get("channel_id").getAsInt() == channelId) {
                JsonObject programme = copy(element.getAsJsonObject());
                long start = mStarted + programme.remove("start_offset").getAsLong();
                programme.addProperty("start", start);
                programme.addProperty("end", start + programme.remove("length").getAsLong());
                result.add(programme);
            }
        }
        result.sort((a, b) -> Long.compare(a.get("start").getAsLong(), b.get("start").getAsLong()));
        return result;
    }

    /**
     * Queues a recording of the channel's programme starting at time_start. As the channel answer's
     * "recordable" and "record_slot_exists" tell: 403 unless the user records (DVR) and the channel
     * may be recorded, 402 when the user's record slots are all taken.
     */
    private Object addRecording(Request request) {
        JsonObject user = loggedIn(request);
        JsonObject channel = byId(array("channels"), Integer.parseInt(request.params.get("channel_id")));
        JsonObject programme = null;
        for (JsonObject candidate : channel == null ? new ArrayList<JsonObject>() : programmesOf(channel.get("id").getAsInt())) {
            if (candidate.get("start").getAsString().equals(request.params.get("time_start"))) {
                programme = candidate;
            }
        }
        if (programme == null) {
            throw new Failure(404, "No such programme");
        }
        if (!flag(user, "dvr_enabled") || !flag(channel, "serverside_record")) {
            throw new Failure(403, "Recording is not available on this channel");
        }
        if (recordingsOf(user).size() >= user.get("record_slots").getAsInt()) {
            throw new Failure(402, "No free record slot");
        }
        int id = 1;
        for (JsonElement element : array("recordings")) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsInt() + 1);
        }
        JsonObject recording = new JsonObject();
        recording.addProperty("id", id);
        recording.add("channel_id", channel.get("id"));
        recording.addProperty("status_code", "0");
        recording.add("title", programme.get("title"));
        recording.add("channel_title", channel.get("title"));
        recording.add("description", programme.get("description"));
        recording.add("time_start", programme.get("start"));
        recording.addProperty("length", programme.get("end").getAsLong() - programme.get("start").getAsLong());
        // No route serves this URL, so fetching it gets the 404 "Unknown path", while a real
        // service's stream URL plays the recording.
        recording.addProperty("stream_url", mBase + "/recordings/" + id + ".m3u8");
        recording.addProperty("is_deleted", false);
        recording.add("images", new JsonObject());
        JsonObject stored = copy(recording);
        stored.addProperty("user_id", user.get("id").getAsInt());
        array("recordings").add(stored);
        return recording;
    }

    private JsonObject loggedIn(Request request) {
        JsonObject user = request.user();
        if (user == null) {
            throw new Failure(403, "Log in to use recordings");
        }
        return user;
    }

    private JsonObject ownRecording(JsonObject user, String id) {
        for (JsonObject recording : recordingsOf(user)) {
            if (recording.get("id").getAsString().equals(id)) {
                return recording;
            }
        }
        return null;
    }

    private float recordedHours(JsonObject user) {
        float hours = 0;
        for (JsonObject recording : recordingsOf(user)) {
            if (!flag(recording, "is_deleted")) {
                hours += recording.get("length").getAsFloat() / 3600;
            }
        }
        return hours;
    }

    private float subscribedHours(JsonObject user) {
        float hours = 0;
        for (JsonElement subscription : heldSubscriptions(user.get("id").getAsInt())) {
            hours += subscription.getAsJsonObject().get("record_hours").getAsFloat();
        }
        return hours;
    }

    // --- files

    private Object file(Request request) {
        File file = new File(new File(HOME, "files"), request.path.group(1));
        if (!file.isFile()) {
            throw new Failure(404, "No such file");
        }
        return file;
    }

    // --- data helpers

    public JsonArray array(String name) {
        return mData.has(name) ? mData.getAsJsonArray(name) : new JsonArray();
    }

    public static JsonObject byId(JsonArray array, int id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    public List<JsonObject> recordingsOf(JsonObject user) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array("recordings")) {
            if (element.getAsJsonObject().get("user_id").getAsInt() == user.get("id").getAsInt()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement element : array("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.has(key) && user.get(key).getAsString().equals(value)) {
                return user;
            }
        }
        return null;
    }

    private JsonArray heldSubscriptions(int userId) {
        JsonArray result = new JsonArray();
        Set<Integer> held = mHeldSubscriptions.get(userId);
        for (JsonElement element : array("subscriptions")) {
            if (held != null && held.contains(element.getAsJsonObject().get("id").getAsInt())) {
                result.add(element);
            }
        }
        return result;
    }

    private static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static JsonObject copy(JsonObject object) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            result.add(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    // --- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Route route : mRoutes) {
                Matcher matcher = route.mPath.matcher(path);
                if (route.mMethod.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    Request request = new Request(matcher, exchange);
                    if (route.mApi) {
                        checkApplication(request);
                    }
                    Object answer = route.mHandler.handle(request);
                    if (answer instanceof File) {
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(((File) answer).toPath()));
                    } else {
                        send(exchange, 200, "application/json; charset=UTF-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
            }
            throw new Failure(404, "Unknown path " + path);
        } catch (Failure failure) {
            JsonObject error = new JsonObject();
            error.addProperty("reason", failure.getMessage());
            send(exchange, failure.mStatus, "application/json; charset=UTF-8", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void checkApplication(Request request) {
        JsonObject app = mData.getAsJsonObject("app");
        if (!app.get("id").getAsString().equals(request.params.get("app_id"))
                || !app.get("secret").getAsString().equals(request.params.get("app_secret"))) {
            throw new Failure(403, "Unknown application");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                into.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
