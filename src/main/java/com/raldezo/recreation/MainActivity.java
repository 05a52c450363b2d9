/*
 * Creates one GameView when the activity is created and makes it the content view. The activity's
 * pause and resume go straight to that view, each after the superclass call.
 */
package com.raldezo.recreation;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.view.WindowCompat;

/**
 * The launcher activity. GameView fills the whole window, behind the system bars, and its frame
 * loop runs only while the activity is in front.
 */
public class MainActivity extends Activity {

    private GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing behind the bars lets GameView's insets listener receive their sizes.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        gameView = new GameView(this);
        // GameView is the only content child, which is how GameDriver finds it, as child 0.
        setContentView(gameView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GameTest shows that resuming also reloads preferences that changed while the activity
        // was paused.
        gameView.resume();
    }
}
