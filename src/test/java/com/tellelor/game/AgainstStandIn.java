package com.tellelor.game;

import com.tellelor.server.GameServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * What every class of job tests shares: the desktop client in its window, started before the
 * class's first test (a class sets the settings the start reads in a BeforeAll of its own), and a
 * fresh stand-in game server for each test, with the client at its login screen.
 */
public abstract class AgainstStandIn {
    protected GameServer server;

    @BeforeEach
    protected void freshServer() throws Exception {
        RunningClient.start();
        server = new GameServer();
        server.start(0);
        RunningClient.pointAt(server);
        RunningClient.atGate();
    }

    @AfterEach
    protected void stopServer() throws Exception {
        RunningClient.atGate();
        server.stop();
    }
}
