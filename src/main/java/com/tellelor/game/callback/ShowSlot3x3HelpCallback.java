/*
 * Builds the help dialog for a 3x3 slot: a textured background, then a scrollable table of payouts
 * with the help text below it. Each payout row shows a strip of symbol images, one per required
 * symbol, followed by its multiplier. When the rate is zero, the strip spans two columns with a
 * break-jar label and ends the row. The background texture is loaded in createUI, kept in a field,
 * and disposed when the dialog leaves its stage. The close button goes in the title bar, not the
 * buttons table.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.Payout;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.List;
import java.util.Map;

public class ShowSlot3x3HelpCallback extends ShowSlotHelpCallback {

    private String background;
    /**
     * Loaded in createUI and disposed in setStage once the dialog is removed; the field is shared,
     * so a dialog built later replaces the reference.
     */
    private Texture bgTexture;

    public ShowSlot3x3HelpCallback(SlotPanel slotPanel, String background) {
        super(slotPanel);
        this.background = background;
    }

    @Override
    public AppDialog createHelpDialog(final String htmlText) {
        return new AppDialog(App.getString("SLOT.INSTRUCTION"), true) {
            // addDataCell writes to this field, not to createUI's parameter, so the field must
            // point at the scrolled table before any cells are added.
            private VisTable contentTable = new VisTable();

            @Override
            protected void createUI(Table table) {
                bgTexture = App.loadInternalTexture(background);
                setBackground(new VisImage(bgTexture).getDrawable());

                getButtonsTable().pad(0);

                Label.LabelStyle labelStyle = new Label.LabelStyle();
                labelStyle.font = VisUI.getSkin().getFont("b-small");
                getTitleLabel().setStyle(labelStyle);
                getTitleLabel().setColor(Color.WHITE);
                getTitleTable().padTop(64);

                // Reassigned here so that the payout cells and the help text go into the table
                // that the scroll pane wraps.
                contentTable = new VisTable();

                contentTable.row();
                contentTable.defaults().space(10).padTop(8);

                List<Payout> payouts = slotPanel.getPayouts();
                Drawable[] symbols = slotPanel.symbols;
                for (int payoutIndex = 0; payoutIndex < payouts.size(); payoutIndex++) {
                    Payout p = payouts.get(payoutIndex);
                    float rate = p.rate;

                    Label.LabelStyle cellStyle = VisUI.getSkin().get("utm-alberta-heavy-18", Label.LabelStyle.class);
                    Table tb = new VisTable();
                    tb.defaults().space(6);

                    // A payout needing two of symbol 4 and one of symbol 7 gives three images, 4,
                    // 4, 7, in the map's iteration order; each entry's key indexes symbols
                    // directly.
                    for (Map.Entry<Byte, Byte> entry : p.countByType.entrySet()) {
                        for (int i = 0; i < entry.getValue(); i++) {
                            tb.add(new VisImage(symbols[entry.getKey()])).size(38.4f, 38.4f);
                        }
                    }

                    tb.background(cellStyle.background);

                    // A zero rate marks a break-jar payout: the strip spans two columns, the label
                    // fills the next cell and the row ends at once.
                    if (rate == 0) {
                        contentTable.add(tb).colspan(2).center().growX().fill();
                        VisLabel label = addDataCell(App.getString("SLOT.BREAK_JAR").toUpperCase(), Align.center);
                        label.setStyle(new Label.LabelStyle(label.getStyle()));
                        contentTable.row();
                    } else {
                        contentTable.add(tb).growX().fill();
                        // Rates below 1 print in full, so 0.5 shows as " = X0.5"; larger rates go
                        // through StringUtil.format with the "#" pattern.
                        addDataCell(" = X" + (rate < 1 ? String.valueOf(rate) : StringUtil.format(rate, "#")), Align.left);
                    }

                    // An extra row break follows payout indexes 2, 4, 6 and so on; index 0 is
                    // excluded, so the first break comes only after the third payout.
                    if (payoutIndex > 0 && payoutIndex % 2 ==0) {
                        contentTable.row();
                    }
                }

                contentTable.setWidth(520);

                final VisLabel textLb = new VisLabel();
                textLb.setWrap(true);
                textLb.setText(htmlText);

                contentTable.row();
                // A colspan of 5 lets the wrapped help text run across every payout column above
                // it.
                contentTable.add(textLb).pad(8).colspan(5).fill();

                ScrollPane scrollPane = new ScrollPane(contentTable);
                // The scroll pane has a fixed 538.4 by 305.6 size, so a long payout list or long
                // help text scrolls instead of growing the dialog.
                table.add(scrollPane).width(538.4f).pad(0, 10, 0, 10).height(305.6f).top();
            }

            // Adds to the contentTable field and returns the label, so the caller can restyle it.
            protected VisLabel addDataCell(String text, int alignment) {
                VisLabel payValue = new VisLabel(text, "utm-alberta-heavy-18");
                payValue.setAlignment(alignment);
                contentTable.add(payValue).growX().fill();
                return payValue;
            }

            @Override
            public void addCloseButton() {
                final VisImageButton button = App.createImageButton(getFgBackDrawableName(), getBgBackDrawableName(), null);
                button.setSize(67, 67);

                button.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                        close();
                    }
                });
                // Cancelling the touch-down consumes the press at the button so it stops
                // propagating; closing is handled by the ChangeListener above.
                button.addListener(new ClickListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        event.cancel();
                        return true;
                    }
                });

                Table titleTable = getTitleTable();
                titleTable.add(button).padTop(-60);
                // Padding the title label by the button's width balances the button placed after
                // it in the title table.
                titleTable.getCell(getTitleLabel()).padLeft(button.getWidth());
            }

            @Override
            protected void setStage(Stage stage) {
                super.setStage(stage);
                // A null stage means the dialog was removed, so the texture loaded in createUI is
                // released here.
                if (stage == null) {
                    bgTexture.dispose();
                }
            }

            protected String getBgBackDrawableName() {
                return "btn_circle_black";
            }

            protected String getFgBackDrawableName() {
                return "ic_close_orange";
            }
        };
    }
}
