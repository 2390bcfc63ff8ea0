package com.kotcrab.vis.ui.util.form;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormValidatorTest {

    @Test
    void lengthAcceptsMinToMaxCharactersBothIncluded() {
        FormValidator.LengthValidator validator = new FormValidator.LengthValidator(4, 6, "");
        assertFalse(validator.validateInput("abc"));
        assertTrue(validator.validateInput("abcd"));
        assertTrue(validator.validateInput("abcdef"));
        assertFalse(validator.validateInput("abcdefg"));
    }
}
