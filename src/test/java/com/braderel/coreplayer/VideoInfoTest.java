/*
 * Checks how VideoInfo.parseList turns a JSON array of channel objects into a map keyed by id.
 * Entries come back in ascending id order, and a later entry with the same id replaces the earlier
 * one. Malformed input yields an empty or partial map rather than an exception.
 */
package com.braderel.coreplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braderel.playerlib.PlayerTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** VideoInfo.parseList: the channel list the tiles are built from. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest extends PlayerTestKit {

    @Test
    public void listIsOrderedByIdAndLaterDuplicatesWin() {
        Map<Integer, VideoInfo> list = VideoInfo.parseList("[{\"id\":3,\"Title\":\"C\"},{\"id\":1,\"Title\":\"A\"},"
                + "{\"id\":2,\"Title\":\"B\",\"FileName\":\"clip.mp4\",\"isBuffered\":false},{\"id\":3,\"Title\":\"D\"}]");
        // Keys arrive as 3, 1, 2, 3 and come back as 1, 2, 3, so the map iterates in id order; id
        // 3 holds the last entry, the one titled D.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(list.keySet().toArray()));
        assertEquals("A", list.get(1).getTitle());
        assertEquals("D", list.get(3).getTitle());
        // Entry 1, with no FileName, is a Video and is selected; entry 2, with a FileName and
        // isBuffered false, is a File and is not selected.
        assertEquals(MediaSource.MediaType.Video, list.get(1).getType());
        assertEquals(MediaSource.MediaType.File, list.get(2).getType());
        assertTrue(list.get(1).isSelected());
        assertFalse(list.get(2).isSelected());
    }

    @Test
    public void malformedInputKeepsWhatWasRead() {
        // Non-JSON text, null and a single JSON object in place of an array all give an empty map,
        // not an exception.
        assertTrue(VideoInfo.parseList("not json").isEmpty());
        assertTrue(VideoInfo.parseList(null).isEmpty());
        assertTrue(VideoInfo.parseList("{\"id\":1}").isEmpty());
        // Only id 5 survives: what was read before the bare number 42 is kept, and the entry with
        // id 6 does not appear.
        Map<Integer, VideoInfo> partial = VideoInfo.parseList("[{\"id\":5,\"Title\":\"E\"},42,{\"id\":6}]");
        assertEquals(Arrays.asList(5), Arrays.asList(partial.keySet().toArray()));
    }
}
