/*
 * Fills a float accordion with a ring of six mini-game buttons and a countdown whose time comes
 * from an HL_BET.GET_REMAIN_DURATION request. createContent builds the countdown, the ring and its
 * container, then asks for the remaining time; restartCountdown lets outside code reset the
 * countdown later. Clicking a button that has a callback runs it, sets the inherited state to 0
 * and calls updateState, which moves the countdown to match that state.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.EvenOddBetCallback;
import com.tellelor.game.callback.HighLowBetCallback;
import com.tellelor.game.callback.HolySwordCallback;
import com.tellelor.game.callback.MiniPokerCallback;
import com.tellelor.game.callback.ShowLuckyWheelCallback;
import com.tellelor.game.core.DigitalCountdown;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedList;
import java.util.List;

/**
 * Quản lý các nút game thu nhỏ ở màn hình Place
 * 
 */
public class MiniGameContainer extends FloatAccordion {
    
    /**
     * Public so other code can reach it; it stays null until createContent runs, which is why
     * restartCountdown checks it.
     */
    public DigitalCountdown countdown;
    
    /**
     * Holds the buttons in the order they were added; that order sets their place around the ring.
     */
    private List<Button> miniGameButtons;
    
    public MiniGameContainer() {
        super("mini_game");
        // Asks for the remaining time once on construction; createContent asks again after
        // building the countdown.
        updateCountdown();
    }

    @Override
    public Group createContent() {
        VisImage middle = new VisImage("mini_game_countdown");
        middle.setSize(80, 30);
        
        VisLabel timerLabel = new VisLabel("", "b-medium");
        timerLabel.getColor().set(Color.WHITE);
        timerLabel.setAlignment(Align.center);
        // Starts at zero until the duration reply restarts it.
        this.countdown = new DigitalCountdown(0, middle, timerLabel);
        this.countdown.setPosition(0, -40, Align.center);
        this.addActor(countdown);
        
        VisImage mask = new VisImage("mini_game_bg");
        mask.setOrigin(Align.center);
        mask.setPosition(0, 0, Align.center);
        
        miniGameButtons = new LinkedList<>();
        
        Group container = new Group();
        container.addActor(mask);
        container.setScale(0, 0);
        container.setRotation(360);
        
        addMiniGameButton(container, "ic_highlow_sm", new HighLowBetCallback(), "HL_BET.GET_REMAIN_DURATION");
        addMiniGameButton(container, "ic_mini_poker_sm", new MiniPokerCallback(), null);
        addMiniGameButton(container, "ic_holy_sword_sm", new HolySwordCallback(), null);
        addMiniGameButton(container, "ic_luckywheel_sm", new ShowLuckyWheelCallback(), null);
        // With a null callback, this button shows but does nothing when clicked.
        addMiniGameButton(container, "ic_high_low_mini", null, null);
        addMiniGameButton(container, "ic_even_odd_sm", new EvenOddBetCallback(), null);
        
        float angle = 0;
        // Six buttons give 60-degree steps clockwise from the top; the second sits at sin 60 =
        // 0.87 times the radius in x and cos 60 = 0.5 times the radius in y.
        float gap = 360f / miniGameButtons.size();
        float radius = mask.getHeight() * 0.35f;
        for (Button button : miniGameButtons) {
            float x = MathUtils.sinDeg(angle) * radius;
            float y = MathUtils.cosDeg(angle) * radius;
            button.setPosition(x, y, Align.center);
            angle += gap;
        }
        
        updateCountdown();
        return container;
    }
    
    private void addMiniGameButton(Group container, final String icon, final Callback callback, final String method) {
        VisImageButton button = UI.createImageButton(icon, new Callback() {
            @Override
            public void call() throws Exception {
                // Buttons without a callback leave the state untouched.
                if (callback == null) {
                    return;
                }
                callback.call();
                // After a game is launched, the state goes to 0 and updateState moves the
                // countdown to its state-0 position.
                state = 0;
                updateState();
            }
        });
        Drawable drawable = button.getStyle().imageUp;
        // Each button is sized to its icon's own minimum size, so it matches its image.
        button.setSize(drawable.getMinWidth(), drawable.getMinHeight());
        container.addActor(button);
        miniGameButtons.add(button);
        button.setName(icon);
    }
    
    public void restartCountdown(String method, long time) {
        if (this.countdown != null) {
            this.countdown.restart(time);
        }
    }
    
    public void updateCountdown() {
        OutboundMessage request = new OutboundMessage("HL_BET.GET_REMAIN_DURATION");
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                // The remaining time arrives as a byte of seconds, so at most 127; a value of 45
                // becomes 45000 passed to restart.
                byte time = response.readByte();
                countdown.restart(time * 1000);
            }
        }, true, false);
    }
    
    @Override
    public void updateState() {
        super.updateState();
        // Clearing unfinished moves stops a quick state change from leaving two moves fighting.
        countdown.clearActions();
        // State 1 moves the countdown up to y 86 and state 0 moves it down to y -56, over half a
        // second and keeping x; other states leave it where it is.
        if (this.state == 1) {
            countdown.addAction(Actions.moveTo(countdown.getX(), 86, 0.5f));
        } else if (this.state == 0) {
            countdown.addAction(Actions.moveTo(countdown.getX(), -56, 0.5f));
        }
    }
    
    /**
     * Each create call gives a fresh container.
     */
    public static FloatAccordionFactory getMiniGameFactory() {
        return new FloatAccordionFactory() {
            @Override
            public FloatAccordion create() {
                return new MiniGameContainer();
            }
        };
    }
}
