package com.cyrotia.mtg.model.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** The points filter takes a tag's points from its whole subtree and shows two levels of tags. */
public class PoiTagIndexTest {

    @Test
    public void subtreePointsAndTwoLevelTree() {
        PoiTagIndex root = new Gson().fromJson("{childTags:{sight:{dictionaryNodeId:'1',path:'sight',"
                + "poiIds:['a'],childTags:{museum:{poiIds:['b'],childTags:{art:{poiIds:['c']}}}}}}}",
                PoiTagIndex.class);
        PoiTagIndex sight = root.getChildTag("sight");
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), sight.getAllPoiIds());

        root.reduceTreeLevels();
        PoiTagIndex museum = sight.getChildTag("museum");
        assertTrue(museum.getChildTags().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), museum.getAllPoiIds());
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), root.getAllPoiIds());
    }
}
