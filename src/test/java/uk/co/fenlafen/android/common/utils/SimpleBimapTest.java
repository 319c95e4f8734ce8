/*
 * Checks that SimpleBimap keeps its two directions in step on lookup, removal and a clashing put.
 */
package uk.co.fenlafen.android.common.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SimpleBimapTest {

    @Test
    public void looksUpBothWaysAndRemoves() {
        SimpleBimap<String, Integer> bimap = new SimpleBimap<String, Integer>();
        bimap.put("a", 1);
        bimap.put("b", 2);
        assertEquals(Integer.valueOf(1), bimap.getRightForLeft("a"));
        assertEquals("b", bimap.getLeftForRight(2));

        // Removing by left also drops the paired right value 1, as the containsRight check shows.
        bimap.removeLeft("a");
        assertFalse(bimap.containsLeft("a"));
        assertFalse(bimap.containsRight(1));
        bimap.removeRight(2);
        assertTrue(bimap.leftSet().isEmpty());
        assertTrue(bimap.rightSet().isEmpty());
    }

    @Test
    public void aClashingPairReplacesBothOldPairs() {
        SimpleBimap<String, Integer> bimap = new SimpleBimap<String, Integer>();
        bimap.put("a", 1);
        bimap.put("b", 2);
        // The pair "a"→2 clashes with "a"→1 on the left and "b"→2 on the right, so both old pairs
        // go and only a↔2 remains.
        bimap.put("a", 2);
        assertEquals(Integer.valueOf(2), bimap.getRightForLeft("a"));
        assertEquals("a", bimap.getLeftForRight(2));
        assertNull(bimap.getRightForLeft("b"));
        assertNull(bimap.getLeftForRight(1));
        assertEquals(1, bimap.leftSet().size());
        assertEquals(1, bimap.rightSet().size());
    }
}
