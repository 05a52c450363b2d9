/*
 * Builds the settings screen in code: a ScrollingBackgroundView as the content view, with a
 * scrolling column of label-and-control rows laid over it. Each add method reads the stored value
 * with its default, shows it, and attaches a listener that writes every change straight to the
 * shared preferences file. Number fields also call followSettings after each successful save, so
 * the background takes up a new choice or speed while the screen is open. The background animates
 * only between resume and pause.
 */
package com.raldezo.recreation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * One row for each preference that GameView.loadPreferences reads, with the same keys, types and
 * defaults, over a ScrollingBackgroundView that follows the background and game-speed settings.
 * Every change is saved at once, and GameView reloads the preferences when it resumes.
 */
public class SettingsActivity extends Activity {

    /**
     * The same file that GameDriver.prefs opens, so whatever is saved here is what the game reads.
     */
    private SharedPreferences prefs;
    /**
     * Content child 0; SettingsTest finds it by that position.
     */
    private ScrollingBackgroundView background;
    /**
     * addRow appends every row here, so this column must exist before the first add call.
     */
    private LinearLayout column;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("FlappyBirdPrefs", MODE_PRIVATE);
        background = new ScrollingBackgroundView(this);
        setContentView(background);
        // Needs background to exist already, and applies the stored choice and speed before the
        // first frame.
        followSettings();

        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, not dp.
        column.setPadding(32, 32, 32, 32);
        // A dark veil keeps the white labels readable on both skies.
        column.setBackgroundColor(0x99000000);
        // These rows must keep the order in which GameView.loadPreferences reads the keys, and use
        // its defaults. SettingsTest pairs rows with reads by position and also checks that their
        // counts match.
        addInt("Bird colour (-1 random, 0 yellow, 1 blue, 2 red)", "pref_bird_color", -1);
        addInt("Background (-1 random, 0 day, 1 night)", "pref_background", -1);
        addSwitch("Sound", "pref_sound_enabled", true);
        addSwitch("Wing animation", "pref_wing_animation_enabled", true);
        addInt("Pipe colour (0-8)", "pref_pipe_color", 0);
        addSwitch("Hide settings icon", "pref_hide_settings_icon", false);
        addInt("Game-over dim (%)", "pref_gameover_opacity_percent", 5);
        addFloat("Game speed", "pref_game_speed", 1.0f);
        addFloat("Gravity", "pref_gravity", 1.0f);
        addFloat("Jump strength", "pref_jump_strength", 1.0f);
        addFloat("Pipe gap", "pref_pipe_gap", 1.0f);
        addFloat("Bird hang delay", "pref_bird_hang_delay", 1.0f);
        addFloat("Pipe spacing", "pref_pipe_spacing", 1.0f);
        addFloat("Bird hitbox", "pref_bird_hitbox", 1.0f);
        addSwitch("Moving pipes", "pref_moving_pipes_enabled", true);
        // Score thresholds; OptionsTest sets the first one to 1 so that pipes start bobbing after
        // a single point.
        addInt("Pipes move from score", "pref_pipe_move_tier_1", 2000);
        addInt("Pipes move faster from score", "pref_pipe_move_tier_2", 3000);
        addSwitch("No clip", "pref_no_clip_enabled", false);
        addSwitch("Rainbow bird", "pref_rainbow_bird_enabled", false);
        addSwitch("Upside down", "pref_upside_down_enabled", false);
        addSwitch("Reverse pipes", "pref_reverse_pipes_enabled", false);
        addFloat("Pipe variation", "pref_pipe_variation", 1.0f);
        addInt("Score multiplier", "pref_score_multiplier", 1);
        addSwitch("Haptic feedback", "pref_haptic_feedback_enabled", true);
        addSwitch("Bird trail", "pref_bird_trail_enabled", false);
        addSwitch("Ghost mode", "pref_ghost_mode_enabled", false);
        addFloat("Pipe speed variation", "pref_pipe_speed_variation", 0.0f);
        addFloat("Bird size", "pref_bird_size", 1.0f);
        addFloat("Pipe width", "pref_pipe_width", 1.0f);
        addFloat("Background scroll speed", "pref_bg_scroll_speed", 0.5f);
        addFloat("Ground scroll speed", "pref_ground_scroll_speed", 1.0f);
        addSwitch("Random pipe colours", "pref_random_pipe_colors_enabled", false);
        addSwitch("Infinite flap", "pref_infinite_flap_enabled", false);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        // addContentView places the scroll view above the background instead of replacing it,
        // which makes the scroll view content child 1.
        addContentView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stop in onPause, so the background animates only while this screen is in
        // front.
        background.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        background.stop();
    }

    private void followSettings() {
        // Reads the stored values again on every call, so each call reflects the latest save.
        background.setBitmapChoice(prefs.getInt("pref_background", -1));
        background.setSpeedScale(prefs.getFloat("pref_game_speed", 1.0f));
    }

    private void addSwitch(String label, String key, boolean defaultValue) {
        Switch toggle = new Switch(this);
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Switches never call followSettings, because neither followed setting is a switch.
        toggle.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        addRow(label, toggle);
    }

    private void addInt(String label, String key, int defaultValue) {
        // No decimal flag is passed, so the keyboard offers no decimal point. Text that is still
        // not a whole number, such as "1.5" set in code, fails parseInt and is not saved.
        addNumber(label, String.valueOf(prefs.getInt(key, defaultValue)), 0,
                text -> prefs.edit().putInt(key, Integer.parseInt(text)).apply());
    }

    private void addFloat(String label, String key, float defaultValue) {
        // parseFloat accepts "2" as well as "2.5", and stores a float either way.
        addNumber(label, String.valueOf(prefs.getFloat(key, defaultValue)), InputType.TYPE_NUMBER_FLAG_DECIMAL,
                text -> prefs.edit().putFloat(key, Float.parseFloat(text)).apply());
    }

    private void addNumber(String label, String value, int decimalFlag, Consumer<String> save) {
        EditText field = new EditText(this);
        // Signed input allows negative entries such as the -1 that means random.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | decimalFlag);
        field.setTextColor(Color.WHITE);
        field.setEms(5);
        // The text is set before the watcher is added, so the initial value is not written back to
        // the preferences.
        field.setText(value);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                try {
                    // The value is saved first so that followSettings reads the new value. The
                    // parse fails before the editor applies anything, so bad text leaves the old
                    // value stored.
                    save.accept(text.toString());
                    followSettings();
                } catch (NumberFormatException e) {
                    // An empty field, or one that is not a number, saves nothing.
                }
            }
        });
        addRow(label, field);
    }

    private void addRow(String label, View control) {
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        LinearLayout row = new LinearLayout(this);
        // Width 0 with weight 1 gives the label all the space the control leaves, so each control
        // keeps its natural width on the right.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // SettingsTest reads the control as row child 1, after the label.
        row.addView(control);
        column.addView(row);
    }
}
