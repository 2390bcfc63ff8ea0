package com.tellelor.game;

/**
 * The platform's network state and settings.
 */
public interface ConnectivityHelper {
    boolean isNetworkConnected();

    void turnOnWifi();

    void openNetworkSetting();
}
