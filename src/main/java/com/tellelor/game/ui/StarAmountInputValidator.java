package com.tellelor.game.ui;

import com.tellelor.game.App;
import com.kotcrab.vis.ui.util.form.FormInputValidator;

/**
 * Accepts a whole number of stars that the current player has available.
 */
public class StarAmountInputValidator extends FormInputValidator {

    public StarAmountInputValidator() {
        super(App.getString("STAR_AMOUNT_VIOLATED"));
    }

    @Override
    protected boolean validate(String input) {
        // At most 18 digits, so the amount always fits in a long.
        return input.matches("\\d{1,18}") && Long.parseLong(input) <= App.getCPlayer().getStarAvailableBalance();
    }
}
