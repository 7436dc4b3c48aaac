package com.mivorio.dev651113.app788390;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset, uri is a path relative to the playlist's folder;
 * otherwise it is the track's URL.
 */
public class AudioItem implements Parcelable
{
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public StreamType type;

    public AudioItem(String title, String description, String uri, StreamType type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The one shared item that stands for "no item": it is the same as no real item.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == StreamType.ASSET;
    }

    /**
     * A remote file (a podcast episode too) can be downloaded; assets and live streams cannot.
     */
    public boolean isDownloadable()
    {
        return type == StreamType.REMOTE;
    }

    /**
     * Anything not bundled as an asset is played from its URL.
     */
    public boolean isRemote()
    {
        return type != null && type != StreamType.ASSET;
    }

    /**
     * Same uri, title and type. Null and empty() are the same as nothing.
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && this != EMPTY && other != EMPTY && type == other.type
            && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : StreamType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
