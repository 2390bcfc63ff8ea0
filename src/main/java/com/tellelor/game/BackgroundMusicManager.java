/*
 * Plays one looping background track from sound/background_music.ogg and keeps an on/off flag
 * under the key backgroundMusicEnabled in the setting preferences. The constructor reads that
 * flag, defaulting to on when it was never stored. setEnabled writes the flag back and starts or
 * pauses playback, while playSound, stop and dispose all act on the same Music object.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.utils.Disposable;

/**
 * View: 音樂管理員
 */
public class BackgroundMusicManager implements Disposable {


    /**
     * 是否啟用
     */
    private boolean enabled = true;

    /**
     * 音效
     */
    private Music sound;

    public BackgroundMusicManager() {


        Preferences p = Gdx.app.getPreferences("setting");

        if (p.contains("backgroundMusicEnabled")) {
            this.enabled = p.getBoolean("backgroundMusicEnabled");
        }

        this.sound = Gdx.audio.newMusic(Gdx.files.internal("sound/background_music.ogg"));
    }


    /**
     * 播放
     */
    public void playSound() {


        // 不啟用則離開
        if (!this.enabled) {
            return;
        }

        // 如果正在播放則離開
        if (this.sound.isPlaying()) {
            return;
        }

        // 由於有可能有其他執行緒在用,所以需同步
        synchronized (this.sound) {
            // Volume 0.2 and looping are set right after play inside the lock, so each start
            // leaves the track looping at that level.
            this.sound.play();
            this.sound.setVolume(0.2f);
            this.sound.setLooping(true);
        }
    }

    @Override
    public void dispose() {

        // 由於有可能有其他執行緒在用,所以需同步
        synchronized (this.sound) {
            this.sound.dispose();
        }
    }


    public boolean isEnabled() {
        return this.enabled;
    }


    /**
     * 停止
     */
    public void stop() {

        if (this.sound != null) {
            if (this.sound.isPlaying()) {
                this.sound.stop();
            }
        }
    }


    /**
     * 設定是否啟用音效
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {

        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;

        // 儲存設定
        Preferences p = Gdx.app.getPreferences("setting");

        // Writes and flushes only when the stored value is missing or differs from the new one.
        if (!p.contains("backgroundMusicEnabled") || this.enabled != p.getBoolean("backgroundMusicEnabled")) {
            p.putBoolean("backgroundMusicEnabled", this.enabled);
            p.flush();
        }

        // Switching on starts playback through playSound; otherwise a playing track is paused
        // rather than stopped, so its position is kept.
        if (this.enabled && !this.sound.isPlaying()) {
            playSound();
        } else if (this.sound.isPlaying()) {
            this.sound.pause();
        }
    }


}
