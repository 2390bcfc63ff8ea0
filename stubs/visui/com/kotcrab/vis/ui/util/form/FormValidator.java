package com.kotcrab.vis.ui.util.form;

import com.badlogic.gdx.scenes.scene2d.utils.Disableable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

/**
 * Stand-in for members VisUI 1.5.2 lacks: the code calls FormValidator.isFormInvalid() and
 * FormValidator.length(field, min, max, message), which no VisUI release has. This class takes the
 * place of VisUI's FormValidator (project classes come before the VisUI jar on the class path). It
 * keeps SimpleFormValidator's rules and leaves out VisUI's file and directory rules, which the code
 * does not call.
 */
public class FormValidator extends SimpleFormValidator {
    /**
     * Disabled by validate() while the form is invalid, as every disable target of the form is.
     */
    private final Disableable formState = new Disableable() {
        private boolean invalid;

        @Override
        public void setDisabled(boolean isDisabled) {
            invalid = isDisabled;
        }

        @Override
        public boolean isDisabled() {
            return invalid;
        }
    };

    public FormValidator(Disableable targetToDisable) {
        super(targetToDisable);
        addDisableTarget(formState);
    }

    /**
     * Validates the form again, so the answer follows the fields' current text.
     */
    public boolean isFormInvalid() {
        validate();
        return formState.isDisabled();
    }

    /**
     * The text must be min to max characters long, both included.
     */
    public FormInputValidator length(VisValidatableTextField field, int min, int max, String errorMsg) {
        return custom(field, new LengthValidator(min, max, errorMsg));
    }

    static class LengthValidator extends FormInputValidator {
        private final int min;
        private final int max;

        LengthValidator(int min, int max, String errorMsg) {
            super(errorMsg);
            this.min = min;
            this.max = max;
        }

        @Override
        protected boolean validate(String input) {
            return input.length() >= min && input.length() <= max;
        }
    }
}
