/*
 * Keeps one loaded Sound per name, created on its first play and reused afterwards, plus an on/off
 * switch read from the preferences once at construction and stored back, with a flush, on each
 * setEnabled. dispose frees every cached sound and empties the map, so a later play loads the file
 * again.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the short game sounds, sound/&lt;name&gt;.ogg, each loaded when first played. The on/off
 * flag is kept in the "setting" preferences, like the background music's.
 */
public class SoundManager implements Disposable {
    private final Map<String, Sound> sounds = new HashMap<>();
    private boolean enabled;

    public SoundManager() {
        // With no stored value, sounds start switched on.
        enabled = Gdx.app.getPreferences("setting").getBoolean("soundEnabled", true);
    }

    public void playSound(String name) {
        // While sounds are off nothing is loaded, so a muted game reads no sound files.
        if (!enabled) {
            return;
        }
        Sound sound = sounds.get(name);
        if (sound == null) {
            sound = Gdx.audio.newSound(Gdx.files.internal("sound/" + name + ".ogg"));
            sounds.put(name, sound);
        }
        sound.play();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        Preferences p = Gdx.app.getPreferences("setting");
        p.putBoolean("soundEnabled", enabled);
        p.flush();
    }

    @Override
    public void dispose() {
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
        sounds.clear();
    }
}
