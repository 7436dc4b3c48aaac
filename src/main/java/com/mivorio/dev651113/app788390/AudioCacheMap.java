package com.mivorio.dev651113.app788390;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URI: state, whether the file is on
 * disk (the flag), the file's full path and the playback position. Shared by the service, its
 * loader, saver and updater and the screens' tasks, so every access is synchronized.
 *
 * On disk the map is one JSON object: {"uri": {"state": "DOWNLOADED", "downloaded": true,
 * "path": "/…/audio/1a2b3c_track.wav", "progress": 0}, …}.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared instance that owns no file. AudioCacheService works on a map of its own instead.
     */
    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    /**
     * The folder of the cached audio files. The map has no Context, so AudioCacheService sets it
     * in onCreate.
     */
    static String directory;

    /**
     * Kept for the owner of the map; no operation of the map deletes files, so it is not called.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    private static class Entry
    {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean flag;
        String path = "";
        int progress;

        Entry copy()
        {
            Entry e = new Entry();
            e.state = state;
            e.flag = flag;
            e.path = path;
            e.progress = progress;
            return e;
        }
    }

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of uri, made when the uri is not tracked yet. Callers hold the lock.
     */
    private Entry entry(String uri)
    {
        Entry e = entries.get(uri);
        if (e == null)
        {
            e = new Entry();
            entries.put(uri, e);
        }
        return e;
    }

    public synchronized boolean isTracked(String uri)
    {
        return entries.containsKey(uri);
    }

    /**
     * Whether the uri is flagged as present in the local cache.
     */
    public synchronized boolean contains(String uri)
    {
        Entry e = entries.get(uri);
        return e != null && e.flag;
    }

    /**
     * The full path of a tracked uri's file ("" when it has none yet). Any other key is taken for
     * the file name of a CacheItem and resolved in the cache folder.
     */
    public synchronized String getPath(String key)
    {
        Entry e = entries.get(key);
        return e != null ? e.path : new File(directory, key).getAbsolutePath();
    }

    public synchronized void setPath(String uri, String path)
    {
        entry(uri).path = path;
    }

    /**
     * The path a download of uri is stored under: the name taken from the URL, after a hash of the
     * whole URL, so that two URLs ending in the same name keep separate files.
     */
    public String makePath(String uri)
    {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(directory, name).getAbsolutePath();
    }

    public String getDirectory()
    {
        return directory;
    }

    public synchronized CacheItem.CacheState getState(String uri)
    {
        Entry e = entries.get(uri);
        return e != null ? e.state : CacheItem.CacheState.NONE;
    }

    /**
     * A change of state is told to the statusListener, outside the lock.
     */
    public void setState(String uri, CacheItem.CacheState state)
    {
        boolean changed;
        synchronized (this)
        {
            Entry e = entry(uri);
            changed = e.state != state;
            e.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null)
        {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setFlag(String uri, boolean flag)
    {
        entry(uri).flag = flag;
    }

    /**
     * The playback position of the item.
     */
    public synchronized void setProgress(String uri, int progress)
    {
        entry(uri).progress = progress;
    }

    /**
     * A snapshot of the entry, or CacheItem.empty() when the uri is not tracked.
     */
    public synchronized CacheItem getItem(String uri)
    {
        Entry e = entries.get(uri);
        if (e == null)
            return CacheItem.empty();
        return new CacheItem(e.state, e.flag, new File(e.path).getName());
    }

    /**
     * Takes over the entries of other. Where both track a uri, other's entry wins: the map merged
     * in holds the newer state of the two.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, Entry> copies = new HashMap<String, Entry>();
        synchronized (other)
        {
            for (Map.Entry<String, Entry> e : other.entries.entrySet())
            {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this)
        {
            entries.putAll(copies);
        }
    }

    public void save(File file) throws IOException
    {
        String text;
        synchronized (this)
        {
            JSONObject json = new JSONObject();
            try
            {
                for (Map.Entry<String, Entry> e : entries.entrySet())
                {
                    Entry entry = e.getValue();
                    JSONObject item = new JSONObject();
                    item.put("state", entry.state.name());
                    item.put("downloaded", entry.flag);
                    item.put("path", entry.path);
                    item.put("progress", entry.progress);
                    json.put(e.getKey(), item);
                }
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            text = json.toString();
        }
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(text.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * A new map read from file, without listeners. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String uri = keys.next();
                JSONObject item = json.getJSONObject(uri);
                Entry entry = new Entry();
                entry.state = CacheItem.CacheState.valueOf(item.getString("state"));
                entry.flag = item.getBoolean("downloaded");
                entry.path = item.getString("path");
                entry.progress = item.getInt("progress");
                map.entries.put(uri, entry);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        return map;
    }
}
