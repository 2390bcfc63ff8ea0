package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Plays a particle effect file whose emitter images are regions of the atlas. The effect is
 * positioned in the parent's coordinates through getEffect(), and the actor removes itself once
 * the effect is complete.
 */
public class ParticleEffectActor extends Actor {
    private final ParticleEffect effect = new ParticleEffect();

    public ParticleEffectActor(String effectFile, TextureAtlas atlas) {
        effect.load(Gdx.files.internal(effectFile), atlas);
        effect.start();
    }

    public ParticleEffect getEffect() {
        return effect;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        effect.update(delta);
        // A continuous effect never completes and stays until its owner removes it.
        if (effect.isComplete()) {
            remove();
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        effect.draw(batch);
    }
}
