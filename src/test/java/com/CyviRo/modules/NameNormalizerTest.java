/*
 * Fixes what NameNormalizer returns for sample file names, a display name, and similarity scores.
 */
package com.CyviRo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NameNormalizerTest {

    @Test
    void normalizeModNameStopsAtVersionAndDropsKeywords() {
        // Everything from the first version segment on is dropped.
        assertEquals("jei", NameNormalizer.normalizeModName("jei-1.20.1-forge-15.2.0.jar"));
        assertEquals("steves-carts", NameNormalizer.normalizeModName("Steve's_Carts-Mod.jar"));
        assertEquals("twilightforest", NameNormalizer.normalizeModName("【暮色森林】TwilightForestMod[1.20].jar"));
        assertEquals("rocksandstones", NameNormalizer.normalizeModName("[fabric]Rocks&Stones mod.jar"));
        // Only keywords are left, so null is expected.
        assertNull(NameNormalizer.normalizeModName("Fabric-Mod-1.0.jar"));
    }

    @Test
    void normalizeDisplayNameGivesUnknownWhenNothingIsLeft() {
        // The display-name variant gives "unknown" where no name remains, instead of null.
        assertEquals("unknown", NameNormalizer.normalizeDisplayName("Forge Mod"));
    }

    @Test
    void calculateSimilarityCountsEachCharacterOnce() {
        // "aa" against "a" gives 50.0 because each character counts once; an empty string scores
        // 0.0.
        assertEquals(50.0, NameNormalizer.calculateSimilarity("aa", "a"));
        assertEquals(0.0, NameNormalizer.calculateSimilarity("", "a"));
    }
}
