package com.tellelor.game.network;

/**
 * Reads nothing: a success does nothing more and a failure shows the error text.
 */
public class DefaultResponseHandler implements ResponseHandler {

    @Override
    public boolean handle(InboundMessage reader, boolean success) {
        return success;
    }
}
