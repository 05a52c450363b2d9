/*
 * Produces a picture of the app's opening screen instead of checking behaviour: it makes no
 * assertions, and its only output is the PNG file.
 */
package com.raldezo.recreation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host, as a new user would: MainActivity on a 411×891 dp
 * screen, about two seconds of frames, then the screen written to target/screen.png. The plain
 * test command leaves it out; run it with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        GameDriver game = new GameDriver();
        // 125 frames of 16 ms make the two seconds.
        game.frames(125);
        // The decor view holds the whole window, so the picture also includes what lies outside
        // GameView.
        View root = game.controller.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode is what makes this draw produce real pixels.
        root.draw(new Canvas(screen));
        // The path is relative to the working directory; try-with-resources closes the file even
        // if compress throws. PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
