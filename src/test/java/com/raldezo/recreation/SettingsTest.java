/*
 * Tests SettingsActivity on its own and together with the game. It covers the icon that opens the
 * screen, the match between its rows and the preferences GameView reads, how number fields save,
 * how the background follows settings and survives resizing and reattachment, and a setting taking
 * effect back in the game. Rows are found by their position in the content view, with the
 * background at index 0 and the scroll view at index 1, so the tests depend on that layout.
 */
package com.raldezo.recreation;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    private static List<View> rows(Activity settings) {
        ViewGroup content = settings.findViewById(android.R.id.content);
        // Content child 0 is the background; child 1 is the scroll view laid over it, holding the
        // column of rows.
        LinearLayout column = (LinearLayout) ((ScrollView) content.getChildAt(1)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) rows.add(column.getChildAt(i));
        return rows;
    }

    private static View control(Activity settings, String label) {
        for (View row : rows(settings)) {
            ViewGroup group = (ViewGroup) row;
            // Matches the label text exactly, including any hint in brackets.
            if (((TextView) group.getChildAt(0)).getText().toString().equals(label)) return group.getChildAt(1);
        }
        throw new AssertionError("no row " + label);
    }

    private static void assertOpensSettings(GameDriver game) {
        game.tap("settingsRect");
        // Robolectric records the started intent instead of launching the activity, so the test
        // checks the intent's target class.
        Intent started = shadowOf(game.controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theSettingsIconOpensSettingsFromHomeAndFromThePanel() {
        GameDriver game = new GameDriver();
        assertOpensSettings(game);
        game.startRound();
        // Waits until the panel shows and iconSlideDone is set, then taps the icon on the panel.
        game.until(() -> game.state() == GameState.PANEL_SLIDING && game.<Boolean>get("iconSlideDone"), 300);
        assertOpensSettings(game);
    }

    /**
     * Reads the keys, types and defaults that GameView asks its preferences for, in order, and
     * checks each row against them.
     */
    @Test
    public void everyRowShowsAndSavesAPreferenceThatTheGameReads() {
        List<Object[]> reads = new ArrayList<>();
        // Records the first two arguments of each call as key and default and returns the default,
        // so each getter receives exactly the default it asked for. Every call is treated as a
        // two-argument getter.
        SharedPreferences recorder = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SharedPreferences.class}, (proxy, method, args) -> {
                    reads.add(new Object[] {args[0], args[1]});
                    return args[1];
                });
        // Constructing a GameView against the recorder makes it read its preferences in order,
        // without a real file.
        new GameView(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return recorder;
            }
        });
        // The first read has no row on the settings screen, so it is dropped before pairing.
        reads.remove(0);

        Activity settings = GameDriver.launch(SettingsActivity.class).get();
        List<View> rows = rows(settings);
        // Equal counts mean that no row lacks a read and no read lacks a row.
        assertEquals(reads.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String key = (String) reads.get(i)[0];
            Object defaultValue = reads.get(i)[1];
            View control = ((ViewGroup) rows.get(i)).getChildAt(1);
            if (control instanceof Switch) {
                // The switch shows the default, and toggling it saves the opposite value.
                assertEquals(key, defaultValue, ((Switch) control).isChecked());
                ((Switch) control).toggle();
                assertEquals(key, !(Boolean) defaultValue, GameDriver.prefs().getAll().get(key));
            } else {
                // The field shows String.valueOf of the default, such as "1.0" for a float or "-1"
                // for an int.
                assertEquals(key, String.valueOf(defaultValue), ((EditText) control).getText().toString());
                ((EditText) control).setText("2");
                Object saved = GameDriver.prefs().getAll().get(key);
                // "2" must be stored with the default's boxed type, Integer or Float, and with the
                // value 2.
                assertEquals(key, defaultValue.getClass(), saved.getClass());
                assertEquals(key, 2.0, ((Number) saved).doubleValue(), 0);
            }
        }
    }

    @Test
    public void numberFieldsSaveOnlyNumbersAndTheBackgroundFollows() {
        Activity settings = GameDriver.launch(SettingsActivity.class).get();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        EditText multiplier = (EditText) control(settings, "Score multiplier");
        // Only "3" parses as an int; the empty text, "1.5" and "-" are all rejected and leave 3
        // stored.
        multiplier.setText("3");
        multiplier.setText("");
        multiplier.setText("1.5");
        multiplier.setText("-");
        assertEquals(3, GameDriver.prefs().getInt("pref_score_multiplier", 0));

        ScrollingBackgroundView background = (ScrollingBackgroundView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) control(settings, "Background (-1 random, 0 day, 1 night)")).setText("1");
        ((EditText) control(settings, "Game speed")).setText("2.5");
        // Choice 1 selects the night bitmap, and the speed scale follows the game-speed field at
        // once.
        assertSame(GameDriver.field(background, "backgroundNight"), GameDriver.field(background, "currentBackground"));
        assertEquals(2.5f, (float) GameDriver.field(background, "speedScale"), 0f);
    }

    @Test
    public void theBackgroundRescalesOnResizeAndRestartsWhenReattached() {
        Activity settings = GameDriver.launch(SettingsActivity.class).get();
        ViewGroup content = settings.findViewById(android.R.id.content);
        ScrollingBackgroundView background = (ScrollingBackgroundView) content.getChildAt(0);
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        boolean night = GameDriver.field(background, "currentBackground") == GameDriver.field(background, "backgroundNight");
        // Halving the height makes the view rescale its bitmap, and the chosen sky must stay the
        // same.
        background.layout(0, 0, background.getWidth(), background.getHeight() / 2);
        assertSame(GameDriver.field(background, night ? "backgroundNight" : "backgroundDay"), GameDriver.field(background, "currentBackground"));
        // The current bitmap is scaled to the new view height.
        assertEquals(background.getHeight(), ((Bitmap) GameDriver.field(background, "currentBackground")).getHeight());

        content.removeView(background);
        // The choice changes while the view is detached; once reattached at its old size, the view
        // adopts the choice and runs again.
        background.setBitmapChoice(night ? 0 : 1);
        content.addView(background, 0, new ViewGroup.LayoutParams(background.getWidth(), background.getHeight()));
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertTrue(GameDriver.field(background, "running"));
        assertSame(GameDriver.field(background, night ? "backgroundDay" : "backgroundNight"), GameDriver.field(background, "currentBackground"));
    }

    @Test
    public void aChangedSettingAppliesBackInTheGame() {
        GameDriver game = new GameDriver();
        // Records the intent that the icon fires; the settings activity is then launched by hand
        // below.
        game.tap("settingsRect");
        // Pauses the game the way leaving it would.
        game.controller.pause();
        ActivityController<SettingsActivity> settings = GameDriver.launch(SettingsActivity.class);
        ((EditText) control(settings.get(), "Score multiplier")).setText("3");
        // Back finishes the settings screen, and the controller then takes it through pause, stop
        // and destroy.
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        // Resuming the game reloads preferences, so the new multiplier applies.
        game.controller.resume();

        game.startRound();
        game.flyUntil(() -> game.score() > 0, 300);
        // One passed pipe times a multiplier of 3.
        assertEquals(3, game.score());
    }
}
