/*
 * Checks, with no screen, that a bet chip swept to the pot while still flying starts its sweep
 * from where it is. It sets the chip tables to a single value with a blank sprite. It puts one
 * seat on a stage whose viewport update does nothing and whose batch is a proxy answering every
 * call with null. It then throws a chip in, catches it mid-flight and sweeps it away.
 */
package com.tellelor.game.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.tellelor.game.Headless;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BetSlotTest {

    @Test
    void aChipSweptToThePotBeforeItLandsLeavesFromWhereItIs() {
        Headless.start();
        // One chip value, 100 at index 0, so the bet of 100 below is exactly one chip.
        Chip.chipValues = new int[] {100};
        Chip.chipIndexes = Map.of(100, 0);
        Chip.chipSprite[0] = new Sprite[] {new Sprite()};
        // A stage that is never drawn: no batch or viewport work without OpenGL.
        Stage stage = new Stage(new ScreenViewport() {
            @Override
            public void update(int screenWidth, int screenHeight, boolean centerCamera) {
            }
        }, (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class<?>[] {Batch.class}, (p, m, a) -> null));
        BetSlot seat = new BetSlot(0);
        seat.setPosition(600, 300);
        stage.addActor(seat);

        // A chip thrown in from the screen's corner is swept to the pot while still in flight.
        seat.setBetAmount(100, new Vector2(0, 0), 0.3f, 0);
        // After 0.2 of the 0.3-second throw, the chip is between the corner (0, 0) and the seat at
        // (600, 300).
        stage.act(0.2f);
        Chip chip = seat.betChips.getFirst();
        Vector2 flying = chip.localToStageCoordinates(new Vector2());
        // A bet of zero with target (1000, 700) sends the chips away; 0.01 seconds later the chip
        // may have moved only a little from its mid-flight point.
        seat.setBetAmount(0, new Vector2(1000, 700), 0.3f, 0);
        stage.act(0.01f);
        assertTrue(chip.localToStageCoordinates(new Vector2()).dst(flying) < 50);
    }
}
