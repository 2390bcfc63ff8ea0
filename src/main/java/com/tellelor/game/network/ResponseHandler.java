package com.tellelor.game.network;

/**
 * Handles the reply to a request. It is called after the status byte and, on failure, the error
 * text have been read. Returning false on failure lets the client show the error text.
 */
public interface ResponseHandler {
    boolean handle(InboundMessage reader, boolean success) throws Exception;
}
