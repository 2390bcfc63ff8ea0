/*
 * Builds the help dialog for a 5x3 slot as a grid of reward cards, one for each symbol type. Each
 * card shows the symbol image and, for each payout that includes that symbol, a line with the
 * count and the multiplier, or the break-jar text when the multiplier is zero. With an odd number
 * of symbols, the first card spans two columns and the rest pair up two to a row.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.Payout;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.List;

public class ShowSlot5x3HelpCallback extends ShowSlotHelpCallback {
    private String background;
    private String rewardBackground;

    public ShowSlot5x3HelpCallback(SlotPanel slotPanel, String rewardBackground, String background) {
        super(slotPanel);
        this.rewardBackground = rewardBackground;
        this.background = background;
    }

    @Override
    public AppDialog createHelpDialog(String htmlText) {
        return new AppDialog(App.getString("SLOT.HELP"), true, true, true) {
            @Override
            protected void createUI(Table contentTable) {

                setBackground(App.getDrawable(background));
                getTitleLabel().setColor(new Color(0xffffccff));
                getButtonsTable().pad(0);
                contentTable.padTop(96);

                contentTable.defaults().space(4f);

                List<Payout> payouts = slotPanel.getPayouts();
                Drawable[] symbols = slotPanel.symbols;
                boolean isOddNumOfSprite = slotPanel.getNumOfSprite() % 2 != 0;

                for (int rewardType = 0; rewardType < slotPanel.getNumOfSprite(); rewardType++) {

                    VisTable bgTable = new VisTable();

                    for (Payout p : payouts) {
                        // The key is cast to byte so that it autoboxes to Byte and matches the
                        // map's keys; an int key would box to Integer and never match.
                        Byte count = p.countByType.get((byte) rewardType);
                        if (count == null) {
                            continue;
                        }

                        addDataCell(bgTable, count, p.rate);
                    }

                    Table reward = new VisTable();
                    reward.setBackground(rewardBackground);
                    reward.add(new VisImage(symbols[rewardType])).size(100).padLeft(-70).left();
                    reward.add(bgTable).growX();

                    Cell cell = contentTable.add(reward).width(276).padTop(-25).grow();
                    // With an odd symbol count, card 0 takes a full row and breaks follow even
                    // indexes (0, 2, 4); with an even count, breaks follow odd indexes (1, 3). For
                    // 5 symbols the rows are [0], [1, 2], [3, 4].
                    if (rewardType == 0 && isOddNumOfSprite) {
                        cell.colspan(2);
                    }
                    if (rewardType % 2 == (isOddNumOfSprite ? 0 : 1)) {
                        contentTable.row();
                    }
                }
            }

            private void addDataCell(VisTable table, int count, float payMultiplier) {
                // A zero multiplier prints as "count = " plus the break-jar text in yellow;
                // otherwise, 2 of a symbol at 0.5 prints as "2 = X 0.5".
                table.add(payMultiplier == 0 ? createDataLabel(count + " = " + App.getString("SLOT.BREAK_JAR"), new Color(0xfee125ff)) :
                    createDataLabel(count + " = X " + (payMultiplier < 1 ? String.valueOf(payMultiplier) : StringUtil.format(payMultiplier, "#")), new Color(0xf3ca6eff))).left().row();
            }

            private VisLabel createDataLabel(String text, Color color) {
                return new VisLabel(text, "b-tiny", color);
            }
        };
    }
}
