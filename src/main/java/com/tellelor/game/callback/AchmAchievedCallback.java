/*
 * Shows an achievement popup centred on the stage while 24 firework particle effects go off over
 * about 15 seconds. The popup holds a title, a badge image fetched from a CDN path built from
 * gameId and code, the achievement name, the prize amount, spinning rays behind the badge, and
 * either a close button or close plus Facebook share buttons. call() spaces popups 15 seconds
 * apart through a static timestamp shared by every instance, so popups that arrive close together
 * are queued rather than stacked. In present(), delayed actions make the parts appear one after
 * another, and the group removes itself after 14 seconds plus a 1-second fade.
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

public class AchmAchievedCallback implements Callback {
    private final String gameId;
    private final String code;
    private final int prize;
    private final String name;

    public AchmAchievedCallback(String gameId, String code, String name, int prize) {
        this.gameId = gameId;
        this.code = code;
        this.prize = prize;
        this.name = name;
    }

    /**
     * Builds one firework from "effects/firework.p" with its first emitter fixed at exactly 40
     * particles of the "line" sprite and a random tint. It is then placed at a random point where
     * x lies in [clientHW/2, 3*clientHW/2) and y in [clientHH/2, 3*clientHH/2); with clientHW =
     * 400 and a random value of 0.5, x = 200 + 200 = 400.
     */
    private void fire() {
        ParticleEffectActor firework = new ParticleEffectActor("effects/firework.p", App.getAtlas());
        ParticleEmitter emitter = firework.getEffect().getEmitters().get(0);
        emitter.setMaxParticleCount(40);
        emitter.setMinParticleCount(40);

        Array<Sprite> sprites = new Array<Sprite>();
        sprites.add(App.getAtlas().createSprite("line"));
        emitter.setSprites(sprites);
        // Six independent random floats become the tint's colour values, so each firework gets its
        // own random colour.
        emitter.getTint().setColors(new float[]{(float) Math.random(), (float) Math.random(), (float) Math.random(), (float) Math.random(), (float) Math.random(), (float) Math.random()});

        firework.getEffect().setPosition(App.clientHW * (float) Math.random() + App.clientHW / 2, App.clientHH * (float) Math.random() + App.clientHH / 2);
        App.getStage().addActor(firework);
    }

    /**
     * Earliest time in milliseconds at which a new popup may start at once; it is static, so all
     * instances share one queue, and it starts at 0, so the first call presents immediately.
     */
    private static long nextAchmTime;

    @Override
    public void call() throws Exception {
        long now = System.currentTimeMillis();
        // Example: a call at 100000 ms presents at once and sets 115000. A call at 105000
        // schedules after (115000 - 105000) / 1000 = 10 s and moves the mark to 130000. A call at
        // 106000 then waits 24 s, so each queued popup gets its own 15-second slot.
        if (nextAchmTime < now) {
            present();
            nextAchmTime = now + 15000;
        } else {
            App.schedule(new Runnable() {
                @Override
                public void run() {
                    present();
                }
            }, (nextAchmTime - now) / 1000f);
            nextAchmTime += 15000;
        }
    }

    public void present() {
        // The first 15 fireworks get random delays in [0, 15) seconds and the other 9 all fire at
        // 15 seconds.
        for (int i = 0; i < 24; i++) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    fire();
                }
            };
            float delay = 15;
            if (i < 15) {
                delay *= Math.random();
            }
            App.schedule(task, delay);
        }

        final Group group = new Group();

        // The same path serves the CDN badge image and the shared Facebook link, so both point at
        // one image; code is lower-cased to form the file name.
        final String path = "/com/tellelor/game/images/" + ("achm/" + gameId) + "/" + code.toLowerCase() + ".png";
        VisLabel title = new VisLabel(App.getString("ACHIEVEMENT_ACHIEVED"), "b-large", Color.WHITE);

        VisImage achm = App.instance.tc.createExternalImage(UI.cdn + path, null, 160, 160);

        VisLabel name = new VisLabel(this.name, "b-large", Color.WHITE);
        name.setAlignment(Align.center);
        // Widening by 256 with centred text leaves 128 px of the yellow background showing on each
        // side of the name.
        name.setWidth(name.getWidth() + 256);
        name.getStyle().background = App.getDrawable("title_bg_yellow");

        VisLabel amount = new VisLabel("+" + prize + " " + App.getString("MONEY_UNIT"), "b-large", Color.WHITE);

        // Offsets are relative to the group's origin, which is set to (clientHW, clientHH) below;
        // from top to bottom the stack is title at 156, badge and rays at 66, name at -32, amount
        // at -88, and button tops at -124.
        title.setPosition(0, 156, Align.center);
        group.addActor(title);

        achm.setSize(108, 108);
        achm.setOrigin(Align.center);
        achm.setPosition(0, 66, Align.center);
        group.addActor(achm);

        name.setPosition(0, -32, Align.center);
        group.addActor(name);

        amount.setPosition(0, -88, Align.center);
        group.addActor(amount);

        title.addAction(Actions.alpha(1, 1));
        // Timeline: the badge and rays scale up from zero during second 1 to 2, the buttons fade
        // in over the same second, the name fades in during 2 to 3 and the amount during 3 to 4.
        achm.addAction(Actions.sequence(Actions.scaleTo(0, 0, 0), Actions.delay(1), Actions.scaleTo(1, 1, 1)));

        name.addAction(Actions.sequence(Actions.alpha(0, 0), Actions.delay(2), Actions.alpha(1, 1)));
        amount.addAction(Actions.sequence(Actions.alpha(0, 0), Actions.delay(3), Actions.alpha(1, 1)));

        // The popup closes itself at 14 s with a 1-second fade; a close button can remove it
        // earlier.
        group.addAction(Actions.sequence(Actions.delay(14), Actions.alpha(0, 1), Actions.removeActor()));

        VisImage rays = new VisImage(App.getDrawable("win_coin_bg"));
        rays.setSize(320, 320);
        rays.setOrigin(Align.center);
        rays.setPosition(0, 66, Align.center);
        rays.setScale(0);
        rays.addAction(Actions.sequence(Actions.delay(1), Actions.scaleTo(1, 1, 1)));
        rays.addAction(Actions.forever(Actions.rotateBy(360, 1)));
        // Index 0 puts the 320 px rays under every other child; they spin one full turn per second
        // for as long as the group exists.
        group.addActorAt(0, rays);

        group.setPosition(App.clientHW, App.clientHH);

        // Display-only actors are made untouchable so they don't take touches.
        title.setTouchable(Touchable.disabled);
        achm.setTouchable(Touchable.disabled);
        name.setTouchable(Touchable.disabled);
        amount.setTouchable(Touchable.disabled);
        rays.setTouchable(Touchable.disabled);

        if (App.instance.getFacebookAuthenticator() != null) {
            VisTextButton shareOnFB = UI.createTextButton(App.getString("SHARE_ON_FB"), "btn_facebook", new Callback() {
                @Override
                public void call() {
                    // AchmAchievedCallback.this.name is needed because the local VisLabel also
                    // called name hides the String field inside this anonymous class.
                    App.instance.getFacebookAuthenticator().shareLink(App.instance.getServerHttpURL() + path, App.getString("ACHIEVEMENT_ACHIEVED") + ": " + AchmAchievedCallback.this.name);
                }
            });
            shareOnFB.setSize(128, 64);
            shareOnFB.setPosition(-8, -124, Align.top | Align.right);
            // Actions.alpha(0) hides the button instantly before it fades back in.
            shareOnFB.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(1), Actions.alpha(1, 1)));
            group.addActor(shareOnFB);

            VisTextButton close = UI.createTextButton(App.getString("CLOSE"), "btn_red", new Callback() {
                @Override
                public void call() {
                    group.remove();
                }
            });
            close.setSize(128, 64);
            close.setPosition(8, -124, Align.top | Align.left);
            close.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(1), Actions.alpha(1, 1)));
            group.addActor(close);
        } else {
            VisTextButton close = UI.createTextButton(App.getString("CLOSE"), "btn_red", new Callback() {
                @Override
                public void call() {
                    group.remove();
                }
            });
            close.setSize(128, 64);
            close.setPosition(0, -124, Align.top);
            close.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(1), Actions.alpha(1, 1)));
            group.addActor(close);
        }

        App.getStage().addActor(group);
    }
}
