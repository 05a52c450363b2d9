/*
 * Records where and how the bird was drawn at one moment and moves that copy left as time passes.
 * The point keeps no age of its own.
 */
package com.raldezo.recreation;

/**
 * One faded copy of the bird left behind for the trail. row and col pick the frame in
 * GameView's birdFrameSets, and a hue of -1 means the copy is not tinted.
 */
class TrailPoint {

    /**
     * How fast a point drifts back from where the bird was, in px/s.
     */
    private static final float DRIFT_PER_SECOND = 240f;

    /**
     * Screen position and rotation of the copy; only x changes after construction.
     */
    float x, y, angle, hue;
    int row, col;

    TrailPoint(float x, float y, float angle, int row, int col, float hue) {
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.row = row;
        this.col = col;
        this.hue = hue;
    }

    /**
     * Ages the point by dt seconds, so the older points stream out behind the bird.
     */
    void update(float dt) {
        // At 240 px/s, a 16 ms frame moves a point 3.84 px to the left; a longer dt moves it
        // further in proportion.
        x -= DRIFT_PER_SECOND * dt;
    }
}
