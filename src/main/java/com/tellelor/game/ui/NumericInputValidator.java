package com.tellelor.game.ui;

import com.tellelor.game.App;
import com.kotcrab.vis.ui.util.form.FormInputValidator;

/**
 * Accepts digits only, as in an amount or a phone number.
 */
public class NumericInputValidator extends FormInputValidator {

    public NumericInputValidator() {
        super(App.getString("NUMERIC_VIOLATED"));
    }

    @Override
    protected boolean validate(String input) {
        return input.matches("\\d+");
    }
}
