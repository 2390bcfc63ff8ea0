/*
 * Plays a level-up celebration made of scheduled fireworks and a centered group. The group shows
 * the old level image turning into the new one, then the new level's name, with a Close button
 * and, when a Facebook authenticator exists, a Share button. call() builds everything and drives
 * it with scene2d actions on timed delays. fire() spawns one randomized firework effect each time
 * it is scheduled. The group removes itself after a 15-second delay and a 1-second fade, or
 * earlier when Close is pressed.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.ui.ParticleEffectActor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class UpdateLevelCallback implements Callback {
    private final int oldLevel;
    private final int newLevel;
    private final String newLevelName;

    public UpdateLevelCallback(int oldLevel, int newLevel, String newLevelName) {
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.newLevelName = newLevelName;
    }

    private void fire() {
        ParticleEffectActor particle = new ParticleEffectActor("effects/firework.p", App.getAtlas());
        // Only the first emitter of the loaded effect is customized.
        ParticleEmitter emitter = particle.getEffect().getEmitters().get(0);
        // Setting min and max to the same value fixes each burst at 40 particles.
        emitter.setMaxParticleCount(40);
        emitter.setMinParticleCount(40);
        Array<Sprite> sprites = new Array<>();
        sprites.add(App.getAtlas().createSprite("line"));
        emitter.setSprites(sprites);
        // The six floats form two RGB triples, giving each burst a random two-color tint.
        float[] colors = new float[6];
        colors[0] = (float) Math.random();
        colors[1] = (float) Math.random();
        colors[2] = (float) Math.random();
        colors[3] = (float) Math.random();
        colors[4] = (float) Math.random();
        colors[5] = (float) Math.random();
        emitter.getTint().setColors(colors);
        // Each coordinate is clientHW (or clientHH) times a random fraction plus half of it; with
        // clientHW 400, x falls from 200 up to 600, and a fraction of 0.5 gives 400.
        particle.getEffect().setPosition(App.clientHW * (float) Math.random() + App.clientHW / 2, App.clientHH * (float) Math.random() + App.clientHH / 2);
        App.getStage().addActor(particle);
    }

    private VisImage createLevelImage(int lv) {
        VisImage lvImage = new VisImage(App.getLevelDrawable(lv));
        // The image is centered on the group origin with its own origin in the middle, so scale
        // actions grow and shrink it around its center.
        lvImage.setPosition(0, 0, Align.center);
        lvImage.setOrigin(Align.center);
        return lvImage;
    }

    @Override
    public void call() throws Exception {
        // Of the 24 fireworks, the first 15 get a random delay below 15 and the last 9 all share a
        // delay of exactly 15.
        for (int i = 0; i < 24; i++) {
            App.schedule(new Runnable() {
                @Override
                public void run() {
                    fire();
                }
            }, i < 15 ? 15f * (float) Math.random() : 15);
        }

        Group group = new Group();
        VisLabel lbCaption = new VisLabel(App.getString("LEVEL_ACHIEVED"), "b-large", Color.WHITE);

        VisImage levelBadge = new VisImage("level_badge");
        levelBadge.setOrigin(Align.center);
        levelBadge.setPosition(0, 66, Align.center);

        // Old and new level images share the badge's position (0, 66), so the new one visibly
        // replaces the old.
        VisImage oldLevelImage = createLevelImage(oldLevel);
        oldLevelImage.setPosition(0, 66, Align.center);
        VisImage newLevelImage = createLevelImage(this.newLevel);
        newLevelImage.setPosition(0, 66, Align.center);
        VisLabel lbLevelName = new VisLabel(newLevelName, "b-large", Color.WHITE);
        lbLevelName.setAlignment(Align.center);
        // Widens the label by 256 pixels so its background extends past the centered text on both
        // sides.
        lbLevelName.setWidth(lbLevelName.getWidth() + 256);
        lbLevelName.getStyle().background = App.getDrawable("title_bg_yellow");

        lbCaption.setPosition(0, 156, Align.center);
        group.addActor(lbCaption);
        group.addActor(levelBadge);
        group.addActor(oldLevelImage);
        group.addActor(newLevelImage);
        lbLevelName.setPosition(0, -34, Align.center);
        group.addActor(lbLevelName);

        lbCaption.addAction(Actions.alpha(1, 1));
        // Timeline in seconds: the badge grows in from 1 to 2, the old level image grows from 1 to
        // 2 and then shrinks away from 2 to 3, the new level image grows from 3 to 4, and the name
        // fades in from 4 to 5.
        levelBadge.addAction(Actions.sequence(Actions.scaleTo(0, 0, 0), Actions.delay(1), Actions.scaleTo(1, 1, 1)));
        oldLevelImage.addAction(Actions.sequence(Actions.scaleTo(0, 0, 0), Actions.delay(1), Actions.scaleTo(1, 1, 1), Actions.scaleTo(0, 0, 1)));
        newLevelImage.addAction(Actions.sequence(Actions.scaleTo(0, 0, 0), Actions.delay(3), Actions.scaleTo(1, 1, 1)));
        lbLevelName.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(4), Actions.alpha(1, 1)));
        // After 15 seconds the whole group fades out over 1 second and then detaches itself from
        // the stage.
        group.addAction(Actions.sequence(Actions.delay(15), Actions.alpha(0, 1), Actions.removeActor()));

        VisImage bgCoin = new VisImage(App.getDrawable("win_coin_bg"));
        bgCoin.setSize(320, 320);
        bgCoin.setOrigin(Align.center);
        bgCoin.setPosition(0, 66, Align.center);
        bgCoin.setScale(0);
        bgCoin.addAction(Actions.sequence(Actions.delay(2), Actions.scaleTo(1, 1, 1)));
        bgCoin.addAction(Actions.forever(Actions.rotateBy(360, 1)));
        // Inserting at index 0 draws the coin behind every other child; it starts at scale 0,
        // grows from 2 to 3 seconds, and spins one full turn per second indefinitely.
        group.addActorAt(0, bgCoin);

        // Children use coordinates relative to this point, so positions such as (0, 66) are
        // offsets from it.
        group.setPosition(App.clientHW, App.clientHH);

        // Touch is disabled on these three display-only actors, so they receive no input events.
        lbCaption.setTouchable(Touchable.disabled);
        lbLevelName.setTouchable(Touchable.disabled);
        bgCoin.setTouchable(Touchable.disabled);

        if (App.instance.getFacebookAuthenticator() != null) {
            VisTextButton btnShare = UI.createTextButton(App.getString("SHARE_ON_FB"), "btn_facebook", new Callback() {
                @Override
                public void call() {
                    String url = App.instance.getServerHttpURL() + "/com/tellelor/game/images/level/medal";
                    // For example, a newLevel of 5 gives a link ending in medal5.png.
                    App.instance.getFacebookAuthenticator().shareLink(url + newLevel + ".png", App.getString("LEVEL_ACHIEVED") + ": " + newLevelName);
                }
            });
            btnShare.setSize(128, 64);
            // Share sits right-aligned at x -8 and Close left-aligned at x 8, leaving a 16-pixel
            // gap centered on the group.
            btnShare.setPosition(-8, -96, Align.bottomRight);
            btnShare.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(1), Actions.alpha(1, 1)));
            group.addActor(btnShare);

            VisTextButton btnClose = UI.createTextButton(App.getString("CLOSE"), "btn_red", new Callback() {
                @Override
                public void call() {
                    // Removes the group early, ahead of its own timed removal.
                    group.remove();
                }
            });
            btnClose.setSize(128, 64);
            btnClose.setPosition(8, -96, Align.bottomLeft);
            btnClose.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(1), Actions.alpha(1, 1)));
            group.addActor(btnClose);
        } else {
            VisTextButton btnClose = UI.createTextButton(App.getString("CLOSE"), "btn_red", new Callback() {
                @Override
                public void call() {
                    group.remove();
                }
            });
            btnClose.setSize(128, 64);
            // Without a Share button, the Close button alone is centered horizontally.
            btnClose.setPosition(0, -96, Align.bottom);
            btnClose.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(1), Actions.alpha(1, 1)));
            group.addActor(btnClose);
        }

        App.getStage().addActor(group);
    }
}
