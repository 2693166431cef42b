/*
 * Checks Playlist and AudioItem without services or network. It covers index movement and
 * wrap-around, identity versus url lookup, the key-based sameness checks, shuffle keeping the
 * current item, the expandable check on resource arrays, and an AudioItem surviving a Parcel round
 * trip. list builds remote tracks whose file, title and description are the same URL, so item keys
 * and urls are predictable.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A list of n remote tracks, built without fetching anything. */
    private Playlist list(String key, int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://h/" + i + ".ogg";
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(key, "name");
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void indexRules() {
        Playlist playlist = list("k", 3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertFalse(playlist.isValidIndex(3));
        assertFalse(playlist.isCurrentIndex(-1));

        // 7 is outside 0..2, so the index stays at -1.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        // From -1, next goes to the first item. previous from 0 then wraps to the last item, and
        // next from 2 wraps back to 0.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(2));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("http://h/0.ogg", playlist.getItemKey(0));

        // indexOf finds this very item; another list's item of the same track is found by url.
        AudioItem other = list("k", 3).getItem(1);
        assertEquals(-1, playlist.indexOf(other));
        assertEquals(1, playlist.indexOf(playlist.getItem(1)));
        assertEquals(1, playlist.indexOfUri(other.url));
        assertEquals(-1, playlist.indexOfUri("http://h/none"));
    }

    @Test
    public void samePlaylistMatchesAndOrder() {
        Playlist a = list("Audio557309/p", 12);
        Playlist b = list("Audio557309/p", 12);
        // Two separately built lists with the same key and tracks count as the same playlist,
        // while matches holds only for a list compared with itself.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(list("Audio557311/p", 12)));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.matches(a));
        assertFalse(a.matches(b));
        assertTrue(a.hasSameOrder(b));
        // Eleven tracks against twelve breaks hasSameOrder.
        assertFalse(a.hasSameOrder(list("Audio557309/p", 11)));

        b.setCurrentIndex(4);
        AudioItem current = b.getCurrentItem();
        // Shuffling twelve items changes the order but keeps the playlist, the current item and
        // the set of 12 urls.
        b.shuffle();
        assertFalse(a.hasSameOrder(b));
        assertTrue(a.isSamePlaylist(b));
        assertSame(current, b.getCurrentItem());
        Set<String> urls = new HashSet<String>();
        for (int i = 0; i < 12; i++) {
            urls.add(b.getItemKey(i));
        }
        assertEquals(12, urls.size());
        assertTrue(urls.contains(a.getItemKey(11)));
    }

    @Test
    public void expandableWhenAnEntryIsAPlaylist() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio557309_track_types, R.array.Audio557309_track_files));
        // The titles hold no type "playlist".
        assertFalse(Playlist.isExpandable(context, R.array.Audio557309_track_titles, R.array.Audio557309_track_files));
    }

    @Test
    public void audioItemParcelsAndCompares() {
        // "stream" parses to a live stream type, and such an item is not cacheable.
        AudioItem item = new AudioItem("T", "http://h/s", "D", AudioItem.TrackType.parse("stream"));
        item.album = "Al";
        item.artist = "Ar";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("T|http://h/s|D|Al|Ar|1999", copy.title + "|" + copy.url + "|" + copy.description + "|"
                + copy.album + "|" + copy.artist + "|" + copy.year);
        assertTrue(copy.type.isLiveStream());
        assertFalse(copy.isCacheable());

        assertTrue(copy.isSameAs(item));
        assertFalse(item.isSameAs(AudioItem.empty()));
        // Empty items are never the same, not even two empties, while two null items are.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(item, null));
        assertTrue(AudioItem.areSame(null, null));
    }
}
