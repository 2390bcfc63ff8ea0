package com.tellelor.game.callback;

/**
 * Opens the star transfer form of the market with the player filled in as the recipient; that
 * form carries the TRANSFER steps (amount, OTP, confirmation).
 */
public class TransferCallback implements Callback {
    private String fullName;

    public TransferCallback(Long playerId, String fullName) {
        this.fullName = fullName;
    }

    @Override
    public void call() throws Exception {
        ShowMarketCallback callback = new ShowMarketCallback("TRANSFER_STAR");
        callback.setArgument(fullName);
        callback.call();
    }
}
