package com.mivorio.dev651113.app788390;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of AudioItems with a current index (-1 for none) and the shuffle and repeat
 * modes that next() and previous() follow. The list order is the play order: shuffle() reorders
 * it, and in SHUFFLE mode every new round of ALL_TRACKS is shuffled again.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a user's next; COMPLETED is the current track's natural end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning screen's class name; kept through expanding, saving and loading. */
    public String id;
    /** The playlist's name, e.g. "Audio305749/playlist_788390_651113_305749". */
    public String title;
    /** Asset folder: the part of the name before the first '/', null when there is none. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String author;
    public String imageUrl;
    public String link;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items)
    {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /**
     * True when one of the tracks is a podcast feed, i.e. the playlist has to be expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        int count = Math.min(types.length, r.getStringArray(trackFilesResId).length);
        for (int i = 0; i < count; i++)
        {
            if (StreamType.PODCAST.name().equalsIgnoreCase(types[i]))
                return true;
        }
        return false;
    }

    /**
     * Called before playlists are compared. The comparisons below read the playlists directly and
     * cache nothing, so there is nothing to check.
     */
    public static void checkIntegrity()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * The same playlist, possibly another copy of it (e.g. loaded again): compared by id.
     */
    public boolean sameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean matches(Object other)
    {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Puts the items in a random order; the current item stays current.
     */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * Moves back one track. Before the first track ALL_TRACKS wraps to the last one; otherwise
     * the first track stays current. Returns the new current index (-1 for an empty list).
     */
    public int previous()
    {
        if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : Math.min(0, items.size() - 1);
        return currentIndex;
    }

    /**
     * Moves to the next track and returns the new current index. ONE_TRACK keeps the current
     * track when it ended by itself (COMPLETED); a MANUAL next always moves. After the last track
     * ALL_TRACKS starts again at the first one (reshuffled in SHUFFLE mode); OFF and ONE_TRACK end
     * the list: the index becomes -1 and a next after that starts at the first track.
     */
    public int next(AdvanceReason reason)
    {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        int index = currentIndex + 1;
        if (index >= items.size())
        {
            index = -1;
            if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            {
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    Collections.shuffle(items);
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files, on the
     * playlist manager's worker thread. Setting state to CANCELLED from another thread stops a
     * load; a save always runs to the end so the file is never cut off.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time in epoch ms: read by load, renewed by save. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is no such
         * file and IOException when it can't be read or parsed; returns early when cancelled.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (!moveTo(LoaderState.RUNNING))
                return;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    if (isCancelled())
                        return;
                    out.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                moveTo(LoaderState.DONE);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            }
            catch (IOException e)
            {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load().
         */
        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Writes the playlist with a new timestamp.
         */
        public void save(Context context, String filename) throws IOException
        {
            moveTo(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                moveTo(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unwritable playlist " + filename, e);
            }
            catch (IOException e)
            {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private boolean moveTo(LoaderState next)
        {
            if (state == LoaderState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                items.put(new JSONObject()
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("uri", item.uri)
                    .put("album", item.album)
                    .put("artist", item.artist)
                    .put("year", item.year)
                    .put("type", item.type.name()));
            }
            return new JSONObject()
                .put("timestamp", timestamp)
                .put("id", playlist.id)
                .put("title", playlist.title)
                .put("folder", playlist.folder)
                .put("shuffleMode", playlist.shuffleMode.name())
                .put("repeatMode", playlist.repeatMode.name())
                .put("description", playlist.description)
                .put("author", playlist.author)
                .put("imageUrl", playlist.imageUrl)
                .put("link", playlist.link)
                .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                    o.optString("uri", null), StreamType.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            return playlist;
        }
    }

    /**
     * Builds a Playlist. The screens set name, source, modes and owner and build() a template
     * (or fill it fromResources first); the playlist manager creates one from the template's id
     * and title and, on its worker thread, expands the track arrays with addTracks.
     */
    public static class PlaylistExpander
    {
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The screens' builder; they set its fields themselves.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            ownerClassName = id;
            name = title;
        }

        /**
         * addTracks with the four parallel string arrays.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId)
        {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
        }

        /**
         * Turns each track into an item, except a podcast feed, which is fetched (so only off the
         * main thread) and replaced by its episodes. A feed that can't be fetched or parsed fails
         * the expander, and build() then returns null. Stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes)
        {
            if (!moveTo(PlaylistLoader.LoaderState.RUNNING))
                return this;
            try
            {
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    StreamType type = StreamType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT));
                    if (type == StreamType.PODCAST)
                        readFeed(files[i]);
                    else
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
                moveTo(PlaylistLoader.LoaderState.DONE);
            }
            catch (IOException | XmlPullParserException e)
            {
                Log.w("Playlist", "Podcast feed failed", e);
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * The playlist, or null when a feed failed.
         */
        public Playlist build()
        {
            if (state == PlaylistLoader.LoaderState.FAILED)
                return null;
            Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<AudioItem>(items));
            int slash = name != null ? name.indexOf('/') : -1;
            playlist.folder = slash >= 0 ? name.substring(0, slash) : null;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            return playlist;
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private boolean moveTo(PlaylistLoader.LoaderState next)
        {
            if (isCancelled())
                return false;
            state = next;
            return true;
        }

        /**
         * RSS 2.0: each item with an enclosure becomes a downloadable remote episode.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next())
                {
                    // Namespaced tags such as itunes:title are not the item's own.
                    String tag = "".equals(parser.getNamespace()) ? parser.getName() : null;
                    if (event == XmlPullParser.START_TAG && "item".equals(tag))
                        episode = new AudioItem(null, null, null, StreamType.REMOTE);
                    else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag))
                        episode.title = parser.nextText();
                    else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag))
                        episode.description = parser.nextText();
                    else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag))
                        episode.uri = parser.getAttributeValue(null, "url");
                    else if (event == XmlPullParser.END_TAG && episode != null && "item".equals(tag))
                    {
                        if (episode.uri != null)
                            items.add(episode);
                        episode = null;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
    }
}
