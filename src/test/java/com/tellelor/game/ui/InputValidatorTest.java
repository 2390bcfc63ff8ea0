/*
 * Checks the two text validators: the numeric one accepts only non-empty runs of digits, and the
 * star amount one accepts whole numbers up to the player's balance minus the held stars.
 */
package com.tellelor.game.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.desktop.DesktopLauncher;

import org.junit.jupiter.api.Test;

class InputValidatorTest {

    @Test
    void numericInputIsDigitsOnly() {
        NumericInputValidator validator = new NumericInputValidator();
        assertTrue(validator.validateInput("0912345678"));
        assertFalse(validator.validateInput(""));
        assertFalse(validator.validateInput("12a"));
        // The minus sign and the space count as non-digits, so negative and grouped numbers are
        // refused.
        assertFalse(validator.validateInput("-5"));
        assertFalse(validator.validateInput("1 000"));
    }

    @Test
    void aStarAmountIsAWholeNumberUpToTheAvailableBalance() {
        // The star validator reads the balance through App.getCPlayer, so a launcher and a fresh
        // CPlayer are installed first; the finally block clears App.instance for the tests that
        // follow.
        App.instance = new DesktopLauncher();
        App.instance.cPlayer = new CPlayer();
        try {
            // 500 stars with 100 held leave 400 available.
            App.getCPlayer().setStarBalance(500);
            App.getCPlayer().setStarHoldBalance(100);
            StarAmountInputValidator validator = new StarAmountInputValidator();
            assertTrue(validator.validateInput("400"));
            assertFalse(validator.validateInput("401"));
            assertFalse(validator.validateInput("1.5"));
            // More digits than a long holds are refused, not parsed.
            assertFalse(validator.validateInput("12345678901234567890"));
        } finally {
            App.instance = null;
        }
    }
}
