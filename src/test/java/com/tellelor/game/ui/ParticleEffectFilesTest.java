package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.tellelor.game.Headless;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The effect files ParticleEffectActor plays with the skin atlas: they must end, so the actor
 * removes itself, and name only images the atlas holds, or loading throws.
 */
class ParticleEffectFilesTest {

    @Test
    void effectsEndAndTakeTheirImagesFromTheSkinAtlas() {
        Headless.start();
        Set<String> regions = new HashSet<>();
        TextureAtlas.TextureAtlasData skin = new TextureAtlas.TextureAtlasData(Gdx.files.internal("skin/ui.atlas"), Gdx.files.internal("skin"), false);
        for (TextureAtlas.TextureAtlasData.Region region : skin.getRegions()) {
            regions.add(region.name);
        }
        for (String file : new String[]{"effects/firework.p", "effects/star_explosion.p"}) {
            ParticleEffect effect = new ParticleEffect();
            effect.loadEmitters(Gdx.files.internal(file));
            for (ParticleEmitter emitter : effect.getEmitters()) {
                assertFalse(emitter.isContinuous(), file);
                for (String image : emitter.getImagePaths()) {
                    assertTrue(regions.contains(image), file + " needs the atlas region " + image);
                }
            }
        }
        // The firework callers put two random colours (six floats) into the tint.
        ParticleEffect firework = new ParticleEffect();
        firework.loadEmitters(Gdx.files.internal("effects/firework.p"));
        assertEquals(2, firework.getEmitters().first().getTint().getTimeline().length);
    }
}
