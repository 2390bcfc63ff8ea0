/*
 * Lists the market tabs of the Place screen and builds each tab's panel from its name. The
 * BUY_STAR and WITHDRAW_STAR tabs are left out when App.instance.hideSensitiveFunction is set. An
 * optional argument is handed to the transfer tab as its recipient.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;
import com.tellelor.game.ui.TabbedPanel;
import com.kotcrab.vis.ui.widget.VisTable;

/**
 * Tab panel chứa các tab con trong panel chợ ở màn hình Place
 * 
 */
public class MarketTabbedPanel extends TabbedPanel {

    /**
     * The recipient for the transfer tab; the first TRANSFER_STAR panel created uses it, and it is
     * then cleared.
     */
    private String argument;

    public MarketTabbedPanel(String selectedTab, String argument) {
        super("MARKET", selectedTab, "BUY_STAR");
        this.argument = argument;
    }

    @Override
    public String[] getTabNames() {
        // Không cho hiện nạp thẻ và rút thẻ khi hideSensitiveFunction bật
        String tabString = "";
        // With the flag on, the tabs are GIFT_CODE and TRANSFER_STAR; otherwise they are
        // GIFT_CODE, BUY_STAR, WITHDRAW_STAR and TRANSFER_STAR, in that order.
        if (!App.instance.hideSensitiveFunction) {
            tabString += "GIFT_CODE,BUY_STAR,WITHDRAW_STAR";
        } else {
            tabString += "GIFT_CODE";
        }
        tabString += ",TRANSFER_STAR";
        // Cắt ký tự "," ở đầu
        if (tabString.startsWith(",")) {
            tabString = tabString.substring(1, tabString.length());
        }
        return tabString.split(",");
    }

    @Override
    public Actor createTabPanel(String name) throws Exception {
        switch (name) {
            case "GIFT_CODE": return new GiftCodeRechargePanel();
            case "BUY_STAR": return new SCStarRechargePanel();
            case "WITHDRAW_STAR" : return new BuyScratchCardPanel();
            case "TRANSFER_STAR": {
                TransferStarPanel panel = new TransferStarPanel();
                if (argument != null) {
                    panel.setRecipient(argument);
                    // Clearing it means later rebuilds of this tab start with no recipient.
                    argument = null;
                }
                return panel;
            }
        }
        // Unknown names get an empty table rather than null.
        return new VisTable();
    }

    @Override
    public boolean showExclusiveInTabbedDialog() {
        return true;
    }
}
