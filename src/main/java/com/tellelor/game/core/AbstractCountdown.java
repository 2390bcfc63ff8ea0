package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * A countdown shown on screen. Times are in milliseconds of System.currentTimeMillis(); the
 * subclasses draw what remains of duration.
 */
public abstract class AbstractCountdown extends Group {
    protected long duration;
    /**
     * When the countdown was paused, or 0 while it runs.
     */
    protected long pauseTime;
    private long startTime;

    public AbstractCountdown(long duration) {
        restart(duration);
    }

    /**
     * The time run since the start, not counting the time after a pause; it may pass duration.
     */
    public long getPassed() {
        return (pauseTime > 0 ? pauseTime : System.currentTimeMillis()) - startTime;
    }

    public void restart(long duration) {
        this.duration = duration;
        startTime = System.currentTimeMillis();
        pauseTime = 0;
    }

    public void pause() {
        if (pauseTime == 0) {
            pauseTime = System.currentTimeMillis();
        }
    }
}
