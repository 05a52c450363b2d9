/*
 * Animates a two-layer side-scrolling scene. A day or night backdrop and a ground strip are cut
 * from one sprite sheet, scaled to the view height and tiled across the width. onSizeChanged
 * builds the bitmaps and the speed, then picks a backdrop and starts a Choreographer frame loop.
 * Each doFrame moves both offsets by the elapsed time and invalidates, and onDraw tiles the
 * bitmaps from those offsets. The sized flag holds back background choices made before sizing or
 * while detached until the next size change or attach.
 */
package com.raldezo.recreation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

class ScrollingBackgroundView extends View implements Choreographer.FrameCallback {

    private boolean running = false;

    private long lastFrameTime = 0;

    /**
     * Ground shift in pixels, made less negative by one ground width whenever it reaches minus
     * that width.
     */
    private float groundOffset = 0f;

    private float backgroundOffset = 0f;
    /**
     * Ground speed in pixels per second, derived in onSizeChanged and zero until then.
     */
    private float scrollSpeed;

    /**
     * Multiplier on scrollSpeed, clamped by setSpeedScale to zero or more, so 0 freezes the scene
     * and it never scrolls backwards.
     */
    private float speedScale = 1f;

    private Choreographer choreographer;

    private Bitmap backgroundDay;
    private Bitmap backgroundNight;
    private Bitmap groundBitmap;
    private Bitmap currentBackground;

    private Paint paint = new Paint();

    private int viewWidth;
    private int viewHeight;
    private int groundHeight;

    private RectF destRect = new RectF();

    // 0 = day background, 1 = night background, anything else = random pick
    private int bitmapChoice = -2;

    public ScrollingBackgroundView(Context context) {
        super(context);
        init();
    }

    /**
     * While false, chooseBackground returns without picking a backdrop.
     */
    private boolean sized = false;

    private void init() {
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        choreographer = Choreographer.getInstance();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero-size passes return before anything is built, leaving any earlier bitmaps in place.
        if (w == 0 || h == 0) {
            return;
        }

        viewWidth = w;
        viewHeight = h;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap sheet = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.combined_sprite, options);
        // The sheet holds two 288 by 512 backgrounds at x 0 and x 292, with a 4 pixel gap, and a
        // 336 by 112 ground strip at x 584.
        int bgWidth = 288, bgHeight = 512;

        // Cut the two backgrounds and the ground strip out of the sprite sheet
        Bitmap dayBg = Bitmap.createBitmap(sheet, 0, 0, bgWidth, bgHeight);
        Bitmap nightBg = Bitmap.createBitmap(sheet, bgWidth + 4, 0, bgWidth, bgHeight);
        Bitmap groundSrc = Bitmap.createBitmap(sheet, bgWidth * 2 + 8, 0, 336, 112);

        sheet.recycle();

        // For a view 1024 high the scale is 2, giving 576 by 1024 backgrounds, a 672 by 224 ground
        // strip and a speed of 2 × 1.1 × 120 = 264 pixels per second.
        float dayBgScale = (float) viewHeight / dayBg.getHeight();
        int scaledBgWidth = (int) (dayBg.getWidth() * dayBgScale);

        // This is read before backgroundNight is replaced, because the reference check only
        // matches the old bitmap.
        boolean nightShown = currentBackground == backgroundNight;
        backgroundDay = Bitmap.createScaledBitmap(dayBg, scaledBgWidth, viewHeight, false);
        backgroundNight = Bitmap.createScaledBitmap(nightBg, scaledBgWidth, viewHeight, false);
        // On the first sizing currentBackground is still null, so chooseBackground makes the pick.
        if (currentBackground != null) {
            currentBackground = nightShown ? backgroundNight : backgroundDay;
        }

        groundBitmap = Bitmap.createScaledBitmap(
                groundSrc,
                (int) (groundSrc.getWidth() * dayBgScale),
                (int) (groundSrc.getHeight() * dayBgScale),
                false
        );

        groundHeight = groundBitmap.getHeight();

        float groundScrollSpeedBase = 120f;
        float scale_multiplier = 1.1f;

        scrollSpeed = dayBgScale * scale_multiplier * groundScrollSpeedBase;

        sized = true;

        chooseBackground();

        start();

    }

    private void chooseBackground() {
        if (!sized) {
            return;
        }
        switch (bitmapChoice) {
            case 0:
                currentBackground = backgroundDay;
                break;
            case 1:
                currentBackground = backgroundNight;
                break;
            default:
                // The random pick happens only when no background is set, so later resizes keep
                // it, rescaled in onSizeChanged.
                if (currentBackground == null) {
                    currentBackground = Math.random() > 0.5 ? backgroundDay : backgroundNight;
                }
        }
        invalidate();
    }

    public void start() {
        if (!running) {
            running = true;
            // Clearing lastFrameTime makes the first frame after a restart only record its time,
            // so paused time is not turned into motion.
            lastFrameTime = 0;
            choreographer.postFrameCallback(this);
        }
    }
    public void setSpeedScale(float speedScale) {
        // Negative values become 0.
        this.speedScale = Math.max(0f, speedScale);
    }

    public void setBitmapChoice(int bitmapChoice) {
        this.bitmapChoice = bitmapChoice;
        chooseBackground();
    }

    public void stop() {
        running = false;
        choreographer.removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }

        if (lastFrameTime == 0) {
            lastFrameTime = frameTimeNanos;
        } else {
            float deltaTime = (frameTimeNanos - lastFrameTime) / 1_000_000_000f;
            lastFrameTime = frameTimeNanos;

            // Long stalls are capped, so a 200 ms gap moves the ground only 1/30 s worth, about
            // 8.8 pixels at 264 pixels per second.
            float maxDeltaTime = 1f/30f;
            if (deltaTime > maxDeltaTime) {
                deltaTime = maxDeltaTime;
            }

            if (currentBackground != null) {

                float currentSpeed = scrollSpeed * speedScale;

                // Background scrolls at half the ground speed for a parallax effect
                backgroundOffset -= (currentSpeed / 2f) * deltaTime;
                // Each step is far smaller than the width, so a single addition brings the offset
                // back into range.
                if (backgroundOffset <= -currentBackground.getWidth()) {
                    backgroundOffset += currentBackground.getWidth();
                }

                groundOffset -= currentSpeed * deltaTime;
                if (groundOffset <= -groundBitmap.getWidth()) {
                    groundOffset += groundBitmap.getWidth();
                }
                invalidate();
            }
        }
        // The callback is posted again on every running frame, even when no backdrop is set, so
        // the loop continues until stop.
        choreographer.postFrameCallback(this);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attached at the same size, onSizeChanged does not run again, so the bitmaps made
        // before are used.
        if (backgroundDay != null) {
            sized = true;
            chooseBackground();
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
        // Choices made while detached are applied once the view is attached again.
        sized = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null || currentBackground==null || groundBitmap ==null) {
            return;
        }


        // The remainder keeps the first tile at or left of 0. With width 576, offset -100 and a
        // 1080 wide view, tiles land at -100, 476 and 1052.
        float startBgX = backgroundOffset % currentBackground.getWidth();

        for (float x = startBgX; x < viewWidth; x += currentBackground.getWidth()) {

            canvas.drawBitmap(currentBackground, x, 0, paint);
        }

        // Keeps the ground strip flush with the bottom edge.
        float groundDrawY = viewHeight - groundHeight;

        float startGroundX = groundOffset % groundBitmap.getWidth();

        for (float x = startGroundX; x < viewWidth; x += groundBitmap.getWidth()) {

            // The destination matches the bitmap size, so no scaling occurs, and the one RectF is
            // reused on every draw.
            destRect.set(x, groundDrawY, x + groundBitmap.getWidth(), viewHeight);

            canvas.drawBitmap(groundBitmap, null, destRect, paint);
        }



    }
}
