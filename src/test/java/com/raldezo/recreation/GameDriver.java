/*
 * Helper shared by the Robolectric suites. It launches an activity with the choreographer paused,
 * then advances the main looper in 16 ms steps so that each step runs one frame. tap, startRound
 * and flyUntil feed touch events into GameView between those steps. All reads of GameView's state
 * go through reflection on its private fields, so a renamed field shows up as an AssertionError in
 * the test that reads it.
 */
package com.raldezo.recreation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Drives MainActivity as a player would: frames of 16 ms, taps on the screen, and a look at
 * GameView's own fields to see what it shows.
 */
class GameDriver {

    /**
     * Kept so that tests can pause or resume the activity, or reach it directly.
     */
    final ActivityController<MainActivity> controller;
    final GameView view;

    GameDriver() {
        controller = launch(MainActivity.class);
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Runs two frames before any test inspects the view.
        frames(2);
    }

    /**
     * Frames are run by hand: a frame callback that posts itself would otherwise never let the
     * looper go idle.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // setup takes the activity through create, start, resume and visible, so it is in front
        // when this returns.
        return Robolectric.buildActivity(activity).setup();
    }

    static SharedPreferences prefs() {
        // The same file and mode the app uses, so tests can seed or inspect preferences directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FlappyBirdPrefs", Context.MODE_PRIVATE);
    }

    void frames(int count) {
        // Each step moves the looper clock 16 ms forward and runs whatever falls due, which at the
        // 16 ms frame delay set in launch is one frame.
        for (int i = 0; i < count; i++) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs frames until the condition holds, and fails if it does not within maxFrames.
     */
    void until(BooleanSupplier condition, int maxFrames) {
        // The condition is checked before each frame, so one that is already true costs no frames.
        for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) frames(1);
        // The condition is evaluated once more for the assertion, so a condition with side effects
        // runs one extra time.
        assertTrue("condition not reached in " + maxFrames + " frames", condition.getAsBoolean());
    }

    /**
     * Draws the screen once, which is where GameView places its buttons.
     */
    void draw() {
        // Draws into a fresh full-size bitmap every time; nothing drawn is kept.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and the same moment make a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tap(String button) {
        // The rectangle is read after this draw, so it matches the current screen and not an older
        // one.
        draw();
        Rect rect = get(button);
        tap(rect.exactCenterX(), rect.exactCenterY());
    }

    GameState state() {
        return get("state");
    }

    int score() {
        return get("score");
    }

    /**
     * Taps Play and, once the ready message shows, the screen.
     */
    void startRound() {
        tap("playRect");
        // Allows up to 200 frames for the move into the waiting screen.
        until(() -> state() == GameState.WAITING, 200);
        // A tap near the top-left corner starts play and gives the first flap.
        tap(10, 10);
    }

    /**
     * The nearest pipe that the bird has not yet cleared.
     */
    Pipe nextPipe() {
        Rect bird = get("birdRect");
        Pipe next = null;
        for (Pipe pipe : this.<List<Pipe>>get("pipes")) {
            // Compares the pipe's unscaled right edge with the bird's left edge, so a pipe counts
            // until its right edge passes left of the bird. Returns null when no pipe qualifies.
            if (pipe.x + pipe.width >= bird.left && (next == null || pipe.x < next.x)) next = pipe;
        }
        return next;
    }

    /**
     * Flaps whenever the bird sinks below the middle of the next pipe's gap, until the condition
     * holds.
     */
    void flyUntil(BooleanSupplier condition, int maxFrames) {
        // Read once, so the gap is taken as fixed for the whole flight.
        int gap = get("pipeGap");
        until(() -> {
            float birdY = get("birdY"), velocity = get("birdVelocity");
            // Screen y grows downward, so positive velocity means falling, and the flap comes once
            // the bird sinks into the lowest third of the gap. Example: with gap 300 and a lower
            // pipe at y 900, the flap line is y 800.
            if (velocity > 0 && birdY > nextPipe().lowerTopY(gap) - gap / 3f) tap(10, 10);
            return condition.getAsBoolean();
        }, maxFrames);
    }

    <T> T get(String field) {
        // The generic return lets callers choose the type, as in game.<Float>get(...); a wrong
        // choice fails with ClassCastException at the caller.
        return field(view, field);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
