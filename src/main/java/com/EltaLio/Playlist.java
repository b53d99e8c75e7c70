package com.EltaLio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen plays, with the current track, the play order and the repeat and shuffle
 * modes. The screen, its PlaylistManager and the AudioService share one instance.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How a playlist came about: built by its screen from the screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the listener asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists; java.util.Random may be used from several threads.
     */
    private static final Random random = new Random();

    /**
     * A playlist read from a file may have a null id; isSamePlaylist is then false even against
     * itself.
     */
    public final String id;
    public final String title;
    /** The assets folder the tracks' uris are relative to. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String language;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** The screen that owns the playlist; the player's notification opens it. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index.
     */
    private int currentIndex = -1;
    /** The shuffled play order, item indexes; null until shuffled. */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // A copy, so later changes to the caller's list leave the playlist alone.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Compare playlists only after this: it waits for a playlist being built or read on a
     * PlaylistManager's thread and makes what that thread wrote visible here.
     */
    public static synchronized void prepare() {
    }

    /** True when the screen's tracks name a podcast feed, whose episodes must be fetched. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Arrays of different lengths are compared only as far as the shorter goes; a podcast with
        // an empty uri does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; -1 means none, other invalid indexes are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity: an equal item from another version of the playlist gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when a uri appears more than once.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True for a playlist with the same id: the same screen's list, maybe another version. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very playlist object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** True when both play their tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Two unshuffled playlists, both with a null order, count as having the same order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order; the current track comes first so it plays on undisturbed. */
    public void shuffle() {
        int n = items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; i++) {
            newOrder[i] = i;
        }
        // Fisher–Yates: each position swaps with a random one at or before it, so every order is
        // equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        // With order [2, 0, 3, 1] and track 3 current, the swap gives [3, 0, 2, 1].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < n; i++) {
                if (newOrder[i] == currentIndex) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. A finished track repeats under ONE_TRACK; after
     * the last track the list starts over under ALL_TRACKS and ends otherwise.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Only a finished track repeats; a MANUAL next under ONE_TRACK still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // -1 when no track is current, so the move goes to the first track of the order.
        int position = orderPosition(currentIndex);
        if (position + 1 < n) {
            currentIndex = orderedIndex(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderedIndex(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one in the play order; from the first track to the
     * last under ALL_TRACKS.
     *
     * @return false when there is no track before
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // -1 when no track is current; that case starts at the first track of the order instead of
        // failing.
        int position = orderPosition(currentIndex);
        if (position > 0) {
            currentIndex = orderedIndex(position - 1);
            return true;
        }
        if (position == -1) {
            currentIndex = orderedIndex(0);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderedIndex(n - 1);
            return true;
        }
        return false;
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // An order that is missing or sized for another item count is made anew, with the current
        // track first.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int orderedIndex(int position) {
        return shuffled() ? order[position] : position;
    }

    /**
     * In sequential play the position in the order is the index itself.
     */
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Makes a playlist: from a screen's track arrays, or, in a PlaylistManager, by expanding the
     * podcast feeds among the tracks into their episodes. build() may run on a worker thread and
     * be cancelled from another.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        /** The playlist's id, unique to its screen. */
        public String name;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String category;
        public String language;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<String[]> tracks = new ArrayList<String[]>();
        /**
         * Volatile because cancel() is called from another thread than build().
         */
        private volatile BuildState state = BuildState.PENDING;

        /** A builder for a screen's playlist, titled after the screen. */
        public PlaylistBuilder(Context context) {
            // name stays null here, so the playlist takes ownerClassName as its id.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        /** A builder for a new version of the playlist with this id and title. */
        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four track arrays. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds tracks: uri, title, description and type name at the same index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Missing titles, descriptions or types become "".
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] {
                        files[i],
                        titles != null && i < titles.length ? titles[i] : "",
                        descriptions != null && i < descriptions.length ? descriptions[i] : "",
                        types != null && i < types.length ? types[i] : "" });
            }
            return this;
        }

        /**
         * The playlist, with each podcast feed fetched and replaced by its episodes. Null when
         * cancelled or when a feed can't be read.
         */
        public Playlist build() {
            // A builder cancelled before it starts returns null and stays CANCELLED.
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] track : tracks) {
                // Checked per track, as each podcast feed may take a network round trip.
                if (state == BuildState.CANCELLED) {
                    return null;
                }
                AudioItem.TrackType trackType = AudioItem.TrackType.fromName(track[3]);
                if (trackType == AudioItem.TrackType.PODCAST) {
                    try {
                        items.addAll(readFeed(track[0]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Keeps a cancel that came during the failed fetch from being overwritten
                        // with DONE.
                        if (state != BuildState.CANCELLED) {
                            state = BuildState.DONE;
                        }
                        return null;
                    }
                } else {
                    items.add(new AudioItem(track[0], track[1], track[2], trackType));
                }
            }
            Playlist playlist;
            // Written under the class lock that prepare() takes, so a thread calling prepare()
            // afterwards sees all these fields.
            synchronized (Playlist.class) {
                playlist = new Playlist(name != null ? name : ownerClassName, title, items);
                playlist.folder = folder;
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.language = language;
                playlist.ownerClassName = ownerClassName;
                playlist.source = source;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
            }
            // A cancel that came while the playlist was made still wins.
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.DONE;
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        /** The episodes of an RSS feed: each item's enclosure, with its title and description. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any code but 200 fails the whole build, which then returns null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                // The document must open with rss, then channel; anything else throws and is
                // reported as an unreadable feed.
                parser.require(parser.nextTag(), null, "rss");
                parser.require(parser.nextTag(), null, "channel");
                String channelTitle = "";
                String itemTitle = null, description = "", author = "", year = "", enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Breaks with the episodes read so far; build() then sees the cancel and
                    // returns null.
                    if (state == BuildState.CANCELLED) {
                        break;
                    }
                    // Null for text events, which the equals calls below handle.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = null;
                            description = "";
                            author = "";
                            year = "";
                            enclosure = null;
                        } else if ("enclosure".equals(tag) && inItem) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            if (inItem) {
                                itemTitle = parser.nextText();
                            } else if (channelTitle.length() == 0) {
                                channelTitle = parser.nextText();
                            }
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && ("author".equals(tag) || "itunes:author".equals(tag))) {
                            author = parser.nextText();
                        } else if (inItem && "pubDate".equals(tag)) {
                            String date = parser.nextText();
                            // The first standalone run of four digits, so a day like "05" or a
                            // time like "10:00:00" never matches.
                            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(\\d{4})\\b").matcher(date);
                            year = m.find() ? m.group(1) : "";
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url is dropped; one without a title takes
                        // its url as title.
                        if (enclosure != null && enclosure.length() > 0) {
                            AudioItem episode = new AudioItem(enclosure, itemTitle != null ? itemTitle : enclosure,
                                    description, AudioItem.TrackType.URL);
                            episode.artist = author;
                            episode.album = channelTitle;
                            episode.year = year;
                            episodes.add(episode);
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException("Unreadable feed " + feedUrl, e);
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Reads a playlist from, or saves it to, a file in the app's private storage. The file is
     * JSON: the playlist's fields, the time it was saved and its tracks.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject loaded;

        /** A loader that reads a saved playlist. */
        public PlaylistLoader() {
            this.playlist = null;
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and the time it was saved; read() then makes the playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                loaded = new JSONObject(AudioCacheMap.readText(context.getFileStreamPath(filename)));
                // A file without a timestamp fails the load with an IOException.
                timestamp = loaded.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist of the loaded file; null when cancelled. */
        public Playlist read(Context context) throws IOException {
            // Null also when load() was not called or failed.
            if (state == LoaderState.CANCELLED || loaded == null) {
                return null;
            }
            try {
                JSONArray tracks = loaded.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    // An artist, album or year saved as null is absent from the file and comes
                    // back as "".
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    items.add(item);
                }
                if (state == LoaderState.CANCELLED) {
                    return null;
                }
                Playlist result;
                // Same lock as in build(), so prepare() makes these writes visible.
                synchronized (Playlist.class) {
                    // Fields saved as null are absent, so optString(key, null) gives null back.
                    // Repeat and shuffle modes and source are not saved, so a read playlist has
                    // the defaults.
                    result = new Playlist(loaded.optString("id", null), loaded.optString("title", null), items);
                    result.folder = loaded.optString("folder", null);
                    result.description = loaded.optString("description", null);
                    result.author = loaded.optString("author", null);
                    result.category = loaded.optString("category", null);
                    result.language = loaded.optString("language", null);
                    result.ownerClassName = loaded.optString("ownerClassName", null);
                }
                state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Only for loaders made with a playlist; the no-argument constructor leaves it null.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // put() with a null value removes the key, so null fields are left out of the
                // file.
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("language", playlist.language);
                json.put("ownerClassName", playlist.ownerClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("type", item.type.name());
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                // Replaces any earlier file of that name.
                FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
