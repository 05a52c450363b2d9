/*
 * Checks two options end to end: that moving pipes start at the first score tier, and that the
 * bird trail fills only while its switch is on.
 */
package com.raldezo.recreation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayDeque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OptionsTest {

    @Test
    public void pipesStartMovingAtTierOne() {
        // Tier 1 is set to 1, so the first point scored should turn the boost on.
        GameDriver.prefs().edit().putInt("pref_pipe_move_tier_1", 1).commit();
        GameDriver game = new GameDriver();
        game.startRound();
        game.flyUntil(() -> {
            // Checked on every frame until the first point, because the boost must stay off before
            // then.
            assertFalse(game.<Boolean>get("boostActive"));
            return game.score() == 1;
        }, 300);
        Pipe next = game.nextPipe();
        // Rest height of the pipe ahead, taken just as the score reaches 1.
        float restY = next.topY();
        // An array, so the lambda can count frames.
        int[] frames = {0};
        // Eleven checks within at most 20 frames, keeping the bird aloft meanwhile.
        game.flyUntil(() -> ++frames[0] > 10, 20);
        assertTrue(game.<Boolean>get("boostActive"));
        assertNotEquals(restY, next.topY(), 0.01f);
    }

    @Test
    public void theTrailStreamsBehindTheBirdOnlyWhileItIsOn() {
        GameDriver game = new GameDriver();
        game.startRound();
        game.frames(20);
        // The trail is off by default, so no points collect.
        assertTrue(game.<ArrayDeque<TrailPoint>>get("trailPoints").isEmpty());

        GameDriver.prefs().edit().putBoolean("pref_bird_trail_enabled", true).commit();
        game = new GameDriver();
        game.startRound();
        game.frames(20);
        ArrayDeque<TrailPoint> trail = game.get("trailPoints");
        // Expects exactly 15 points after 20 frames, with the head of the deque lying left of the
        // tail because it has drifted longest.
        assertEquals(15, trail.size());
        assertTrue(trail.getFirst().x < trail.getLast().x);
    }
}
