/*
 * Checks AudioItem under Robolectric. An item written to a Parcel and read back through CREATOR
 * must match the original, keep its null description and keep its assigned year. isSameAs and
 * areSame must reject null, empty items and items that differ only in stream type.
 */
package com.mivorio.dev651113.app788390;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest
{
    @Test
    public void travelsThroughAParcel()
    {
        AudioItem item = new AudioItem("Song", null, "http://localhost:47810/files/remote1.wav", StreamType.REMOTE);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read must start from position 0, where writeToParcel began; without the rewind
        // createFromParcel would read from the end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(copy.isSameAs(item));
        assertNull(copy.description);
        assertEquals("1999", copy.year);
    }

    @Test
    public void nullAndEmptyAreNoItem()
    {
        AudioItem item = new AudioItem("Song", null, "a.wav", StreamType.ASSET);
        assertFalse(item.isSameAs(null));
        assertFalse(item.isSameAs(AudioItem.empty()));
        // Even two empty items are expected not to count as the same item.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, item));
        // Same title and uri but a different StreamType must not match, so the stream type takes
        // part in the comparison.
        assertFalse(item.isSameAs(new AudioItem("Song", null, "a.wav", StreamType.REMOTE)));
    }
}
