package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;

/**
 * One tab per currency, named "CHIP" and "STAR". Without a currency to open (-1), the saved tab is
 * shown, or else that of the player's current currency.
 */
public abstract class CurrencyTabbedPanel extends TabbedPanel {

    public CurrencyTabbedPanel(String panelName, int currency) {
        super(panelName, currency < 0 ? null : getTabName(currency), getTabName(App.getCPlayer().getCurrency()));
    }

    private static String getTabName(int currency) {
        return currency == App.CURRENCY_CHIP ? "CHIP" : "STAR";
    }

    @Override
    public String[] getTabNames() {
        return new String[] { getTabName(App.CURRENCY_CHIP), getTabName(App.CURRENCY_STAR) };
    }

    @Override
    public Actor createTabPanel(String tabName) {
        return createTabPanel(tabName.equals(getTabName(App.CURRENCY_CHIP)) ? App.CURRENCY_CHIP : App.CURRENCY_STAR);
    }

    public abstract Actor createTabPanel(int currency);
}
