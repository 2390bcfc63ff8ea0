package com.tellelor.game.network;

/**
 * Handles a message the server pushes under a registered command code.
 */
public interface RequestHandler {
    void handle(String commandCode, InboundMessage message) throws Exception;
}
