/*
 * Shows a lucky wheel with its prizes laid out around a rotating group, plus a round spin button
 * and a label for the spins left. A click spends one spin locally, sends a SPIN_LUCKY_WHEEL
 * request and disables the button. A refused reply gives the spin back. A successful reply names
 * the prize index and its text: the index drives the rotation in spin, and once the wheel stops
 * the extra-turn bonus is applied and displayMessage shows the text. Every change to numberOfSpin
 * goes through setNumberOfSpin so the label stays in step. With no spins left, the click opens
 * BuyLuckyWheelDialog instead.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.List;

/**
 * Vòng quay may mắn
 * 
 */
public class LuckyWheelDialog extends NakedDialog {
    
    /**
     * These prize type codes are compared with Prize.type to choose the label text, colour and
     * icon; only TYPE_MORE_TURN changes the spin count after a spin.
     */
    private static final byte TYPE_CHIP = 0;
    
    private static final byte TYPE_STAR = 1;
    
    private static final byte TYPE_MORE_TURN = 2;
    
    private static final byte TYPE_LOST_TURN = 3;
    
    /**
     * This rotating group holds the wheel image and every prize label, so spin turns the prizes
     * together with the wheel.
     */
    private Group fgGroup;

    private VisLabel remainLabel;
    
    /**
     * Read and written only through getNumberOfSpin and setNumberOfSpin, so the label text follows
     * it.
     */
    private int numberOfSpin;
    
    /**
     * List order matters: the index in the spin response is looked up here, and the same order
     * sets each prize's angle on the wheel.
     */
    private List<Prize> prizes;

    /**
     * Tạo vòng quay với n lượt quay và danh sách thưởng
     * 
     * @param numberOfSpin
     * @param prizes
     */
    public LuckyWheelDialog(int numberOfSpin, List<Prize> prizes) {
        this.fgGroup = new Group();
        this.remainLabel = new VisLabel("", "b-tiny");
        
        this.numberOfSpin = numberOfSpin;
        this.prizes = prizes;
    }

    @Override
    protected void layoutUI(boolean recreate) {
        VisImage wheel = new VisImage("lucky_wheel_fg");
        wheel.setPosition(0, 0, Align.center);
        fgGroup.addActor(wheel);
        
        // Each prize gets an equal slice, and labels sit at slice centres starting half a slice
        // clockwise from the top; with 8 prizes the gap is 45 degrees, so prizes sit at 22.5,
        // 67.5, 112.5 and so on.
        float gap = 360f / prizes.size();
        float angle = gap / 2;
        float radius = wheel.getHeight() * 0.37f;
        for (Prize prize : prizes) {
            VHSkin.LabelStyle labelStyle = VHSkin.createLabelStyle("b-tiny");
            String desc = "";
            if (prize.type == TYPE_CHIP) {
                desc = StringUtil.formatMoney(prize.value);
                labelStyle.fontColor(new Color(Color.BLACK));
            } else if (prize.type == TYPE_STAR) {
                desc = StringUtil.formatMoney(prize.value);
                labelStyle.fontColor(new Color(Color.BLUE));
            } else if (prize.type == TYPE_LOST_TURN) {
                desc = App.getString("LUCKY_WHEEL.LOST_TURN");
                labelStyle.fontColor(new Color(Color.RED));
            } else {
                desc = App.getString("LUCKY_WHEEL.MORE_TURN");
                labelStyle.fontColor(new Color(Color.RED));
            }
            VisLabel description = new VisLabel(desc.toUpperCase(), labelStyle);
            description.setPosition(0, 21, Align.center);
            VisImage icon = new VisImage(getIcon(prize.type));
            icon.setSize(48, 48);
            icon.setPosition(0, -21, Align.center);
            Group container = new Group();
            container.addActor(description);
            container.addActor(icon);
            // Using sin for x and cos for y measures the angle clockwise from the top; at 90
            // degrees the container sits at (radius, 0).
            container.setPosition(MathUtils.sinDeg(angle) * radius, MathUtils.cosDeg(angle) * radius, Align.center);
            // The negative rotation turns the container clockwise by the same angle, so the label
            // and icon point outward along their spoke.
            container.setRotation(-1 * angle);
            fgGroup.addActor(container);
            angle += gap;
        }
        
        // Overriding hit stops touches on the square corners of the round button from starting a
        // spin.
        final VisImageButton button = new VisImageButton(App.getDrawable("luckywheel_spin_button")) {
            @Override
            public Actor hit(float x, float y, boolean touchable) {
                // Chỉ nhận chạm trong hình tròn của nút
                float touchRadius = getWidth() / 2;
                float dx = x - getWidth() / 2;
                float dy = y - getHeight() / 2;
                // For the 131 by 131 button the radius is 65.5; a touch at (5, 5) gives dx = dy =
                // -60.5 and d of about 85.6, so it is ignored.
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d > touchRadius) {
                    return null;
                }
                return super.hit(x, y, touchable);
            }
        };
        button.setSize(131, 131);
        VisImage background = new VisImage("lucky_wheel_bg");
        
        // Actors draw in the order they are added, so the background image covers the rotating
        // wheel, and the button and label draw above both.
        this.addActor(fgGroup);
        this.addActor(background);
        this.addActor(button);
        this.addActor(remainLabel);
        
        fgGroup.setPosition(0, 14, Align.center);
        background.setPosition(0, 0, Align.center);
        button.setPosition(0, 14, Align.center);
        remainLabel.setPosition(0, -70, Align.center);
        remainLabel.setAlignment(Align.center);
        
        // Refreshes the label from the template, because the constructor only set the field.
        setNumberOfSpin(getNumberOfSpin());
        
        Button closeButton = App.createCirclePurpleButton("ic_close", new Callback() {
            @Override
            public void call() {
                hide();
            }
        });
        closeButton.setPosition(200, 240, Align.center);
        this.addActor(closeButton);
        
        App.addClickCallback(button, new Callback() {
            @Override
            public void call() {
                // Shrinking and re-growing the label draws attention to the zero count before the
                // buy dialog opens.
                if (getNumberOfSpin() <= 0) {
                    remainLabel.clearActions();
                    remainLabel.addAction(Actions.sequence(
                            Actions.scaleTo(1.1f, 1.1f, 0.1f), 
                            Actions.scaleTo(0.8f, 0.8f, 0.4f), 
                            Actions.scaleTo(1, 1, 0.5f)
                    ));
                    // Out of spins, the wheel offers more for sale.
                    App.showDialog(new BuyLuckyWheelDialog(LuckyWheelDialog.this));
                } else {
                    // The spin is spent before the reply arrives, and the button is disabled and
                    // shrunk, so a second click cannot send another request while one is pending.
                    setNumberOfSpin(getNumberOfSpin() - 1);
                    button.setTouchable(Touchable.disabled);
                    button.addAction(Actions.scaleTo(0, 0, 0.5f));
                    App.send(new OutboundMessage("SPIN_LUCKY_WHEEL"), new ResponseProcessor() {
                        @Override
                        public boolean handle(InboundMessage response, boolean success) throws Exception {
                            // A refused spin gives the spin and the button back.
                            if (!success) {
                                // Restores exactly the spin taken above and grows the button back;
                                // clearActions stops the shrink if it is still running.
                                setNumberOfSpin(getNumberOfSpin() + 1);
                                button.setTouchable(Touchable.enabled);
                                button.clearActions();
                                button.addAction(Actions.scaleTo(1, 1, 0.5f));
                            }
                            return super.handle(response, success);
                        }

                        @Override
                        public void process(InboundMessage response) throws Exception {
                            // This index is used with prizes.get, so it must lie within the list
                            // or the lookup fails once the wheel stops.
                            final byte prizeIndex  = response.readByte();
                            final String prizeDesc = response.readString();
                            // The bonus, re-enabling and message all wait for the rotation to end,
                            // so the result is not revealed before the wheel stops.
                            spin(prizeIndex, new Runnable() {
                                @Override
                                public void run() {
                                    Prize prize = prizes.get(prizeIndex);
                                    if (prize.type == TYPE_MORE_TURN) {
                                        // An extra-turn prize adds its value to the spins left.
                                        setNumberOfSpin(getNumberOfSpin() + prize.value);
                                    }
                                    button.setTouchable(Touchable.enabled);
                                    button.addAction(Actions.scaleTo(1, 1, 0.5f));
                                    displayMessage(prizeDesc);
                                }
                            });
                        }
                    }, true, true);
                }
            }
        });
        // A centred origin makes the scale actions shrink and grow the button around its middle;
        // it is set after setSize so the 131 size is used.
        button.setOrigin(Align.center);
    }

    public int getNumberOfSpin() {
        return numberOfSpin;
    }

    public void setNumberOfSpin(int numberOfSpin) {
        this.numberOfSpin = numberOfSpin;
        String template = App.getString("LUCKY_WHEEL.REMAIN");
        String text = StringUtil.replaceAll(template, "$value$", String.valueOf(numberOfSpin));
        this.remainLabel.setText(text);
    }
    
    public void spin(int index, Runnable callback) {
        // The rotation ends on the chosen slice's centre plus jitter, which stays 5 degrees inside
        // each slice edge. With 8 prizes, gap is 45 and alpha is 35, so rnd lies in [-17.5, 17.5);
        // for index 2 and rnd 3.2, stop is floor(93.2) = 93 and the angle is 93 + 22.5 plus 4 to 6
        // full turns.
        double gap = 360.0 / prizes.size();
        double alpha = Math.abs(gap) - 10;
        double rnd = Math.random() * alpha - alpha / 2;
        double stop = gap * index + rnd;
        stop = Math.floor(stop);
        double round = randomBetween(4, 6);
        double angle = stop + gap / 2 + round * 360;
        
        // Wrapping the current rotation below 360 keeps every target, which is at least 4 full
        // turns, ahead of the start, so the wheel always turns forward and rotation values do not
        // grow across spins.
        fgGroup.setRotation(fgGroup.getRotation() % 360);
        fgGroup.addAction(Actions.sequence(
                Actions.rotateTo((float) angle, 4.0f, Interpolation.pow5Out),
                Actions.run(callback)));
    }
    
    /**
     * This rounds a random float scaled to the range, so the ends are half as likely as the
     * middle: for 4 to 6 it gives 4 below 0.25, 6 from 0.75 up, and 5 otherwise.
     */
    public int randomBetween(int min, int max) {
        return Math.round((float) Math.random() * (max - min)) + min;
    }
    
    /**
     * The prize text pops in over one second, holds for two, then fades while doubling in size and
     * removes itself, about four seconds in all.
     */
    public void displayMessage(String message) {
        VisLabel messageLabel = new VisLabel(message, "b-x-large");
        messageLabel.setAlignment(Align.center);
        messageLabel.setWrap(true);
        messageLabel.setWidth(520);
        messageLabel.setPosition(0, 0, Align.center);
        messageLabel.getColor().set(0x9999ccff);

        VisImage background = new VisImage("message_bg");
        // The background height follows the wrapped label's height plus 64, so longer texts get a
        // taller panel.
        background.setHeight(messageLabel.getHeight() + 64);
        background.setPosition(0, 0, Align.center);

        Group group = new Group();
        group.setOrigin(Align.center);
        group.addActor(background);
        group.addActor(messageLabel);
        group.setPosition(0, 14);
        group.setScale(0, 0);

        addActor(group);
        group.addAction(
            Actions.sequence(
                Actions.scaleTo(0.0f, 0.0f),
                Actions.scaleTo(1.0f, 1.0f, 1.0f),

                Actions.delay(2.0f),

                Actions.parallel(
                    Actions.alpha(0, 1.0f),
                    Actions.scaleTo(2, 2, 1.0f)
                ),
                Actions.removeActor()
            )
        );
        // Touches pass through the popup, so the spin button stays usable while it shows.
        group.setTouchable(Touchable.disabled);
    }

    /**
     * Unknown type codes fall back to the chip icon.
     */
    public String getIcon(byte type) {
        switch (type) {
            case TYPE_CHIP: return "ic_chip";
            case TYPE_STAR: return "ic_star";
            case TYPE_MORE_TURN: return "ic_more_turn";
            case TYPE_LOST_TURN: return "ic_lost_turn";
        }
        return "ic_chip";
    }
    
    /**
     * Definition of a prize
     * 
     */
    public static class Prize {
        
        /**
         * For chips and stars this is the amount shown; for extra turns it is the number of spins
         * added.
         */
        public int value;
        
        public byte type;
        
        public Prize(byte type, int value){
            this.value = value;
            this.type = type;
        }
        
    }
}
