/*
 * Tests read the current value through GameDriver.state to follow a round.
 */
package com.raldezo.recreation;

/**
 * The screens of GameView, in the order a round passes through them.
 */
enum GameState {
    HOME, TRANSITION_TO_WAITING, WAITING, PLAYING, GAME_OVER, PANEL_SLIDING
}
