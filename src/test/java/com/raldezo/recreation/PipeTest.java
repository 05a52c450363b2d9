/*
 * Unit-tests Pipe on its own, with a pipe 640 px tall and 100 px wide at x 300, and scale 2 so
 * each cap is 48 px. Gap 200, play height 800 and top inset 50 give the gap 600 px of room, which
 * puts the gap's top edge between y 50 and 650.
 */
package com.raldezo.recreation;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PipeTest {

    private static final int GAP = 200, PLAY_HEIGHT = 800, TOP = 50;

    private Pipe pipe(float variation) {
        // Set before every pipe, because the scale is static and other tests may change it.
        Pipe.setScale(2f);
        Pipe pipe = new Pipe(300f, 100, 640);
        pipe.reset(GAP, PLAY_HEIGHT, TOP, variation);
        return pipe;
    }

    @Test
    public void theGapStaysInThePlayAreaAndVariationZeroCentresIt() {
        // Variation 3 pushes the raw offset far beyond the free room, so it exercises the clamp in
        // reset.
        for (float variation : new float[] {1f, 3f}) {
            for (int i = 0; i < 200; i++) {
                Pipe pipe = pipe(variation);
                float gapTop = pipe.topY() + pipe.height, gapBottom = pipe.lowerTopY(GAP);
                assertTrue(gapTop >= TOP && gapBottom <= TOP + PLAY_HEIGHT);
                // The upper pipe must reach the top inset and the lower pipe the ground, leaving
                // no opening around either pipe.
                assertTrue(pipe.topY() <= TOP);
                assertTrue(gapBottom + pipe.height >= TOP + PLAY_HEIGHT);
            }
        }
        Pipe centred = pipe(0f);
        // Variation 0 puts the gap's top at 50 + (800 − 200)/2 = 350.
        assertEquals(TOP + (PLAY_HEIGHT - GAP) / 2f, centred.topY() + centred.height, 0.001f);
    }

    @Test
    public void theHitAreasCoverBothPipesAsDrawnAndNothingOfTheGap() {
        Pipe pipe = pipe(0.5f);
        Rect top = pipe.topRect(1.5f), upperGap = pipe.upperGapRect(GAP, 1.5f);
        Rect lowerGap = pipe.lowerGapRect(GAP, 1.5f), bottom = pipe.bottomRect(1.5f);
        for (Rect rect : new Rect[] {top, upperGap, lowerGap, bottom}) {
            // Width scale 1.5 draws 150 px centred on the 100 px column at x 300, so every
            // rectangle spans 275 to 425.
            assertEquals(275, rect.left);
            assertEquals(425, rect.right);
        }
        assertEquals((int) pipe.topY(), top.top);
        // Each pipe's body and cap meet exactly, so no row of pixels is left without a hit area.
        assertEquals(top.bottom, upperGap.top);
        assertEquals((int) (pipe.topY() + pipe.height), upperGap.bottom);
        assertEquals((int) pipe.lowerTopY(GAP), lowerGap.top);
        assertEquals(lowerGap.bottom, bottom.top);
        assertEquals((int) (pipe.lowerTopY(GAP) + pipe.height), bottom.bottom);
        Rect gap = new Rect(275, upperGap.bottom, 425, lowerGap.top);
        for (Rect rect : new Rect[] {top, upperGap, lowerGap, bottom}) {
            // Rect.intersects treats shared edges as no overlap, so the caps that touch the gap
            // still pass.
            assertFalse(Rect.intersects(rect, gap));
        }
    }

    @Test
    public void movingPipesBobWhileBoostedAndSettleBackAtRest() {
        Pipe pipe = pipe(0.5f);
        float rest = pipe.topY();
        float offset = 0f;
        // One unpaused move bobs the pipe by sin(phase) × 60, away from rest.
        pipe.move(true, offset, 60f, false);
        assertNotEquals(rest, pipe.topY(), 0.001f);
        float moved = pipe.topY();
        // Copied, because topRect returns the same object on every call.
        Rect top = new Rect(pipe.topRect(1f));
        // The lower pipe moves with the upper one, so the gap keeps its size.
        assertEquals(moved + pipe.height + GAP, pipe.lowerTopY(GAP), 0.001f);
        assertEquals((int) moved, top.top);

        int frames = 0;
        // advanceBoost arms settling on its first call, and paused moves then carry the pipe on
        // until its sine changes sign. At 0.05 rad per step a zero is crossed within about 63
        // steps, well under the 200 allowed.
        while (!pipe.advanceBoost()) {
            offset += 0.05f;
            pipe.move(true, offset, 60f, true);
            assertTrue(++frames < 200);
        }
        assertEquals(rest, pipe.topY(), 0.001f);
        // Once the pipe is at rest, a paused boost no longer moves it.
        pipe.move(true, offset + 1f, 60f, true);
        assertEquals(rest, pipe.topY(), 0.001f);
        // An unpaused move clears the rest, and the pipe bobs again.
        pipe.move(true, offset + 1f, 60f, false);
        assertNotEquals(rest, pipe.topY(), 0.001f);
    }
}
