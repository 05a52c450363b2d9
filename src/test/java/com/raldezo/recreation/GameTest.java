/*
 * End-to-end tests of MainActivity through GameDriver. They cover the home screen and its frame
 * loop across pause and resume, the short-screen notice, a full round from tap to ground, scoring
 * with the result panel and medal, and the flap sound. Each test starts with fresh Robolectric
 * preferences, so defaults apply unless a test writes values with commit before it creates the
 * driver.
 */
package com.raldezo.recreation;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.SoundPool;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall phone-sized screen, which aShortScreenShowsTheNoticeUntilContinue overrides with a
 * shorter one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GameTest {

    @Test
    public void startShowsTheHomeScreenAndRunsFramesWhileInFront() {
        GameDriver game = new GameDriver();
        assertEquals(GameState.HOME, game.state());
        game.draw();
        assertFalse(game.<Rect>get("playRect").isEmpty());
        assertFalse(game.<Rect>get("scoreRect").isEmpty());
        assertFalse(game.<Rect>get("settingsRect").isEmpty());
        float x = game.get("backgroundX");
        game.frames(5);
        // backgroundX changes over five frames only if the frame loop is running.
        assertNotEquals(x, game.<Float>get("backgroundX"), 0f);

        game.controller.pause();
        x = game.get("backgroundX");
        game.frames(5);
        // While the activity is paused no frames run, so the background stays where it was.
        assertEquals(x, game.<Float>get("backgroundX"), 0f);
        // Written while paused, so the resume below has to reload preferences for the multiplier
        // to become 4.
        GameDriver.prefs().edit().putInt("pref_score_multiplier", 4).commit();
        game.controller.resume();
        game.frames(5);
        assertNotEquals(x, game.<Float>get("backgroundX"), 0f);
        assertEquals(4, (int) game.get("scoreMultiplier"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aShortScreenShowsTheNoticeUntilContinue() {
        new GameDriver();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // The positive button dismisses the notice, and one more looper step lets the dismissal
        // take effect.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertFalse(notice.isShowing());
        // A second launch finds the flag stored and shows no new dialog, so the latest dialog is
        // still the first notice.
        new GameDriver();
        assertTrue(GameDriver.prefs().getBoolean("hasSeenAspectRatioWarning", false));
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTallScreenShowsNoNotice() {
        new GameDriver();
        // Null means that no dialog was shown during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRoundStartsWithATapAndEndsOnTheGround() {
        GameDriver game = new GameDriver();
        game.tap("playRect");
        assertEquals(GameState.TRANSITION_TO_WAITING, game.state());
        // The fade reaches full opacity before the state turns to WAITING.
        game.until(() -> game.<Float>get("fadeAlpha") == 255f, 100);
        game.until(() -> game.state() == GameState.WAITING, 100);
        game.tap(10, 10);
        assertEquals(GameState.PLAYING, game.state());
        // Negative velocity is upward, so the starting tap also flaps.
        assertTrue(game.<Float>get("birdVelocity") < 0);

        // With no further taps, the bird falls until it hits the ground within 100 frames.
        game.until(() -> game.state() != GameState.PLAYING, 100);
        assertEquals(GameState.GAME_OVER, game.state());
        // birdY is the bird's centre, so adding half the frame height gives its bottom, which must
        // reach the ground line.
        float birdBottom = game.<Float>get("birdY") + game.<Bitmap[]>get("birdFrames")[1].getHeight() / 2f;
        assertTrue(birdBottom >= game.view.getHeight() - game.<Integer>get("groundHeight"));
        assertEquals(0, game.score());
        // A score of 0 earns no medal.
        assertNull(game.get("currentMedal"));
    }

    @Test
    public void aPassedPipeScoresAndThePanelCountsUpAwardsAMedalAndRestarts() {
        // With multiplier 10, passing the first pipe scores 10.
        GameDriver.prefs().edit().putInt("pref_score_multiplier", 10).commit();
        GameDriver game = new GameDriver();
        game.startRound();
        game.flyUntil(() -> game.score() == 10, 300);
        game.until(() -> game.state() == GameState.PANEL_SLIDING, 200);
        // The high score is already saved by the time the panel starts sliding.
        assertEquals(10, GameDriver.prefs().getInt("highScore", 0));
        game.until(() -> game.<Integer>get("displayedScore") > 0, 200);
        // A displayed score between 0 and 10 shows that the panel counts up instead of jumping
        // straight to the total.
        assertTrue(game.<Integer>get("displayedScore") < 10);
        game.until(() -> game.<Integer>get("displayedScore") == 10, 200);
        // Medal 0 is the one awarded for a score of 10.
        assertSame(game.<Bitmap[]>get("medals")[0], game.get("currentMedal"));

        game.tap("playRect");
        // Play on the panel must lead to the waiting screen without passing through HOME; the
        // assertion runs on every frame checked.
        game.until(() -> {
            assertNotEquals(GameState.HOME, game.state());
            return game.state() == GameState.WAITING;
        }, 200);
        assertEquals(0, game.score());
        // A new launch reads the stored high score back.
        assertEquals(10, (int) new GameDriver().get("highScore"));
    }

    @Test
    public void aFlapPlaysTheWingSoundOnlyWithSoundOn() throws Exception {
        assertTrue(flapSoundPlayed());
        // The second launch reads sound as off; the first one ran with the default, which is on.
        GameDriver.prefs().edit().putBoolean("pref_sound_enabled", false).commit();
        assertFalse(flapSoundPlayed());
    }

    private boolean flapSoundPlayed() throws Exception {
        GameDriver game = new GameDriver();
        game.startRound();
        // Waiting on an empty task submitted after the flap gives earlier tasks on the executor
        // their turn before the pool is inspected.
        game.<ExecutorService>get("soundExecutor").submit(() -> { }).get();
        return shadowOf(game.<SoundPool>get("soundPool")).wasResourcePlayed(R.raw.wing);
    }
}
