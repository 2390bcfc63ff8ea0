package com.tellelor.game.network;

/**
 * A response handler that reads only successful replies; a failed reply is left to the client's
 * error alert.
 */
public abstract class ResponseProcessor implements ResponseHandler {

    public abstract void process(InboundMessage reader) throws Exception;

    @Override
    public boolean handle(InboundMessage reader, boolean success) throws Exception {
        if (success) {
            process(reader);
        }
        return success;
    }
}
