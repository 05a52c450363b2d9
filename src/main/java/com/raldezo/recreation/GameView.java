/*
 * Runs a flap-and-dodge game inside one custom Android View. A Choreographer frame callback
 * (doFrame) works out a clamped time step and passes it to update, which moves scrolling, bird
 * physics, pipes, scoring and the GameState machine; invalidate then makes onDraw paint the frame
 * from those same fields. Nothing is laid out until both the view size and the system-bar insets
 * are known. updateLayout then derives a pixel scale from the play-area height, scales every
 * sprite once and calls resetGame, which rereads the SharedPreferences settings and rebuilds the
 * pipe row. Touches either flap the bird or press on-screen buttons, and a button acts only when
 * the finger is released inside it. States run HOME, TRANSITION_TO_WAITING, WAITING, PLAYING,
 * GAME_OVER, PANEL_SLIDING, and restart returns to TRANSITION_TO_WAITING.
 */
package com.raldezo.recreation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The view is its own Choreographer.FrameCallback, so doFrame receives each vsync and reposts
 * itself while running is true. Sound playback is the one piece of work handed off, to
 * soundExecutor.
 */
class GameView extends View implements Choreographer.FrameCallback {

    /**
     * Selects which branch of update, onDraw and onTouchEvent runs. gameOver, onTouchEvent, update
     * and updateLayout all assign it.
     */
    private GameState state = GameState.HOME;

    /**
     * background is whichever of backgroundDay or backgroundNight resetGame picked. pipeTopTile
     * and pipeBottomTile point at the flipped and upright pipe sprites.
     */
    private Bitmap background, groundTile, pipeTopTile, pipeBottomTile;
    /**
     * birdFrames holds the three wing frames of the current bird color, copied element by element
     * from one row of birdFrameSets in resetGame. digits are the in-play score glyphs and
     * panelDigits the smaller glyphs on the game-over panel.
     */
    private Bitmap[] birdFrames = new Bitmap[3], medals = new Bitmap[4], digits = new Bitmap[10], panelDigits = new Bitmap[10];
    private Bitmap backgroundRaw, backgroundNightRaw, groundRaw, pipeRaw, titleRaw, tapHintRaw, scoreButtonRaw, readyRaw, scorePanelRaw, medalPanelRaw, playButtonRaw, settingsIconRaw;
    /**
     * Unscaled bird sprites indexed [color][frame], in the order loadBitmaps decodes them.
     * scaleBitmaps turns each one into the matching birdFrameSets entry.
     */
    private Bitmap[][] birdFramesRaw = new Bitmap[3][3];
    private Bitmap[] medalRaw = new Bitmap[4];
    private Bitmap titleSprite, tapHint, scoreButton, readyMessage, scorePanel, medalPanel, playButton, settingsIcon;
    private Bitmap backgroundDay, backgroundNight, pipeSprite, pipeSpriteFlipped;
    private Bitmap[][] birdFrameSets = new Bitmap[3][3];
    private Bitmap[] digitsRaw = new Bitmap[10];
    private Bitmap currentMedal;
    private SoundPool soundPool;
    /**
     * SoundPool stream IDs returned by load. playSound skips an ID of 0.
     */
    private int flapSound, pointSound, hitSound, dieSound, swooshSound;
    /**
     * Has a single worker, so sound requests run in the order they were submitted.
     */
    private ExecutorService soundExecutor;

    private Choreographer choreographer;
    /**
     * A value of 0 means no previous frame time, and doFrame then only records a timestamp instead
     * of stepping the game.
     */
    private long lastFrameNanos = 0;
    private boolean running = false;
    private boolean initialized = false;

    /**
     * topInset and bottomInset start at -1 so updateLayout can tell that the insets listener has
     * not run yet.
     */
    private int viewWidth, viewHeight, topInset = -1, bottomInset = -1, groundHeight;
    /**
     * scale maps sprite pixels to screen pixels. uiScale is an extra shrink applied to the
     * game-over panels and restart button when the medal panel is too wide.
     */
    private float uiScale = 1.0f, scale;

    private float birdX, birdY, birdVelocity, birdAngle;
    private int birdColor;
    private int frameIndex = 0;
    private long lastFlapMillis = 0;
    /**
     * A wing-animation window: in PLAYING the wings cycle only for this many milliseconds after
     * the last flap, unless infinite flap is on.
     */
    private long flapAnimationMillis = 480L;

    /**
     * Reused draw rectangles, so drawing creates no RectF per frame.
     */
    private RectF groundRectF = new RectF(), playRectF = new RectF(), scoreRectF = new RectF(), panelRectF = new RectF(), medalRectF = new RectF(), currentMedalRectF = new RectF(), restartRectF = new RectF(), digitRectF = new RectF(), readyRectF = new RectF(), settingsRectF = new RectF(), pipeRectF = new RectF();
    /**
     * Hit-test rectangles, written while drawing and read by onTouchEvent. playRect serves both
     * the home Play button and the restart button on the panel.
     */
    private Rect birdRect = new Rect(), playRect = new Rect(), scoreRect = new Rect(), settingsRect = new Rect();
    private Paint spritePaint, birdPaint, flashPaint, fadePaint, dimPaint, trailPaint;

    private Matrix birdMatrix = new Matrix();

    private List<Pipe> pipes;
    private Deque<TrailPoint> trailPoints;

    private float groundX = 0, backgroundX = 0;
    /**
     * flashAlpha is an int, so its decay in update truncates and eventually reaches 0.
     */
    private int pipeSpacing, pipeGap, flashAlpha = 0, score = 0, highScore = 0;

    private SharedPreferences prefs;
    private boolean tierOneReached = false, tierTwoReached = false;
    private Random random = new Random();

    /**
     * Base speeds derived only from scale, in pixels per second (or degrees per second for
     * rotation). resetGame applies preferences and direction to them to get the bird and pipe
     * values below.
     */
    private float gravityPerSecond, flapVelocityPerSecond, pipeSpeedPerSecond, hangSpeedPerSecond, maxRotationSpeedPerSecond;
    /**
     * Effective values in use for the current round. Their sign flips in upside-down or
     * reverse-pipe modes.
     */
    private float birdGravity, birdFlapVelocity, pipeSpeed, birdHangSpeed, birdMaxRotationSpeed, fadeSpeed;

    private final float marginFraction = 0.025f, buttonGapFraction = 0.05f, settingsIconScale = 0.75f;
    private final float pipeGapDefaultFactor = 2.2f, panelDigitScale = 0.6f;
    /**
     * Offsets in unscaled sprite pixels inside the medal panel. drawPanel multiplies them by scale
     * and uiScale.
     */
    private final int scoreTextY = 55, bestTextY = 98, medalOffsetX = 31, medalOffsetY = 45;
    private final float minHitboxScale = 0.1f, minHitboxOffset = 0.1f;

    private float panelY;
    private int panelTargetY;

    private float fadeAlpha = 0;
    private long tierStartMillis = 0, hangStartMillis = 0, panelStartMillis = 0;
    private boolean fadingOut = false, panelTransitionPending = false;

    /**
     * Compared by identity with ==, against playRect, scoreRect or settingsRect.
     */
    private Rect pressedRect = null;
    private float pressOffset = 0;
    private boolean boostActive = false, boostPaused = false;
    /**
     * pipeSpeedStep is a per-tick amount at 120 ticks per second. update multiplies it by 120 *
     * dt.
     */
    private float pipeOffset = 0, pipeSpeedStep = 0.03f;
    private float pipeMoveTarget, pipeMoveOffset = 0;
    private final long tierMoveDurationMillis = 30000L;
    private final float gameOverGravityFactor = 1.5f;
    private final long hangDelayMillis = 100L;
    private final float panelLerpDecay = 0.95f;
    private final long iconSlideDelayMillis = 25L;
    private final float iconLerpDecay = 0.92f, flashFadeDecay = 0.94f;
    /**
     * settingsIconY of -1 means the panel's settings icon has not started sliding in. drawPanel
     * skips the icon until the value changes.
     */
    private float settingsIconY = -1, settingsIconTargetY;
    private boolean iconSlideDone = false;

    private int prefBirdColor, prefBackground, prefPipeColor, gameOverOpacityPercent, scoreMultiplier;
    private boolean soundEnabled, wingAnimationEnabled, movingPipesEnabled, noClipEnabled, rainbowBirdEnabled, upsideDownEnabled, reversePipesEnabled, hapticEnabled, trailEnabled, ghostModeEnabled, randomPipeColors, infiniteFlapEnabled;
    private float gameSpeed, gravityScale, jumpStrengthScale, pipeGapScale, birdHangDelay, pipeSpacingScale, birdHitbox, pipeVariation, pipeSpeedVariation, birdSize, pipeWidth;
    private float rainbowHue = 0f;
    private int pipeMoveTierOne, pipeMoveTierTwo;
    private boolean hideSettingsIcon;
    private float bgScrollSpeed, groundScrollSpeed;
    private int displayedScore = 0;
    private long scoreTickStartMillis = 0;
    /**
     * Count-up interval for large gaps in the panel score. The slow value is used once the gap is
     * 10 or less.
     */
    private final long tickFastMillis = 8;
    private final long tickSlowMillis = 45;

    public GameView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Multiplies a fraction by a size and truncates. For example, 0.5 with 1024 gives pixel offset
     * 512 in the sprite sheet.
     */
    private int scaleToInt(double val, int size) {
        return (int) (val * size);
    }

    /**
     * Nearest-neighbour scaling by scale keeps hard pixel edges. If the result would be 0 pixels
     * wide or high, it returns a blank 1×1 bitmap so later getWidth and draw calls still have a
     * bitmap.
     */
    private Bitmap scaleBitmap(Bitmap src) {
        if (src == null) return null;
        int newWidth = (int) (src.getWidth() * scale);
        int newHeight = (int) (src.getHeight() * scale);
        if (newWidth <= 0 || newHeight <= 0) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, false);
    }

    private Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height) {
        return Bitmap.createBitmap(src, x, y, width, height);
    }

    /**
     * Maps a pipe color index to a filter. Index 0 and any unknown index give null, meaning no
     * tint, and indices 1–8 give a MULTIPLY tint except 4, which SRC_ATOP-paints a solid color
     * over the sprite's opaque pixels. With reverse pipes, index 0 gets index 1's filter instead.
     */
    private ColorFilter tintFilter(int colorIndex) {
        if (reversePipesEnabled && colorIndex == 0) {
            return new PorterDuffColorFilter(0xFFD05050, PorterDuff.Mode.MULTIPLY);
        }
        switch (colorIndex) {
            case 1: return new PorterDuffColorFilter(0xFFD05050, PorterDuff.Mode.MULTIPLY);
            case 2: return new PorterDuffColorFilter(0xFF6080E0, PorterDuff.Mode.MULTIPLY);
            case 3: return new PorterDuffColorFilter(0xFFE0E060, PorterDuff.Mode.MULTIPLY);
            case 4: return new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
            case 5: return new PorterDuffColorFilter(0xFFE878E8, PorterDuff.Mode.MULTIPLY);
            case 6: return new PorterDuffColorFilter(0xFF505050, PorterDuff.Mode.MULTIPLY);
            case 7: return new PorterDuffColorFilter(0xFF9040D0, PorterDuff.Mode.MULTIPLY);
            case 8: return new PorterDuffColorFilter(0xFFE89030, PorterDuff.Mode.MULTIPLY);
            default: return null;
        }
    }

    /**
     * Advances one frame of dt seconds. It scrolls the scenery, picks the wing frame, ages the
     * trail, runs the current state's logic, then moves, scores and recycles pipes. It ends by
     * decaying the flash, refreshing the hitbox and, only in PLAYING, checking collisions, so the
     * hitbox always reflects this frame's position.
     */
    private void update(float dt) {
        // Scenery stops once the bird has died and stays still behind the panel.
        if (state != GameState.GAME_OVER && state != GameState.PANEL_SLIDING) {
            // Background speed is a fraction of pipe speed; the default 0.5 gives half-speed
            // parallax. Both speeds inherit pipeSpeed's sign, so reversed pipes scroll the scenery
            // the other way.
            float currentBgSpeed = bgScrollSpeed * pipeSpeed;
            float currentGroundSpeed = pipeSpeed * groundScrollSpeed;

            float bgTileWidth = background.getWidth();
            backgroundX -= currentBgSpeed * dt;
            // Wrapping by one tile width keeps the offset within a tile, so the float never grows
            // without bound. onDraw tiles from this offset.
            if (currentBgSpeed > 0f && backgroundX <= -bgTileWidth) {
                backgroundX += bgTileWidth;
            } else if (currentBgSpeed < 0f && backgroundX >= bgTileWidth) {
                backgroundX -= bgTileWidth;
            }

            float groundTileWidth = groundTile.getWidth();
            groundX -= currentGroundSpeed * dt;
            if (currentGroundSpeed > 0f && groundX <= -groundTileWidth) {
                groundX += groundTileWidth;
            } else if (currentGroundSpeed < 0f && groundX >= groundTileWidth) {
                groundX -= groundTileWidth;
            }
        }

        // With infinite flap on, the wings never stop. Otherwise they animate only within
        // flapAnimationMillis of the last flap.
        boolean shouldAnimate = wingAnimationEnabled && (infiniteFlapEnabled || (System.currentTimeMillis() - lastFlapMillis < flapAnimationMillis));

        // While playing, the wing cycle is 75 ms per frame over 3 frames (225 ms). When no flap is
        // recent, frame 1 is held.
        if (state == GameState.PLAYING) {
            if (!shouldAnimate) frameIndex = 1;
            else frameIndex = (int) ((System.currentTimeMillis() / 75) % birdFrames.length);
        } else if (state == GameState.HOME || state == GameState.TRANSITION_TO_WAITING || state == GameState.WAITING) {
            // Idle screens flap at half speed, 150 ms per frame, when wing animation is enabled.
            if (!wingAnimationEnabled) frameIndex = 1;
            else frameIndex = (int) ((System.currentTimeMillis() / 150) % birdFrames.length);
        }

        if (rainbowBirdEnabled) {
            // 150 degrees per second, so the hue wraps through 360 every 2.4 s.
            rainbowHue = (rainbowHue + 150f * dt) % 360f;
        }

        // Records a point each frame while playing or dying and drops the oldest first, so at most
        // 15 points are kept.
        if (trailEnabled && (state == GameState.PLAYING || state == GameState.GAME_OVER)) {
            if (trailPoints.size() >= 15) trailPoints.pollFirst();
            trailPoints.add(new TrailPoint(birdX, birdY, birdAngle, birdColor, frameIndex, rainbowBirdEnabled ? rainbowHue : -1f));
        }
        // Every stored point is aged every frame, even in states that stop adding points.
        for (TrailPoint p : trailPoints) {
            p.update(dt);
        }

        switch (state) {
            case HOME:
                birdX = viewWidth / 2f;
                // Bobs around the middle of the area above the ground: amplitude 6 * scale pixels,
                // period 2π·200 ≈ 1257 ms.
                birdY = topInset + (playAreaHeight() - groundHeight)/2f + (float)(Math.sin(System.currentTimeMillis() / 200.0) * 6 * scale);
                if (upsideDownEnabled) {
                    // The canvas is mirrored vertically in this mode, so the y is mirrored too,
                    // after being pushed 18% of the play height further down.
                    birdY = viewHeight - (birdY + playAreaHeight() * 0.18f);
                    birdAngle = 0f;
                } else {
                    birdAngle = 0f;
                }
                break;
            case TRANSITION_TO_WAITING:
                birdY = topInset + (playAreaHeight() - groundHeight)/2f + (float)(Math.sin(System.currentTimeMillis() / 200.0) * 6 * scale);
                if (upsideDownEnabled) birdY = viewHeight - birdY;
                birdAngle = 0f;
                // The first half of the transition darkens the screen at fadeSpeed (800 alpha per
                // second), reaching 255 in about 0.32 s.
                if (fadingOut) {
                    fadeAlpha += fadeSpeed * dt;
                    if (fadeAlpha >= 255) {
                        fadeAlpha = 255;
                        fadingOut = false;
                        // The bird jumps to its WAITING x while the screen is fully black, hiding
                        // the move. With reversed pipes the width is doubled, so x is 2/3 of the
                        // view.
                        int screenWidth = reversePipesEnabled ? viewWidth * 2 : viewWidth;
                        birdX = screenWidth / 3f;
                    }
                } else {
                    // The second half fades back in, and when alpha reaches 0 the game starts
                    // waiting for the first tap.
                    fadeAlpha -= fadeSpeed * dt;
                    if (fadeAlpha <= 0) {
                        fadeAlpha = 0;
                        state = GameState.WAITING;
                    }
                }
                break;
            case WAITING:
                int screenWidth = reversePipesEnabled ? viewWidth * 2 : viewWidth;
                birdX = screenWidth / 3f;
                birdY = topInset + (playAreaHeight() - groundHeight) / 2f + (float) (Math.sin(System.currentTimeMillis() / 200.0) * 6 * scale);
                if (upsideDownEnabled) {
                    birdY = viewHeight - birdY;
                    birdAngle = 0f;
                } else {
                    birdAngle = 0f;
                }
                break;
            case PLAYING:
                // Velocity is updated before position. At scale 4, gravity is 0.1·4·14400 = 5760
                // px/s², so one 1/60 s step adds 96 px/s.
                birdVelocity += birdGravity * dt;
                birdY += birdVelocity * dt;
                // Rising tilts the nose toward -25° at 720°/s. The bird noses down toward 90° at
                // birdMaxRotationSpeed only once it falls faster than birdHangSpeed
                // (2.7·scale·120, 1296 px/s at scale 4), and between the two the angle holds.
                // Upside-down mode mirrors every sign.
                if (upsideDownEnabled) {
                    if (birdVelocity > 0) birdAngle = Math.min(25f, birdAngle + dt * 720f);
                    else if (birdVelocity < -birdHangSpeed) birdAngle = Math.max(-90f, birdAngle - birdMaxRotationSpeed * dt);
                } else {
                    if (birdVelocity < 0) birdAngle = Math.max(-25f, birdAngle - dt * 720f);
                    else if (birdVelocity > birdHangSpeed) birdAngle = Math.min(90f, birdAngle + birdMaxRotationSpeed * dt);
                }
                break;
            case GAME_OVER:
                // The top of the ground band. In upside-down mode the drawn floor is the top
                // inset, so the test below switches edges.
                float groundY = viewHeight - bottomInset - groundHeight;
                float birdHalfHeight = (birdFrames[1].getHeight() * birdSize) / 2f;
                boolean hitFloorOrCeiling = upsideDownEnabled ? (birdY - birdHalfHeight <= topInset) : (birdY + birdHalfHeight >= groundY);
                // On contact the bird is clamped to the surface, pointed straight down and given
                // the resting wing frame.
                if (hitFloorOrCeiling) {
                    if(upsideDownEnabled) {
                        birdY = topInset + birdHalfHeight;
                        birdAngle = -90f;
                    } else {
                        birdY = groundY - birdHalfHeight;
                        birdAngle = 90f;
                    }
                    frameIndex = 1;
                    // Timestamps the first contact. While the 100 ms wait is running, the break
                    // skips the reset at the end of this case, so the timestamp survives between
                    // frames.
                    if (hangStartMillis == 0) hangStartMillis = System.currentTimeMillis();
                    // The bird rests on the ground briefly before the panel slides in
                    if (System.currentTimeMillis() - hangStartMillis <= hangDelayMillis) break;
                    float scaledScorePanelHeight = scorePanel.getHeight() * uiScale;
                    float marginBetween = scale * 20 * uiScale;
                    float scaledMedalPanelHeight = medalPanel.getHeight() * uiScale;
                    // Centers the stack of score panel, gap and medal panel vertically in the area
                    // above the ground.
                    panelTargetY = (int) (topInset + (playAreaHeight() - groundHeight) / 2 - (scaledScorePanelHeight + marginBetween + scaledMedalPanelHeight) / 2);
                    // The panel starts just below the view and eases up in PANEL_SLIDING.
                    panelY = viewHeight;
                    state = GameState.PANEL_SLIDING;
                } else {
                    // Falling after a hit uses 1.5× gravity and turns the bird toward vertical at
                    // 336°/s.
                    birdVelocity += birdGravity * gameOverGravityFactor * dt;
                    birdY += birdVelocity * dt;
                    if(upsideDownEnabled) {
                        if (birdAngle > -90f) {
                            birdAngle -= 336f * dt;
                        }
                    } else {
                        if (birdAngle < 90f) {
                            birdAngle += 336f * dt;
                        }
                    }
                }
                // Reached while still falling and on the frame that switches to PANEL_SLIDING, so
                // the next death starts a fresh hang timer.
                hangStartMillis = 0;
                break;
            case PANEL_SLIDING:
                // Exponential easing scaled to a 120 Hz reference. At dt = 1/120 the factor is
                // 0.05; at dt = 1/60 it is 1 − 0.95² = 0.0975, the same as two 120 Hz steps, so
                // speed does not depend on frame rate.
                float lerpFactor = 1 - (float) Math.pow(panelLerpDecay, dt * 120);
                if (panelY > panelTargetY) {
                    panelY -= (panelY - panelTargetY) * lerpFactor;
                    // Snaps when within one pixel, because the easing alone never lands exactly.
                    // Touch handling waits for panelY == panelTargetY.
                    if (panelY - panelTargetY < 1) panelY = panelTargetY;
                } else {
                    panelY = panelTargetY;
                    // The count-up begins only once the panel has arrived.
                    if (scoreTickStartMillis == 0) scoreTickStartMillis = System.currentTimeMillis();
                    // Count the displayed score up towards the final score, faster for larger gaps
                    if (displayedScore < score) {
                        long now = System.currentTimeMillis();
                        // Steps depend on the gap: over 100 adds 11 every >8 ms, over 10 adds 3
                        // every >8 ms, otherwise adds 1 every >45 ms. For example, a final score
                        // of 150 climbs by 11s to 139, then by 3s, then by 1s, and is clamped so
                        // it never overshoots.
                        long diff = score - displayedScore;
                        int step;
                        long intervalNeeded = tickFastMillis;
                        if (diff > 100) {
                            step = 11;
                        } else if (diff > 10) {
                            step = 3;
                        } else {
                            intervalNeeded = tickSlowMillis;
                            step = 1;
                        }
                        if (now - scoreTickStartMillis > intervalNeeded) {
                            displayedScore += step;
                            if (displayedScore > score) displayedScore = score;
                            scoreTickStartMillis = now;
                        }
                    }
                    // On the first frame after the panel arrives, records the start time and the
                    // icon's resting y, a margin below the top inset.
                    if (panelStartMillis == 0) {
                        panelStartMillis = System.currentTimeMillis();
                        settingsIconTargetY = topInset + viewWidth * marginFraction;
                    }
                    // After a 25 ms delay the icon eases down from just above the view with decay
                    // 0.92. iconSlideDone then lets onTouchEvent accept taps on it.
                    if (!iconSlideDone && System.currentTimeMillis() - panelStartMillis > iconSlideDelayMillis) {
                        if (settingsIconY == -1) settingsIconY = -settingsIcon.getHeight();
                        if (settingsIconY < settingsIconTargetY) {
                            float iconLerpFactor = 1 - (float) Math.pow(iconLerpDecay, dt * 120);
                            settingsIconY += (settingsIconTargetY - settingsIconY) * iconLerpFactor;
                            if (settingsIconTargetY - settingsIconY < 1) {
                                settingsIconY = settingsIconTargetY;
                                iconSlideDone = true;
                            }
                        } else {
                            settingsIconY = settingsIconTargetY;
                            iconSlideDone = true;
                        }
                    }
                }
                // The dim overlay's alpha follows how far the panel has risen. With the default
                // 5%, the target is (int)(0.05·255) = 12, and halfway up it is 6.
                int targetAlpha = (int) ((gameOverOpacityPercent / 100f) * 255);
                if (viewHeight > panelTargetY && dimPaint != null) {
                    float progress = 1.0f - ((panelY - panelTargetY) / (viewHeight - panelTargetY));
                    progress = Math.max(0f, Math.min(1f, progress));
                    dimPaint.setAlpha((int) (targetAlpha * progress));
                }
                // Set by tapping restart: the screen fades to black, and at full black the round
                // is reset and the transition starts with fadingOut false, so it fades straight in
                // to the ready screen.
                if (panelTransitionPending) {
                    fadeAlpha += fadeSpeed * dt;
                    if (fadeAlpha >= 255) {
                        fadeAlpha = 255;
                        resetGame();
                        state = GameState.TRANSITION_TO_WAITING;
                        fadingOut = false;
                    }
                }
                break;
        }

        // Moving pipes switch on at two score thresholds (defaults 2000 and 3000), each starting a
        // 30 s boost with a larger step.
        if (state == GameState.PLAYING) {
            if (movingPipesEnabled) {
                if (score >= pipeMoveTierOne && !tierOneReached) {
                    tierOneReached = true;
                    boostActive = true;
                    boostPaused = false;
                    pipeSpeedStep = 0.03f;
                    tierStartMillis = System.currentTimeMillis();
                }
                if (score >= pipeMoveTierTwo && !tierTwoReached) {
                    tierTwoReached = true;
                    boostActive = true;
                    boostPaused = false;
                    pipeSpeedStep = 0.06f;
                    tierStartMillis = System.currentTimeMillis();
                }
                // After tierMoveDurationMillis the boost pauses, and the pipes are then walked
                // back through Pipe.advanceBoost.
                if (tierStartMillis != 0 && !boostPaused && (System.currentTimeMillis() - tierStartMillis) > tierMoveDurationMillis) {
                    boostPaused = true;
                    tierStartMillis = 0;
                }
                // advanceBoost is called on pipes in list order until one returns false. Only when
                // every pipe returns true in the same frame do both boost flags clear.
                if (boostPaused) {
                    boolean allBoostsComplete = true;
                    for (Pipe pipe : pipes) {
                        if (!pipe.advanceBoost()) {
                            allBoostsComplete = false;
                            break;
                        }
                    }
                    if (allBoostsComplete) {
                        boostActive = false;
                        boostPaused = false;
                    }
                }
                if (boostActive || boostPaused) {
                    // With step 0.03 this grows by 3.6 per second. pipeMoveOffset climbs at
                    // 18·scale px/s toward pipeMoveTarget and stops growing while paused.
                    pipeOffset += pipeSpeedStep * 120f * dt;
                    if (pipeMoveOffset < pipeMoveTarget && !boostPaused) {
                        pipeMoveOffset = Math.min(pipeMoveOffset + scale * 0.15f * 120f * dt, pipeMoveTarget);
                    }
                }
            }

            // Height of the play area above the ground, used when a recycled pipe picks a new gap.
            int playHeight = playAreaHeight() - groundHeight;

            for (Pipe pipe : pipes) {
                // pipeSpeed is negative with reversed pipes, so this moves them rightward.
                pipe.x -= pipeSpeed * dt;

                if (movingPipesEnabled) {
                    pipe.move(boostActive, pipeOffset, pipeMoveOffset, boostPaused);
                }

                // A pipe scores once, when it fully passes the bird's x: its right edge in the
                // normal direction, its left x when reversed. Each pass adds scoreMultiplier, not
                // 1.
                boolean needsScoring = reversePipesEnabled ? (!pipe.passed && pipe.x > birdX) : (!pipe.passed && pipe.x + (pipe.width) < birdX);
                if (needsScoring) {
                    score += scoreMultiplier;
                    playSound(pointSound);
                    pipe.passed = true;
                }

                // The recycle test uses the widened draw width (width · pipeWidth), so a pipe is
                // reused only after it is fully off screen.
                boolean needsRecycling = reversePipesEnabled ? (pipe.x - (pipe.width * pipeWidth) > viewWidth) : (pipe.x + (pipe.width * pipeWidth) < 0);
                if (needsRecycling) {
                    // Jumps the pipe forward by the whole row length: with 5 pipes and spacing 783
                    // px, it moves 3915 px, landing one spacing behind the last pipe. This relies
                    // on every pipe keeping equal spacing.
                    pipe.x += pipes.size() * pipeSpacing * (reversePipesEnabled ? -1 : 1);
                    pipe.reset(pipeGap, playHeight, topInset, pipeVariation);
                    pipe.passed = false;
                    if (randomPipeColors) {
                        pipe.setColorFilter(tintFilter(random.nextInt(9)));
                    }
                }
            }
        }

        // The compound assignment truncates to int. At 60 Hz one step multiplies by 0.94² ≈ 0.884,
        // so 255 becomes 225.
        if (flashAlpha > 0) flashAlpha *= Math.pow(flashFadeDecay, dt * 120f);
        // Refreshed every frame, including idle states, so the first PLAYING collision check sees
        // a current box.
        updateHitbox();
        if (state == GameState.PLAYING) checkCollisions();
    }

    /**
     * Order matters here. prefs must exist before loadPreferences, and the bitmaps must be loaded
     * before any layout pass can scale them. The trail deque is created last, after the calls that
     * could reach resetGame, which clears it.
     */
    private void init(Context context) {
        prefs = context.getSharedPreferences("FlappyBirdPrefs", Context.MODE_PRIVATE);
        highScore = prefs.getInt("highScore", 0);
        loadPreferences();

        spritePaint = new Paint();
        spritePaint.setFilterBitmap(false);
        spritePaint.setAntiAlias(false);
        birdPaint = new Paint();
        birdPaint.setFilterBitmap(false);
        birdPaint.setAntiAlias(false);

        // Captures the system-bar insets. Layout is attempted here as well as in onSizeChanged,
        // because whichever arrives last completes updateLayout's preconditions.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            topInset = systemBars.top;
            bottomInset = systemBars.bottom;
            updateLayout();
            return WindowInsetsCompat.CONSUMED;
        });

        choreographer = Choreographer.getInstance();
        loadBitmaps();
        initSounds();
        soundExecutor = Executors.newSingleThreadExecutor();

        flashPaint = new Paint();
        flashPaint.setARGB(0, 255, 255, 255);
        fadePaint = new Paint();
        fadePaint.setColor(Color.BLACK);
        fadePaint.setAlpha(0);
        dimPaint = new Paint();
        dimPaint.setColor(Color.BLACK);
        dimPaint.setAlpha(0);

        // Sized for the 15-point trail cap kept by update.
        trailPoints = new ArrayDeque<>(15);
        trailPaint = new Paint();
    }

    /**
     * Draws old bird poses oldest first, each more opaque than the last, reusing trailPaint and
     * birdMatrix.
     */
    private void drawTrail(Canvas canvas) {
        if (!trailEnabled || trailPoints.isEmpty()) return;

        int i = 0;
        for (TrailPoint p : trailPoints) {
            // Alpha runs from 0 for the oldest point up to (n−1)/n·100. With 15 points the newest
            // gets 93, well below the live bird's 255.
            int alpha = (int) (((float)i / trailPoints.size()) * 100);

            trailPaint.setColorFilter(null);
            // A hue of -1 marks a point recorded without rainbow mode. Otherwise the color is
            // rotated by the stored hue, so the trail keeps the colors the bird had at each
            // moment.
            if (p.hue != -1f) {
                ColorMatrix cm = new ColorMatrix();
                cm.setRotate(0, p.hue);
                cm.setRotate(1, p.hue);
                cm.setRotate(2, p.hue);
                trailPaint.setColorFilter(new ColorMatrixColorFilter(cm));
            }
            trailPaint.setAlpha(alpha);

            Bitmap bmp = birdFrameSets[p.row][p.col];
            birdMatrix.reset();
            // The matrix centers the sprite on the origin, rotates it, scales it by birdSize, then
            // moves it to the recorded point, so the point's x and y are the sprite's center.
            birdMatrix.postTranslate(-bmp.getWidth() / 2f, -bmp.getHeight() / 2f);
            birdMatrix.postRotate(p.angle);
            birdMatrix.postScale(birdSize, birdSize, 0, 0);
            birdMatrix.postTranslate(p.x, p.y);
            canvas.drawBitmap(bmp, birdMatrix, trailPaint);
            i++;
        }
    }

    /**
     * Right-aligns a number so its last digit ends at rightX and its baseline sits at bottomY. It
     * walks the string backwards, subtracting each glyph's scaled width first. It does nothing if
     * digit 0 is missing.
     */
    private void drawDigitsRight(Canvas canvas, int value, float rightX, float bottomY, Bitmap[] digitSet, float fontScale) {
        if (digitSet[0] == null) return;
        String s = String.valueOf(value);
        float currentX = rightX;

        for (int i = s.length() - 1; i >= 0; i--) {
            int digit = s.charAt(i) - '0';
            // Skips characters that are not digits, such as the minus sign of a negative value.
            if (digit < 0 || digit >= 10) continue;
            Bitmap b = digitSet[digit];
            if (b == null) continue;
            float scaledW = b.getWidth() * fontScale;
            float scaledH = b.getHeight() * fontScale;
            currentX -= scaledW;
            digitRectF.set(currentX, bottomY - scaledH, currentX + scaledW, bottomY);
            canvas.drawBitmap(b, null, digitRectF, spritePaint);
        }
    }

    /**
     * Two passes: the first sums glyph widths so the second can start at centerX minus half the
     * total. It centers each glyph vertically on centerY, and missing glyphs take no space.
     */
    private void drawDigitsCentered(Canvas canvas, int num, int centerX, int centerY) {
        if (digits[0] == null) return;
        String s = String.valueOf(num);
        float totalWidth = 0;
        for (char c : s.toCharArray()) {
            int digit = c - '0';
            if (digit < 0 || digit >= 10) continue;
            Bitmap b = digits[digit];
            if (b != null) totalWidth += b.getWidth();
        }

        float startX = centerX - totalWidth / 2f;
        for (char c : s.toCharArray()) {
            int digit = c - '0';
            if (digit < 0 || digit >= 10) continue;
            Bitmap b = digits[digit];

            if (b == null) continue;
            canvas.drawBitmap(b, startX, centerY - b.getHeight() / 2f, spritePaint);
            startX += b.getWidth();
        }
    }

    /**
     * Centers a bitmap horizontally and around the middle of the area above the ground, shrinking
     * it to fit within the side margins. offsetY is scaled by the same shrink factor, so a
     * negative offset lifts the image proportionally.
     */
    private void drawCenteredBitmap(Canvas canvas, Bitmap b, int offsetY) {
        float padding = viewWidth * marginFraction;
        float maxWidth = viewWidth - 2 * padding;
        float scaleFactor = 1f;
        if (b.getWidth() > maxWidth) scaleFactor = maxWidth / b.getWidth();

        float bmpW = b.getWidth() * scaleFactor;
        float bmpH = b.getHeight() * scaleFactor;
        float x = (viewWidth - bmpW) / 2f;
        float availableHeight = viewHeight - bottomInset - groundHeight - topInset;
        float y = topInset + (availableHeight / 2f) - (bmpH / 2f) + offsetY * scaleFactor;

        readyRectF.set(x, y, x + bmpW, y + bmpH);
        canvas.drawBitmap(b, null, readyRectF, spritePaint);
    }

    /**
     * Skips sound when it is disabled, the pool or executor is gone or shut down, or the ID is 0.
     * Otherwise SoundPool.play runs on the executor thread.
     */
    private void playSound(int soundId) {
        if (soundEnabled && soundPool != null && soundId != 0 && soundExecutor != null && !soundExecutor.isShutdown()) {
            soundExecutor.submit(() -> soundPool.play(soundId, 1f, 1f, 0, 0, 1f));
        }
    }

    /**
     * Lays out the home screen each frame: title at 22% of the play height, settings icon in the
     * top-right margin, Play and Score buttons side by side below the title, and the hint text
     * centered in the ground band. The button rectangles it sets are what ACTION_DOWN hit-tests.
     */
    private void drawHomeScreen(Canvas canvas) {
        float titleX = (viewWidth - titleSprite.getWidth()) / 2f;
        float titleY = topInset + playAreaHeight() * 0.22f;
        canvas.drawBitmap(titleSprite, titleX, titleY, spritePaint);

        float margin = viewWidth * marginFraction;
        if (settingsIcon != null) {
            float x = viewWidth - settingsIcon.getWidth() - margin;
            float y = topInset + margin;
            // The hit rectangle is updated whether or not hideSettingsIcon suppresses drawing.
            settingsRect.set((int) x, (int) y, (int) (x + settingsIcon.getWidth()), (int) (y + settingsIcon.getHeight()));
            if (!hideSettingsIcon) {
                settingsRectF.set(settingsRect);
                if (pressedRect == settingsRect) settingsRectF.offset(0, pressOffset);
                canvas.drawBitmap(settingsIcon, null, settingsRectF, spritePaint);
            }
        }

        float availableWidth = viewWidth - 2 * margin;
        float playBtnW = playButton.getWidth();
        float playBtnH = playButton.getHeight();
        float scoreBtnW = scoreButton.getWidth();
        float scoreBtnH = scoreButton.getHeight();
        float chosenGap = buttonGapFraction * viewWidth;

        float totalWidth = playBtnW + scoreBtnW + chosenGap;
        // Both buttons and the gap shrink together when they would exceed the margins. For
        // example, 1080 px wide gives 1026 px available, and two 580 px buttons plus a 54 px gap
        // (1214 px) scale by 1026/1214 ≈ 0.845.
        float finalScale = (totalWidth > availableWidth) ? (availableWidth / totalWidth) : 1.0f;

        float scaledPlayBtnW = playBtnW * finalScale;
        float scaledPlayBtnH = playBtnH * finalScale;
        float scaledScoreBtnW = scoreBtnW * finalScale;
        float scaledScoreBtnH = scoreBtnH * finalScale;
        float scaledGap = chosenGap * finalScale;

        float totalScaledWidth = scaledPlayBtnW + scaledScoreBtnW + scaledGap;
        float remainingSpace = viewWidth - totalScaledWidth;
        float playStartX = remainingSpace / 2f;
        float playEndX = playStartX + scaledPlayBtnW;
        float scoreStartX = playEndX + scaledGap;
        // Buttons sit 18% of the play height below the title's bottom edge.
        float btnY = titleY + titleSprite.getHeight() + playAreaHeight() * 0.18f;
        playRect.set((int) playStartX, (int) btnY, (int) playEndX, (int) (btnY + scaledPlayBtnH));
        scoreRect.set((int) scoreStartX, (int) btnY, (int) (scoreStartX + scaledScoreBtnW), (int) (btnY + scaledScoreBtnH));
        playRectF.set(playRect);
        scoreRectF.set(scoreRect);

        // A pressed button is drawn shifted down, with the shift shrunk by the same factor as the
        // button.
        float scaledPressOffset = pressOffset * finalScale;
        if (pressedRect == playRect) playRectF.offset(0, scaledPressOffset);
        if (pressedRect == scoreRect) scoreRectF.offset(0, scaledPressOffset);

        canvas.drawBitmap(playButton, null, playRectF, spritePaint);
        canvas.drawBitmap(scoreButton, null, scoreRectF, spritePaint);

        float hintX = (viewWidth - tapHint.getWidth()) / 2f;
        // Centers the hint vertically inside the ground band.
        float hintY = viewHeight - bottomInset - groundHeight + (groundHeight - tapHint.getHeight()) / 2f;
        canvas.drawBitmap(tapHint, hintX, hintY, spritePaint);
    }

    /**
     * Paints the game-over panels, the counted score, best score, medal, restart button and
     * settings icon. It draws only in PANEL_SLIDING, positioned from panelY so everything rides up
     * together.
     */
    private void drawPanel(Canvas canvas) {
        boolean shouldDraw = state == GameState.PANEL_SLIDING || (state == GameState.GAME_OVER && hangStartMillis > 0);
        if (!shouldDraw) return;
        if (state == GameState.PANEL_SLIDING) {
            float scoreScaledW = scorePanel.getWidth() * uiScale;
            float scoreScaledH = scorePanel.getHeight() * uiScale;
            float scoreX = (viewWidth - scoreScaledW) / 2f;
            panelRectF.set(scoreX, panelY, scoreX + scoreScaledW, panelY + scoreScaledH);
            canvas.drawBitmap(scorePanel, null, panelRectF, spritePaint);

            float medalScaledW = medalPanel.getWidth() * uiScale;
            float medalScaledH = medalPanel.getHeight() * uiScale;
            float gap = scale * 20 * uiScale;
            float medalX = (viewWidth - medalScaledW) / 2f;
            float medalY = panelY + scoreScaledH + gap;
            medalRectF.set(medalX, medalY, medalX + medalScaledW, medalY + medalScaledH);
            canvas.drawBitmap(medalPanel, null, medalRectF, spritePaint);

            // Both numbers end 22 sprite pixels in from the medal panel's right edge, with
            // baselines scoreTextY and bestTextY below its top.
            float scoreDigitsX = medalX + medalScaledW - (22 * scale * uiScale);
            float scoreDigitsY = medalY + (scoreTextY * scale * uiScale);
            drawDigitsRight(canvas, displayedScore, scoreDigitsX, scoreDigitsY, panelDigits, uiScale);

            float bestDigitsY = medalY + (scale * bestTextY * uiScale);
            drawDigitsRight(canvas, highScore, scoreDigitsX, bestDigitsY, panelDigits, uiScale);

            // The medal and restart button appear only after the count-up has reached the final
            // score, and ACTION_DOWN applies the same condition.
            if (currentMedal != null && displayedScore == score) {
                float currentMedalScaledW = currentMedal.getWidth() * uiScale;
                float currentMedalScaledH = currentMedal.getHeight() * uiScale;
                float currentMedalX = medalX + (medalOffsetX * scale * uiScale);
                float currentMedalY = medalY + (scale * medalOffsetY * uiScale);
                currentMedalRectF.set(currentMedalX, currentMedalY, currentMedalX + currentMedalScaledW, currentMedalY+ currentMedalScaledH);
                canvas.drawBitmap(currentMedal, null, currentMedalRectF, spritePaint);
            }

            if (displayedScore == score) {
                float btnScaledW = playButton.getWidth() * uiScale;
                float btnScaledH = playButton.getHeight() * uiScale;
                float btnX = (viewWidth - btnScaledW) / 2f;
                float btnY = medalY + medalScaledH + (scale * 15 * uiScale);
                // playRect is rewritten here, so after game over it hit-tests the restart button
                // instead of the home Play button.
                playRect.set((int) btnX, (int) btnY, (int) (btnX + btnScaledW), (int) (btnY + btnScaledH));
                restartRectF.set(playRect);
                if (pressedRect == playRect) restartRectF.offset(0, pressOffset * uiScale);
                canvas.drawBitmap(playButton, null, restartRectF, spritePaint);
            }

            // Drawn only once the slide has started, at its current eased y.
            if (settingsIconY != -1) {
                if (settingsIcon != null) {
                    float x = viewWidth - settingsIcon.getWidth() - (viewWidth * marginFraction);
                    settingsRect.set((int) x, (int) settingsIconY, (int) (x + settingsIcon.getWidth()), (int) (settingsIconY + settingsIcon.getHeight()));
                    if (!hideSettingsIcon) {
                        settingsRectF.set(settingsRect);
                        if (pressedRect == settingsRect) settingsRectF.offset(0, pressOffset);
                        canvas.drawBitmap(settingsIcon, null, settingsRectF, spritePaint);
                    }
                }
            }
        }
    }

    /**
     * Reads every setting with its default. Colors of -1 mean random and are resolved in
     * resetGame. Both resetGame and resume call this, so changes from the settings screen apply at
     * the next reset.
     */
    private void loadPreferences() {
        if (prefs == null) return;
        prefBirdColor = prefs.getInt("pref_bird_color", -1);
        prefBackground = prefs.getInt("pref_background", -1);
        soundEnabled = prefs.getBoolean("pref_sound_enabled", true);
        wingAnimationEnabled = prefs.getBoolean("pref_wing_animation_enabled", true);
        prefPipeColor = prefs.getInt("pref_pipe_color", 0);
        hideSettingsIcon = prefs.getBoolean("pref_hide_settings_icon", false);
        gameOverOpacityPercent = prefs.getInt("pref_gameover_opacity_percent", 5);
        gameSpeed = prefs.getFloat("pref_game_speed", 1.0f);
        gravityScale = prefs.getFloat("pref_gravity", 1.0f);
        jumpStrengthScale = prefs.getFloat("pref_jump_strength", 1.0f);
        pipeGapScale = prefs.getFloat("pref_pipe_gap", 1.0f);
        birdHangDelay = prefs.getFloat("pref_bird_hang_delay", 1.0f);
        pipeSpacingScale = prefs.getFloat("pref_pipe_spacing", 1.0f);
        birdHitbox = prefs.getFloat("pref_bird_hitbox", 1.0f);
        movingPipesEnabled = prefs.getBoolean("pref_moving_pipes_enabled", true);
        pipeMoveTierOne = prefs.getInt("pref_pipe_move_tier_1", 2000);
        pipeMoveTierTwo = prefs.getInt("pref_pipe_move_tier_2", 3000);
        noClipEnabled = prefs.getBoolean("pref_no_clip_enabled", false);
        rainbowBirdEnabled = prefs.getBoolean("pref_rainbow_bird_enabled", false);
        upsideDownEnabled = prefs.getBoolean("pref_upside_down_enabled", false);
        reversePipesEnabled = prefs.getBoolean("pref_reverse_pipes_enabled", false);
        pipeVariation = prefs.getFloat("pref_pipe_variation", 1.0f);
        scoreMultiplier = prefs.getInt("pref_score_multiplier", 1);
        hapticEnabled = prefs.getBoolean("pref_haptic_feedback_enabled", true);
        trailEnabled = prefs.getBoolean("pref_bird_trail_enabled", false);
        ghostModeEnabled = prefs.getBoolean("pref_ghost_mode_enabled", false);
        pipeSpeedVariation = prefs.getFloat("pref_pipe_speed_variation", 0.0f);
        birdSize = prefs.getFloat("pref_bird_size", 1.0f);
        pipeWidth = prefs.getFloat("pref_pipe_width", 1.0f);
        bgScrollSpeed = prefs.getFloat("pref_bg_scroll_speed", 0.5f);
        groundScrollSpeed = prefs.getFloat("pref_ground_scroll_speed", 1.0f);
        randomPipeColors = prefs.getBoolean("pref_random_pipe_colors_enabled", false);
        infiniteFlapEnabled = prefs.getBoolean("pref_infinite_flap_enabled", false);
    }

    /**
     * Runs once, after the width, height and insets are all known. Later size or inset changes are
     * ignored because initialized stays true.
     */
    private void updateLayout() {
        if (initialized || viewWidth == 0 || viewHeight == 0 || topInset == -1) return;

        // Shows the notice until it is acknowledged, and only for views shorter than 1.7:1. For
        // example, 1080×1920 (1.78) gets none; 1200×1920 (1.6) gets it.
        if (!prefs.getBoolean("hasSeenAspectRatioWarning", false) && (float) viewHeight / viewWidth < 1.7f) {
            showAspectRatioWarning();
        }

        // Scale comes from the background's raw height, 512 from its crop, so a 2048 px play area
        // gives scale 4. The physics constants are per-tick values at 120 ticks per second
        // converted to per-second. At scale 4, flap velocity is −1536 px/s and pipe speed is 528
        // px/s.
        scale = (float) playAreaHeight() / backgroundRaw.getHeight();
        gravityPerSecond = 0.1f * scale * 120f * 120f;
        flapVelocityPerSecond = -3.2f * scale * 120f;
        pipeSpeedPerSecond = 1.1f * scale * 120f;
        hangSpeedPerSecond = 2.7f * scale * 120f;
        maxRotationSpeedPerSecond = 300f;
        fadeSpeed = 800f;
        // Pressed buttons sink by 4 sprite pixels.
        pressOffset = scale * 4;

        scaleBitmaps();

        groundHeight = groundTile.getHeight();
        // Set after scaleBitmaps because it needs the scaled ground height: 8% of the area above
        // the ground.
        pipeMoveTarget = (playAreaHeight() - groundHeight) * 0.08f;
        // Set before resetGame creates the Pipe objects.
        Pipe.setScale(scale);

        float availableWidth = viewWidth - viewWidth * marginFraction * 2f;
        // Shrinks the panels only when the scaled medal panel is wider than the view minus its
        // margins. For example, 1190 px against 1026 px available gives 0.862.
        uiScale = (medalPanel != null && medalPanel.getWidth() > availableWidth) ? availableWidth / medalPanel.getWidth() : 1.0f;

        // The first round is built before the frame loop starts. resume is a no-op if running is
        // already true.
        resetGame();
        state = GameState.HOME;
        initialized = true;
        resume();
    }

    /**
     * View height minus both system-bar insets. It includes the ground band, so callers subtract
     * groundHeight for the flyable area.
     */
    private int playAreaHeight() {
        return viewHeight - topInset - bottomInset;
    }

    /**
     * Starts a round from fresh settings. It rereads preferences, recomputes bird and pipe physics
     * with direction signs, clears every per-round flag and timer, picks the background, bird
     * color and pipe tints, and builds five evenly spaced pipes just off screen. It runs before
     * any pipe is drawn, since it replaces the list.
     */
    private void resetGame() {
        loadPreferences();
        // Random factor in 1 ± pipeSpeedVariation. For example, variation 0.2 with nextFloat 0.75
        // gives 1 + 0.25·2·0.2 = 1.1.
        float speedVariation = 1.0f + (random.nextFloat() - 0.5f) * 2.0f * pipeSpeedVariation;
        birdGravity = gravityPerSecond * gravityScale * (upsideDownEnabled ? -1 : 1);
        birdFlapVelocity = flapVelocityPerSecond * jumpStrengthScale * (upsideDownEnabled ? -1 : 1);
        pipeSpeed = pipeSpeedPerSecond * gameSpeed * speedVariation * (reversePipesEnabled ? -1 : 1);
        birdHangSpeed = hangSpeedPerSecond * birdHangDelay;
        birdMaxRotationSpeed = maxRotationSpeedPerSecond;
        // At scale 4 with default settings: 4·48·2.2 = 422 px of vertical gap.
        pipeGap = (int) (scale * 48f * pipeGapDefaultFactor * pipeGapScale);
        // At scale 4: 288·0.68·4 = 783 px between consecutive pipes.
        pipeSpacing = (int) (backgroundRaw.getWidth() * 0.68f * scale * pipeSpacingScale);
        panelTransitionPending = false;
        tierOneReached = false;
        tierTwoReached = false;
        tierStartMillis = 0;
        boostActive = false;
        boostPaused = false;
        pipeOffset = 0;
        pipeMoveOffset = 0;
        hangStartMillis = 0;
        settingsIconY = -1;
        iconSlideDone = false;
        panelStartMillis = 0;
        rainbowHue = 0f;
        // Clears old poses so the trail does not jump from the previous round's position.
        trailPoints.clear();
        // Background 0 forces the day image, 1 forces night, and any other value picks one at
        // random each round.
        if (prefBackground == 0) background = backgroundDay;
        else if (prefBackground == 1) background = backgroundNight;
        else background = random.nextBoolean() ? backgroundNight : backgroundDay;
        pipeTopTile = pipeSpriteFlipped;
        pipeBottomTile = pipeSprite;
        birdColor = prefBirdColor;
        // Values outside 0–2, including the default −1, pick a random color row.
        if (birdColor < 0 || birdColor > 2) birdColor = random.nextInt(3);
        for (int frame = 0; frame < 3; frame++) birdFrames[frame] = birdFrameSets[birdColor][frame];
        // With reversed pipes the bird sits at 2/3 of the width, leaving room on its left where
        // the pipes come from.
        int screenWidth = reversePipesEnabled ? viewWidth * 2 : viewWidth;
        birdX = screenWidth / 3f;
        birdY = topInset + (playAreaHeight() - groundHeight)/2f;
        if (upsideDownEnabled) birdY = viewHeight - birdY;
        birdVelocity = 0;
        birdAngle = 0;
        frameIndex = 0;
        pipes = new ArrayList<>();
        int playHeight = playAreaHeight() - groundHeight;
        // Pipes start past the leading edge by 1.5 seconds of travel. At 528 px/s that is 792 px
        // beyond the right edge, or left of the left edge when reversed.
        float initialPipeX = reversePipesEnabled ? -pipeSprite.getWidth() - Math.abs(pipeSpeed) * 1.5f : viewWidth + Math.abs(pipeSpeed) * 1.5f;
        for (int i = 0; i < 5; i++) {
            float pipeX = pipeSpacing * i * (reversePipesEnabled ? -1 : 1) + initialPipeX;
            Pipe pipe = new Pipe(pipeX, pipeBottomTile.getWidth(), pipeBottomTile.getHeight());
            pipe.reset(pipeGap, playHeight, topInset, pipeVariation);
            // Random colors draw 0–8, covering every tintFilter case. Otherwise every pipe uses
            // the preferred color.
            int colorIndex = randomPipeColors ? random.nextInt(9) : prefPipeColor;
            pipe.setColorFilter(tintFilter(colorIndex));
            pipes.add(pipe);
        }
        score = 0;
        displayedScore = 0;
        flashAlpha = 0;
        currentMedal = null;
        if (dimPaint != null) dimPaint.setAlpha(0);
    }

    /**
     * In no-clip mode nothing ends the round. Otherwise the bird dies on touching the drawn floor,
     * the opposite screen edge, or any of the four rectangles each Pipe reports at the current
     * pipeWidth and gap. Any hit calls gameOver and returns.
     */
    private void checkCollisions() {
        if (noClipEnabled) return;
        // The floor test uses the sprite half-height scaled by birdSize around the bird's center,
        // while the opposite edge uses birdRect.
        float effectiveBirdHalfHeight = birdFrames[frameIndex].getHeight() * birdSize / 2f;
        if (upsideDownEnabled) {
            if(birdY - effectiveBirdHalfHeight <= topInset) {
                gameOver();
                return;
            }
            if (birdRect.bottom >= viewHeight - bottomInset - groundHeight) {
                gameOver();
                return;
            }
        } else {
            if (birdY + effectiveBirdHalfHeight >= viewHeight - bottomInset - groundHeight) {
                gameOver();
                return;
            }
            if (birdRect.top <= topInset) {
                gameOver();
                return;
            }
        }
        for (Pipe pipe : pipes) {
            if (Rect.intersects(birdRect, pipe.topRect(pipeWidth)) ||
                    Rect.intersects(birdRect, pipe.bottomRect(pipeWidth)) ||
                    Rect.intersects(birdRect, pipe.upperGapRect(pipeGap, pipeWidth)) ||
                    Rect.intersects(birdRect, pipe.lowerGapRect(pipeGap, pipeWidth)) ) {
                gameOver();
                return;
            }
        }
    }

    /**
     * Ignored unless playing, so repeated collision reports in one round end it only once. It
     * flashes white, plays the hit sound and then the die sound 300 ms later, saves a new high
     * score, picks a medal, and zeroes the displayed score so the panel counts up from 0.
     */
    private void gameOver() {
        if (state != GameState.PLAYING) return;
        state = GameState.GAME_OVER;
        flashAlpha = 255;
        playSound(hitSound);
        postDelayed(() -> playSound(dieSound), 300);
        if (score > highScore) {
            highScore = score;
            prefs.edit().putInt("highScore", highScore).apply();
        }
        // Thresholds use the multiplied score. Below 10, currentMedal stays null from resetGame
        // and no medal is drawn.
        if (score >= 40) currentMedal = medals[3];
        else if (score >= 30) currentMedal = medals[2];
        else if (score >= 20) currentMedal = medals[1];
        else if (score >= 10) currentMedal = medals[0];
        displayedScore = 0;
        scoreTickStartMillis = 0;
    }

    /**
     * Replaces the velocity rather than adding to it, so every flap gives the same lift whatever
     * the current fall speed.
     */
    private void flap() {
        birdVelocity = birdFlapVelocity;
        playSound(flapSound);
        if (hapticEnabled) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        lastFlapMillis = System.currentTimeMillis();
    }

    /**
     * The box is 80% of the current frame's unscaled size, times birdHitbox (negative values
     * become 0), centered on the bird. For example, a 100×80 frame with birdHitbox 1 gives an
     * 80×64 box.
     */
    private void updateHitbox() {
        Bitmap currentFrameBitmap = birdFrames[frameIndex];
        float bmpW = currentFrameBitmap.getWidth() * 0.8f;
        float bmpH = currentFrameBitmap.getHeight() * 0.8f;
        float hitboxScale = Math.max(0, birdHitbox);
        birdRect.set((int) (birdX - (bmpW * hitboxScale) / 2), (int) (birdY - (bmpH * hitboxScale) / 2),
                (int) (birdX + (bmpW * hitboxScale) / 2), (int) (birdY + (bmpH * hitboxScale) / 2));
    }

    /**
     * The dialog cannot be cancelled, so only Continue dismisses it, and that also stores the flag
     * that stops it appearing again.
     */
    private void showAspectRatioWarning() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("Display Notice")
                .setMessage("Flappy Bird is not optimized for this screen's aspect ratio. You may encounter visual issues. For the best experience, a device with a smaller screen (and preferably Android 14+) is recommended.")
                .setPositiveButton("Continue", (dialog, which) -> {
                    prefs.edit().putBoolean("hasSeenAspectRatioWarning", true).apply();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    private void loadBitmaps() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at stored pixel size with no density scaling, so the crop coordinates below
        // match the sheet's pixels.
        options.inScaled = false;

        Bitmap combinedSprite = BitmapFactory.decodeResource(getResources(), R.drawable.combined_sprite, options);
        // Crop offsets are fractions of a 1024-pixel sheet converted by scaleToInt. Sizes are in
        // sheet pixels.
        backgroundRaw = cropBitmap(combinedSprite, scaleToInt(0.0, 1024), scaleToInt(0.0, 1024), 288, 512);
        backgroundNightRaw = cropBitmap(combinedSprite, scaleToInt(0.28515625, 1024), scaleToInt(0.0, 1024), 288, 512);
        groundRaw = cropBitmap(combinedSprite, scaleToInt(0.5703125, 1024), scaleToInt(0.0, 1024), 336, 112);
        titleRaw = cropBitmap(combinedSprite, scaleToInt(0.6855469, 1024), scaleToInt(0.17773438, 1024), 178, 48);
        tapHintRaw = cropBitmap(combinedSprite, scaleToInt(0.86328125, 1024), scaleToInt(0.17773438, 1024), 126, 14);
        scoreButtonRaw = cropBitmap(combinedSprite, scaleToInt(0.8027344, 1024), scaleToInt(0.22851562, 1024), 116, 70);
        readyRaw = cropBitmap(combinedSprite, scaleToInt(0.5703125, 1024), scaleToInt(0.11328125, 1024), 196, 62);
        scorePanelRaw = cropBitmap(combinedSprite, scaleToInt(0.765625, 1024), scaleToInt(0.11328125, 1024), 204, 54);
        medalPanelRaw = cropBitmap(combinedSprite, scaleToInt(0.0, 1024), scaleToInt(0.50390625, 1024), 238, 126);
        playButtonRaw = cropBitmap(combinedSprite, scaleToInt(0.6855469, 1024), scaleToInt(0.22851562, 1024), 116, 70);
        pipeRaw = BitmapFactory.decodeResource(getResources(), R.drawable.pipe, options);

        birdFramesRaw[0][0] = BitmapFactory.decodeResource(getResources(), R.drawable.yellowbird_upflap, options);
        birdFramesRaw[0][1] = BitmapFactory.decodeResource(getResources(), R.drawable.yellowbird_midflap, options);
        birdFramesRaw[0][2] = BitmapFactory.decodeResource(getResources(), R.drawable.yellowbird_downflap, options);
        birdFramesRaw[1][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bluebird_upflap, options);
        birdFramesRaw[1][1] = BitmapFactory.decodeResource(getResources(), R.drawable.bluebird_midflap, options);
        birdFramesRaw[1][2] = BitmapFactory.decodeResource(getResources(), R.drawable.bluebird_downflap, options);
        birdFramesRaw[2][0] = BitmapFactory.decodeResource(getResources(), R.drawable.redbird_upflap, options);
        birdFramesRaw[2][1] = BitmapFactory.decodeResource(getResources(), R.drawable.redbird_midflap, options);
        birdFramesRaw[2][2] = BitmapFactory.decodeResource(getResources(), R.drawable.redbird_downflap, options);

        // The settings icon and digit glyphs are looked up by name, so a missing resource is
        // logged instead of failing to compile.
        int settingsIconId = getResources().getIdentifier("settingsbutton", "drawable", getContext().getPackageName());
        if (settingsIconId != 0) {
            settingsIconRaw = BitmapFactory.decodeResource(getResources(), settingsIconId, options);
        }
        if (settingsIconRaw == null) {
            Log.w("GameView", "Could not load 'settingsbutton.png'.");
        }

        medalRaw[0] = cropBitmap(combinedSprite, scaleToInt(0.23632812, 1024), scaleToInt(0.50390625, 1024), 44, 44);
        medalRaw[1] = cropBitmap(combinedSprite, scaleToInt(0.23632812, 1024), scaleToInt(0.55078125, 1024), 44, 44);
        medalRaw[2] = cropBitmap(combinedSprite, scaleToInt(0.21875, 1024), scaleToInt(0.8847656, 1024), 44, 44);
        medalRaw[3] = cropBitmap(combinedSprite, scaleToInt(0.21875, 1024), scaleToInt(0.9316406, 1024), 44, 44);

        // The sheet is recycled after its last crop, so any new crop from it must come before this
        // line.
        combinedSprite.recycle();

        // A missing digit is replaced with a blank 1×1 bitmap so scaling and drawing never meet a
        // null.
        for (int i = 0; i < 10; i++) {
            int resId = getResources().getIdentifier("number_" + i, "drawable", getContext().getPackageName());
            if (resId != 0) {
                digitsRaw[i] = BitmapFactory.decodeResource(getResources(), resId, options);
            } else {
                Log.e("GameView", "Missing number resource: number_" + i);
                digitsRaw[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
    }


    /**
     * Creates every on-screen bitmap from the raw ones. It must run after scale is set in
     * updateLayout and before resetGame and onDraw use the scaled sprites.
     */
    private void scaleBitmaps() {
        // The background fills the full view height, including the insets, rather than using
        // scale. For example, 2400 px tall gives 2400/512 = 4.6875 and a width of 1350.
        float currentScale = (float) viewHeight / backgroundRaw.getHeight();
        int scaledBgW = (int) (backgroundRaw.getWidth() * currentScale);
        int scaledBgH = viewHeight;
        backgroundDay = Bitmap.createScaledBitmap(backgroundRaw, scaledBgW, scaledBgH, false);
        backgroundNight = Bitmap.createScaledBitmap(backgroundNightRaw, scaledBgW, scaledBgH, false);
        groundTile = scaleBitmap(groundRaw);
        pipeSprite = scaleBitmap(pipeRaw);
        Matrix matrix = new Matrix();
        matrix.setScale(1f, -1f);
        // The top pipe is the upright sprite mirrored vertically.
        pipeSpriteFlipped = Bitmap.createBitmap(pipeSprite, 0, 0, pipeSprite.getWidth(), pipeSprite.getHeight(), matrix, true);
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) birdFrameSets[row][col] = scaleBitmap(birdFramesRaw[row][col]);
        for (int i = 0; i < 4; i++) medals[i] = scaleBitmap(medalRaw[i]);
        for (int i = 0; i < 10; i++) digits[i] = scaleBitmap(digitsRaw[i]);
        // Panel digits are 60% of in-play digit size, with a 1×1 fallback when the size truncates
        // to 0.
        for (int i = 0; i < 10; i++) {
            if (digitsRaw[i] != null) {
                int w = (int) (digitsRaw[i].getWidth() * scale * panelDigitScale);
                int h = (int) (digitsRaw[i].getHeight() * scale * panelDigitScale);
                if (w > 0 && h > 0) panelDigits[i] = Bitmap.createScaledBitmap(digitsRaw[i], w, h, false);
                else panelDigits[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
        titleSprite = scaleBitmap(titleRaw);
        tapHint = scaleBitmap(tapHintRaw);
        scoreButton = scaleBitmap(scoreButtonRaw);
        readyMessage = scaleBitmap(readyRaw);
        scorePanel = scaleBitmap(scorePanelRaw);
        medalPanel = scaleBitmap(medalPanelRaw);
        playButton = scaleBitmap(playButtonRaw);
        // If the icon resource is missing or would scale to 0, settingsIcon stays null, and the
        // draw code checks for that.
        if (settingsIconRaw != null) {
            int scaledW = (int) (settingsIconRaw.getWidth() * scale * settingsIconScale);
            int scaledH = (int) (settingsIconRaw.getHeight() * scale * settingsIconScale);
            if (scaledW > 0 && scaledH > 0) {
                settingsIcon = Bitmap.createScaledBitmap(settingsIconRaw, scaledW, scaledH, false);
            }
        }
    }

    /**
     * Loads all five effects into one pool limited to 5 simultaneous streams.
     */
    private void initSounds() {
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        soundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attrs).build();
        flapSound = soundPool.load(getContext(), R.raw.wing, 1);
        pointSound = soundPool.load(getContext(), R.raw.point, 1);
        hitSound = soundPool.load(getContext(), R.raw.hit, 1);
        dieSound = soundPool.load(getContext(), R.raw.die, 1);
        swooshSound = soundPool.load(getContext(), R.raw.swoosh, 1);
    }

    /**
     * Stops the frame loop. The state is kept, so resume continues where it left off.
     */
    public void pause() {
        running = false;
        choreographer.removeFrameCallback(this);
    }

    /**
     * Does nothing before layout or while already running. It rereads preferences, and on the home
     * screen also rebuilds the round so changed settings show at once. Resetting lastFrameNanos
     * stops the paused time from becoming one huge step.
     */
    public void resume() {
        if (!running && initialized) {
            loadPreferences();
            if (state == GameState.HOME) resetGame();
            running = true;
            lastFrameNanos = 0;
            choreographer.postFrameCallback(this);
        }
    }

    /**
     * Steps the game by the real time since the last vsync, requests a redraw, and reposts itself.
     * Setting running to false ends the loop at the next callback.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        // The first frame after resume only records the timestamp.
        if (lastFrameNanos == 0) {
            lastFrameNanos = frameTimeNanos;
            choreographer.postFrameCallback(this);
            return;
        }
        float dt = (frameTimeNanos - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = frameTimeNanos;
        // Caps the step at 1/30 s. A 100 ms hitch therefore advances the game by 33 ms, so the
        // bird cannot tunnel through pipes or the ground.
        if (dt > 1f / 30f) dt = 1f / 30f;
        update(dt);
        invalidate();
        choreographer.postFrameCallback(this);
    }

    /**
     * Stops the loop, then shuts the sound executor down and releases the pool. playSound checks
     * both for null and shutdown, so later calls are skipped.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
        if (soundExecutor != null) {
            soundExecutor.shutdownNow();
            soundExecutor = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Paints back to front: tiled background, then pipes, then the ground over the pipe bottoms,
     * then the trail and the bird, then the state's overlay, all inside the optional vertical
     * flip. The flash and fade cover the whole view after the flip is undone.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null || !initialized) return;
        canvas.save();
        // Mirrors around the view's center, so y becomes viewHeight − y. onTouchEvent applies the
        // same mapping to touches.
        if (upsideDownEnabled) canvas.scale(1, -1, viewWidth / 2f, viewHeight / 2f);
        float bgTileWidth = background.getWidth();
        // Finds the first tile's left edge at or left of 0, then tiles to the right edge. For
        // example, offset −300 with a 1350 px tile draws at −300 and 1050.
        float startX = backgroundX % bgTileWidth;
        if (startX > 0) startX -= bgTileWidth;
        while (startX < viewWidth) {
            canvas.drawBitmap(background, startX, 0, spritePaint);
            startX += bgTileWidth;
        }
        // Pipes are hidden on the home screen and while it fades out.
        if (state != GameState.HOME && !(state == GameState.TRANSITION_TO_WAITING && fadingOut)) {
            float capDrawWidth;
            float drawX, topY, bottomY;

            for (Pipe pipe : pipes) {

                capDrawWidth = pipe.width * pipeWidth;
                // The pipeWidth factor widens the sprite around the pipe's nominal x. For example,
                // width 208 at 1.5 gives 312 px drawn from x − 52.
                drawX = pipe.x - (capDrawWidth - pipe.width) / 2f;
                topY = pipe.topY();
                pipeRectF.set(drawX, topY, drawX + capDrawWidth, pipe.topY() + pipe.height);
                canvas.drawBitmap(pipeTopTile, null, pipeRectF, pipe.paint);
                bottomY = pipe.lowerTopY(pipeGap);
                pipeRectF.set(drawX, bottomY, drawX + capDrawWidth, pipe.lowerTopY(pipeGap) + pipe.height);
                canvas.drawBitmap(pipeBottomTile, null, pipeRectF, pipe.paint);
            }
        }
        float groundTileWidth = groundTile.getWidth();
        // Ground tiles run to the bottom of the view, covering the bottom inset as well.
        float groundTopY = viewHeight - bottomInset - groundHeight;
        startX = groundX % groundTileWidth;
        if (startX > 0) startX -= groundTileWidth;
        while (startX < viewWidth) {
            groundRectF.set(startX, groundTopY, startX + groundTileWidth, viewHeight);
            canvas.drawBitmap(groundTile, null, groundRectF, spritePaint);
            startX += groundTileWidth;
        }
        drawTrail(canvas);
        // The filter is cleared every frame, so turning rainbow mode off removes the tint.
        birdPaint.setColorFilter(null);
        if (rainbowBirdEnabled) {
            ColorMatrix cm = new ColorMatrix();
            cm.setRotate(0, rainbowHue);
            cm.setRotate(1, rainbowHue);
            cm.setRotate(2, rainbowHue);
            birdPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        // Ghost mode draws the bird at half alpha. Alpha is restored to 255 after drawing, so the
        // paint does not carry it over.
        if (ghostModeEnabled) birdPaint.setAlpha(128);
        Bitmap currentBirdFrame = birdFrames[frameIndex];
        birdMatrix.reset();
        // Same transform as the trail: birdX and birdY are the sprite's center after rotation and
        // birdSize scaling.
        birdMatrix.postTranslate(-currentBirdFrame.getWidth() / 2f, -currentBirdFrame.getHeight() / 2f);
        birdMatrix.postRotate(birdAngle);
        birdMatrix.postScale(birdSize, birdSize, 0, 0);
        birdMatrix.postTranslate(birdX, birdY);
        canvas.drawBitmap(currentBirdFrame, birdMatrix, birdPaint);
        birdPaint.setAlpha(255);
        if (state == GameState.HOME) {
            drawHomeScreen(canvas);
        } else if (state == GameState.TRANSITION_TO_WAITING) {
            if (fadingOut) {
                drawHomeScreen(canvas);
            } else {
                // The ready message sits 15% of the play height above center.
                drawCenteredBitmap(canvas, readyMessage, -(int) (playAreaHeight() * 0.15));
            }
        } else if (state == GameState.WAITING) {
            drawCenteredBitmap(canvas, readyMessage, -(int) (playAreaHeight() * 0.15));
        } else if (state == GameState.PLAYING) {
            drawDigitsCentered(canvas, score, viewWidth / 2, topInset + (int) (playAreaHeight() * 0.15));
        } else if (state == GameState.PANEL_SLIDING || state == GameState.GAME_OVER) {
            if (dimPaint.getAlpha() > 0) {
                canvas.drawRect(0, 0, viewWidth, viewHeight, dimPaint);
            }
            drawPanel(canvas);
        }
        // Undoing the flip first keeps the flash and fade overlays independent of it, though they
        // cover the full view either way.
        canvas.restore();
        if (flashAlpha > 0) {
            flashPaint.setAlpha(flashAlpha);
            canvas.drawRect(0, 0, viewWidth, viewHeight, flashPaint);
        }
        if (fadeAlpha > 0) {
            fadePaint.setAlpha((int) fadeAlpha);
            canvas.drawRect(0, 0, viewWidth, viewHeight, fadePaint);
        }
    }

    /**
     * Ignores zero sizes, which would make the scale and the aspect ratio meaningless.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return;
        viewWidth = w;
        viewHeight = h;
        updateLayout();
    }

    /**
     * Taps in WAITING or PLAYING flap on finger-down. Buttons work press-then-release: down inside
     * a rectangle presses it, moving outside releases it without acting, and up inside acts. Every
     * event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        // Undoes the canvas flip so touches match the hit rectangles, which are stored in
        // unflipped coordinates.
        if (upsideDownEnabled) touchY = viewHeight - touchY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedRect = null;
                if (state == GameState.HOME) {
                    if (playRect.contains(touchX, touchY)) {
                        pressedRect = playRect;
                    } else if (scoreRect.contains(touchX, touchY)) {
                        pressedRect = scoreRect;
                    } else if (settingsRect.contains(touchX, touchY)) {
                        pressedRect = settingsRect;
                    }
                } else if (state == GameState.WAITING) {
                    // The first tap both starts play and flaps.
                    state = GameState.PLAYING;
                    flap();
                } else if (state == GameState.PLAYING) {
                    flap();
                } else if (state == GameState.PANEL_SLIDING) {
                    // Panel buttons only respond once the panel has stopped and no restart fade is
                    // running. The restart button also needs the count-up to be finished.
                    if (panelY == panelTargetY && !panelTransitionPending) {
                        if (displayedScore == score && playRect.contains(touchX, touchY)) {
                            pressedRect = playRect;
                        }
                        if (iconSlideDone && settingsRect.contains(touchX, touchY)) {
                            pressedRect = settingsRect;
                        }
                    }
                }
                // No button pressed means nothing to redraw, so it returns without invalidating.
                if (pressedRect == null) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a move that leaves the pressed rectangle matters, and the redraw below then
                // lifts the button.
                if (pressedRect == null || pressedRect.contains(touchX, touchY)) return true;
                // The finger left the pressed button, so release it
                pressedRect = null;
                break;
            case MotionEvent.ACTION_UP:
                // Acts only when the finger is released inside the same rectangle it pressed.
                if (pressedRect != null && pressedRect.contains(touchX, touchY)) {
                    if (state == GameState.HOME) {
                        if (pressedRect == playRect) {
                            // Play starts the fade-out half of the transition, which update then
                            // runs.
                            state = GameState.TRANSITION_TO_WAITING;
                            fadingOut = true;
                            playSound(swooshSound);
                        } else if (pressedRect == settingsRect) {
                            playSound(swooshSound);
                            getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
                        }
                    } else if (state == GameState.PANEL_SLIDING) {
                        if (pressedRect == playRect) {
                            // Restart doesn't reset at once: update fades to black and resets at
                            // full black.
                            panelTransitionPending = true;
                            playSound(swooshSound);
                        } else if (pressedRect == settingsRect) {
                            playSound(swooshSound);
                            getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
                        }
                    }
                }
                // fall through: releasing the finger clears the pressed button
            case MotionEvent.ACTION_CANCEL:
                // Clears the press and falls through to invalidate, so the button is redrawn
                // unpressed.
                if (pressedRect == null) return true;
                pressedRect = null;
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }
}
