/*
 * Tests Playlist and AudioItem on their own, without the manager. The files helper builds a
 * playlist of plain-file entries through the expander. The tests step that playlist with advance
 * and previous under each repeat and shuffle mode, expand remote m3u and pls files from Stations,
 * cancel an expansion from another thread, and round-trip an AudioItem through a Parcel.
 */
package com.ixlevan.usaclassicrock;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs: play order by the modes, remote playlist files, AudioItem parcels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist files(int count) {
        String[] names = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // Each entry gets a distinct local URL so the items differ; the same array serves as
            // file, title and description.
            names[i] = "http://localhost/" + i + ".mp3";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander("id", "folder").expand(names, names, names, types).build();
    }

    @Test
    public void repeatModesDecideTheNextAndPreviousTrack() {
        Playlist playlist = files(3);
        playlist.setCurrentIndex(2);
        // With repeat OFF, completing the last track does not move on: advance returns false and
        // the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual advance wraps from the last track back to 0, even with repeat OFF.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous at index 0 stays at 0 while repeat is OFF.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on completion: advance returns true without moving.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // A manual skip still moves on under ONE_TRACK, here from 0 to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() {
        Playlist playlist = files(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        for (int round = 0; round < 3; round++) {
            Set<Integer> played = new HashSet<Integer>();
            played.add(playlist.getCurrentIndex());
            int last = playlist.getCurrentIndex();
            // Five completions after the starting track must reach the other five tracks, giving
            // six distinct indexes per round.
            for (int i = 1; i < 6; i++) {
                assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
                played.add(playlist.getCurrentIndex());
            }
            assertEquals(6, played.size());
            int end = playlist.getCurrentIndex();
            // Stepping back with previous and then forward manually returns to the same track, so
            // moving back and forth does not reshuffle.
            playlist.previous();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(end, playlist.getCurrentIndex());
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
            // The next completion starts a new round and must not replay the track that ended the
            // last one.
            assertNotEquals(end, playlist.getCurrentIndex());
        }
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        }
        // With repeat OFF, one more round of six plays through, and the completion after it
        // returns false.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void expanderReadsM3uAndStopsOnErrorOrCancel() throws Exception {
        Stations.start();
        String[] one = {""};
        Playlist m3u = new Playlist.PlaylistExpander("id", "folder").expand(new String[] {Stations.url("/playlists/rocknight.m3u")},
                new String[] {"Rock Night"}, one, new String[] {"playlist"}).build();
        // The m3u yields four items, whose titles come from the file rather than from "Rock
        // Night".
        assertEquals(4, m3u.size());
        assertEquals("Eighties Rock", m3u.getItem(1).title);
        assertTrue(m3u.getItem(1).type.isLiveStream());
        assertEquals("Lone Pine Riders - Ballad of the Open Range", m3u.getItem(3).title);
        assertEquals(AudioItem.TrackType.FILE, m3u.getItem(3).type);

        // This playlist URL yields no playlist, so build returns null rather than an empty
        // playlist.
        assertNull(new Playlist.PlaylistExpander("id", "folder").expand(new String[] {Stations.url("/playlists/none.pls")},
                one, one, new String[] {"playlist"}).build());

        // An endless live stream given as a playlist file keeps the expander reading until it is cancelled.
        final Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("id", "folder");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                endless.expand(new String[] {Stations.url("/live/classic/stream")}, new String[] {""}, new String[] {""},
                        new String[] {"playlist"});
            }
        });
        thread.start();
        // The pause lets the thread start reading before isRunning is checked.
        Thread.sleep(300);
        assertTrue(endless.isRunning());
        endless.cancel();
        // The join has a timeout, so a cancel that fails to stop the read fails the test instead
        // of hanging it.
        thread.join(5000);
        assertFalse(endless.isRunning());
        assertTrue(endless.isCancelled());
        // A cancelled expansion builds null, just as a failed one does.
        assertNull(endless.build());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("intro.mp3", "Intro", "Jingle", AudioItem.TrackType.ASSET);
        item.artist = "Band";
        item.year = "1979";
        Parcel parcel = Parcel.obtain();
        // writeParcelable and readParcelable go through the class's CREATOR, and the data position
        // is reset to 0 between the write and the read.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.isAsset());
        assertEquals("Band", copy.artist);
        assertEquals("1979", copy.year);
        // A field that was never set comes back null.
        assertNull(copy.album);
        // areSame tells the copy apart from the empty item.
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }
}
