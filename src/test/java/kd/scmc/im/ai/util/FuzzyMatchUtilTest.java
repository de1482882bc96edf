/*
 * Pins the scores FuzzyMatchUtil.calculateMatchScore is expected to give: 1.0 when the texts
 * differ only in case and outer spaces, lower fixed scores for prefix, pinyin, partial-pinyin and
 * initials matches, and 0.0 for empty or null input.
 */
package kd.scmc.im.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FuzzyMatchUtilTest {
    @Test
    void scoresFollowTheStrongestSignal() {
        assertEquals(1.0, FuzzyMatchUtil.calculateMatchScore(" M3 Screw ", "m3 screw"));
        assertEquals(0.90, FuzzyMatchUtil.calculateMatchScore("螺丝", "螺丝刀"));
        assertEquals(0.92, FuzzyMatchUtil.calculateMatchScore("luosidao", "螺丝刀"));
        assertEquals(0.85, FuzzyMatchUtil.calculateMatchScore("sidao", "螺丝刀"));
        assertEquals(0.82, FuzzyMatchUtil.calculateMatchScore("lsd", "螺丝刀"));
        assertEquals(0.0, FuzzyMatchUtil.calculateMatchScore("", "螺丝刀"));
        assertEquals(0.0, FuzzyMatchUtil.calculateMatchScore("螺丝", null));
    }
}
