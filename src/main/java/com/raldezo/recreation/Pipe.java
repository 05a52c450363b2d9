/*
 * Holds the geometry of one pipe column and answers collision checks from it. reset fixes the
 * gap's rest height inside the play area. move adds a sine-wave offset while a boost runs. topY
 * and lowerTopY add that offset to the rest height, so every hit rectangle follows the bobbing
 * pipe. The four hit rectangles are reused objects that each call overwrites, so a caller that
 * keeps one across calls must copy it.
 */
package com.raldezo.recreation;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

/**
 * One column of an upper and a lower pipe with a gap between them. x is the column's left edge,
 * width its unscaled drawn width and height the height of each pipe. Moving pipes bob the gap up
 * and down around the rest position that reset chooses.
 */
class Pipe {

    /**
     * Height in sprite pixels of the cap at each pipe's gap end, which has hit areas of its own.
     */
    private static final float CAP_HEIGHT = 24f;
    /**
     * One generator serves every pipe, both for the bob phase and for placing the gap.
     */
    private static final Random random = new Random();
    /**
     * Static, so one setScale call changes the cap height of every pipe, existing ones included;
     * it is 1 until set.
     */
    private static float scale = 1f;

    float x;
    int width, height;
    boolean passed = false;
    Paint paint = new Paint();

    /**
     * Set by reset and read by bottomRect, which takes no gap argument; the other hit methods use
     * the gap passed to them.
     */
    private int gap;
    /**
     * gapTop is the rest y of the gap's top edge and moveY the bob offset added to it; reset puts
     * moveY back to 0.
     */
    private float gapTop, moveY = 0;
    /**
     * Each pipe bobs with a phase of its own, so neighbours are out of step.
     */
    private final float phase = random.nextFloat() * 2f * (float) Math.PI;
    /**
     * settling asks move to stop at the next pass through rest, and atRest then holds moveY at 0
     * until an unpaused move clears both.
     */
    private boolean settling = false, atRest = true;
    /**
     * Reused on every call, so collision checks allocate nothing; each getter overwrites only its
     * own rectangle.
     */
    private final Rect topRect = new Rect(), bottomRect = new Rect(), upperGapRect = new Rect(), lowerGapRect = new Rect();

    static void setScale(float scale) {
        Pipe.scale = scale;
    }

    Pipe(float x, int width, int height) {
        this.x = x;
        this.width = width;
        this.height = height;
        // With filtering and anti-aliasing off, scaled sprite pixels are drawn sharp rather than
        // blurred.
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
    }

    /**
     * Places a new gap in the play area, which runs from topInset down to topInset + playHeight.
     * Variation 0 centres it and 1 spreads it over the whole free range. The gap never moves so
     * far that the upper pipe misses the top of the play area or the lower one the ground.
     */
    void reset(int gap, int playHeight, int topInset, float variation) {
        this.gap = gap;
        // free is the room the gap can slide in; with play height 800 and gap 200 it is 600.
        float free = playHeight - gap;
        // Starts from the centred offset free/2 and shifts it by up to variation times that amount
        // either way: with free 600, variation 1 and a random factor of 0.5 the offset is 300 ×
        // 1.5 = 450.
        float offset = free / 2f * (1f + (random.nextFloat() * 2f - 1f) * variation);
        // Keeps offset ≤ height, so the upper pipe still reaches topInset, and offset ≥ free −
        // height, so the lower pipe still reaches the ground; with height 640 and free 600 the
        // range is 0 to 600. Where the two bounds cross, the lower bound wins.
        offset = Math.max(Math.max(0f, free - height), Math.min(Math.min(free, height), offset));
        gapTop = topInset + offset;
        // A new gap starts at rest and drops any bob left from the pipe's last use.
        moveY = 0;
    }

    void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    /**
     * This is the upper pipe's top edge; the pipe ends height pixels lower, at the gap's top.
     */
    float topY() {
        return gapTop + moveY - height;
    }

    /**
     * The lower pipe's top edge, gap pixels below the gap's top; callers pass the same gap that
     * reset received.
     */
    float lowerTopY(int gap) {
        return gapTop + moveY + gap;
    }

    Rect topRect(float widthScale) {
        // The upper pipe without its cap, which upperGapRect covers on its own, so the two
        // rectangles meet without overlapping.
        return hitRect(topRect, widthScale, topY(), topY() + height - CAP_HEIGHT * scale);
    }

    Rect upperGapRect(int gap, float widthScale) {
        return hitRect(upperGapRect, widthScale, topY() + height - CAP_HEIGHT * scale, topY() + height);
    }

    Rect lowerGapRect(int gap, float widthScale) {
        return hitRect(lowerGapRect, widthScale, lowerTopY(gap), lowerTopY(gap) + CAP_HEIGHT * scale);
    }

    Rect bottomRect(float widthScale) {
        // Uses the gap stored by reset and starts exactly where lowerGapRect ends.
        return hitRect(bottomRect, widthScale, lowerTopY(gap) + CAP_HEIGHT * scale, lowerTopY(gap) + height);
    }

    /**
     * The drawn width is width × widthScale, centred on the column as GameView draws it.
     */
    private Rect hitRect(Rect rect, float widthScale, float top, float bottom) {
        // Example: width 100 at widthScale 1.5 draws 150 wide, so left moves 25 px back from x;
        // with x at 300 the rectangle spans 275 to 425.
        float drawWidth = width * widthScale;
        float left = x - (drawWidth - width) / 2f;
        // The int casts truncate, but neighbouring rectangles stay flush because they are cut from
        // the same float edge.
        rect.set((int) left, (int) top, (int) (left + drawWidth), (int) bottom);
        return rect;
    }

    /**
     * While the boost runs the gap bobs by moveOffset around its rest height. Once it is paused
     * the pipe keeps bobbing, and after advanceBoost has been called it stops the first time it
     * passes its rest height.
     */
    void move(boolean boostActive, float pipeOffset, float moveOffset, boolean boostPaused) {
        // Without a boost the pipe keeps whatever offset it last had.
        if (!boostActive) return;
        // An unpaused boost cancels any settling, so the pipe bobs again even after it has come to
        // rest.
        if (!boostPaused) settling = atRest = false;
        if (atRest) return;
        // The gap bobs ±moveOffset around rest; pipeOffset advances the wave and phase keeps
        // neighbouring pipes apart.
        float y = (float) Math.sin(pipeOffset + phase) * moveOffset;
        // A product of zero or less means the sine has reached or crossed zero since the last
        // frame, so the pipe is at or past rest. Snapping to 0 there stops it without a jump.
        if (settling && y * moveY <= 0) {
            y = 0;
            atRest = true;
        }
        moveY = y;
    }

    /**
     * Lets the pipe settle at its next pass through rest, and returns true once it is there.
     */
    boolean advanceBoost() {
        // The first call only arms settling, and a later call returns true once move has brought
        // the pipe back. A pipe that is already at rest returns true at once.
        settling = true;
        return atRest;
    }
}
